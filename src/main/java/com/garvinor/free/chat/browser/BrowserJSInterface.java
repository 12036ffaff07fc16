/*
 * Exposes methods that page scripts call through the name the controller registers, and turns them
 * into app actions: navigation, posting data, game commands, logging, purchases, contacts and SMS.
 * The controller calls pageStarted before each render. pageParsed is called by the page, or
 * directly by the controller for full HTML documents. Between those two calls, a close or hide
 * request sets a flag so that pageParsed leaves the browser hidden instead of showing it.
 */
package com.garvinor.free.chat.browser;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.garvinor.free.chat.cr.CControl;
import com.garvinor.free.chat.cr.CGame;
import com.garvinor.free.chat.cr.CMain;
import com.garvinor.free.chat.cr.CResManager;
import com.garvinor.free.chat.cr.MainActivity;

public class BrowserJSInterface 
{
	/**
	 * Set by a close or hide action, then read and cleared by pageParsed, so a page finishing
	 * after the close does not reopen the browser.
	 */
	private boolean shouldClose_ = false;
	
	//called from javascript
	@JavascriptInterface
	public void loadExternal(String url)
	{
		CControl.getMainBrowser().GotoAddress(url);
	}
	
	@JavascriptInterface
	public void postExternal(String sc, String data)
	{
		CResManager.PostV2(sc, data);
	}
	@JavascriptInterface
	public void action(String action)
	{
		if (action.equals("close") || action.equals("hide"))
		{
			CControl.closeBrowser();
			shouldClose_ = true;
		}
		else if (action.equals("play"))
		{
			CGame.Play();
		}
		else if (action.startsWith("photo"))
		{
			// Takes the third comma-separated field, so "photo,a,b" passes "b"; with fewer than
			// three fields this throws ArrayIndexOutOfBoundsException.
			CGame.getSnapShot(action.split(",")[2]);
		}
	}
	@JavascriptInterface
	public void processData(String key,String val)
	{
		CMain.Game.processData(key, val);
	}
	// a close from an earlier page must not keep the next one hidden
	public void pageStarted()
	{
		shouldClose_ = false;
	}
	@JavascriptInterface
	public void pageParsed()
	{
		// Always scrolls to the top and always ends the busy state; the view is shown only when no
		// close came first.
		CControl.getMainBrowser().runJS("window.scrollTo(0,0)");
		if (!shouldClose_)
		{
			CControl.getMainBrowser().setVisibility(true);
		}
		else
		{
			shouldClose_ = false;
		}
		CControl.getMainBrowser().setBusy(false);
	}
	@JavascriptInterface
	public void log(String echo)
	{
		Log.i("BROWSER2",echo);
	}
	@JavascriptInterface
	public void error(String msg)
	{
		Log.e("BROWSER2",msg);
	}
	@JavascriptInterface
	public void iap_info(String productIds)
	{
		// A list such as "a,b" becomes two ids, while an empty string yields a single empty id.
		String [] products = productIds.split(",");
		MainActivity.Instance.initPayment(products);
	}
	@JavascriptInterface
	public void iap_buy(String product)
	{
		MainActivity.Instance.buyProduct(product);
	}
	@JavascriptInterface
	public void iap_sent(String purchaseToken)
	{
		MainActivity.Instance.consumePurchase(purchaseToken);
	}
	@JavascriptInterface
	public void get_contact_list()
	{
		MainActivity.Instance.LoadContacts();
	}
	@JavascriptInterface
	public void send_SMS(String phone,String text)
	{
		MainActivity.Instance.SendSMS(phone, text);
	}
	@JavascriptInterface
	public void show_loading_view()
	{
		CControl.getMainBrowser().setBusy(true);
	}
	@JavascriptInterface
	public void hide_loading_view()
	{
		CControl.getMainBrowser().setBusy(false);
	}
}
