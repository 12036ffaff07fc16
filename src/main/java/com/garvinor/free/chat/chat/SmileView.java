/*
 * Wraps one smiley image resource together with its text abbreviation, and builds a clickable
 * ImageView lazily once the image has loaded. Callers poll isSmileReady. The first time the image
 * reports ready, that call creates the view, and getView returns null until then. Tapping the view
 * inserts the abbreviation through CMyDialog.addSmile. getBase64 returns the image as a base64 PNG
 * string.
 */
package com.garvinor.free.chat.chat;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garvinor.free.chat.bill.Base64;
import com.garvinor.free.chat.cr.CCanvas;
import com.garvinor.free.chat.cr.CMyDialog;
import com.garvinor.free.chat.cr.CResManager;
import com.garvinor.free.chat.cr.MainActivity;
import com.garvinor.free.chat.world.CGameImg;

import java.io.ByteArrayOutputStream;

public class SmileView {
	
	
	private String abbr_;
	private CGameImg smileImg_;
	private ImageView imgView;
	private boolean isReady;	
	
	public SmileView(String abbr, int resId)
	{
		abbr_ = abbr;
		smileImg_ = CResManager.GetImage(resId);
		// The image is used only as a bitmap here, so texture creation is switched off.
		smileImg_.setCreateTexture(false);
		isReady = false;
	}
	
		
	public boolean isSmileReady()
	{
		// onReady runs at most once, because isReady is set right after it and never cleared.
		if(!isReady)
		{
			if(smileImg_.isReady())
			{
				onReady();
				isReady = true;
			}
		}
		
		return isReady;
	}
	
	private void onReady()
	{
		imgView = new ImageView(MainActivity.Instance);
		imgView.setImageBitmap(smileImg_.getBitmap(0));
		
		// The size is chosen by real screen height: up to 480 gives 40 px, up to 800 gives 50 px
		// and anything taller gives 60 px. For example, a height of 720 gives 50 px.
		if(CCanvas.SCREEN_REAL_H <= 480){
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(40, 40);
		imgView.setLayoutParams(lp);	
		}
		else if(CCanvas.SCREEN_REAL_H <= 800){
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(50, 50);
		imgView.setLayoutParams(lp);
		}
		else {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(60, 60);
			imgView.setLayoutParams(lp);
		}
		
		imgView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CMyDialog.addSmile(abbr_);
				
			}
		});
		
		imgView.setPadding(7, 10, 7, 10);
		
	}
	
	public ImageView getView()
	{
		
		return isReady ? imgView : null;
	}
	
	public String getAbbr()
	{
		return abbr_;
	}
	
	public String getBase64()
	{
		String encoded = "";
		try{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();  
		
		// Returns an empty string when there is no bitmap yet or when compressing or encoding
		// throws.
		if(smileImg_.getBitmap(0) == null)
			encoded = "";
		else
		{
		smileImg_.getBitmap(0).compress(Bitmap.CompressFormat.PNG, 100, baos); 
		byte[] b = baos.toByteArray(); 
		encoded = Base64.encode(b);	
		}
		}
		catch(Exception e)
		{}
		return encoded;
	}
	

}
