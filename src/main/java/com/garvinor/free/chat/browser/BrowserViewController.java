/*
 * Owns the in-app web view: builds it from a layout, wires the close, back and progress controls,
 * and registers the script bridge. GotoAddress marks the view busy, records history and asks the
 * resource manager to download the page. renderPage takes page text and either loads a full HTML
 * document directly or feeds other text to a local asset page through a script call. History
 * entries keep their page text so goHistoryBack can redraw without a download. UI changes
 * requested from other threads are posted to the activity's UI thread.
 */
package com.garvinor.free.chat.browser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.garvinor.free.chat.R;
import com.garvinor.free.chat.chat.CGameChat;
import com.garvinor.free.chat.cr.CAnalytics;
import com.garvinor.free.chat.cr.CGame;
import com.garvinor.free.chat.cr.CPort;
import com.garvinor.free.chat.cr.CResManager;
import com.garvinor.free.chat.cr.MainActivity;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("SetJavaScriptEnabled") 
public class BrowserViewController 
{
	/**
	 * Together with lastGoToTime, drives a five-second duplicate guard in GotoAddress.
	 */
	public String lastGoToUrl = "";
	public long lastGoToTime = 0;
	private boolean visible_ = true;
	/**
	 * True once the local asset page is loaded; after that, non-HTML text is passed to its
	 * parseData function instead of reloading the asset.
	 */
	boolean ktmlActive = false;
	private View browserLayout_;
	private WebView browserView_;
	private BrowserJSInterface jsInterface_;
	private BrowserWebClient client_;
	/**
	 * Built once, so the same UI updates can either run directly or be posted to the UI thread.
	 */
	private Runnable setBackVisible;
	private Runnable setBackInvisible;
	private ImageButton backButton;
	private Runnable setDone;
	private Runnable setBusy;
	private ProgressBar aProgressBar;
	/**
	 * Ordered oldest first, and the last entry is the current page, so going back needs at least
	 * two entries.
	 */
	private List<BrowserHistoryItem> historyList;
	
	public WebView getBrowser()
	{
		return browserView_;
	}
	public BrowserViewController(Context ctx)
	{
        browserLayout_ = LayoutInflater.from(ctx).inflate(R.layout.browser, null);
        assert(browserLayout_ != null);
        browserView_ = (WebView)browserLayout_.findViewById(R.id.browserView);
        browserView_.requestFocus(View.FOCUS_DOWN);
        
        // Returns false so the web view still receives the touch itself; the listener only adds
        // focus.
        browserView_.setOnTouchListener(new View.OnTouchListener()
        {
        	@Override
        	public boolean onTouch(View v, MotionEvent event)
        	{    
        		switch (event.getAction()) 
        		{
        			case MotionEvent.ACTION_DOWN:           
        	            // give the web view focus when it is touched
        				if (!v.hasFocus())	        				
        					v.requestFocus();
        			break;
        			case MotionEvent.ACTION_UP:
        				if (!v.hasFocus())	        				
            				v.requestFocus();
        			break;
        		}
                return false;
        	}
        });
        browserView_.setClickable(true);
        browserView_.getSettings().setJavaScriptEnabled(true);
        browserView_.getSettings().setDefaultTextEncodingName("UTF-8");
        browserView_.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        jsInterface_ = new BrowserJSInterface();
        // setBridge can remove this name later, so renderPage registers it again on each render.
        browserView_.addJavascriptInterface(jsInterface_, "crInterface");
        client_ = new BrowserWebClient(this);
        browserView_.setWebViewClient(client_);
        browserView_.setBackgroundColor(Color.BLACK);
        browserView_.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        ImageButton closeButton = (ImageButton)browserLayout_.findViewById(R.id.browserClose);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				close();
			}        	
        });
        backButton = (ImageButton)browserLayout_.findViewById(R.id.browserBack);
        backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				goHistoryBack();
			}        	
        });
        aProgressBar = (ProgressBar)browserLayout_.findViewById(R.id.browserProgressBar); 
        setBusy = new Runnable()
        {
        	@Override
        	public void run()
        	{
        		aProgressBar.setVisibility(View.VISIBLE);
				// Page clicks stay blocked while loading until setDone restores them.
				browserView_.setClickable(false);
        	}
        };
        setDone = new Runnable()
        {
        	@Override
        	public void run()
        	{
        		aProgressBar.setVisibility(View.INVISIBLE);
				browserView_.setClickable(true);
        	}
        };
        setBackVisible = new Runnable()
        {
        	@Override
        	public void run()
        	{
        		backButton.setVisibility(View.VISIBLE);
        	}
        };
        setBackInvisible = new Runnable()
        {
        	@Override
        	public void run()
        	{
        		backButton.setVisibility(View.INVISIBLE);
        	}
        };
        // Ten is only the starting capacity, not a limit on history length.
        historyList = new ArrayList<BrowserHistoryItem>(10);
	}
	public View getBrowserView()
	{
		return browserLayout_;
	}
	
	public void setVisibility(boolean vis)
	{
		// Only a real change logs a view and posts the UI update; the object loader is hidden
		// either way.
		if (visible_ != vis)
		{
			visible_ = vis;
			if (visible_)				
				CAnalytics.onShowView("/WebView");
			else
				CAnalytics.onShowView("/MainActivity");
			
			MainActivity.Instance.runOnUiThread(new Runnable()
			{
				public void run()		
				{
					// Hiding closes the soft keyboard for the web view and rechecks chat
					// visibility; showing hides the game chat.
					if (!visible_)
					{   
						InputMethodManager imm = (InputMethodManager)MainActivity.Instance.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(browserView_.getWindowToken(), 0);
						MainActivity.checkChatVisibility(null);
					} else
					{						
						CGameChat.Instance.setVisible(false);
					}
					browserLayout_.setVisibility(visible_ ? View.VISIBLE : View.GONE);
				}
			});
		}			
		CGame.showObjLoading(false);
	}
	
	public boolean isVisible()
	{
		return visible_;
	}
	public void GotoAddress(String path)
	{
		GotoAddress(path,true);
	}
	
	public void GotoAddress(String path,boolean addToHistory)
	{
		// Drops the same address requested again within 5000 ms, unless the screen is "game" or no
		// screen name is set; a repeat after 3 s is dropped, one after 6 s loads.
		if (CGame.curScreen != null && CGame.curScreen.Name != null && 
			!CGame.curScreen.Name.equals("game") && lastGoToUrl.equals(path) && System.currentTimeMillis() < lastGoToTime + 5000) return;
		lastGoToTime = System.currentTimeMillis();
		lastGoToUrl = path;
		CGame.showObjLoading(true);
		setBusy(true);		
		// Back navigation passes false, because the entry it returns to is already in the list.
		if (addToHistory)
			addUrlToHistory(path);
		// Runs after the history update, so the back button reflects the new entry.
		resetBackButton();
		CResManager.DownloadPage(path, null);
	}
	
	public void goHistoryBack()
	{
		// With entries [A, B, C], this drops C and shows B: from stored text if B was rendered,
		// otherwise by downloading B's address without adding it again.
		int size = historyList.size();
		if (size > 1)
		{
			BrowserHistoryItem anItem = historyList.get(size-2);
			historyList.remove(size-1);
			String data = anItem.getData();
			if (data != null)
			{					
				setBusy(true);
				resetBackButton();
				renderPage(data,false);
			} 
			else
			{
				GotoAddress(anItem.getUrl().replaceFirst("^http://", ""),false);
			}
		}
	}
	
	public boolean hasHistory()
	{
		return historyList.size() > 1;
	}
	
	public void renderPage(String data) 
	{
		renderPage(data,true);
	}
	
	public void renderPage(String data,boolean setHistoryData)
	{			
		// Clears any earlier close so this page can become visible.
		jsInterface_.pageStarted();
		setBridge(true);
		// Stores the text on the newest entry; back navigation passes false because that entry
		// already holds it.
		if (setHistoryData && !historyList.isEmpty())
		{
			// An IndexOutOfBoundsException here is ignored, and rendering continues.
			try
			{
				BrowserHistoryItem anItem = historyList.get(historyList.size()-1);
				anItem.setData(data);
			} 
			catch(IndexOutOfBoundsException e)
			{
				
			}
		}
		// Only text starting exactly with "<html>" or "<!DOCTYPE" counts as a full document;
		// "<HTML>" or leading spaces take the script route.
		if (data.startsWith("<html>") || data.startsWith("<!DOCTYPE"))
		{
			ktmlActive = false;
			// Called directly, so the view is shown and the busy state cleared for a full
			// document.
			jsInterface_.pageParsed();
			browserView_.loadDataWithBaseURL(CPort.SCRIPT_NAME_URL, data,"text/html", "utf-8", null);
		}
		else
		{
			// The unescaped copy goes to the client through setKTML; the escaped copy is only for
			// the single-quoted script string.
			String text = data;
			// Backslashes are doubled first so those added before quotes stay single, turning it's
			// into it\'s; line breaks are removed because a raw newline would end the string
			// literal.
			data = data.replace("\\", "\\\\");
        	data = data.replace("'","\\'");
        	data = data.replaceAll("\r|\n", "");
        	if (!ktmlActive)
        	{
        		client_.setKTML(text);
        		browserView_.loadUrl("file:///android_asset/browser.html");
        		ktmlActive = true;
        	}
        	else
        		browserView_.loadUrl("javascript:parseData('"+data+"')");
		}
	}
	public void setBusy(boolean isBusy)
	{
		if (isBusy)
		{
			// Runs at once on the main thread, otherwise posts to it, since views may be changed
			// only there.
			if (Looper.myLooper() == Looper.getMainLooper())
				setBusy.run();
			else
				MainActivity.Instance.runOnUiThread(setBusy);
		}
		else
		{
			if (Looper.myLooper() == Looper.getMainLooper())
				setDone.run();
			else
				MainActivity.Instance.runOnUiThread(setDone);
		}
	}
	public void close()
	{
		// Also empties history, so the next opening starts with no back target.
		setVisibility(false);
		historyList.clear();
	}
	public void runJS(String function)
	{
		if (Looper.myLooper() == Looper.getMainLooper())
			browserView_.loadUrl("javascript:"+function);
		else
		{
			MainActivity.Instance.runOnUiThread(new Runnable(){
				public void run() {
					browserView_.loadUrl("javascript:"+function);					
				}});
		}
	}
	private void resetBackButton()
	{
		// The button shows only with two or more entries, since the last entry is the current
		// page.
		if (historyList.size() > 1)
		{
			if (backButton.getVisibility() != View.VISIBLE)
				MainActivity.Instance.runOnUiThread(setBackVisible);
		}
		else
		{
			if (backButton.getVisibility() != View.INVISIBLE)
				MainActivity.Instance.runOnUiThread(setBackInvisible);
		}
	}
	public void addUrlToHistory(String url) 
	{
		// No duplicate check is made, so visiting an address twice adds two entries.
		historyList.add(new BrowserHistoryItem(url));		
	}	
	// pages the app renders have the bridge; BrowserWebClient takes it from a page of another site
	void setBridge(boolean on)
	{
		if (on)
			browserView_.addJavascriptInterface(jsInterface_, "crInterface");
		else
			browserView_.removeJavascriptInterface("crInterface");
	}
}
