/*
 * Framed binary connection over a CSocket. Received bytes collect in m_MasInput between m_CurRead,
 * the first unconsumed byte, and m_CurWrite, the end of the data. CBinCmd objects are cut from
 * that window once CBinCmd.getSizeCmd shows a whole command is present. Read either polls
 * available() without blocking (Read2) or, when CPort.bUseListenThread is set, blocks and reads
 * one byte at a time; both paths use the same extraction and compaction. The constructors open the
 * socket at once and keep the result for getErrorString.
 */
package com.garvinor.free.chat.cr;

import android.util.Log;

import java.io.IOException;

public class CTCPBinaryConnection extends CInternetConnection {
	/**
	 * Buffer size used when no buf_size is given.
	 */
	public static int MAS_MAX_SIZE = 1000000;
	public static int MAX_DELTA = 500;
	
	private byte[] m_MasInput;
	private int m_CurWrite, m_CurRead;
	private CSocket tcp;
	private String m_Error;

	/**
	 * Set when a partial command is buffered, so that Read2 polls the socket on every call instead
	 * of waiting for the 200 ms timer.
	 */
	public boolean bNeedGetAvailable = false;

	public CTCPBinaryConnection(int protocolId, String addr, String port, int buf_size) {
		m_MasInput = new byte[buf_size];
		m_CurWrite = 0;
		m_CurRead = 0;

		fnSetId(protocolId);
		m_Error = Open(addr, port);
	}

	
	public CTCPBinaryConnection(int protocolId, String addr, String port) {
		m_MasInput = new byte[MAS_MAX_SIZE];
		m_CurWrite = 0;
		m_CurRead = 0;

		fnSetId(protocolId);
		m_Error = Open(addr, port);
	}

	public String getErrorString() {
		return m_Error;
	}

	public boolean IsConnected() {
		return tcp.isConnected();
	}

	/**
	 * tcp becomes null here, so no other method may be called after Close.
	 */
	public void Close() {
		tcp.disconnect();
		tcp = null;
	}

	/**
	 * Returns null only when connect succeeded and the socket reports connected; otherwise it
	 * records analytics and shows error 0 if an activity exists.
	 */
	public String Open(String addr, String port) {
		tcp = new CSocket();
		String res = tcp.connect(addr, port);
		if (res == null && tcp.isConnected())
			return null;
		else {
			if (CPort.DEBUG_SOUT) {
				System.out.println("NETWORK ERROR:" + res);
			}
			if (MainActivity.Instance != null) {
				CAnalytics.onSocketError(res);
				MainActivity.Instance.ShowErrMessage(0);
			}
			return res;
		}
	}

	public void Write(byte[] obj) {
	}

	public void Write(Object obj) {
		// Locking on this keeps frames from different threads from interleaving on the stream.
		synchronized (this) {
			if (tcp.isConnected()) {
				tcp.writeData(obj);
			}
		}
	}


	public int getTraficIn() {
		return tcp.m_TrafficIn;
	}

	public int getTraficOut() {
		return tcp.m_TrafficOut;
	}

	/**
	 * When the tail is too short and bytes have been consumed, the unread bytes are shifted to the
	 * front. For example, with a length of 1000, read at 600, write at 900 and 200 needed, 300
	 * bytes move, write becomes 300 and 700 is returned. It throws when no room is left.
	 */
	private int reserveInput(int needed) throws IOException {
		if (m_CurWrite + needed > m_MasInput.length && m_CurRead > 0) {
			for (int i = m_CurRead; i < m_CurWrite; i++)
				m_MasInput[i - m_CurRead] = m_MasInput[i];
			m_CurWrite -= m_CurRead;
			m_CurRead = 0;
		}
		int free = m_MasInput.length - m_CurWrite;
		if (free <= 0)
			throw new IOException("Input buffer full");
		return free;
	}

	private long timeCheckAvailable ;
	public Object Read2() 
	{
  	  try {

  		  // Polls when the buffer is empty, when a partial command is waiting, or when 200 ms have
  		  // passed since the last poll.
  		  if (m_CurWrite == m_CurRead || bNeedGetAvailable
  				  || System.currentTimeMillis()> timeCheckAvailable)
  		  {
  			  this.timeCheckAvailable = System.currentTimeMillis()+200;
  			  
  			  int nDataAvailable = tcp.hasDataInBuffer( false);

  			  if (nDataAvailable > 0)
  			  {
  	  			  int free = reserveInput(nDataAvailable);
  	  			  // Reads are capped at the free space, and the excess stays in the socket for a
  	  			  // later call.
  	  			  if (nDataAvailable > free)
  	  			  	nDataAvailable = free;
  	  			  int ret;
  	  			  if (this==CListen.TCPConnect)
  	  			  	ret = tcp.readBinary(m_MasInput, m_CurWrite, 1, nDataAvailable);
  	  			  else
  	  			  	ret = tcp.readBinary(m_MasInput, m_CurWrite, 0, nDataAvailable);
  	  			  
  				  if (ret > 0)
  					  m_CurWrite += ret;
  	  		  }
  		  }

		  if (m_CurWrite > m_CurRead) 
		  {
				int nUnread = m_CurWrite - m_CurRead;
				int nSize = CBinCmd.getSizeCmd(m_MasInput, m_CurRead,
						nUnread);
				// A command counts as complete only when the size is at most the unread count
				// minus one: with 10 unread bytes, a size of 9 is taken and a size of 10 waits.
				if (nSize <= (m_CurWrite - m_CurRead - 1)) 
				{
					CBinCmd cmd = new CBinCmd();
					int cmdLen = cmd.create(m_MasInput, m_CurRead);
					cmd.createMas();
					// The cursor advances by the length that create consumed, not by nSize.
					m_CurRead += cmdLen;
					
					// compact the buffer once more than half of it is consumed
					if (m_CurRead > (m_MasInput.length / 2))
					{
						// The buffer is compacted only after more than half of it is consumed; it
						// is reset to zero if nothing is left, otherwise the remainder is shifted
						// to the front.
						if (m_CurRead == m_CurWrite) 
						{
							m_CurWrite = m_CurRead = 0;
						} 
						else 
						{
							for (int i = m_CurRead; i < m_CurWrite; i++)
								m_MasInput[i - m_CurRead] = m_MasInput[i];
							m_CurWrite -= m_CurRead;
							m_CurRead = 0;
						}
					}
					return cmd;
				} 
				else 
				{
					bNeedGetAvailable = true;
				}
		  	}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("CONNECT", " On disconnect from read");
			CAnalytics.onDisconnect();
			if (MainActivity.Instance != null)
				MainActivity.Instance.ShowErrMessage(1);
			tcp.disconnect();
		}
		return null;
	}


	/**
	 * Same extraction as in Read2, but it only uses buffered bytes and never touches the socket.
	 */
	public Object readCmd() {
		if (m_CurWrite > m_CurRead) {
			int nUnread = m_CurWrite - m_CurRead;
			int nSize = CBinCmd.getSizeCmd(m_MasInput, m_CurRead, nUnread);
			if (nSize <= (m_CurWrite - m_CurRead - 1)) 
			{
				CBinCmd cmd = new CBinCmd();
				int cmdLen = cmd.create(m_MasInput, m_CurRead);
					cmd.createMas();

				m_CurRead += cmdLen;
				if (m_CurRead > (m_MasInput.length / 2)) {
					if (m_CurRead == m_CurWrite) {
						m_CurWrite = m_CurRead = 0;
					} else {
						for (int i = m_CurRead; i < m_CurWrite; i++)
							m_MasInput[i - m_CurRead] = m_MasInput[i];
						m_CurWrite -= m_CurRead;
						m_CurRead = 0;
					}
				}
				return cmd;
				
			}
		}
		return null;
	}
	
	public Object Read() {
		if (!CPort.bUseListenThread)
		{
			return Read2();
		}
		else
		{
	  	  try {

	  		  Object cmd = readCmd();
	  		  
	  		  if ( cmd != null )
	  		  {
	  			  return cmd;
	  		  }
	  		  
	  		  if (m_CurWrite == m_CurRead || bNeedGetAvailable
	  				  || System.currentTimeMillis()> timeCheckAvailable)
	  		  {
	  			  this.timeCheckAvailable = System.currentTimeMillis()+200;
	  			  
	  			  // read byte by byte until a whole command is collected
	  			  int nByte = 0;
	  			  // Each byte is appended and extraction is retried, so the call returns as soon
	  			  // as a command is complete. A full buffer makes reserveInput throw, which ends
	  			  // in the disconnect path below.
	  			  while( ( nByte = tcp.m_StreamIn.read()) != -1 )
	  			  {
	  					  reserveInput(1);
	  					  m_MasInput[m_CurWrite++] = (byte)nByte;
	  					  cmd = readCmd();
	  					  if ( cmd != null )
	  					  {
	  						  return cmd;
	  					  }
	  		  		  }
	  		  		  // At end of stream, only a log entry is written and null returned;
	  		  		  // disconnect is not called here.
	  		  		  if ( nByte == -1 )
	  		  		  {
	  		  			Log.e("CONNECT", " On disconnect from read 1");
	  		  			return null;	  		  			
	  		  		  }
	  		  }
	  		  
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.e("CONNECT", " On disconnect from read 2 pos= "+m_CurWrite+"/"+m_CurRead);
				CAnalytics.onDisconnect();
				if (MainActivity.Instance != null)
					MainActivity.Instance.ShowErrMessage(1);
				tcp.disconnect();
			}
			return null;	  		  			
		}
	}
}
