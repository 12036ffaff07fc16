package com.garvinor.free.chat.cr;

import com.garvinor.free.chat.chat.CGameChat;
import com.garvinor.free.chat.world.CWorld;

/*
 * Screens form a chain linked through TopScreen and BottomScreen.
 * 
 * popupScreen - puts a new screen above the current one, so closing it
 * returns to the previous screen. 
 * 
 * showScreen - closes screens starting from the current one until the screen
 * with the given name is reached.
 * 
 * hideScreen - closes the given screen if it is in the chain below the current one.
 * 
 * hidePopup - removes the current screen from the chain and returns the screen
 * that takes its place.
 */

public abstract class CScreen {

	public static final int TYPE_BROWSER = 1;
	public static final int TYPE_WORLD = 2;

	public static final int TOUCH_PRIORITY_EXCLUSIVE = 10;

	public static final int ALLOWED_MOVE_FOR_TOUCH = 10;

	public static int MAX_DISTANCE_FOR_TAP = 50;
	public static int MAX_DIFF_FOR_TAPS = 10;

	public static final int TOUCH_REGION_ATTRACTION = 5;

	public String Name;
	public int ScreenW, ScreenH;

	// screen list
	public CScreen TopScreen, BottomScreen;

	public boolean bFullScreen = false;

	public abstract void doit();

	// show and hide screen

	/*
	 * make the top level screen
	 */
	public CScreen popupScreen(CScreen sc) {
		// Pushing a screen onto itself is a no-op.
		if (sc == this)
			return this;

		// A screen already below this one is not pushed again, which would make the chain cyclic;
		// the current top is returned unchanged.
		CScreen below = this.BottomScreen;
		while (below != null) {
			if (below == sc) {
				return this;
			}
			below = below.BottomScreen;
		}

		TopScreen = sc;
		sc.BottomScreen = this;
		sc.onShow();

		// Callers must keep the returned screen as the current top.
		return sc;
	}

	/*
	 * closes screens until the one with the given name is reached
	 */
	public CScreen showScreen(String name) {

		// Name must be non-null on every screen walked. Each non-matching screen is unlinked
		// through hidePopup before the next one is checked.
		CScreen scr = this;

		// test show screen
		while (scr != null) {
			if (scr.Name.equals(name))
				break;
			scr = scr.hidePopup();
		}

		if (scr == null)
			return this;
		else
			return scr;

	}

	/**
	 * Links sc directly below this, between this and the old BottomScreen; inserting the screen
	 * already below is a no-op.
	 */
	public void insert(CScreen sc) {
		if (this.BottomScreen != null) {
			if (this.BottomScreen == sc)
				return;
			CScreen oldBottom = this.BottomScreen;
			oldBottom.TopScreen = sc;
			sc.TopScreen = this;

			this.BottomScreen = sc;
			sc.BottomScreen = oldBottom;
		} else {

			this.BottomScreen = sc;
			sc.TopScreen = this;
		}
	}

	/*
	 * hide the screen sc if it is in the chain
	 */
	public CScreen hideScreen(CScreen sc) {
		// Searches downward only; if sc is not below this, nothing changes and this is returned.
		CScreen scr = this;
		while (scr != sc) {
			scr = scr.BottomScreen;
			if (scr == null)
				return this;
		}

		return sc.hidePopup();

	}

	/*
	 * removes this screen from the chain and returns the screen that takes its place
	 */

	public CScreen hidePopup() {

		CScreen sc = null;

		// Top-of-chain case: the screen below becomes the new top. The bottom screen has none
		// below it and returns null.
		if (TopScreen == null) {
			if (BottomScreen != null)
				BottomScreen.TopScreen = null;
			sc = BottomScreen;

			BottomScreen = null;
			TopScreen = null;

			if (sc != null)
				MainActivity.checkChatVisibility(sc.Name);

			return sc;
		}

		// Middle-of-chain case: the neighbours are linked to each other, and the screen above
		// takes this screen's place.
		CScreen above = TopScreen;
		CScreen below = BottomScreen;

		BottomScreen = null;
		TopScreen = null;

		if (above != null) {
			above.BottomScreen = below;
			sc = above;
		} else
			sc = below;

		if (below != null) {
			below.TopScreen = above;
		}

		// Chat visibility follows whichever screen replaces the removed one.
		MainActivity.checkChatVisibility(sc.Name);

		return sc;

	}

	public void printStack(int i) {
		if (BottomScreen != null)
			BottomScreen.printStack(i + 1);
	}

	public CScreen find(CScreen sc) {
		CScreen scr = this;
		while (scr != sc) {
			scr = scr.BottomScreen;
			if (scr == null)
				return null;
		}

		return scr;
	}

	public CScreen hide() {
		return BottomScreen;
	}

	public CScreen getTop() {
		CScreen m = this;
		while (m.TopScreen != null)
			m = m.TopScreen;
		return m;
	}

	public CScreen getBottom() {
		CScreen m = this;
		while (m.BottomScreen != null)
			m = m.BottomScreen;
		return m;
	}

	public abstract void pointerPressed(int x, int y);

	public abstract void pointerReleased(int x, int y);

	public abstract void pointerDragged(int x, int y);

	public abstract void paintNew();

	public abstract void onHide();

	public abstract void onShow();

	public abstract void keyProcess();

	public abstract void OnEvent(int id);
	
	public abstract void onClose();

	public abstract int getType();

	public abstract void changeScreenSize(int w, int h);

	// Chat

	public CGameChat ChatObj = null;

	public CGameChat getChatObj() {
		// Bound lazily to the shared CGameChat.Instance on first call; a later change of Instance
		// is not picked up.
		if (ChatObj == null) {
			ChatObj = CGameChat.Instance;
		}
		return ChatObj;
	}

	public void paint() {
		paintNew();
		CWorld w = CGame.getWorld(Name);
		if (w != null) {
			w.getObjCount();
		}
	}

	/**
	 * Size comes from the shared CCanvas game size, not from ScreenW/ScreenH.
	 */
	public int getW() {
		return CCanvas.SCREEN_GAME_W;
	}

	public int getH() {
		return CCanvas.SCREEN_GAME_H;
	}

}
