/*
 * Holds the per-object settings of a game object that arrive as numbered property codes. setProp
 * reads each code's arguments from the CBinCmd in a fixed order. Most values go into instance
 * fields, but some codes write static fields shared by every object or CGame globals, or configure
 * the parent world's sound object for this object. The selection rectangle stored here is what
 * hasSel and distanceToSelectCenter later test against.
 */
package com.garvinor.free.chat.world;

import com.garvinor.free.chat.cr.CBinCmd;
import com.garvinor.free.chat.cr.CGame;
import com.garvinor.free.chat.cr.CPort;

public class CGameObjProperty {
	private CGameObj m_Parent;

	/**
	 * These static fields are shared by all instances, so code 107 or 108 on any object overwrites
	 * them for every object. CMenuAction reads them to place its icon and label.
	 */
	public static int IconPosX, IconPosY, TextMenuPosX, TextMenuPosY, TextMenuAlign;	
	
	/**
	 * -1 means no selection value has come through code 24.
	 */
	public int m_Select = -1;
	/**
	 * Becomes 1 whenever code 25 delivers a new selection rectangle.
	 */
	public int m_SelectNew = -1;
	
	public int m_SelectX, m_SelectY, m_SelectW, m_SelectH;
	public int m_SelectSlide = -1;
	
	public int m_TypeProcessMove;
	public int m_ScreenDX, m_ScreenDY; /* DX; DY */
	public byte m_ScreenPosX, m_ScreenPosY;
	public byte m_ScreenPosSetup = 0;
	public static int m_ActionOffsetX, m_ActionOffsetY;
	
	public String m_Action = null;
	public String[] ActionList;
	public String m_ActionProperty = null;
	public String m_Special;
	
	public CAim Aim;
	public int m_TextLayer = 15;
	public int m_SelectPriority = 0;

	public boolean bCursor = false;
	public int SlideSize = 0, TextWidth = 0;
	
	
	public CGameObjProperty(CGameObj obj){
		m_Parent = obj;
	}
	
	/**
	 * Each case pulls its arguments from binCmd one after another, so the order of the parse calls
	 * decides which value lands in which field. An unknown code matches no case and reads nothing.
	 */
	public void setProp(int prop, CBinCmd binCmd) {

		switch (prop){
         case 23 :
        	 this.m_TypeProcessMove = binCmd.parseNum();
             break;
         case 24 :
        	 this.m_Select = binCmd.parseNum();
             break;
         case 25 :
        	 this.m_SelectX = binCmd.parseNumScale();
        	 this.m_SelectY = binCmd.parseNumScale();
        	 this.m_SelectW = binCmd.parseNumScale();
        	 this.m_SelectH = binCmd.parseNumScale();
        	 this.m_SelectNew = 1;
              break;
         case 26 :
        	 this.m_Action = binCmd.parseString();
              break;
         case 27 :
        	 this.Aim = new CAim(this.m_Parent);
        	 // Java evaluates arguments left to right, so the first parsed number becomes the
        	 // first argument of setAim, and likewise for setR.
        	 this.Aim.setAim(binCmd.parseNum(), binCmd.parseNum());
        	 this.Aim.setR(binCmd.parseNum(), binCmd.parseNum());
        	 this.Aim.setObj(binCmd.parseNum());
             break;
         case 28 :
        	 // The byte cast keeps only the low 8 bits, so a scaled value of 200 is stored as -56.
        	 this.m_ScreenPosX = (byte)binCmd.parseNumScale();
        	 this.m_ScreenPosY = (byte)binCmd.parseNumScale();
        	 this.m_ScreenDX = binCmd.parseNumScale();
        	 this.m_ScreenDY = binCmd.parseNumScale();
        	 this.m_ScreenPosSetup = 1;
             break;
         case 29 :
        	 this.m_TextLayer = binCmd.parseNum();
             break;
         case 33 :
        	 this.m_ActionProperty = binCmd.parseString();
        	 if (CPort.DEBUG_SOUT){
        		 
        	 }
             break;
         case 36 :
        	 this.m_SelectPriority = binCmd.parseNum();
             break;
         case 106 :
        	 this.m_Special = binCmd.parseString();
        	 // Only special strings starting with "ga" register the parent in CGame.GA_ObjsList.
        	 if (this.m_Special.startsWith("ga"))
        		 CGame.GA_ObjsList.add(this.m_Parent);
             break;
         case 107 :
        	 TextMenuPosX = binCmd.parseNum();
        	 TextMenuPosY = binCmd.parseNum();
        	 TextMenuAlign = binCmd.parseNum();
        	 break;
         case 108 :
        	 IconPosX = binCmd.parseNum(); 
        	 IconPosY = binCmd.parseNum();
        	 break;
         case 109 :
        	 m_ActionOffsetX = binCmd.parseNum(); 
        	 m_ActionOffsetY = binCmd.parseNum(); 
             break;
         case 110 :
        	 this.bCursor = true;
        	 // Code 110 reads Y, W, H, X in that order, unlike code 25's X, Y, W, H, and it uses
        	 // unscaled parseNum.
        	 this.m_SelectY = binCmd.parseNum();
        	 this.m_SelectW = binCmd.parseNum();
        	 this.m_SelectH = binCmd.parseNum();
        	 this.m_SelectX = binCmd.parseNum();
              break;
         case 111 :
        	 CGame.LoadingPosObj = this.m_Parent;
             break;
         case 112 :
        	 CGame.LoadingTextColor = CPort.parseHexFont(binCmd.parseString());
             break;
         case 113 :
        	 this.TextWidth = binCmd.parseNum();
             break;
         case 114 :
        	 this.SlideSize = binCmd.parseNum();
             break;
         case 115 :
        	 this.SlideSize = binCmd.parseNum();
        	 m_SelectSlide = 1;
        	 // The slide is kept only for a parent whose id is above 1000000 and whose priority is
        	 // not negative, and keeping it raises the priority by one. Every repeat of code 115
        	 // raises it again. In all other cases the slide and SlideSize are reset to -1.
        	 if (this.m_Parent != null && this.m_Parent.m_Id > 1000000 && this.m_SelectPriority >= 0)
               	 this.m_SelectPriority++;
        	 else {
        		 this.m_SelectSlide = -1;
        		 this.SlideSize = -1;
        	 }
             break;
         case 116 :
        	 int pos = binCmd.parseNum();
        	 // ActionList is created on first use with 5 slots. The string is read and stored only
        	 // for a position from 0 to 4.
        	 if (this.ActionList == null)
        		 this.ActionList = new String[5];
        	 if (pos >= 0 && pos < this.ActionList.length) {
        		 this.ActionList[pos] = binCmd.parseString();
        		 
        	 }
        	 break;
         case 119 :
        	 this.m_SelectX = binCmd.parseNumScale();
        	 this.m_SelectY = binCmd.parseNumScale();
        	 this.m_SelectW = binCmd.parseNumScale();
        	 this.m_SelectH = binCmd.parseNumScale();
        	 m_SelectSlide = 1;
        	 // Same rule as code 115. When it fails, the rectangle that was just read is zeroed
        	 // and the slide is cleared.
        	 if (this.m_Parent != null && this.m_Parent.m_Id > 1000000 && this.m_SelectPriority >= 0)
               	 this.m_SelectPriority++;
        	 else {
        		 this.m_SelectX = 0;
        		 this.m_SelectY = 0;
        		 this.m_SelectW = 0;
        		 this.m_SelectH = 0;
        		 m_SelectSlide = -1;        		 
        	 }
             break;
         case 120 : //id_player, rev, file_name, volume[0-100]
        	 // Sound codes act only when the parent belongs to a world. The sound object is found
        	 // by the parent's id and is given the comma-separated string unchanged.
        	 if (this.m_Parent.m_MyWorld != null){
        		 CGameObjSnd snd = this.m_Parent.m_MyWorld.getObjSnd(m_Parent.m_Id);
        		 snd.setTrack(binCmd.parseString());
        	 }
             break;
         case 121 : //innerRadius, outerRadius
        	 if (this.m_Parent.m_MyWorld != null){
        		 CGameObjSnd snd = this.m_Parent.m_MyWorld.getObjSnd(m_Parent.m_Id);
        		 snd.setR(binCmd.parseString());//innerRadius,outerRadius
        	 }
             break;

		}
	}

	public boolean hasSel(int x, int y, int offX, int offY) {
		// Bounds are inclusive and widened by the margins. For example, m_SelectX=10, m_SelectW=20
		// and offX=5 accept x from 5 to 35.
		return (x >= this.m_SelectX-offX && x <= (this.m_SelectX + this.m_SelectW)+offX && y >= this.m_SelectY-offY && y <= (this.m_SelectY + this.m_SelectH)+offY);
	}

	public double distanceToSelectCenter(int x, int y) {
		// The integer division happens before Math.floor, so floor changes nothing. For example,
		// X=10 and W=7 give a center of 10+3=13.
		int x0 = (int) Math.floor(this.m_SelectW/2) + this.m_SelectX;
		int y0 = (int) Math.floor(this.m_SelectH/2)+this.m_SelectY;		
		return Math.sqrt((x-x0)*(x-x0)+(y-y0)*(y-y0));
	}
}
