/*
 * Watches navigation in the app's WebView. A finished web page goes into the controller's history
 * and clears ktmlActive. A finished file page gets JavaScript calls passing the script URL, the
 * app version and the text from setKTML. Before navigation, an OAuth redirect with a token and
 * user id becomes a login query for the main browser, as do portal links without sid. Other URLs
 * load in the WebView, with the bridge on only for the game server's host.
 */
package com.garvinor.free.chat.browser;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garvinor.free.chat.cr.CControl;
import com.garvinor.free.chat.cr.CPort;
import com.garvinor.free.chat.cr.CRApplication;
import com.garvinor.free.chat.cr.CResManager;

public class BrowserWebClient extends WebViewClient {

	private BrowserViewController vc_;
	private String ktml_;
	
	public BrowserWebClient(BrowserViewController vc)
	{
		super();
		vc_ = vc;
	}
	
	public void setKTML(String ktml)
	{
		ktml_ = ktml;
	}
	
	  @Override
	  public void onPageFinished(WebView view, String url)
	  {
		  if (url.startsWith("http"))
		  {
			  vc_.addUrlToHistory(url);
			  // the WebView has left browser.html: the next text page loads it again
			  vc_.ktmlActive = false;
		  }
		  if (url.startsWith("file://"))
		  {
			  String ver = "1";
			  try {
				// If the package lookup fails, the version sent to the page stays "1".
				ver = CRApplication.context.getPackageManager().getPackageInfo(CRApplication.context.getPackageName(), 0).versionName;
			  } catch (PackageManager.NameNotFoundException e) {}
			  view.loadUrl("javascript:setBaseURI('" + CPort.SCRIPT_NAME_URL + "', '" + ver + "')");
			  // If setKTML was never called, String.valueOf passes the text "null" to the page.
			  view.loadUrl("javascript:parseData('" + escapeJsString(String.valueOf(ktml_)) + "')");
		  }
	  }

	  private static String escapeJsString(String s)
	  {
		  StringBuilder sb = new StringBuilder(s.length() * 2);
		  for (int i = 0; i < s.length(); i++)
		  {
			  char c = s.charAt(i);
			  if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ')
				  sb.append(c);
			  else
				  sb.append(String.format("\\u%04x", (int) c));
		  }
		  return sb.toString();
	  }
	
	  @Override
	  public boolean shouldOverrideUrlLoading(WebView view, String url)
	  {
		  if (url == null)
			  return false;
		  String vk_url = "https://oauth.vk.com/blank.html#";
		  String vk_token = "access_token";
		  String vk_userid = "user_id";
		  // Since url starts with the prefix, indexOf > 0 only tests that both names appear
		  // somewhere after it.
		  if (url.startsWith(vk_url) && (url.indexOf(vk_token) > 0) && (url.indexOf(vk_userid) > 0))
		  {
		      String new_url = "a=friend_list&act=login&ht=1";
			  new_url += "&ht=1";
			  new_url += "&sid=" + CResManager.SID;
			  String s = url.substring(vk_url.length());
			  // Parameters that are absent keep these defaults: an empty token and user id -1.
			  String token = "";
			  String userid = "-1";
			  String[] params = CPort.split(s, "&");
			  if (params != null)
			  {
				  for(int i = 0; i < params.length; i++)
				  {
			  		  if (params[i].startsWith(vk_token))
			  		   token = params[i].substring(vk_token.length() + 1);
			  		  if (params[i].startsWith(vk_userid))
			  		   userid = params[i].substring(vk_userid.length() + 1);
				  }
			  }
			  new_url += "&" + vk_token + "=" + token;
			  new_url += "&" + vk_userid + "=" + userid;
			  CControl.getMainBrowser().GotoAddress(new_url);
			  return true;
		  }
		  if (url.indexOf("sid=") < 0)
		  {
			  String portalUrl = "http://portal.example/";
			  boolean find = false;
			  if (url.startsWith(portalUrl))
			  {
				  find = true;
				  // strip the "http://" scheme
				  url = url.substring(7);
			  }
			  if (find)
			  {
				  CControl.getMainBrowser().GotoAddress(url);
				  return true;
			  }
		  }
		  // The WebView loads this page itself: only the game's own server gets the app's bridge.
		  String host = Uri.parse(url).getHost();
		  // SERVER_NAME_INDEX gets a scheme prefix only so Uri can parse out its host for the
		  // comparison.
		  vc_.setBridge(host != null && host.equals(Uri.parse("http://" + CPort.SERVER_NAME_INDEX).getHost()));
		  return false;
	  } 	  
}
