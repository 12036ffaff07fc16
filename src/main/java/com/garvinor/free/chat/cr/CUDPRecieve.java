/*
 * Runs an endless background loop that polls the UDP connection for datagrams, splits each one
 * into binary commands, stamps them with their creation time and UDP source, and passes them to
 * CGame. The loop yields after each poll. getCmd takes the oldest queued entry under the queue's
 * lock and returns null when the queue is empty.
 */
package com.garvinor.free.chat.cr;

import java.util.Vector;

public class CUDPRecieve extends Thread{
	static public  byte[] massiv = new byte[2000];
	Vector<CBinCmd> m_Datagramm  = new Vector<CBinCmd>();
	CUDPConnection  m_Udp;
	
	public CUDPRecieve(CUDPConnection udp) {
		m_Udp = udp;
	}
	
	public void run(){
		while(true){
			if(m_Udp!=null){
			byte[]mas = m_Udp.ReadMas();
			if(mas!=null){
				int len = mas.length;
			    int i = 0;
			    // a zero byte marks the end of the commands in the datagram
			    while(i<len){
			    	if(mas[i]!=0){
					    CBinCmd cmd = new CBinCmd();
			    		// create parses one command starting at offset i and returns the number of
			    		// bytes it used, which moves i to the next command.
			    		int k = cmd.create(mas, i);
			    		cmd.setTimeCreate();
			    		i += k;
			            cmd.m_Source = CListen.CONNECT_UDP;
			    		CGame.addCmd(cmd);
			        }else{
			        	break;
			        }
			    }
			}
			Thread.yield();
		    }
			Thread.yield();
		}
	}

	public CBinCmd getCmd() {
		CBinCmd cmd = null;
		if(m_Datagramm!=null){
			synchronized(m_Datagramm){
				if(m_Datagramm.size() > 0){
			     cmd = m_Datagramm.elementAt(0);
			     m_Datagramm.removeElementAt(0);	
			    }
			}
		}
		return cmd;
	}
}
