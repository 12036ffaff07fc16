package com.garvinor.free.chat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garvinor.free.chat.cr.CGame;
import com.garvinor.free.chat.cr.MainActivity;
import com.garvinor.free.chat.standin.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (see README): starts the game-server stand-in and MainActivity under
 * Robolectric as the launcher would, keeps the main looper and the game thread running, and prints
 * what the app shows as it changes until stopped. Not a test: surefire's default includes skip it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void run() throws Exception {
		GameServer server = new GameServer();
		System.out.println("game-server stand-in on " + server.getHost());
		AppRun.start(server);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		String screen = null;
		String js = null;
		boolean[] shown = new boolean[7];
		while (true) {
			do {
				if (!looper.isIdle())
					looper.runOneTask();
				String now = CGame.curScreen == null ? null : CGame.curScreen.Name;
				if (now != null && !now.equals(screen))
					System.out.println("screen: " + (screen = now));
				for (int id = MainActivity.DIALOG_TEXT; id <= MainActivity.DIALOG_RATE_APP; id++)
					if (shown[id] != (shown[id] = AppRun.dialog(id) != null) && shown[id])
						System.out.println("dialog: " + id);
				String url = MainActivity.main == null ? null : shadowOf(AppRun.chatPage()).getLastLoadedUrl();
				if (url != null && !url.equals(js) && (js = url).startsWith("javascript:c.addMessage"))
					System.out.println("chat: " + url.substring("javascript:".length()));
			} while (!looper.isIdle());
			Thread.sleep(20);
		}
	}
}
