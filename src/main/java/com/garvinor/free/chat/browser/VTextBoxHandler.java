/*
 * Callbacks a text box owner implements: close with a string, or cancel.
 */
package com.garvinor.free.chat.browser;

public interface VTextBoxHandler {
	
	void TextBoxClose(String str);
	
	void TextBoxCancel();
}
