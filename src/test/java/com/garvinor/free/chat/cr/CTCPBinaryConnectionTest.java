/*
 * Tests how CTCPBinaryConnection cuts commands out of a TCP stream, with a loopback ServerSocket
 * as the peer that writes raw frames. Each test gets a new listener on an ephemeral port, and
 * frame() builds the bytes. read() polls Read2 until a command comes out.
 */
package com.garvinor.free.chat.cr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** Frames as the server sends them: num(payload length) + payload (num(cmdId) + string). */
@RunWith(RobolectricTestRunner.class)
public class CTCPBinaryConnectionTest {
	private ServerSocket server;
	private Socket peer;
	private OutputStream out;
	private CTCPBinaryConnection con;

	@Before
	public void connect() throws Exception {
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// 256 is the buffer size that the compaction and overflow tests count on.
		con = new CTCPBinaryConnection(0, "127.0.0.1", "" + server.getLocalPort(), 256);
		peer = server.accept();
		out = peer.getOutputStream();
	}

	@After
	public void close() throws Exception {
		peer.close();
		server.close();
	}

	/**
	 * The payload is the command id as a one-byte num (ids below 64 only), each char as one byte,
	 * then a closing 0. The length prefix is a num: one byte below 64, else the low 6 bits with
	 * bit 7 set and then the rest, so 72 gives 0x88, 0x01.
	 */
	private static byte[] frame(int cmdId, String text) {
		byte[] payload = new byte[text.length() + 2];
		payload[0] = (byte) cmdId;
		for (int i = 0; i < text.length(); i++)
			payload[i + 1] = (byte) text.charAt(i);
		int n = payload.length;
		byte[] prefix = n < 64 ? new byte[] { (byte) n } : new byte[] { (byte) (0x80 | (n & 0x3f)), (byte) (n >> 6) };
		byte[] f = new byte[prefix.length + n];
		System.arraycopy(prefix, 0, f, 0, prefix.length);
		System.arraycopy(payload, 0, f, prefix.length, n);
		return f;
	}

	/**
	 * Polls up to 100 times, 10 ms apart, and returns null if no command arrives within about a
	 * second.
	 */
	private CBinCmd read() throws Exception {
		for (int i = 0; i < 100; i++) {
			CBinCmd cmd = (CBinCmd) con.Read2();
			if (cmd != null)
				return cmd;
			Thread.sleep(10);
		}
		return null;
	}

	@Test
	public void frameOf64BytesOrMoreIsReadOnlyWhenItsLastByteIsIn() throws Exception {
		// 70 chars make a 72-byte payload, so the prefix takes two bytes and the frame is 74.
		String text = "0123456789012345678901234567890123456789012345678901234567890123456789";
		byte[] f = frame(29, text);
		out.write(f, 0, f.length - 1);
		out.flush();
		Thread.sleep(100);
		assertNull(con.Read2());
		out.write(f, f.length - 1, 1);
		out.flush();
		CBinCmd cmd = read();
		assertEquals(29, cmd.parseNum());
		assertEquals(text, cmd.parseString());
	}

	@Test
	public void commandsReadBeforeACompactionKeepTheirBytes() throws Exception {
		// six frames of 41 bytes in a 256-byte buffer: reading the fourth compacts it
		for (int i = 0; i < 6; i++)
			out.write(frame(i + 1, ("frame " + i + " ....................................").substring(0, 38)));
		out.flush();
		CBinCmd[] cmds = new CBinCmd[6];
		for (int i = 0; i < 6; i++)
			cmds[i] = read();
		// substring(0, 7) is "frame N" for single-digit N; the padding after it is not checked.
		for (int i = 0; i < 6; i++) {
			assertEquals(i + 1, cmds[i].parseNum());
			assertEquals("frame " + i, cmds[i].parseString().substring(0, 7));
		}
	}

	@Test
	public void aReadErrorWithNoActivityClosesTheConnection() throws Exception {
		// a command longer than the 256-byte buffer fills it with nothing consumed
		out.write(frame(29, new String(new char[300]).replace('\0', 'x')));
		out.flush();
		// The frame is 304 bytes (a 302-byte payload plus two prefix bytes), so no poll may yield
		// a command before the close.
		for (int i = 0; i < 100 && con.IsConnected(); i++) {
			assertNull(con.Read2());
			Thread.sleep(10);
		}
		assertFalse(con.IsConnected());
	}
}
