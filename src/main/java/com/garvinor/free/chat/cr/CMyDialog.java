/*
 * A single DialogFragment shows one of six dialogs: text input, photo source, volume settings, a
 * rate-the-app prompt and two network error dialogs. setID picks the layout, and onCreateView
 * inflates it and runs the matching init method. That method sets the title and wires the buttons
 * to the game, the media volume table, the rate helper or system activities. The newest instance
 * is kept in currentDialog so that static addSmile can insert into its text box, and the class
 * also listens to its own volume seek bars.
 */
package com.garvinor.free.chat.cr;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garvinor.free.chat.R;
import com.garvinor.free.chat.chat.CGameChat;
import com.garvinor.free.chat.chat.SmileView;
import com.garvinor.free.chat.cr.MediaPlayerExt.CVolumeSetup;

import java.util.Enumeration;

public class CMyDialog extends DialogFragment implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Layout picked by setID; it stays 0 for an id not listed there.
	 */
	private int resId; 
	private int dlgId;
	private View MyView;
	/**
	 * Set on every construction, so it names the newest instance, which need not be the one on
	 * screen.
	 */
	public static CMyDialog currentDialog = null;

	public CMyDialog()
	{
		currentDialog = this;
	}	

	/**
	 * Must be called before the view is created, since onCreateView inflates resId and branches on
	 * dlgId.
	 */
	public void setID(int id)
	{
		dlgId = id;
		if (dlgId ==MainActivity.DIALOG_TEXT)
			resId = R.layout.fragment_dialog_inputtext;
		else if (dlgId==MainActivity.DIALOG_LOAD_PHOTO) 
			resId = R.layout.fragment_dialog_load_photo;
		else if (dlgId==MainActivity.DIALOG_ERROR_CONNECT) 
			resId = R.layout.fragment_dialog_error1;
		else if (dlgId==MainActivity.DIALOG_ERROR_DISCONNECT) 
			resId = R.layout.fragment_dialog_error2;
		else if (dlgId==MainActivity.DIALOG_MUSIC) 
			resId = R.layout.fragment_dialog_music;
		else if (dlgId==MainActivity.DIALOG_RATE_APP) 
			resId = R.layout.fragment_dialog_rateapp;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	MyView = inflater.inflate(resId, container);
    	if (dlgId==MainActivity.DIALOG_TEXT)
    		initTextDialog();
    	else
    		if (dlgId==MainActivity.DIALOG_LOAD_PHOTO) initLoadPhotoDialog();
    		else if (dlgId==MainActivity.DIALOG_RATE_APP) initRateAppDialog();
    		else if (dlgId==MainActivity.DIALOG_MUSIC) initMusicDialog();
    		else if (dlgId==MainActivity.DIALOG_ERROR_CONNECT) initErrorConnectDialog();
    		else if (dlgId==MainActivity.DIALOG_ERROR_DISCONNECT) initErrorDisconnectDialog();
        return MyView;
    }
    
 	public void initTextDialog ()
    {
    	// OK passes the box's text to Game.TextBoxClose and dismisses. Cancel, back and a tap
    	// outside all reach onCancel, which calls TextBoxCancel instead.
    	this.getDialog().setTitle(R.string.textInputText);
    	
        Button okButton = (Button) MyView.findViewById(R.id.ButtonOk);
        okButton.setOnClickListener(new View.OnClickListener() {
    	     public void onClick(View v) {
    	    	 EditText editbox = (EditText) MyView.findViewById(R.id.EditTextDialog);
    	    	 if (editbox!=null)
    	    		 CMain.Game.TextBoxClose(editbox.getText().toString());
    	    	 getDialog().dismiss();
    	    	 
    	    }
    	 	}
        );
    	
        Button cancelButton = (Button) MyView.findViewById(R.id.ButtonCancel);
        if (cancelButton!=null)
        {
            cancelButton.setOnClickListener(new View.OnClickListener() {
	     public void onClick(View v) {
	    	 getDialog().cancel();
    	 	}
        	});
        }
        EditText editbox = (EditText) MyView.findViewById(R.id.EditTextDialog);
        if (editbox!=null)
        {
        	editbox.setOnFocusChangeListener(new View.OnFocusChangeListener(){
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Forces the soft keyboard up whenever the box gains focus.
					if (hasFocus)
						getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
            });

        	editbox.addTextChangedListener(new TextWatcher(){
				@Override
				public void afterTextChanged(Editable s) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					// Enter in the text closes the dialog
					if (s.toString().indexOf('\n')>=0)
					{
						// The text handed on still contains the newline. The dialog is hidden
						// rather than cancelled, so onCancel does not also report a cancel.
						EditText editbox = (EditText) MyView.findViewById(R.id.EditTextDialog);
						if (editbox!=null)
							CMain.Game.TextBoxClose(editbox.getText().toString());
						getDialog().hide();
					}
				}        		
        	});
	    	 editbox.setFocusable(true);
	    	 editbox.requestFocus();
        }
        // Prefills from MainActivity.TextBox and puts the cursor after its last character.
        if (MainActivity.TextBox!=null) {
        	editbox.setText(MainActivity.TextBox.text);
        	editbox.setSelection(MainActivity.TextBox.text.length());
        }
        
    	resetSmiles(MyView);
    }

	/**
	 * The Cancel button and the dialog's own cancel (back, a tap outside) both free the text request.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (dlgId==MainActivity.DIALOG_TEXT)
			CMain.Game.TextBoxCancel();
	}

	public void initMusicDialog ()
	{
		// Adds one label and one 0..100 seek bar per entry of MediaPlayerExt.volSetup, in
		// enumeration order. Each bar is stored on its entry so onStopTrackingTouch can find the
		// entry by bar identity, and newVol starts equal to the committed vol.
		LinearLayout l = (LinearLayout) MyView.findViewById(R.id.LinearLayoutMusicDialog);
		if (l!=null)
		{
		    java.util.Enumeration<MediaPlayerExt.CVolumeSetup> sp = MediaPlayerExt.volSetup.elements();
		    while (sp.hasMoreElements()) {
		    	MediaPlayerExt.CVolumeSetup vol = sp.nextElement();
		    	TextView v = new TextView(CRApplication.context);
		    	v.setText(vol.text);
		    	l.addView(v);
		    	SeekBar bar = new SeekBar(CRApplication.context);
		    	bar.setPadding(10,10,10,10);
	    		vol.bar = bar;
	    		vol.newVol = vol.vol;
		    	bar.setMax(100);
	    		bar.setProgress(vol.vol);
	    		bar.setOnSeekBarChangeListener(this);
		    	l.addView(bar);
		    }
		}

    	this.getDialog().setTitle(R.string.textMusicSettings);
    	
        Button okButton = (Button) MyView.findViewById(R.id.ButtonMusicOk);
        if (okButton!=null)
        {
	        okButton.setOnClickListener(new View.OnClickListener() {
	    	     public void onClick(View v) {
	    	    	 // Edits are staged in newVol and committed only here. Given vol 60 and a bar
	    	    	 // dragged to 35, OK sets vol to 35, saves it and applies it, while Cancel
	    	    	 // leaves 60.
	    	    	 java.util.Enumeration<MediaPlayerExt.CVolumeSetup> sp = MediaPlayerExt.volSetup.elements();
	    	    	 while (sp.hasMoreElements()) {
	    	    		 CVolumeSetup vol = sp.nextElement();
	    	    		 vol.vol = vol.newVol;
	    	    	 }
	    	    	 CUserDataStorage.SaveVolSetup();
	    	    	 MediaPlayerExt.updateAllMusicVolume();
	    	    	 getDialog().hide();
	    	    	 
	    	    }
	    	 	}
	        );
        }
    	
        Button cancelButton = (Button) MyView.findViewById(R.id.ButtonMusicCancel);
        if (cancelButton!=null)
        {
            cancelButton.setOnClickListener(new View.OnClickListener() {
	     public void onClick(View v) {
	    	 getDialog().dismiss();
    	 	}
        	});
        }

        // Resyncs every linked bar to the committed volume, so values staged and then cancelled
        // earlier are dropped.
        java.util.Enumeration<CVolumeSetup> sp = MediaPlayerExt.volSetup.elements();
        while (sp.hasMoreElements()) {
    	 CVolumeSetup vol = sp.nextElement();
        	if (vol.bar!=null)
        	{
        		vol.bar.setProgress(vol.vol);
        		vol.newVol = vol.vol;
        	}
        }

	}
	
 	public void initLoadPhotoDialog ()
    {
    	this.getDialog().setTitle(R.string.textLoadPhotoTitle);
    	
        // The dialog is dismissed before the picker opens; the chosen image comes back to
        // MainActivity under RESULT_LOAD_IMAGE.
        Button galleryButton = (Button) MyView.findViewById(R.id.ButtonLoadFromGallery);
        if (galleryButton!=null)
        {
        		galleryButton.setOnClickListener(new View.OnClickListener() {
        			public void onClick(View v) {
        				getDialog().dismiss();
        				Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        				MainActivity.Instance.startActivityForResult(i, MainActivity.RESULT_LOAD_IMAGE);
        			}
        		});
        }
        Button cameraButton = (Button) MyView.findViewById(R.id.ButtonLoadFromCamera);
        if (cameraButton!=null)
        	{
            cameraButton.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {
            	 getDialog().dismiss();
            	 Intent i = new Intent(MainActivity.Instance,CameraShot.class);
            	 // REORDER_TO_FRONT brings an already running CameraShot forward instead of
            	 // stacking a new one.
            	 i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            	 MainActivity.Instance.startActivity(i);
             }
            });
        	}
   }
	
    public void initRateAppDialog ()
    {
    	this.getDialog().setTitle(R.string.textRateAppTitle);
    	
        // Each choice dismisses the dialog, forwards to the rate helper when it exists, and
        // reports its label ("rate", "never", "remind") to analytics.
        Button gotoButton = (Button) MyView.findViewById(R.id.ButtonRateAppGoTo);
        if (gotoButton!=null)
        {
        		gotoButton.setOnClickListener(new View.OnClickListener() {
        			public void onClick(View v) {
        				getDialog().dismiss();
        				if (CRApplication.mRateApp!=null)
        					CRApplication.mRateApp.SelectGoToMarket(MainActivity.Instance);
        				CAnalytics.onSelectButtonRateAppDialog("rate");
        			}
        		});
        }
        Button neverButton = (Button) MyView.findViewById(R.id.ButtonRateAppNever);
        if (neverButton!=null)
        	{
            neverButton.setOnClickListener(new View.OnClickListener() {
	     		public void onClick(View v) {
	     			getDialog().dismiss();
    				if (CRApplication.mRateApp!=null)
    					CRApplication.mRateApp.SelectNever();
    				CAnalytics.onSelectButtonRateAppDialog("never");
             }
            });
        	}
        Button remindButton = (Button) MyView.findViewById(R.id.ButtonRateAppRemindLater);
	    remindButton.setOnClickListener(new View.OnClickListener() {
	     public void onClick(View v) {
	    	 getDialog().dismiss();
				if (CRApplication.mRateApp!=null)
					CRApplication.mRateApp.SelectRemindLater();
				CAnalytics.onSelectButtonRateAppDialog("remind");
	 	}
	   });
    }
    
    public void initErrorConnectDialog ()
    {
    	this.getDialog().setTitle(R.string.textErrorConnect);

        TextView v = (TextView) MyView.findViewById(R.id.TextViewError);
        if (v!=null)
        	v.setText(R.string.textNetworkError);
    	
        Button exitButton = (Button) MyView.findViewById(R.id.ButtonExit);
        exitButton.setText(R.string.textExit);
        exitButton.setOnClickListener(new View.OnClickListener() {
	     		public void onClick(View v) {
	     			getDialog().dismiss();
	     			MainActivity.Instance.closeActivity();
        	}
        });
        Button settingsButton= (Button) MyView.findViewById(R.id.ButtonSettings);
        settingsButton.setText(R.string.textSettings);
        // Opens the wireless settings and also closes the activity, so the app does not stay on
        // the error screen.
        settingsButton.setOnClickListener(new View.OnClickListener() {
	     		public void onClick(View v) {
	     			getDialog().dismiss();
	        		startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
	     			MainActivity.Instance.closeActivity();
        	}
        });
    }
    
    public void initErrorDisconnectDialog ()
    {
    	this.getDialog().setTitle(R.string.textErrorConnect);

        TextView v = (TextView) MyView.findViewById(R.id.TextViewError);
        if (v!=null)
        	v.setText(R.string.textNetworkDisconnectError);
    	
        Button reconnectButton = (Button) MyView.findViewById(R.id.ButtonReconnect);
        reconnectButton.setText(R.string.textConnect);
        // The reconnect starts before the dialog goes away.
        reconnectButton.setOnClickListener(new View.OnClickListener() {
	     		public void onClick(View v) {
	     			CGame.Reconnect();
	     			getDialog().dismiss();
        	}
        });

        Button settingsButton= (Button) MyView.findViewById(R.id.ButtonSettings);
        settingsButton.setText(R.string.textSettings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
	     		public void onClick(View v) {
	     			// API levels above 10 open the Wi-Fi settings and older ones the wireless
	     			// settings. Unlike the connect-error dialog, this leaves the activity and the
	     			// dialog open.
	     			if (Build.VERSION.SDK_INT>10)
	     				startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
	     			else
		        		startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
        	}
        });
    }
    
    public static void addSmile(String str)
    {
    	// Works on the newest dialog's text box, and does nothing when there is no dialog or no
    	// such box.
    	if ((currentDialog!=null) && (currentDialog.getDialog()!=null))
    		{
	        EditText editbox = (EditText) currentDialog.getDialog().findViewById(R.id.EditTextDialog);
	        if (editbox!=null)
	        {
	        	String s = editbox.getText().toString();
	        	// Inserts at the selection start and moves the cursor past the insert. For
	        	// example, "hi there" with pos 2 and ":)" becomes "hi:) there" with the cursor at
	        	// 4. The start and end branches give the same result the general substring branch
	        	// would.
	        	int pos = editbox.getSelectionStart();
	        	if (pos==0)
	        		s=str+s;
	        	else
	        		if (pos==s.length())
	        			s=s+str;
	        		else s = s.substring(0,pos)+str+s.substring(pos, s.length());
	        	editbox.setText(s);
	        	editbox.setSelection(pos+str.length());
	        }
    	}
    }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	    // Only the finished drag is recorded, into newVol of the entry whose bar is this exact
	    // SeekBar; the first match ends the search.
	    java.util.Enumeration<CVolumeSetup> sp = MediaPlayerExt.volSetup.elements();
	    while (sp.hasMoreElements()) {
			CVolumeSetup vol = sp.nextElement();
	    	if (vol.bar == seekBar)
	    	{
	    		vol.newVol = seekBar.getProgress();
	    		break;
	    	}
	    }
	}

	public void resetSmiles(View v)
	{
		// The smile views are shared, and a View can have only one parent, so each is detached
		// from its previous LinearLayout before it is added here. The row is emptied first so
		// nothing is added twice.
		LinearLayout l = (LinearLayout)v.findViewById(R.id.LinearLayoutSmile);
		if (l!=null)		
		{
			l.removeAllViews();
			if (CGameChat.checkSmiles()) {
				SmileView[] smiles = CGameChat.getSmiles();
				if (smiles!=null) 
					for(SmileView s:smiles)
					{
						View vs = s.getView();
						if (vs.getParent()!=null)
							((LinearLayout)vs.getParent()).removeView(vs);
						l.addView(vs);
					}
			}
		}
	}

}
