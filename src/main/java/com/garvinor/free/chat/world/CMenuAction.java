/*
 * Represents one entry of an action menu, parsed from a space-separated command string or built
 * directly from ids and text. When the text carries ":type" and the world has a menu, it creates
 * three things: a hidden frame object copied from the menu's kind and position, a hidden icon
 * object attached at the static icon offset, and the label text on the frame. up and down shift
 * both objects once, and delete removes them.
 */
package com.garvinor.free.chat.world;

import com.garvinor.free.chat.cr.CGame;
import com.garvinor.free.chat.cr.CPort;
import com.garvinor.free.chat.gl.TextTexture2D;

public class CMenuAction {
	
	private int m_ActionId, m_AnimationId, m_SlotId, m_TimeReload, m_PatronCnt;
	private String m_Descr;
	public String m_Text;
	public TextTexture2D texture;
	public String StringAction;
	public CGameObj RamkaObj, IconObj;
	public int m_IsFireAction=1;
	
	public boolean m_OldStyle=false;
	private boolean m_IsImg=false;
	public boolean offsetDy = false;
	
	public CMenuAction(String s, CWorld world){
		this.StringAction = s;
		// At least five tokens are required, because tokens[0] to tokens[4] are read without a
		// length check.
		String[] tokens = CPort.split(s, " ");
		// slot_id action_id animation_id time_reload text[:obj_type] kol_patron fire_action description
		m_SlotId = CPort.parseInt(tokens[0]);
		m_ActionId = CPort.parseInt(tokens[1]);
		m_AnimationId = CPort.parseInt(tokens[2]);
		// The reload time is stored multiplied by 100, so "15" becomes 1500.
		m_TimeReload = CPort.parseInt(tokens[3])*100;
		m_Text=tokens[4];
		// Tokens are separated by spaces, so spaces in the text arrive as underscores and are
		// turned back here.
		m_Text = m_Text.replace('_', ' ');
		int obj_type;
		if (m_Text.indexOf(":")>=0){
			// For example, "Open_door:42" gives the text "Open door" and obj_type 42.
			obj_type = CPort.parseInt(m_Text.substring(m_Text.indexOf(":")+1));
			m_Text = m_Text.substring(0, m_Text.indexOf(":"));
			m_Text=m_Text.replace('_', ' ');
			if (world.m_Menu != null) {
				if (this.RamkaObj == null) {
					// Each created object takes the next lower local id by pre-decrementing the
					// shared CPort.CONST_OPT_START_MY_LOCAL_ID counter.
					this.RamkaObj = CGame.createObj(	world, 
																		--CPort.CONST_OPT_START_MY_LOCAL_ID, 
																		world.m_Menu.m_Kind,
																		world.m_Menu.getPosX(),
																		world.m_Menu.getPosY(), 0);
					this.RamkaObj.saveAlign(world.m_Menu.getAlign(),
																		world.m_Menu.getAlignDx(),
																		world.m_Menu.getAlignDy());
				}
				this.RamkaObj.m_Visible = false;
				if (this.IconObj == null) {
					this.IconObj = CGame.createObj(	world, 
																		--CPort.CONST_OPT_START_MY_LOCAL_ID, 
																		obj_type,
																		this.RamkaObj.getPosX() + CGameObjProperty.IconPosX,
																		this.RamkaObj.getPosY() + CGameObjProperty.IconPosY,
																		0);
				}
				this.IconObj.m_Visible = false;
				this.IconObj.attachTo(this.RamkaObj,
																		CGameObjProperty.IconPosX,
																		CGameObjProperty.IconPosY, 0);
				this.RamkaObj.addText(	m_Text,
																		CGameObjProperty.TextMenuPosX,
																		CGameObjProperty.TextMenuPosY,
																		CPort.getAlign(CGameObjProperty.TextMenuAlign));				
			}
		}
		
		// Text that parses to a positive number marks this action as an image.
		if (CPort.parseInt(m_Text)>0)
			this.m_IsImg = true;
		// Patron count, fire flag and description are optional trailing tokens, read only when
		// present.
		if (tokens.length > 5){
			m_PatronCnt = CPort.parseInt(tokens[5]);
			if (tokens.length > 6){
		        this.m_IsFireAction = CPort.parseInt(tokens[6]);
				if (tokens.length > 7)
					m_Descr = tokens[7];
			}
		}
		// The old style applies when there are fewer than seven tokens or the action is an image.
		if (tokens.length <= 6 || this.m_IsImg)
			//старые действия - иконки и текст
			m_OldStyle = true;
	}
	
	/**
	 * This constructor leaves slot, reload time and patron count at 0 and creates no frame or
	 * icon.
	 */
	public CMenuAction(int actionId, int animationId, String text){
		m_Text = text;
		if (CPort.parseInt(m_Text)>0)
			this.m_IsImg = true;
		m_ActionId = actionId;
		m_AnimationId = animationId;	
	}

	public void up(int x, int y) {
		// offsetDy makes repeated up calls shift only once. down undoes the shift with negated
		// amounts, so callers must pass the same x and y to both.
		if (!this.offsetDy){
			if (this.IconObj != null)
				IconObj.Move(x,y);
			if (this.RamkaObj != null)
				RamkaObj.Move(x,y);
			this.offsetDy = true;
		}
	}	
	public void down(int x, int y) {
		if(this.offsetDy){
			if(this.IconObj != null)
				 IconObj.Move(-x, -y);
			if(this.RamkaObj != null)
				 RamkaObj.Move(-x,-y);
			this.offsetDy = false;
		}
	}
	
	public void paintMy(CWorld world){
	}
	
	public boolean hasSel(int x, int y, int offX, int offY) {
		// An entry is selectable only while its frame exists and is visible. offX and offY are
		// ignored.
		return RamkaObj != null && RamkaObj.m_Visible && RamkaObj.hasSel(x, y);
	}
	
	public void doit() {
		if (RamkaObj != null)
			RamkaObj.update();
		if (this.IconObj != null)
			IconObj.update();
	}
	
	public void delete() {
		if (this.IconObj != null) {
			IconObj.delete();
			IconObj.bDel = true;
			IconObj.m_Visible = false;
		}
		if (this.RamkaObj != null) {
			RamkaObj.delete();
			RamkaObj.bDel = true;
			RamkaObj.m_Visible = false;
		}
	}

	public boolean isImg(){
		return this.m_IsImg;
	}
	
	public void setPatron(int patron){
		m_PatronCnt = patron;
	}
	public int getPatron(){
		return m_PatronCnt;
	}
	
	public int getSlot(){
		return m_SlotId;
	}

	public void setSlot(int slotId){
		m_SlotId = slotId;
	}
	
	public int getActionId(){
		return m_ActionId;
	}
	
	public int getTimeReload(){
		return m_TimeReload;
	}
	
	public int getAnimationId(){
		return m_AnimationId;
	}
	
	public String getText(){
		return m_Text;
	}
	
	public TextTexture2D getTextTexture(String s, int color){
		// The texture is built on the first call and cached. Later calls ignore s and color.
		if (this.texture == null)
			this.texture = new TextTexture2D(s, color);
		return this.texture;
	}
	
	public String getDescr(){
		return m_Descr;
	}
	
	public String getActionParam(){
		// Returns an empty string when no description token was given.
		return m_Descr == null ? "" : m_Descr;
	}

	
}
