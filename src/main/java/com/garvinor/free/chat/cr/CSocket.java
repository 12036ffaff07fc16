/*
 * Wraps a blocking java.net.Socket used for the game connection. connect opens both streams and
 * sets m_IsConnected. writeData encrypts and sends CBinCmd frames, readBinary and hasDataInBuffer
 * give callers incoming bytes, and updateConnection sends a queued string under the m_OutBufferObj
 * lock. On failure these methods call disconnect, which closes the streams and clears the flag;
 * several also ask MainActivity to show error 1. Static helpers convert between strings and a
 * modified UTF-8 byte form.
 */
package com.garvinor.free.chat.cr;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.net.Socket;

public class CSocket {
	public java.net.Socket sock;
	public InputStream m_StreamIn;
	private OutputStream m_StreamOut;
	private String m_LastError;
	private String m_OutBuffer;
	private Object m_OutBufferObj = new Object();
	private boolean m_IsConnected;

	/**
	 * m_TrafficIn grows in readBinary, and m_TrafficOut grows only in updateConnection, not in
	 * writeData.
	 */
	public int m_TrafficIn, m_TrafficOut;

	public boolean isConnected() {
		return m_IsConnected;
	}

	/**
	 * When bCalc is true, the available() call is bracketed by CListen.startCalc and stopCalc. An
	 * exception disconnects the socket and returns 0, so callers see "no data" rather than an
	 * error.
	 */
	public int hasDataInBuffer(boolean bCalc) {
		try {
			if ( bCalc ) {
				CListen.startCalc();
			}
			
			int nDataAvailable = m_StreamIn.available();
			
			if (  bCalc ) {
				CListen.stopCalc();
			}			
			
			return nDataAvailable;
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("CONNECT", " On disconnect 2");
			disconnect();
			m_LastError = "";
			if (MainActivity.Instance != null)
				MainActivity.Instance.ShowErrMessage(1);
		}
		return 0;
	}

	/**
	 * Returns what InputStream.read returned, or 0 after an exception, which also disconnects the
	 * socket.
	 */
	public int readBinary(byte[] mas, int off, int nMaxSizeBuf, int nSize) {
		int ret;
		try {
			ret = readBinary(m_StreamIn, mas, off, nMaxSizeBuf, nSize);
			m_TrafficIn += ret;
		} catch (Exception e) {
			ret = 0;
			m_LastError = "Exception: " + e.toString();
			disconnect();
		}

		return ret;
	}

	/**
	 * Both branches read up to nSize bytes into mas at off and return what in.read returns, which
	 * is -1 at end of stream.
	 */
	public static int readBinary(InputStream in, byte[] mas, int off,
			int nMaxSizeBuf, int nSize) throws IOException {
		int ret;
		if (nMaxSizeBuf == 0) {
			ret = in.read(mas, off, nSize);
		}

		else {
			ret = in.read(mas, off, nSize);
		}

		return ret;
	}

	/**
	 * Returns null on success; otherwise returns the error message and also keeps it in
	 * m_LastError.
	 */
	public String connect(String IP, String gamePort) {
		String result;
		try {
			sock = new java.net.Socket(IP, CPort.parseInt(gamePort));

			m_StreamIn = sock.getInputStream();
			m_StreamOut = sock.getOutputStream();
			m_OutBuffer = null;
			result = null;
			m_IsConnected = true;
		} catch (SecurityException e) {
			result = "Security Exception ";
			e.printStackTrace();
			m_IsConnected = false;
			m_LastError = result;
		} catch (Exception e) {
			result = "Error trying to connect to server, aborting... ";
			e.printStackTrace();
			m_IsConnected = false;
			m_LastError = result;
		}
		return result;
	}

	/**
	 * The argument must be a CBinCmd. Crypt runs on it before its slice from getStartpos for
	 * getLen bytes is written. The method returns null in every case.
	 */
	public String writeData(Object data) {
		CBinCmd cmd = (CBinCmd) data;
		try {
			{
				if (m_IsConnected) {
					cmd.Crypt();
					m_StreamOut.write(cmd.getMas(), cmd.getStartpos(),
							cmd.getLen());
					m_StreamOut.flush();
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			Log.e("CONNECT", " On disconnect");
			CAnalytics.onDisconnect();
			if (MainActivity.Instance != null)
				MainActivity.Instance.ShowErrMessage(1);
			disconnect();
		}

		return null;
	}

	public String getLastError() {
		return m_LastError;
	}

	public void disconnect() {
		// Nothing happens when the socket is already marked disconnected; if a close throws, the
		// flag stays true.
		if (m_IsConnected) {
			try {
				if (m_StreamOut != null) {
					m_StreamOut.flush();
					m_StreamOut.close();
				}

				if (m_StreamIn != null)
					m_StreamIn.close();

				m_IsConnected = false;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public boolean checkConnection() {
		return sock.isConnected();
	}

	public String updateConnection() {
		byte[] outMas = null;
		if (m_IsConnected) {
			// The pending string is taken and cleared under the lock, and the network write
			// happens outside it; getBytes uses the platform default charset.
			synchronized (m_OutBufferObj) {
				if (m_OutBuffer != null) {
					outMas = m_OutBuffer.getBytes();
					m_OutBuffer = null;
				}
			}
			if (outMas != null) {
				try {
					m_StreamOut.write(outMas);
					m_StreamOut.flush();
					m_TrafficOut += outMas.length;
				} catch (Exception e) {
					disconnect();
					Log.e("CONNECT", " On disconnect 900");
				}
			}
		}
		return null;
	}

	/**
	 * Decodes 1-, 2- and 3-byte groups into chars. For example, C3 A9 gives ((0x03) << 6) + 0x29 =
	 * 0xE9, and the pair C0 80 decodes back to char 0.
	 */
	public static String decodeUTF8(byte[] bytes, int offset, int length,
			boolean force) throws UTFDataFormatException {
		StringBuffer sb = new StringBuffer();

		// Illegal input is replaced with '?' if force is true
		int end = offset + length;

		for (int i = offset; i < end; i++) {
			try {
				byte currentByte = bytes[i];
				if ((currentByte & 0x80) == 0)
					sb.append((char) currentByte);
				// 2 byte group
				else if ((currentByte & 0xE0) == 0xC0) {
					// A group cut off by end is caught below: with force, a '?' is appended and
					// decoding stops; without it, the method throws "Unexpected EOF".
					if (i + 1 >= end)
						throw new ArrayIndexOutOfBoundsException(end);
					byte secondByte = bytes[++i];
					if ((secondByte & 0xC0) == 0x80) {
						char c = (char) (((currentByte & 0x1F) << 6) + (secondByte & 0x3F));
						sb.append(c);
					} else if (force) {
						sb.append("?");
						// Stepping back makes the bad second byte be read again as the start of a
						// new group.
						i--;
					} else
						throw new UTFDataFormatException(
								"Illegal 2-byte group");
					// 3 byte group
				} else if ((currentByte & 0xF0) == 0xE0) {
					if (i + 2 >= end)
						throw new ArrayIndexOutOfBoundsException(end);
					byte secondByte = bytes[++i];
					byte thirdByte = bytes[++i];
					if ((secondByte & 0xC0) == 0x80
							&& (thirdByte & 0xC0) == 0x80) {
						char c = (char) (((currentByte & 0x0F) << 12)
								+ ((secondByte & 0x3F) << 6) + (thirdByte & 0x3F));
						sb.append(c);
					} else if (force) {
						sb.append("?");
						// Rewinds so the second byte is examined again as a new lead byte.
						i -= 2;
					} else
						throw new UTFDataFormatException(
								"Illegal 3-byte group");
					// illegal group
				} else if ((currentByte & 0xF0) == 0xF0
						|| (currentByte & 0xC0) == 0x80) {
					// Lead bytes starting with 1111, which would begin 4-byte sequences, and stray
					// continuation bytes 10xxxxxx both fall here.
					if (force)
						sb.append("?");
					else
						throw new UTFDataFormatException(
								"Illegal first byte of a group");
				}
			} catch (ArrayIndexOutOfBoundsException indexException) {
				// let the error pass if we should force decoding
				if (!force)
					throw new UTFDataFormatException("Unexpected EOF");
				else
					sb.append("?");
				// we should break here after adding ?
				break;
			}
		}

		return sb.toString();
	}

	public static byte[] stringToByteArray(String str) {
		return encodeUTF8(str);
	}

	/**
	 * Writes char 0 as the two bytes C0 80, chars 0x01 to 0x7F as one byte, chars up to 0x7FF as
	 * two bytes and the rest as three. Each half of a surrogate pair is encoded on its own. For
	 * example, 0xE9 becomes C3 A9.
	 */
	private static byte[] encodeUTF8(String str) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		int current = 0;

		for (int i = 0; i < str.length(); i++) {
			current = str.charAt(i);
			// 1 byte code point
			if (current != 0 && current < 0x80) {
				out.write(current);
			}
			// 3 byte code point
			else if (current != 0 && current >= 0x800) {
				// 1110 xxxx --> 0xE0
				out.write((byte) ((current >> 12 & 0x0F) | 0xE0));
				// 10yy yyyy --> 0x80
				out.write((byte) ((current >> 6 & 0x3F) | 0x80));
				// 10mm mmmm --> 0x80
				out.write((byte) ((current & 0x3F) | 0x80));
			}
			// 2 byte code point (also used for zero)
			else {
				// 110x xxxx --> 0xC0
				out.write((byte) (((current >> 6) & 0x1F) | 0xC0));
				// 10xx xxxx --> 0x80
				out.write((byte) ((current & 0x3F) | 0x80));
			}
		}
		return out.toByteArray();
	}

}
