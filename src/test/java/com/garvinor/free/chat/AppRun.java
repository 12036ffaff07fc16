package com.garvinor.free.chat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;

import com.garvinor.free.chat.config.CConfig;
import com.garvinor.free.chat.cr.CAnalytics;
import com.garvinor.free.chat.cr.CGame;
import com.garvinor.free.chat.cr.CPort;
import com.garvinor.free.chat.cr.MainActivity;
import com.garvinor.free.chat.standin.GameServer;

import org.robolectric.Robolectric;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Starts the app as the launcher does, with CPort's hosts pointed at 127.0.0.1, and waits on it
 * while the main looper runs. The game thread never ends and the app keeps its state in statics:
 * one start a JVM (surefire forks one for each test class).
 */
public class AppRun {
	public static MainActivity start(String host) {
		CConfig.MYConfig.getProjectName(); // the config fills CPort first
		CPort.SERVER_NAME_START = host;
		CPort.SERVER_NAME_INDEX = host;
		CPort.SERVER_NAME_RES = host;
		CPort.SERVER_NAME_IMAGE = host;
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Starts the app against the game-server stand-in. */
	public static MainActivity start(GameServer server) {
		CConfig.MYConfig.getProjectName();
		CPort.SCRIPT_NAME_START = GameServer.SCRIPT_START;
		CPort.SCRIPT_NAME_INDEX = GameServer.SCRIPT_INDEX;
		CPort.SCRIPT_NAME_RES = GameServer.SCRIPT_RES;
		CPort.SCRIPT_NAME_IMAGE = GameServer.SCRIPT_IMAGE;
		return start(server.getHost());
	}

	/** Runs the main looper until the condition holds; fails after 60 s. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** A short tap on the GL surface, as a finger makes it. */
	public static void tap(int x, int y) {
		android.view.View gl = MainActivity.Instance.findViewById(R.id.glsurface);
		long t = android.os.SystemClock.uptimeMillis();
		gl.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		gl.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * A finger on the GL surface at screen point (x,y), moved to (toX,toY) if that differs, lifted
	 * there after holdMs of the app's clock (Robolectric's clock moves only while the main looper
	 * idles, and the world times its taps by it); returns once the game thread has taken the
	 * events and a short tap is due (200 ms after release).
	 */
	public static void touch(int x, int y, int toX, int toY, long holdMs) throws InterruptedException {
		android.view.View gl = MainActivity.Instance.findViewById(R.id.glsurface);
		long t = android.os.SystemClock.uptimeMillis();
		gl.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		taken();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(holdMs));
		if (toX != x || toY != y) {
			gl.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + holdMs, android.view.MotionEvent.ACTION_MOVE, toX, toY, 0));
			taken();
		}
		gl.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + holdMs, android.view.MotionEvent.ACTION_UP, toX, toY, 0));
		taken();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
	}

	/** A touch at a point of world w, as touch does; the world's view offset makes it a screen point. */
	public static void touchAt(com.garvinor.free.chat.world.CWorld w, int x, int y, long holdMs) throws InterruptedException {
		x -= w.getCorrectPressX(0);
		y -= w.getCorrectPressY(0);
		touch(x, y, x, y, holdMs);
	}

	/** Waits until CControl's queue of touch events is empty: the game thread has handled them. */
	private static void taken() throws InterruptedException {
		for (int i = 0; i < 2000; i++) {
			synchronized (com.garvinor.free.chat.cr.CControl.pointerType) {
				if (com.garvinor.free.chat.cr.CControl.pointerEnd == 0) return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("touch not taken");
	}

	/** Starts against the stand-in, shows the main menu and taps Play: the game world is shown. */
	public static MainActivity play(GameServer server) throws Exception {
		MainActivity activity = start(server);
		waitFor("main menu", () -> screenIs(CGame.WORLD_MENU_MAIN));
		tap(150, 215);
		waitFor("game world", () -> screenIs(CGame.WORLD_GAME));
		return activity;
	}

	/** The chat page's WebView (chat/ChatMessagesView). */
	public static android.webkit.WebView chatPage() {
		return (android.webkit.WebView) MainActivity.main.getChat().getChatMessagesView().findViewById(R.id.chatView);
	}

	/** Analytics events handed to the tracker so far with this category and action. */
	public static int events(String category, String action) {
		int n = 0;
		for (Map<String, Object> hit : CAnalytics.mGaTracker.getHits())
			if ("event".equals(hit.get("hitType")) && category.equals(hit.get("category")) && action.equals(hit.get("action")))
				n++;
		return n;
	}

	public static boolean screenIs(String world) {
		return CGame.curScreen != null && world.equals(CGame.curScreen.Name);
	}

	public static Fragment dialog(int id) {
		return MainActivity.Instance.getSupportFragmentManager().findFragmentByTag("dialog" + id);
	}
}
