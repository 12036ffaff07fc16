package com.garvinor.free.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import com.garvinor.free.chat.cr.CPort;
import com.garvinor.free.chat.cr.MainActivity;
import com.garvinor.free.chat.standin.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class ConnectionErrorTest {
	private GameServer server;

	/**
	 * The server drops the game connection: the disconnect dialog, once; Reconnect authenticates and
	 * shows the game world again, and a later loss shows the dialog again. A refused connect shows
	 * the connect-error dialog, whose Exit and Settings close the app.
	 */
	@Test
	public void lostConnectionReconnectsAndRefusedConnectOffersExitAndSettings() throws Exception {
		server = new GameServer();
		MainActivity activity = AppRun.play(server);

		Fragment lost = loseConnection();
		assertEquals(1, AppRun.events("Error", "socket"));
		// one error dialog at a time
		activity.ShowErrMessage(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(AppRun.dialog(MainActivity.DIALOG_ERROR_CONNECT));

		click(lost, R.id.ButtonReconnect);
		AppRun.waitFor("game world again", () -> count("14 1") == 2 && AppRun.screenIs(GameServer.GAME_WORLD));
		assertNull(AppRun.dialog(MainActivity.DIALOG_ERROR_DISCONNECT));

		lost = loseConnection();
		// the disconnect dialog's Settings opens the Wi-Fi settings and stays
		click(lost, R.id.ButtonSettings);
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		assertFalse(activity.isFinishing());
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		CPort.SERVER_TCP_PORT = "" + closed.getLocalPort();
		closed.close();
		click(lost, R.id.ButtonReconnect);
		AppRun.waitFor("connect error dialog", () -> AppRun.dialog(MainActivity.DIALOG_ERROR_CONNECT) != null);
		assertEquals(3, AppRun.events("Error", "socket"));

		// both buttons are pressed on this dialog before its dismissal has run
		Fragment refused = AppRun.dialog(MainActivity.DIALOG_ERROR_CONNECT);
		click(refused, R.id.ButtonExit);
		assertTrue(activity.isFinishing());
		assertEquals(1, AppRun.events("App", "finish_app"));
		shadowOf(activity).resetIsFinishing();
		click(refused, R.id.ButtonSettings);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, settings.getAction());
		assertTrue(activity.isFinishing());
		assertEquals(2, AppRun.events("App", "finish_app"));
	}

	/** The server resets the connection; the player's next move is the write that fails. */
	private Fragment loseConnection() throws Exception {
		server.closeClients();
		// a double tap on the ground moves the player
		AppRun.tap(30, 400);
		AppRun.tap(30, 400);
		AppRun.waitFor("disconnect dialog", () -> AppRun.dialog(MainActivity.DIALOG_ERROR_DISCONNECT) != null);
		return AppRun.dialog(MainActivity.DIALOG_ERROR_DISCONNECT);
	}

	private int count(String command) {
		int n = 0;
		synchronized (server.received) {
			for (String c : server.received)
				if (c.equals(command)) n++;
		}
		return n;
	}

	private static void click(Fragment dialog, int button) {
		dialog.getView().findViewById(button).performClick();
	}
}
