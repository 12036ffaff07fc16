package com.garvinor.free.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.garvinor.free.chat.browser.BrowserJSInterface;
import com.garvinor.free.chat.cr.CAnalytics;
import com.garvinor.free.chat.cr.CControl;
import com.garvinor.free.chat.cr.CGame;
import com.garvinor.free.chat.cr.CRateApp;
import com.garvinor.free.chat.cr.CUserDataStorage;
import com.garvinor.free.chat.cr.MainActivity;
import com.garvinor.free.chat.standin.GameServer;
import com.garvinor.free.chat.world.CGameObj;
import com.garvinor.free.chat.world.CWorld;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RateAppExitTest {
	private static final int EXIT_ID = 5010;

	/**
	 * After auth the rate-app dialog comes in 5 minutes on a first run; Later asks again 10 minutes
	 * on, Go opens the store page, Never is kept; analytics hears of the start, the views and the
	 * choices. The "Exit" select action and the options menu's exit close the app.
	 */
	@Test
	public void rateAppChoicesReachAnalyticsAndExitsCloseTheApp() throws Exception {
		GameServer server = new GameServer();
		MainActivity activity = AppRun.play(server);
		assertEquals(1, AppRun.events("App", "start_app"));

		// a page shows and is closed; it registers the user, so the choices are saved
		server.say("show news");
		AppRun.waitFor("page view", () -> views("/WebView") == 1);
		WebView page = CControl.getMainBrowser().getBrowser();
		((BrowserJSInterface) shadowOf(page).getJavascriptInterface("crInterface")).processData("userid", "100");
		int back = views("/MainActivity");
		CControl.getMainBrowser().getBrowserView().findViewById(R.id.browserClose).performClick();
		assertEquals(back + 1, views("/MainActivity"));

		Fragment dialog = rateDialogAfter(300);
		click(dialog, R.id.ButtonRateAppRemindLater);
		assertEquals(CRateApp.STATUS_LATER, savedStatus());
		dialog = rateDialogAfter(600);
		click(dialog, R.id.ButtonRateAppGoTo);
		assertEquals(CRateApp.STATUS_SHOW, savedStatus());
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.garvinor.free.chat", store.getDataString());
		activity.returnHandler().sendEmptyMessage(CRateApp.MSG_SHOW_RATE_APP);
		AppRun.waitFor("rate dialog", () -> AppRun.dialog(MainActivity.DIALOG_RATE_APP) != null);
		click(AppRun.dialog(MainActivity.DIALOG_RATE_APP), R.id.ButtonRateAppNever);
		assertEquals(CRateApp.STATUS_NEVER, savedStatus());
		assertEquals(3, AppRun.events("RateApp", "ShowDialog"));
		assertEquals(1, AppRun.events("RateApp", "remind"));
		assertEquals(1, AppRun.events("RateApp", "rate"));
		assertEquals(1, AppRun.events("RateApp", "never"));

		// a tap on an object whose select action is "Exit"
		server.sendToAll(3, EXIT_ID, GameServer.OBJ_EXIT, 200, 180, 0, 0, 0, 0, 0, 1);
		final CWorld game = CGame.getWorld(CGame.WORLD_GAME);
		AppRun.waitFor("exit object", () -> game.GetObjById(EXIT_ID) != null && game.GetObjById(EXIT_ID).hasSelect());
		CGameObj exit = game.GetObjById(EXIT_ID);
		// 2 px off the centre: CWorld.pointerPressed takes no object at distance 0
		AppRun.tap(exit.getSelectPosX() + game.WorldShowDx - game.ScreenPosX + 2, exit.getSelectPosY() + game.WorldShowDy - game.ScreenPosY);
		// the short tap acts 200 ms (device time) after the release
		AppRun.waitFor("exit", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return activity.isFinishing();
		});
		assertEquals(1, AppRun.events("App", "finish_app"));

		shadowOf(activity).resetIsFinishing();
		shadowOf(activity).clickMenuItem(R.id.exit);
		assertTrue(activity.isFinishing());
		assertEquals(2, AppRun.events("App", "finish_app"));
	}

	/** The rate-app dialog shows when the given seconds have passed, not a second before. */
	private static Fragment rateDialogAfter(int seconds) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds - 1));
		assertNull(AppRun.dialog(MainActivity.DIALOG_RATE_APP));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AppRun.waitFor("rate dialog", () -> AppRun.dialog(MainActivity.DIALOG_RATE_APP) != null);
		return AppRun.dialog(MainActivity.DIALOG_RATE_APP);
	}

	private static String savedStatus() {
		return MainActivity.Instance.getSharedPreferences(CUserDataStorage.STORE_USERDATA, MainActivity.MODE_PRIVATE)
				.getString("ReviewStatus", null);
	}

	private static void click(Fragment dialog, int button) throws Exception {
		dialog.getView().findViewById(button).performClick();
		AppRun.waitFor("dialog gone", () -> AppRun.dialog(MainActivity.DIALOG_RATE_APP) == null);
	}

	private static int views(String screen) {
		int n = 0;
		for (Map<String, Object> hit : CAnalytics.mGaTracker.getHits())
			if (screen.equals(hit.get("screen")))
				n++;
		return n;
	}
}
