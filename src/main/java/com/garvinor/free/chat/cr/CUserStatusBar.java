/*
 * Offers create, change and remove hooks whose bodies are empty, so calling them has no effect.
 */
package com.garvinor.free.chat.cr;

public class CUserStatusBar {

	static public void onCreate(){
	}
	
	static public void onChange() {
	}
	
	static public void onRemove() {
	}

}
