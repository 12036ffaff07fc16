/*
 * Pairs a visited address with its page text, which stays null until renderPage stores it, so
 * going back can redraw without downloading again.
 */
package com.garvinor.free.chat.browser;

public class BrowserHistoryItem
{
	private String url_;
	private String data_;
	public BrowserHistoryItem(String path)
	{
		setUrl(path);
		data_ = null;
	}
	public String getUrl() {
		return url_;
	}
	public void setUrl(String path) {
		this.url_ = path;
	}
	public String getData() {
		return data_;
	}
	public void setData(String data) {
		this.data_ = data;
	}
}
