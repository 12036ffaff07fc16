package com.garvinor.free.chat.browser;

import android.util.Log;

import com.garvinor.free.chat.cr.CControl;
import com.garvinor.free.chat.cr.CGame;
import com.garvinor.free.chat.cr.CMain;
import com.garvinor.free.chat.cr.CResManager;
import com.garvinor.free.chat.cr.MainActivity;

public class BrowserJSInterface 
{
	private boolean shouldClose_ = false;
	
	//called from javascript
	public void loadExternal(String url)
	{
		CControl.getMainBrowser().GotoAddress(url);
	}
	
	public void postExternal(String sc, String data)
	{
		CResManager.PostV2(sc, data);
	}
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
			CGame.getSnapShot(action.split(",")[2]);
		}
	}
	public void processData(String data1,String data2)
	{
		CMain.Game.processData(data1, data2);
	}
	public void pageParsed()
	{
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
	public void log(String echo)
	{
		Log.i("BROWSER2",echo);
	}
	public void error(String msg)
	{
		Log.e("BROWSER2",msg);
	}
	public void iap_info(String productIds)
	{
		String [] products = productIds.split(",");
		MainActivity.Instance.initPayment(products);
	}
	public void iap_buy(String product)
	{
		MainActivity.Instance.buyProduct(product);
	}
	public void iap_sent(String purchaseToken)
	{
		MainActivity.Instance.consumePurchase(purchaseToken);
	}
	public void get_contact_list()
	{
		MainActivity.Instance.LoadContacts();
	}
	public void send_SMS(String phone,String text)
	{
		MainActivity.Instance.SendSMS(phone, text);
	}
	public void show_loading_view()
	{
		CControl.getMainBrowser().setBusy(true);
	}
	public void hide_loading_view()
	{
		CControl.getMainBrowser().setBusy(false);
	}
}
