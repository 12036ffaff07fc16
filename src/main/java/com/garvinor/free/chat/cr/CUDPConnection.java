/*
 * UDP counterpart of CInternetConnection that only opens and closes a connected DatagramSocket.
 * The read and write methods do nothing or return null, and IsConnected always returns true. The
 * constructor ignores Open's result.
 */
package com.garvinor.free.chat.cr;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class CUDPConnection extends CInternetConnection {

	private DatagramSocket socket = null;
	public static int UDP_PACKET = 0;
	
	public CUDPConnection(int protocolId, String addr, String port) {
		fnSetId(protocolId);
		Open(addr, port);
	}

	/**
	 * Returns null on success, or the failure's message.
	 */
	public String Open(String addr, String port) {
		try {
			socket = new DatagramSocket();

			// Connecting a DatagramSocket only fixes the remote address; no packet is sent.
			SocketAddress remoteAddr = new InetSocketAddress(addr, CPort.parseInt(port));
			socket.connect(remoteAddr);
		} catch (Exception ex) {
			ex.printStackTrace();
			return ex.toString();
		}

		return null;
	}

	public void Close() {
		// Exceptions are ignored, including when Open failed before socket was set.
		try {
			socket.close();
		} catch (Exception ex) {
		}
	}

	public void Write(Object obj) {
	}

	public byte[] ReadMas() {
		return null;
	}

	public Object Read() {
		return null;
	}

	public boolean IsConnected() {
		return true;
	}

	public void Write(byte[] bytes) {

	}

}
