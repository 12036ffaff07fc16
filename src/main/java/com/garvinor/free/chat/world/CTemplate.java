/*
 * Holds one binary descriptor with a type code, an id and a version, plus flags for whether its
 * bytes are loaded and whether they need saving. GetKey and GetType map between type codes and key
 * prefixes in both directions. Nearly every accessor and mutator refreshes timeUse, so that field
 * records the last time the template was touched.
 */
package com.garvinor.free.chat.world;

import com.garvinor.free.chat.cr.CDataManager;

public class CTemplate{

  	public static final int TYPE_NONE = 0;
  	public static final int TYPE_IMAGE = 1;
  	public static final int TYPE_OBJECT = 2;
  	public static final int TYPE_VIEW = 3;
  	public static final int TYPE_SND = 4;
  	public static final int TYPE_TEXT = 5;
  	public static final int TYPE_IMG_INFO = 6;
  	public static final int TYPE_WORLD = 7;

  	public static final String KEY_IMG = "img_";
  	public static final String KEY_VIEW = "view_";
  	public static final String KEY_OBJ = "obj_";
  	public static final String KEY_WORLD = "world_";
  	public static final String KEY_SOUND = "snd_";
  	public long timeUse;
  	private int m_ID;
  	private int m_Type;
  	private int m_Ver;
  	private byte[] descrBinData;
  	public boolean bLoad;
  	public boolean bNeedSave;


  	/**
  	 * Creates an empty placeholder with no data, version 0 and bLoad false; Update later supplies
  	 * the bytes.
  	 */
  	public CTemplate(int type, int id){

  			timeUse = 0;
  			descrBinData = null;
  			m_ID = 0;
  			m_Type = 0;
  			m_Ver = 0;
  			m_Type = type;
  			m_ID = id;
  			updateTimeUse();
  			bLoad = false;
  	}

  	public CTemplate(int type, int id, int ver, byte[] mas){

  			m_ID = id;
  			m_Type = type;
  			m_Ver = ver;
  			descrBinData = mas;
  			updateTimeUse();
  			bLoad = true;
  	}

  	/**
  	 * Copies size bytes starting at start into a fresh array, so later changes to mas do not reach
  	 * this template; m_Ver stays 0.
  	 */
  	public CTemplate(byte mas[], int start, int size, int type, int id){

	  	descrBinData = new byte[size];
	  	for (int i=0;i<size;i++)
	  			descrBinData[i] = mas[start+i];

	  	m_Type = type;
	  	m_ID = id;
	  	bLoad = true;
	    updateTimeUse();
	  }

	public void updateTimeUse(){

  			timeUse = System.currentTimeMillis();
  	}

  public static String GetKey(int type){

	    // TYPE_NONE, TYPE_TEXT, TYPE_IMG_INFO and any unknown code have no prefix, so they yield
	    // an empty string.
	    return type==TYPE_IMAGE?KEY_IMG:type==TYPE_VIEW?KEY_VIEW:type==TYPE_OBJECT?
	    				KEY_OBJ:type==TYPE_SND?KEY_SOUND:type==TYPE_WORLD?KEY_WORLD:"";
  }

  public static byte GetType(String key){

    	// A null key or an unrecognised prefix gives TYPE_NONE; for example "obj_12" gives
    	// TYPE_OBJECT.
    	if (key!=null){

    		if (key.startsWith(KEY_IMG)) return TYPE_IMAGE;
    		if (key.startsWith(KEY_VIEW)) return TYPE_VIEW;
    		if (key.startsWith(KEY_OBJ)) return TYPE_OBJECT;
    		if (key.startsWith(KEY_WORLD)) return TYPE_WORLD;
    		if (key.startsWith(KEY_SOUND)) return TYPE_SND;
    	}
    	return TYPE_NONE;
  }

  /**
   * Keeps the given array itself rather than a copy and marks the data loaded and dirty; SaveNew
   * clears the dirty flag.
   */
  public void Update(byte mas[]){

  		descrBinData = mas;
  		bLoad = true;
  		bNeedSave = true;
  		updateTimeUse();
  }

  public void SetVersion(int ver){

  		m_Ver = ver;
  		updateTimeUse();
  }

  public int GetVersion(){

  		updateTimeUse();
  		return m_Ver;
  }

  public void Save(){

  }

  public void SaveNew(){

  	// bNeedSave is cleared only after this call returns, so if the call throws, the flag stays
  	// set.
  	CDataManager.SaveTemplate(this);
  	bNeedSave = false;
  	updateTimeUse();
  }

  public byte[] getBinDescr(){updateTimeUse(); return descrBinData;}
  public int getId(){updateTimeUse(); return m_ID;}
  public int getType(){updateTimeUse(); return m_Type;}
  /**
   * A template without data reports size 0 instead of failing.
   */
  public int getSize(){updateTimeUse(); return descrBinData==null?0:descrBinData.length;}
}
