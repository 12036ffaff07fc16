/*
 * Writes verbose Android log lines only while isEnabled is true (false at start), using the
 * caller's string as tag; Sp holds six key-label pairs filled at class load.
 */
package com.garvinor.free.chat.cr;

import android.util.Log;

import java.util.HashMap;

public class CMyLog {
	public  static HashMap<String,String> Sp = new HashMap<>(10);
	static public boolean isEnabled=false;

	static
	{
		Sp.put("SYSTEM", "SYSTEM");
		Sp.put("CHAT", "chat");
		Sp.put("FPS", "FPS");
		Sp.put("NEWCHAT", "new chat");
		Sp.put("BILL", "BILL");
		Sp.put("BROWSER2", "BROWSER2");
	}
	
	public static void log(String sp_id, String text)
	{
		if (isEnabled) {
				Log.v(sp_id, text);
		}
	}
	
}
