/*
 * Keeps the login, nick, sound and music flags, rate-app counters and partner/referrer values in
 * Android SharedPreferences, and keeps per-player volume settings in a separate preference store.
 * The constructor loads both. User id, rate-app fields, partner and referrer are static, so every
 * instance shares them. Password, nick and flags belong to each instance. Save writes nothing
 * until a user id has been set, and set stores the credentials and saves them at once.
 */
package com.garvinor.free.chat.cr;

import android.content.Context;
import android.content.SharedPreferences;

import com.garvinor.free.chat.config.CConfig;

import java.util.Enumeration;

public class CUserDataStorage {
	static public final String STORE_REFERRER = "ReferrerPreferences";
	static public final String STORE_USERDATA = "UserData";
	
	/**
	 * -1 means no registered user. Save skips writing while it is -1, and HttpConnection appends
	 * partner and referrer to URLs while it is negative.
	 */
	static public int    m_UserId = -1;
	static public String RateAppStatus = "";
	static public int    RateAppRunCount = 0;
	static public String Partner = CConfig.MYConfig.getPartnerId();
	static public String Referrer = null;

	private String m_Password = "";
	private String m_Nick = "";
	private boolean bMusic = false;
	private boolean bSound = true;
	
	public CUserDataStorage(){
		Load();
		LoadVolSetup();	
	}
	
	public void Load(){
		SharedPreferences settings = MainActivity.Instance.getSharedPreferences(STORE_USERDATA, MainActivity.MODE_PRIVATE);
	    // Missing keys fall back to defaults, so a fresh install gives id -1, empty password and
	    // nick, music off and sound on.
	    m_UserId = settings.getInt("m_UserId", -1);
	    m_Password = settings.getString("m_Password", "");
	    m_Nick = settings.getString("m_Nick", "");
	    bMusic = settings.getBoolean("bMusic", false);
	    bSound = settings.getBoolean("bSound", true);
	    String version = settings.getString("Version", "");
	 
	    SharedPreferences ref_settings = MainActivity.Instance.getSharedPreferences(STORE_REFERRER, MainActivity.MODE_PRIVATE);
		// Stored partner and referrer are used unless the config supplies a non-empty value, which
		// then replaces them.
		Partner = ref_settings.getString("partner", Partner);
		Referrer = ref_settings.getString("referrer", Referrer);
		if(CConfig.MYConfig.getPartnerId().length()>0)
		  Partner = CConfig.MYConfig.getPartnerId();
		if(CConfig.MYConfig.getRefferId().length()>0)
		  Referrer = CConfig.MYConfig.getRefferId();
		
	    RateAppStatus = settings.getString("ReviewStatus", "");
	    RateAppRunCount = settings.getInt("ReviewRunCount", 0);
	    
	    // The condition ends in ||true, so the run counter grows on every Load whatever the stored
	    // version is. It reaches disk only when Save runs.
	    if(!version.equals(CPort.Version)||true){
	    	{
	    	RateAppRunCount++;
	    	}
	    }
	}
	
	/**
	 * Does nothing without a context. A null or empty partner falls back to the current Partner,
	 * while ref is stored as given, even null. The statics are updated, then the change is
	 * committed synchronously.
	 */
	static public void SaveReferrer(Context context,String par, String ref){
		if(context==null) return;

		if(par==null || par.length()==0)
		  par = Partner;

		SharedPreferences settings = context.getSharedPreferences(STORE_REFERRER, MainActivity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
	    editor.putString("partner", par);
	    editor.putString("referrer", ref);
	    Partner = par;
	    Referrer = ref;
	    
	    editor.commit();
	}
	
	////////////////////Public////////////////////////////////////////
	public String getPassword(){
		// Callers never get an empty password: when none is stored, "1" is returned instead.
		if(m_Password.equals(""))
		  return "1";
		return m_Password;
	}
	
	public String getNick(){
		return m_Nick;
	}
	
	public int getUserId(){
		return m_UserId;
	}
	
	public void setNick(String nick){
		m_Nick = nick;
	}
	
	public void setUserId(int id){
		// Registration is reported only when the id moves from zero or below to a positive value,
		// so setting a second positive id does not report it again.
		if(m_UserId<=0 && id>0)
		  CAnalytics.onRegister();	
		m_UserId = id;
	}
	
	public void setPass(String pass){
		m_Password = pass;
	}
	
	public void setMusic(boolean b){
		bMusic = b;
	}
	
	public void setSound(boolean b){
		bSound = b;
	}
	
	public boolean getSound(){
		return bSound;
	}
		
	public boolean getMusic(){
		return bMusic;
	}
	
	public void Save(){
		// Until a user id is known nothing is persisted, including flags and rate-app counters.
		if(m_UserId==-1) return;
		
		SharedPreferences settings = MainActivity.Instance.getSharedPreferences(STORE_USERDATA, MainActivity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
	    editor.putInt("m_UserId", m_UserId);
	    editor.putString("m_Password", m_Password);
	    editor.putString("m_Nick", m_Nick);
	    editor.putBoolean("bMusic", bMusic);
	    editor.putBoolean("bSound", bSound);
	    editor.putString("Version", CPort.Version);
	    
	    editor.putString("ReviewStatus", RateAppStatus);
	    editor.putInt("ReviewRunCount", RateAppRunCount);
	    editor.commit();
	}
	
	public void set(int userid, String pass){
		m_UserId = userid;
		m_Password = pass;
		Save();
	}
	
	public void setReviewStatus(String status){
		RateAppStatus = status;
	}
	
	static public void LoadVolSetup(){
		// The map is cleared first so that it mirrors the store. player_list holds prefixes
		// separated by spaces, and each prefix keys <prefix>_text and <prefix>_vol, with the
		// volume defaulting to 100.
		MediaPlayerExt.volSetup.clear();
		SharedPreferences settings;
		MainActivity.Instance.getSharedPreferences("cr_conf_m",  MainActivity.MODE_PRIVATE);
		settings = MainActivity.Instance.getSharedPreferences("cr_conf_m",  MainActivity.MODE_PRIVATE);
		String list = settings.getString("player_list", "");
		String str[] = CPort.split(list," ");
		for(int i=0;i<str.length;i++)
	    	if(str[i].length()>0){
	    		MediaPlayerExt.CVolumeSetup vol = new MediaPlayerExt.CVolumeSetup();
	    		vol.playerPrefix = str[i];
	    		vol.text = settings.getString(str[i]+"_text", "");
	    		vol.vol = settings.getInt(str[i]+"_vol", 100);
	    		MediaPlayerExt.volSetup.put(str[i], vol);
	    	}	    	
	}
	
	static public void SaveVolSetup(){
		SharedPreferences settings;
		settings = MainActivity.Instance.getSharedPreferences("cr_conf_m", MainActivity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// With an empty map nothing is written, so any previously stored list stays as it was.
		if(MediaPlayerExt.volSetup.size()>0){
	    Enumeration<MediaPlayerExt.CVolumeSetup> sp = MediaPlayerExt.volSetup.elements();
	    String list = "";
	    while(sp.hasMoreElements())
	    	list += " "+sp.nextElement().playerPrefix;
	    // Drops the leading separator: prefixes a and b build " a b", which becomes "a b".
	    if(list.length()>1) list = list.substring(1);
	    editor.putString("player_list", list);
	    sp = MediaPlayerExt.volSetup.elements();
	    while(sp.hasMoreElements()){
	    	MediaPlayerExt.CVolumeSetup vol = sp.nextElement();
	    	editor.putString(vol.playerPrefix+"_text", vol.text);
	    	editor.putInt(vol.playerPrefix+"_vol", vol.vol);
	    }
	    editor.commit();
		}
	}
}
