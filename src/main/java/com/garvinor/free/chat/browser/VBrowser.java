/*
 * In-game browser screen. Pointer input is stored in a shared VPointerHandler, text entry goes
 * through a VTextBox, and images and page downloads go through CResManager. On each tick, doit
 * runs Update, which clears a pending address once httpState is STANDBY, and then keyProcess. Most
 * screen hooks are empty here.
 */
package com.garvinor.free.chat.browser;

import com.garvinor.free.chat.cr.CGame;
import com.garvinor.free.chat.cr.CResManager;
import com.garvinor.free.chat.cr.CScreen;
import com.garvinor.free.chat.gl.Texture2D;
import com.garvinor.free.chat.world.CGameImg;

import java.util.Hashtable;
import java.util.Vector;

public class VBrowser extends CScreen
{
    /**
     * These layout values are static and not final, so a change made through one browser applies
     * to all of them.
     */
    public static int Otstup_X = 7;
    public static int Otstup_Y = 7;
    public static int D = 4;
    public static int dPlankaH =24;
    public static final int FONT_COLOR_TEXT_NORMAL = 0x000000;
    public static final int FONT_COLOR_TEXT_FOCUSED = 0xFF0000;
    public static final int FONT_COLOR_LINK = 0x0000FF;
    public static final int FONT_COLOR_TEXT_BLACK = 0x000000;
    public static final int FONT_COLOR_RAMKA = 0x7799FF;
    protected static final int FONT_COUNT = 5;
    protected static final int FONT_STYLE = 1;
    protected static final int FONT_STYLE_STROKE = 0;
    protected static final int FONT_STYLE_BOLD = 2;

    /**
     * Values for httpState; ProcessLoading acts only on STANDBY.
     */
    public static final int STANDBY = 0;
    public static final int LOADING = 1;

    public int Control2dSelColor=0;
    public int Control2dBtnColor=0;

    private boolean pointerPress;
    public int displayWidth;
    public int displayHeight;
    public int displayPosX, displayPosY;
    private final VPointerHandler pointerHandler;
    private int historyPageCount = 0;
    private final VTextBox textBox;
    private final Vector<String> imageQueue;
    private final Hashtable<String, Texture2D> imageCache;
    public int httpState;
    private String loadingAddress;

    public static final int MARKER_COLOR = 0xEE1122;
    public static int backgroundpaintcnt = 0;
    public static boolean needpaintback = false;
    
    /**
     * Starts in STANDBY with an empty image cache, keeping the pointer handler and text box the
     * caller passes in.
     */
    public VBrowser(int width,int height, VPointerHandler pointerHandler, VTextBox textBox)
    {
        this.textBox = textBox;
        this.displayWidth = width;
        this.displayHeight = height;
        this.pointerHandler = pointerHandler;
        imageQueue = new Vector<String>();
        imageCache = new Hashtable<String, Texture2D>();
        httpState = STANDBY;
    }
    public int getType()
    {
    	return TYPE_BROWSER;
    }
    public void outstat()
    {
    }
    /**
     * Called once per tick: Update first, then keyProcess.
     */
    public void doit()
    {
     Update();
     keyProcess();
    }
    /**
     * The three pointer methods only record the event; it is read and cleared later through the
     * handler's GetEvent.
     */
    public void pointerPressed(int x, int y)
    {
    	pointerHandler.SetEvent(x, y, VPointerHandler.PRESS);
    }

    public void pointerDragged(int x, int y)
    {
    	pointerHandler.SetEvent(x, y, VPointerHandler.DRAG);
    }

    public void pointerReleased(int x, int y)
    {
        pointerHandler.SetEvent(x, y, VPointerHandler.RELEASE);
    }

    public void onKeyPress(int keyStatus)
    {
    }
    
    public void onKeyReleased(int keyStatus)
    {
    }

    /**
     * Static, so it needs no browser instance; the address goes to CResManager.DownloadPage with a
     * null second argument.
     */
    public static void GotoAddress(String address)
    {
    	CResManager.DownloadPage(address,null);
    }

    /**
     * Gives null for an unknown URL; a Hashtable holds no null values, so this matches a plain
     * get.
     */
    protected Texture2D GetCachedImage(String imageUrl)
    {
        return imageCache.containsKey(imageUrl) ? imageCache.get(imageUrl) : null;
    }

    /**
     * Creates a CGameImg only when CResManager has no image for the URL; the new object is not
     * stored here.
     */
    protected void QueueImage(String imageUrl)
    {
    	CGameImg image = CResManager.GetResImages(imageUrl);
    	if (image == null)
    		new CGameImg(imageUrl);
    }
  
	/**
	 * Always opens the text box with command id 0.
	 */
	protected void ShowTextBox(VTextBoxHandler sender, String text)
	{
		textBox.activate(sender,0,text);
	}

	/**
	 * Releases all browser images before hidePopup picks the screen that becomes current.
	 */
	public static void Close(VBrowser browser) {
		CResManager.CloseAllBrowserImage();
		CGame.curScreen = browser.hidePopup();
	}
     
    public void Update()
    {
        ProcessLoading();
    }
    
    public void keyProcess()
    {
    }

    private void ProcessLoading()
    {
    	if (httpState == STANDBY && loadingAddress != null)
    	{
    		loadingAddress = null;
    	}
    }

    public void paintNew()
    {
        
    }

    public void OnEvent(int eventID)
    {
    }
    
    public void onShow()
    {
    }

    public void onClose()
    {
    }
    
    public void onHide()
    {
    }
    
    /**
     * Updates the size only; displayPosX and displayPosY keep their values.
     */
    public void changeScreenSize(int w, int h)
    {		
        displayWidth = w;
		displayHeight =h;
    }
}
