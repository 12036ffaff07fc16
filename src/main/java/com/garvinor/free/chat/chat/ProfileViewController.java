/*
 * Holds a profile panel that slides in from the left edge and shows a chosen user's nick and
 * short-profile page in a WebView. fillUserProfile stores the user's nick, id and number, then
 * refreshes the label and the WebView on the UI thread. The three buttons use those stored values
 * to open the profile page, open the actions page or start writing to the user through CGameChat,
 * and each action then closes the panel. Closed means x is -width_ and open means x is 0, so
 * setSize has to set width_ before the panel is positioned.
 */
package com.garvinor.free.chat.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvinor.free.chat.R;
import com.garvinor.free.chat.cr.MainActivity;

public class ProfileViewController {
	private RelativeLayout profileView_;
	private WebView profileWebView_;
	private ViewOffsetAnimator animator_;

	private boolean opened_;
	private int width_;
	
	private String userId_ = null;
	private String userNick_ = null;
	/**
	 * -1 stands for "no number". The user list also passes -1 when it opens a profile.
	 */
	private int userN_ = -1;
	
	/**
	 * JavaScript is switched on for the short-profile page that loads in profileWebView_.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public ProfileViewController(Context ctx)
	{
		
		profileView_ = (RelativeLayout)LayoutInflater.from(ctx).inflate(R.layout.profile, null);
		opened_ = false;
		
		Button openUrlButton 	= (Button)profileView_.findViewById(R.id.profileOpenButton);
		openUrlButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openProfilePage();
			}
		});
		// Each button forwards its touches to MainActivity with the whole panel as the view, so a
		// swipe that starts on a button can still drag the panel. Returning false lets the click
		// fire as well.
		openUrlButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				MainActivity.Instance.onTouch(profileView_, event);
				return false;
			}
		});
		
		Button writeButton = (Button)profileView_.findViewById(R.id.profileAddressButton);
		writeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openWriteDialog();
				
			}
		});
		writeButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				MainActivity.Instance.onTouch(profileView_, event);
				return false;
			}
		});
		
		Button openActionsButton 	= (Button)profileView_.findViewById(R.id.profileActionButton);
		openActionsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openActionsPage();
			}
		});
		openActionsButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				MainActivity.Instance.onTouch(profileView_, event);
				return false;
			}
		});
		
		profileWebView_ = (WebView)profileView_.findViewById(R.id.profileWebView);
		profileWebView_.getSettings().setJavaScriptEnabled(true);
		profileWebView_.setBackgroundColor(Color.parseColor("#333333"));
	}
	
	
	public void setSize(int width, int height)
	{
		
		width_ = width;		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
		// On tablets the panel is pushed down by 40 medium-density units. For example, a ratio of
		// 2.0 gives a top margin of 80 px.
		if(MainActivity.Instance.isTablet())
		lp.topMargin = (int)(MainActivity.getDeviceDPIToMediumRatio() * 40.0);
		// A negative left margin equal to the width keeps the panel just off the left edge until
		// it opens.
		lp.leftMargin = -width_;
		profileView_.setLayoutParams(lp);
	}
	
	public View getView()
	{
		return profileView_;
	}
	
	public void setOpened(boolean o, boolean animated)
	{
		opened_ = o;
			
		if(animated)
		{
			int x = o ? 0 : -width_;
			
			animator_ = new ViewOffsetAnimator(getView(), x);		
			
			animator_.start();
		}
		else
		{
			if(opened_)
				MainActivity.setViewX(getView(), 0, false);
			else
				MainActivity.setViewX(getView(), -width_, false);
		}
	}
	
	public void openProfilePage()
	{
		// Taps that end a drag are ignored, so swiping the panel does not also open a page. The
		// other two actions use the same check.
		if(MainActivity.Instance.isViewDragging()) return;
		CGameChat.openProfilePage(userId_, userN_);
		CGameChat.Instance.setProfileOpened(false, true);
	}
	
	public void openActionsPage()
	{
		if(MainActivity.Instance.isViewDragging()) return;
		CGameChat.openActionsPage(userId_, userN_);
		CGameChat.Instance.setProfileOpened(false, true);
	}
	
	public void openWriteDialog()
	{
		if(MainActivity.Instance.isViewDragging()) return;
		// Writing needs a stored nick, so nothing happens before fillUserProfile has supplied one.
		if(userNick_ == null)
		return;
		CGameChat.Instance.Write(userNick_);
		CGameChat.Instance.setProfileOpened(false, true);
	}
	
	public int getX()
	{
		// Finishing a running slide first keeps the returned x consistent with opened_.
		if(animator_ != null && !animator_.isFinished())
			animator_.finish();
		
		return opened_ ? 0 : -width_;
		
	}	
	
	public void fillUserProfile(String nick, String id, int n) 
	{
		// The fields are assigned on the calling thread, and the runnable reads them only when it
		// runs. If this is called twice before the runnable runs, the label shows the latest nick.
		userN_ = n;
		userId_ = id;
		userNick_ = nick;
		
		MainActivity.Instance.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				TextView label = (TextView)profileView_.findViewById(R.id.profileNickLabel);
				label.setText(userNick_);
				reloadWebView();
			}
			});
		
	}
	
	/**
	 * Touches the WebView, so it has to run on the UI thread, as it does when fillUserProfile
	 * calls it.
	 */
	public void reloadWebView() {		
		
		String url = CGameChat.urlForShortProfile(userId_, userN_);	
		profileWebView_.loadUrl(url);
		
	}

}
