/*
 * Holds the handler, command id and text for a text dialog that MainActivity shows. Enter counts
 * as OK, and OK or cancel clears the handler on the UI thread.
 */
package com.garvinor.free.chat.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import com.garvinor.free.chat.cr.MainActivity;

public final class VTextBox {

	public String text;
	
	public int cmdId;
	
	public VTextBoxHandler handler;
	
	/**
	 * Command indices for commandAction; any other index does nothing.
	 */
	int commandOk = 0, commandCancel = 1;
		
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		boolean handled = false;
		// Other keys return false, so normal key handling goes on.
		if (keyCode == KeyEvent.KEYCODE_ENTER)
        {
    		commandAction(commandOk);
    		handled = true;
        }
		
		return handled;
	}

	public void activate(VTextBoxHandler handler, int cmdId, String text)
	{
		this.handler = handler;
		this.cmdId = cmdId;
		this.text = text;
		MainActivity.Instance.showDialog(this);
	}
	
	private void deactivate()
	{
		// Posted to the UI thread, so the handler can still be set just after commandAction
		// returns.
		MainActivity.Instance.runOnUiThread(new Runnable() {
			public void run() {
				handler = null;
			}
	    });
	}

	public void commandAction(int cmdIndex)
	{
		if (cmdIndex == commandOk)
		{
			deactivate();
		}
		else
		if (cmdIndex == commandCancel)
		{
			deactivate();
		}
	}

	public void setTextMy(final String text) {
		MainActivity.Instance.runOnUiThread(new Runnable() {
			public void run() {
			}
	    });
	}
	
	public int getCmdId() {
		return cmdId;
	}

	/**
	 * These view-style constructors ignore their arguments.
	 */
	public VTextBox(Context context, AttributeSet attrs, int defStyle) {
	}

	public VTextBox(Context context, AttributeSet attrs) {
	}

	public VTextBox(Context context) {
	}
}
