/*
 * Starts the app against a local socket that accepts each connection, reads one request line and
 * closes it unanswered. The test then waits for the logo world and the connect-error dialog, and
 * checks that the recorded request line is a POST to the start-info script.
 */
package com.garvinor.free.chat;

import static org.junit.Assert.assertTrue;

import com.garvinor.free.chat.cr.CGame;
import com.garvinor.free.chat.cr.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	/** Nothing answers the start-info request: the logo world, then the connect-error dialog. */
	@Test
	public void startShowsLogoThenConnectErrorWhenNoServerAnswers() throws Exception {
		// Port 0 lets the system pick a free port, which is then handed to the app; the socket
		// listens only on loopback.
		final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		// A one-slot array lets the accept thread store the latest request line where the test can
		// read it afterwards.
		final String[] requestLine = new String[1];
		Thread t = new Thread(new Runnable() {
			public void run() {
				// each try of the client is closed unanswered
				while (!server.isClosed())
					try (Socket s = server.accept()) {
						requestLine[0] = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
					} catch (Exception e) {
					}
			}
		});
		t.setDaemon(true);
		t.start();
		AppRun.start("127.0.0.1:" + server.getLocalPort());
		AppRun.waitFor("logo world", () -> AppRun.screenIs(CGame.WORLD_LOGO));
		AppRun.waitFor("connect error dialog", () -> AppRun.dialog(MainActivity.DIALOG_ERROR_CONNECT) != null);
		// Closing the socket makes the blocked accept throw and isClosed turn true, so the loop
		// ends.
		server.close();
		assertTrue(requestLine[0], requestLine[0].startsWith("POST /ms/online3/start4.php"));
	}
}
