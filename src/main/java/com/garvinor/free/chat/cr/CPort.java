/*
 * Holds the chat client's process-wide settings and shared helpers as static members, with nothing
 * kept per instance. parseStartInfo reads "key:value" start lines and overwrites the defaults
 * below: server endpoints, touch timings, links, menu entries and the multiselect world objects.
 * The class also provides lenient number parsing, a reusable string splitter, and inclusive
 * rectangle-overlap tests. It maps small numeric codes to Texture2D font and alignment flags,
 * keeps a ring buffer of chat lines, and opens links in the browser on the UI thread. Code that
 * reads these fields before parseStartInfo runs sees the defaults.
 */
package com.garvinor.free.chat.cr;

import android.content.Intent;
import android.net.Uri;

import com.garvinor.free.chat.chat.CGameChat;
import com.garvinor.free.chat.chat.MenuItem;
import com.garvinor.free.chat.config.CConfig;
import com.garvinor.free.chat.gl.GameRenderer;
import com.garvinor.free.chat.gl.Texture2D;
import com.garvinor.free.chat.world.CGameObj;

import java.util.Random;
import java.util.Vector;

public class CPort
{
	public static final int FONT_STYLE_TEXT=0;
	public static final int FONT_STYLE_SPISOK=1;
	public static final int FONT_STYLE_CHECKBOX=2;
	public static final int FONT_STYLE_PHONE_SEL=3;
	public static final int FONT_STYLE_COMBOBOX=4;
	public static final int FONT_STYLE_LINK=5;
	public static final int FONT_STYLE_LINK_SEL=6;
	public static final int FONT_STYLE_BUTTON=7;
	public static final int FONT_STYLE_EDIT=8;
	public static final int FONT_STYLE_MENU=9;
	public static final int FONT_STYLE_MENU_SEL=10;
	public static final int FONT_STYLE_MENU_TITLE=11;

	public static final int COLOR_WHITE=0xFFFFFF;
	public static final int COLOR_BLACK=0x000000;
	public static final int COLOR_BG=0x5B4F32;
	public static final int COLOR_BG_LIGHT=0x726647;
	
	/**
	 * Holds the array given to setFontStyle; the reference itself is stored, so later changes the
	 * caller makes to that array show up here.
	 */
	public static int[] m_FontStyle;
	
	public static void setFontStyle(int[] mas)
	{
		m_FontStyle=mas;
	}
	

	public static String CHECK_VERSION_PLATFORM="Android";

	public static boolean bHideInterface=false;
	
	public static boolean bUseAtlas = true;
	public static boolean bDrawAtlas = false;
	public static boolean bUseFrameBuffer = false;
	public static boolean bDrawlayerInbuffer = false;
	
	public static boolean bUseListenThread = false;

	public static boolean bChangeOrtho = true; 
	public static boolean bChangeViewport = true;

	public static int DrawTextureCountTotal = 0;
	public static int DrawTextureCount = 0;
	public static int DrawAtlasTextureCount = 0;
	public static int DrawTextCount = 0;

	public static boolean disablechar = false;
	public static boolean disablefont = false;
	public static boolean disableLayerSort = false;
	
	//-------show debug vars-------------------
	public static boolean SHOW_DEBUG_ALL=true;
	public static boolean SHOW_DEBUG_FPS = false;
	
	public static boolean SHOW_DEBUG_MEDIA=false;
	public static boolean SHOW_DEBUG_LOADING=false;
	public static boolean SHOW_DEBUG_BROWSER=false;
	public static boolean SHOW_DEBUG_CAMERA=false;
	public static boolean SHOW_DEBUG_CHAT=false;
	public static boolean SHOW_DEBUG_WORLD=false;
	public static boolean SHOW_DEBUG_SAVE=true;
	public static boolean SHOW_DEBUG_CONNECT=false;
	//-------end show debug vars-------------------

	public static int STATUSBAR_OBJECT_ID=90;
	
	public static int CONST_CLICK_DX=30;
	public static int CONST_CLICK_DY=30; 
	public static int CONST_EXT_DX=15;
	public static int CONST_EXT_DY=15; 
	public static int CONST_EXT_STEP_COUNT=3;
	public static int CONST_SEL_OBJ_PRIOR=10;
	/**
	 * Both touch times can be replaced from the start keys time_touch_for_go and
	 * time_touch_for_action, but only by a positive value.
	 */
	public static int CONST_TIME_TOUCH_FOR_GO=300;
	public static int CONST_TIME_TOUCH_FOR_ACTION=10000;
	public static int TOUCH_DX;
	public static int TOUCH_DY;

	public static String CONST_BR_CLOSE="CLOSE";
	public static String CONST_BR_BACK="<<BACK";	
	
	public static int FlushCnt=0;
	
	public static boolean CONST_SCALE_USE=false;
	public static double CONST_SCALE=1.0;	

	public static boolean DEBUG_SOUT=false;
	public static boolean DEBUG_LOG_SAY=false;
	public static boolean DEBUG_LOG_UDP=false;
	public static boolean DEBUG_LOG_KEYPRESS=false;
	public static boolean DEBUG_LOG_IMAGE_CREATE=false;
	public static boolean DEBUG_SOUT_LOAD=false;	
	public static boolean DEBUG_SOUT_MOVE=false;		
	public static boolean DEBUG_SOUT_ADD_OBJ=false;
	public static boolean DEBUG_SOUT_REMOVE=false;	
	public static boolean DEBUG_SOUT_LOAD_BY_TYPE=false;
	public static boolean DEBUG_SOUT_CHAT=false;

	public static boolean DEBUG_SHOW_BASE=false;
	public static boolean DEBUG_SHOW_OBJ_ID=false;
	public static boolean DEBUG_SOUT_RMS=false;
	public static boolean DEBUG_SHOW_SELECT_REGION=false;
	public static boolean DEBUG_SHOW_FACE=false;

	
	public static String PARTNER_ID="0";
	public static String REFER="0";
	
	/**
	 * The TCP, loader and UDP hosts stay empty until parseStartInfo sets them; only the start host
	 * and the ports have non-empty defaults.
	 */
	public static String SERVER_HOST_TCP="";
	public static String SERVER_HOST_TCP_LOADER="";
	public static String SERVER_HOST_UDP="";
	public static String SERVER_HOST_TCP_START="chatserver.example";
	
	public static String SERVER_TCP_PORT_START="800";
	public static String SERVER_TCP_PORT="866";
	public static String SERVER_TCP_PORT_LOADER="866";
	public static String SERVER_UDP_PORT="866";
	
	public static String SERVER_NAME_START="";
	public static String SCRIPT_NAME_START="";	
	
	public static String SERVER_NAME_INDEX="";
	public static String SCRIPT_NAME_INDEX="";
	public static String SERVER_NAME_RES="";
	public static String SCRIPT_NAME_RES="";
	public static String SERVER_NAME_IMAGE="";
	public static String SCRIPT_NAME_IMAGE="";
	public static String SCRIPT_NAME_URL="";
	

	/**
	 * These getters return the current static values, so they reflect whatever parseStartInfo last
	 * stored.
	 */
	public static String getServerHostTcp(){return SERVER_HOST_TCP;}
	public static String getServerHostTcpLoader(){return SERVER_HOST_TCP_LOADER;}
	public static String getServerHostUdp(){return SERVER_HOST_UDP;}
	public static String getServerHostStart(){return SERVER_HOST_TCP_START;}
	public static String getServerTCPPort(){return SERVER_TCP_PORT;}
	public static String getServerTCPPortLoader(){
		return SERVER_TCP_PORT_LOADER;
	}
	public static String getServerTCPPortStart(){
		return SERVER_TCP_PORT_START;
	}
	public static String getServerUDPPort(){return SERVER_UDP_PORT;}

	public static String SCRIPT_CHAT_LOCATION="/services/android/chat.html";
	public static String Platform = "Android";
	public static String Version = "";
	public static String SCRIPT_URL="";
	public static String DEFAULT_LNG="";
	public static String PROJECT_NAME="";
	public static String PROFILE_LINK = null;
	public static String ACTIONS_LINK = null;
	public static String SHORT_PROFILE_LINK = null;

	public static String STATUSBAR_LOGO_LINK = null;
	public static String STATUSBAR_ENERGY_LINK = null;
 	public static String STATUSBAR_RESOURCES_LINK = null;
 	

	/**
	 * Both durations are replaced together by the "touch_durations" key, written as "short,long".
	 */
	public static int SHORT_TAP_DURATION = 250;
	public static int LONG_TAP_DURATION = 500;
	
	public static int MS_SCREEN_D_W_PERCENT = 10;//d from border in % of screen For multiselect
	public static int MS_SCREEN_D_H_PERCENT = 20;//d from border in % of screen For multiselect
	public static int MS_SCREEN_VERT_STEP = 90;
	public static int MS_SCREEN_HORIZON_STEP = 70;
	
	public static void parseStartInfo(String[] lines)
	{
		String key,value;
		String[] params;
		MenuItem menu;
		Vector<MenuItem> list;
		for(int i=0;i<lines.length;i++)
		{
			// A result above 0 requires a non-empty key, so lines with no colon or a leading colon
			// are skipped.
			if(lines[i].indexOf(":")>0)
			{
				key=lines[i].substring(0,lines[i].indexOf(":"));
				value=lines[i].substring(lines[i].indexOf(":")+1);
					if(key.equals("server_tcp")){ SERVER_HOST_TCP=value; }
				else if(key.equals("server_tcp_port")) {SERVER_TCP_PORT=value; }
				else if(key.equals("server_tcp_loader")) {SERVER_HOST_TCP_LOADER=value; }
				else if(key.equals("server_tcp_loader_port")) {SERVER_TCP_PORT_LOADER=value; }
				else if (key.equals("server_udp")) { SERVER_HOST_UDP = value; }
				else if (key.equals("server_udp_port")) { SERVER_UDP_PORT = value; }
				else if (key.equals("server_http_url"))
				{
					// A single URL serves as both the resource server and the index server.
					SERVER_NAME_RES=value;
					SERVER_NAME_INDEX=value;
				}
				else if(key.equals("script_name_url"))
				{
					if(!value.startsWith("http"))
					value="http://"+value;
					SCRIPT_NAME_URL=value;
				}
				else if(key.equals("menu"))
				{
					// ignored
				}
				else if(key.equals("const_limit_local_id"))
				{
					// parseInt returns -1 for text it cannot read, so a malformed limit is stored
					// as -1.
					CONST_OPT_LIMIT_LOCAL_ID=parseInt(value);
				}
				else if(key.equals("const_world_max_obj"))
				{
					CONST_OPT_WORLD_MAX_OBJ=parseInt(value);
				}
				else if(key.equals("const_world_max_layer"))
				{ 
					CONST_OPT_WORLD_MAX_LAYER=parseInt(value);
				}
				else if(key.equals("const_tcp_bufer_size"))
				{
					CTCPBinaryConnection.MAS_MAX_SIZE=parseInt(value);
				}				
				else if(key.equals("SCRIPT_NAME_INDEX"))
				{
					// ignored
				}
				else if(key.equals("SCRIPT_NAME_RES"))
				{
					// ignored
				}
				else if(key.equals("DEBUG_SHOW_BASE"))
				{
					DEBUG_SHOW_BASE=parseBool(value);
				}
				else if (key.equals("DEBUG_SHOW_OBJ_ID"))
				{
					DEBUG_SHOW_OBJ_ID = parseBool(value);
				} else if (key.equals("DEBUG_SHOW_SELECT_REGION"))
				{
					DEBUG_SHOW_SELECT_REGION = parseBool(value);
				}
				else if (key.equals("const_scale"))
				{
					// Double.parseDouble throws on malformed text, and nothing here catches it, so
					// a bad scale stops the rest of the lines from being read.
					CONST_SCALE = Double.parseDouble(value);
					CONST_SCALE_USE = true;
				} else if(key.equals("smiles"))
				{
					CGameChat.parseSmile(value);
				}else if (key.equals("time_touch_for_go"))
				{
					// A value of 0 or an unreadable value (parseInt gives -1) leaves the current
					// time in place.
					if (parseInt(value) > 0)
					{
						CONST_TIME_TOUCH_FOR_GO = parseInt(value);
					}
				}else if (key.equals("time_touch_for_action"))
				{
					if (parseInt(value) > 0)
					{
						CONST_TIME_TOUCH_FOR_ACTION = parseInt(value);
					}
				}else  if(key.equals("drag_dx")){parseInt(value);}
				else if(key.equals("drag_dy")){parseInt(value);}
				else if(key.equals("br_close")){CONST_BR_CLOSE=value;}
				else if(key.equals("br_back")){CONST_BR_BACK=value;}
				else if(key.equals("SCRIPT_URL"))
				{
					SCRIPT_URL="http://"+value;
				}
				else if(key.equals("SOUND"))
				{
					MediaPlayerExt.parseCMD(value);
				}
				else if(key.equals("ms_back"))
				{
					// One value creates two world objects, one in "multiselect" and one in "game";
					// if the key repeats, the fields keep only the objects from the last line.
					MSObjBackMS=CGame.addObjToWorld("multiselect", parseInt(value), -100, 0, 0, 1);
					
					MSObjBackGAME = CGame.addObjToWorld("game", parseInt(value), 999999, 0, 0, 1);
				}
				else if(key.equals("ms_move"))
				{
					MSObjMoveMS=CGame.addObjToWorld("multiselect", parseInt(value), -101, 0, 0, 1);
					// The extra hidden object is added only in the PW configuration, before the
					// game-side move object.
					if (CConfig.MYConfig.isPW())
					{
						ObjMoveError = CGame.addObjToWorld("game", 25710, 999998, 0, 0, 1);
						ObjMoveError.setVisible(false);
					}
					MSObjMoveGAME=CGame.addObjToWorld("game", parseInt(value), 999997, 0, 0, 1);
				}
				else if(key.equals("ms_action"))
				{
					MSObjActionMS=CGame.addObjToWorld("multiselect", parseInt(value), -103, 0, 0, 1);
				}
				else if(key.equals("ms_param"))
				{
					params=CPort.split(value, ",");
					// Exactly four comma-separated parts are required; for example "3,10,20,5"
					// sets MSK=3, MSRowDx=10, MSRowDy=20 and MSDeltaX=5, while any other count
					// leaves all four unchanged.
					if (params.length == 4)
					{
						MSK=parseInt(params[0]);
						MSRowDx=parseInt( params[1]);
						MSRowDy=parseInt( params[2]);
						MSDeltaX=parseInt( params[3]);
					}
				}
				else if(key.equals("chat_location"))
				{	
					
					// The field is updated first, and then the activity is notified.
					SCRIPT_CHAT_LOCATION=value;
					MainActivity.Instance.setChatLocation();
				}
				else if(key.equals("chat_worlds"))
				{
					String[] vec = value.split(",");
					MainActivity.Instance.setChatWorlds(vec);
				}
				else if(key.equals("room_info_link"))
				{
					MainActivity.Instance.setRoomInfoLink(value);
				}
				else if(key.equals("profile_link"))
				{
					PROFILE_LINK = value;
				}
				else if(key.equals("short_profile_link"))
				{
					SHORT_PROFILE_LINK = value;
				}else if (key.equals("other_actions_link")){
					ACTIONS_LINK = value;
				}
				else  if (key.equals("touch_durations"))
				{
					String[] vec = value.split(",");
					// Fewer than two parts or non-numeric text throws here, and the exception is
					// not caught.
					SHORT_TAP_DURATION = Integer.parseInt(vec[0]);
					LONG_TAP_DURATION = Integer.parseInt(vec[1]);
				}
				else if (key.equals("menu_links"))
				{
					// Entries are separated by ";" and fields by ",": an integer, two strings and
					// an optional integer menu id. For example, "1,News,a;2,Help,b,7" adds two
					// items, and the second gets id 7. Items are appended to the existing list,
					// and the menu is reloaded once after all of them are added.
					list = (Vector<MenuItem>) CGameChat.Instance.getMenuList();

					String[] menuEntries;
					String [] menu_item;
					menuEntries = value.split(";");
					for (int ii = 0; ii < menuEntries.length; ii++)
					{
						menu_item = menuEntries[ii].split(",");
						menu = new MenuItem(Integer.parseInt(menu_item[0]), menu_item[1], menu_item[2]);
						if (menu_item.length > 3)
						{
							menu.setMenuId(Integer.parseInt(menu_item[3]));
						}
						menu.setMessageCount(0);
						list.add(menu);
					}

					CGameChat.Instance.reloadMenu();
				}
				else if (key.equals("sb_logo_link"))
				{
					STATUSBAR_LOGO_LINK = value;
				}
				else if (key.equals("sb_energy_link"))
				{
					STATUSBAR_ENERGY_LINK = value;
				}
				else if (key.equals("sb_resources_link"))
				{
					STATUSBAR_RESOURCES_LINK = value;
				}
				else if (key.equals("userRate"))
				{
					// Only the exact text "false" disables rating; any other value leaves it
					// unchanged.
					if(value.equals("false"))
					{
						CRateApp.Disable();
					}
				}

			}

		}
		
		// This runs after the loop, so the links between objects do not depend on the order of the
		// ms_* keys. In PW mode, both back objects get the move object as their parent menu, and
		// the game-side objects start hidden.
		if (CConfig.MYConfig.isPW())
		{
			if (MSObjMoveMS != null)
			{
				if (MSObjBackGAME != null)
					MSObjBackGAME.parentMenuObj = MSObjMoveMS;
				if (MSObjBackMS != null)
					MSObjBackMS.parentMenuObj = MSObjMoveMS;
				if (MSObjMoveGAME != null)
					MSObjMoveGAME.setVisible(false);
				if (MSObjBackGAME != null)
					MSObjBackGAME.setVisible(false);
			}
		}
	}
	
	/**
	 * Stores the current FlushCnt and the result on the object, so each object carries the result
	 * of its last test and the FlushCnt at which it was computed.
	 */
	public static boolean IntersectRectInt(CGameObj obj,int x1,int y1,int x2,int y2,int xx1,int yy1,int xx2,int yy2)
	{
		obj.paintCntCheckIntersection=FlushCnt;
		obj.b_paintCntCheckIntersection=IntersectRectInt(x1, y1,  x2,  y2, xx1,  yy1,  xx2,  yy2);
		return obj.b_paintCntCheckIntersection;
	}
	
	/**
	 * The test is inclusive: the rectangles overlap when either one's left edge lies within the
	 * other's x range and the same holds for y, so touching edges count. For example, (0,0,10,10)
	 * and (10,5,20,15) give true. It assumes x1<=x2, y1<=y2 and likewise for the second rectangle.
	 */
	public static boolean IntersectRectInt(int x1,int y1,int x2,int y2,int xx1,int yy1,int xx2,int yy2)
	{
		return (((x1<=xx1&&xx1<=x2)||(xx1<=x1&&x1<=xx2))&&((y1<=yy1&&yy1<=y2)||(yy1<=y1&&y1<=yy2)));
	}
	/**
	 * Same inclusive overlap test as the int version, for double coordinates.
	 */
	public static boolean IntersectRect(double x1,double y1,double x2,double y2,double xx1,double yy1,double xx2,double yy2)
	{
		return (((x1<=xx1&&xx1<=x2)||(xx1<=x1&&x1<=xx2))&&((y1<=yy1&&yy1<=y2)||(yy1<=y1&&y1<=yy2)));
	}
	
	/**
	 * Only the exact lower-case text "true" yields true; null, "TRUE" and "1" all yield false.
	 */
	public static boolean parseBool(String val)
	{
		if (val!=null&&val.equals("true"))
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns true only if Integer.parseInt accepts the whole string.
	 */
	public static boolean isInt(String s)
	{
		boolean b=true;
		try
		{
			Integer.parseInt(s);
		}catch (Exception e )
		{
			b=false;
		}
		return b;
	}
	/**
	 * Returns -1 on failure, so an input of "-1" cannot be told apart from an error. For a
	 * decimal, it parses the part before the first dot: "12.7" gives 12 and "-3.5" gives -3, while
	 * ".5" gives -1 because the dot is at index 0.
	 */
	public static int parseInt(String s)
	{
		int integ=-1;
		try
		{
			integ=Integer.parseInt(s);
		}catch (Exception e )
		{
			if(s.indexOf(".")>0)
			{
				integ=parseInt(s.substring(0,s.indexOf(".")));			
			}
		}
		return integ;
	}
	/**
	 * Always drops the first two characters, so "0xFF" gives 255 but "FF" gives -1. Values above
	 * 0x7FFFFFFF also fail, and every failure prints a stack trace and returns -1.
	 */
	public static int parseHex(String s)
	{
		int integ=-1;
		try
		{
			integ=Integer.parseInt(s.substring(2),16);
		}catch (Exception e )
		{
			e.printStackTrace();
		}
		return integ;
	}
	/**
	 * Strips "0x" only when present, so "FF00" and "0xFF00" both give 65280; a failure returns -1.
	 */
	public static int parseHexFont(String s)
	{
		int integ=-1;
		try
		{
			String data;
			if (s.startsWith("0x")) 
			{
				data=s.substring(2);
			} else 
			{
				data=s;
			}
			integ=Integer.parseInt(data,16);
		}catch (Exception e )
		{
			e.printStackTrace();
		}
		return integ;
	}
	
	/**
	 * Both methods draw from the shared Rnd instance.
	 */
	public static int getRndInt()
	{
		return Math.abs(Rnd.nextInt());
	}
	public static double getRndDouble()
	{
		return Math.abs(Rnd.nextDouble());
	}

	public static final String CRLF="\r\n";

	
	/**
	 * A shared scratch vector reused by every split call; access is synchronized on it, and it is
	 * emptied before each call returns.
	 */
	private static Vector<String> splitVec = new Vector<String>();
	public static String[] split(String original,String separator)
	{
		// Uses a limit of 1000 pieces.
		return split(original, separator,1000);
	}
	/**
	 * A separator at index 0 adds no piece, a trailing separator adds no empty last piece, and an
	 * empty input gives an empty array. For example, ",a,,b," gives ["a","","b"]. With nLim 1,
	 * "a,b,c" gives ["a","b,c"].
	 */
	public static String[] split(String original,String separator,int nLim)
	{
		synchronized (splitVec) 
		{
			int nIndex=0;
			int pos=0;
			int l=separator.length();

			while(nIndex<original.length())
			{
				nIndex=original.indexOf(separator,nIndex);
				if (nIndex<0) 
				{
					splitVec.addElement(original.substring(pos));
					break;
				}
				if (nIndex>0) 
				{
					splitVec.addElement(original.substring(pos,nIndex));
					nLim--;
				}
				pos=nIndex+l;
				nIndex+=l;
				
				// limit reached: the rest goes into the last element
				if (nLim==0) 
				{
					splitVec.addElement(original.substring(pos));
					nIndex=original.length();
				}
			}
			String[] mas=new String[splitVec.size()];
			for (int i = 0; i < mas.length; i++)
			mas[i]=splitVec.elementAt(i);
			splitVec.removeAllElements();
			return mas;
		}
	}

	/**
	 * These four values are set together only by a valid "ms_param" line.
	 */
	public static int MSK=0;
	public static int MSRowDx;
	public static int MSRowDy;
	public static int MSDeltaX;
	
	/**
	 * These stay null until the matching ms_back, ms_move or ms_action key (or PW mode, for
	 * ObjMoveError) creates them.
	 */
	public static CGameObj MSObjBackMS=null;
	public static CGameObj MSObjBackGAME=null;
	
	public static CGameObj MSObjMoveMS=null;
	public static CGameObj MSObjMoveGAME=null;
	public static CGameObj MSObjActionMS=null;
	public static CGameObj ObjMoveError=null;
	
	public static int MSTextDx=0;
	public static int MSTextDy=25;
	public static void runLink(final String link) 
	{
		if(link!=null)
		{
				String l=link;
				if (!link.startsWith("http://") && !link.startsWith("https://"))
					l= "http://" + link;
				final String l2 = l;
				MainActivity.Instance.runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(l2));
						MainActivity.Instance.startActivity(browserIntent);
					}
				});
		}
	}

	public static String[] TEXT_LOAD_OK=null;
	public static String[] TEXT_LOAD_ERROR=null;

	
	/**
	 * The local-id limit, world object count and layer count can be replaced by the const_* start
	 * keys.
	 */
	public static int CONST_OPT_LIMIT_LOCAL_ID=3000;
	public static int CONST_OPT_START_MY_LOCAL_ID=-1800;
	public static int CONST_OPT_WORLD_MAX_OBJ=100;
	public static int CONST_OPT_WORLD_MAX_LAYER=20;
	
	public static int CONST_LOAD_RES_COUNT=5;//сколько загружать одновр.
	public static int CONST_LOAD_RES_DELAY=100;

	public static Random Rnd = new Random();

	/**
	 * The three streams have no rows allocated here; each ChatQueue[st] must be assigned an array
	 * before addChatMsg uses that stream.
	 */
	public static String[][] ChatQueue=new String[3][];
	public static int[] ChatMsgCnt=new int[3];
	public static int bAddMsg=0;
	
	/**
	 * Writes into slot count % length, so once a stream is full the oldest line is overwritten.
	 * Streams other than 0 get the running count as a prefix: with a row of length 4, the sixth
	 * message (count 5) goes to slot 1 as "5:text". st must be 0, 1 or 2.
	 */
	public static void addChatMsg(String msg,int st)
	{
		StringBuilder sb=new StringBuilder();
		if (st!=0) 
			ChatQueue[st][ChatMsgCnt[st]%ChatQueue[st].length]=
				sb.append(ChatMsgCnt[st]).append(":").append(msg).toString();
		else ChatQueue[st][ChatMsgCnt[st]%ChatQueue[st].length]=
				sb.append(msg).toString();

		ChatMsgCnt[st]++;
	}
	
	public static int CHAT_LAYER=10;
	public void paintChat(int st)
	{
		GameRenderer.Instance.SetColor(CPort.COLOR_BLACK);

		int k=0;
		for(int i=ChatMsgCnt[st]-1;i>=0&&k<ChatQueue[st].length-1;i--,k++)
		{
			
		}
	}

	/**
	 * Codes 0–1 map to small, 2–4 to medium and 5–6 to large; any other code falls back to medium.
	 */
	public static int getFontSize(int size)
	{
		switch (size) 
		{
			case 0:
			case 1:size=Texture2D.SIZE_SMALL;break;
			case 2:
			case 3:
			case 4:size=Texture2D.SIZE_MEDIUM;break;
			case 5:
			case 6:size=Texture2D.SIZE_LARGE;break;
			default:size=Texture2D.SIZE_MEDIUM;break;
		}
		return size;
	}
	
	/**
	 * Codes 0–8 name anchor points around a box: the right column (2,3,4) adds w, the centre
	 * column (1,5,8) adds w/2, and the left column (0,6,7) adds nothing. For example, code 5 with
	 * w=100 and dx=10 gives 60. An unknown code resets the result to 0.
	 */
	public static int getAlignX(int align,int w,int dx)
	{
	   	switch(align)
    	{
    		case 0:
    		case 6:
    		case 7: break;
    		case 2:
    		case 3:
    		case 4:	dx+=w;break;
    		case 1:
    		case 5:
    		case 8:	dx+=w/2;break;
    		default:dx=0;break;
    	}
		return dx;		
	}
	/**
	 * Uses the same codes as getAlignX: the bottom row (4,5,6) adds h, the middle row (3,7,8) adds
	 * h/2, and the top row (0,1,2) adds nothing; an unknown code gives 0.
	 */
	public static int getAlignY(int align,int h,int dy)
	{
	   	switch(align)
    	{
    		case 4:
    		case 5:
    		case 6:dy+=h;break;
    		case 3:
    		case 7:
    		case 8:dy+=h/2;break;
    		case 0:
    		case 1:
    		case 2:
    			break;
    		default:dy=0;break;
    	}
		return dy;		
	}
	
    /**
     * Converts a code from 0 to 8 into the matching Texture2D flag pair; a code outside that range
     * has no case here and is returned as is.
     */
    public static int getAlign(int align)
    {
    	switch(align)
    	{
    		case 0:   			align=Texture2D.TOP|Texture2D.LEFT;break;
    		case 1:   			align=Texture2D.TOP|Texture2D.HCENTER;break;
    		case 2:				align=Texture2D.TOP|Texture2D.RIGHT;break;
    		case 3: 			align=Texture2D.VCENTER|Texture2D.RIGHT;break;
    		case 4: 			align=Texture2D.BOTTOM|Texture2D.RIGHT;break;
    		case 5:  			align=Texture2D.BOTTOM|Texture2D.HCENTER;break;
    		case 6:				align=Texture2D.BOTTOM|Texture2D.LEFT;break;
    		case 7:				align=Texture2D.VCENTER|Texture2D.LEFT;break;
    		case 8:				align=Texture2D.VCENTER|Texture2D.HCENTER;break;
    	}
		return align;		
    }

	/**
	 * Codes 0–3 select plain, bold, italic or underlined; anything else gives plain.
	 */
	public static int getFontStyle(int style)
	{
		switch(style)
		{
			case 0:		style=Texture2D.STYLE_PLAIN;break;
			case 1:		style=Texture2D.STYLE_BOLD;break;
			case 2:		style=Texture2D.STYLE_ITALIC;break;	
			case 3:		style=Texture2D.STYLE_UNDERLINED;break;
			default:	style=Texture2D.STYLE_PLAIN;break;
		}
		return style;
		
	}
	/**
	 * Codes 0–2 select proportional, system or monospace; anything else gives proportional.
	 */
	public static int getFontFace(int face)
	{
		switch(face)
		{
			case 0:	face=Texture2D.FACE_PROPORTIONAL;break;
			case 1:	face=Texture2D.FACE_SYSTEM;break;
			case 2:	face=Texture2D.FACE_MONOSPACE;break;	
			default:face=Texture2D.FACE_PROPORTIONAL;break;
		}
		return face;
		
	}
	
	public static String strLocalIp ="";
	public static String strLocalName="";
}
