/*
 * Renders the game with OpenGL ES on demand, as both the surface view and its renderer. repaint()
 * sets a flag under mDrawLock and wakes the GL thread blocked in onDrawFrame. That thread then
 * turns queued image loaders into textures, optionally packs them into an atlas, paints the
 * current screen through drawMyFrame and flushes the batched draws in wrap, optionally through an
 * off-screen frame buffer. The text helpers cache one texture per string and colour in TextHash
 * and evict entries that have gone unused. Static fields (gl, the translation totals, the caches)
 * are shared by all of these paths.
 */
package com.garvinor.free.chat.gl;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.garvinor.free.chat.cr.CCanvas;
import com.garvinor.free.chat.cr.CGame;
import com.garvinor.free.chat.cr.CMain;
import com.garvinor.free.chat.cr.CPort;
import com.garvinor.free.chat.cr.ImageLoader;
import com.garvinor.free.chat.cr.MainActivity;
import com.garvinor.free.chat.cr.MyWrapper;
import com.garvinor.free.chat.cr.wrapper;
import com.garvinor.free.chat.world.CGameImg;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

public class GameRenderer extends GLSurfaceView implements GLSurfaceView.Renderer 
{
	/**
	 * Set by the constructor; drawMyFrame calls ClearTranslate through it.
	 */
	public static GameRenderer Instance;
	
	public int clipX = 0, clipY = 0, clipW = 0, clipH = 0;
	public boolean hasTouch = true;
	public int currentTexture = 9999;
	
	public int buffpos = 0;
	
	/**
	 * Colour channels from the last SetColor, each 0 to 255.
	 */
	public int b = 255, g = 255, r = 255, alpha = 255;
	
	Texture2D testTexture = null;
	
	/**
	 * Captured in onSurfaceCreated, so SetColor needs the surface to exist first.
	 */
	public static GL10 gl;
	
	/**
	 * Running totals of every Translate call, so ClearTranslate can undo them all in one call.
	 */
	public static float translateX = 0, translateY = 0;
	
	public static Context mContext;
	
    public static wrapper wrap = new MyWrapper();
    
    
    public static int FRAME_BUFFER_COUNT = 10;
	
	public static Vector <Integer> textForDel = new Vector<Integer>();
	/**
	 * Time of the last eviction sweep, which keeps sweeps at least 5 seconds apart.
	 */
	public static long lastCheck = 0;
	/**
	 * Keys are the trimmed text plus "0x" plus the colour, so drawing "Hi" in colour 255 uses key
	 * "Hi0x255"; DrawStringExt appends size and background as well.
	 */
	public static HashMap<String, TextTexture2D> TextHash = new HashMap<String, TextTexture2D>(200);
	
	public static Vector<Texture2D> masTextureForAtlas = new Vector<Texture2D>(); 
	
	
	public static TextTexture2D[] textFps = new TextTexture2D[100];
	
	private static int[] buf_queue = new int[10];
	private static int buf_q_top = 0;
	
	/**
	 * The statics are set before setRenderer, because the GL thread it starts calls back into this
	 * object.
	 */
	public GameRenderer(Context context)
	{
		super(context, null);
		mContext = context;
		Instance = this;
		mDrawLock = new Object();
		setRenderer(this);
	}
	
	/**
	 * The monitor that repaint and onDrawFrame use to hand frame requests to the GL thread.
	 */
	private Object mDrawLock;
	
	GameBuffer _mainBuffer;
	
	private void setupBuffer()
	{
		_mainBuffer = new GameBuffer(gl);
	}
	
	public void Translate(float x, float y)
	{
		translateX += x;
		translateY += y;
		wrap.Translate(x, y);
	}
	
	/**
	 * Sends the negated totals to wrap: after Translate(10,5) and Translate(3,0) it sends (-13,-5)
	 * and zeroes both totals.
	 */
	public void ClearTranslate()
	{
		wrap.Translate(-translateX, -translateY);
		translateX = 0;
		translateY = 0;
	}
	
	
	
	
	public static void addTextureForDel(int name)
	{
		textForDel.add(name);
	}
	
	/**
	 * timeUse is refreshed on every draw, so the sweep only sees strings idle since their last
	 * use.
	 */
	public static void DrawString(String txt, int color, int x, int y, int align) 
	{
		if (txt == null || txt.length() == 0) return;
		txt = txt.trim();
		TextTexture2D texture = TextHash.get(txt + "0x" + color);
		if (texture == null)
		{
			texture = new TextTexture2D(txt, color);
			TextHash.put(txt + "0x" + color, texture);
		}
		texture.timeUse = System.currentTimeMillis();
		texture.draw(x, y, align);
		
		// evict stale cached text textures at most every 5 seconds
		if (TextHash.size() > 100 && System.currentTimeMillis() > lastCheck + 5 * 1000)
		{
			checkTextureForDel();
		}
	}
	
	public static void DrawStringExt(String txt, int size, int color, int bg_color, int x, int y, int align) 
	{
		if (txt == null || txt.length() == 0) return;
		txt = txt.trim();
		TextTexture2D texture = TextHash.get(txt + "0x" + color + "s" + size + "s" + bg_color);
		if (texture == null)
		{
			// A bg_color of -1 builds a plain texture; any other value builds one with a
			// background.
			if (bg_color == -1)
				texture = new TextTexture2D(txt, color);
			else
				texture = new TextTexture2D(txt, color, true, bg_color, align);
			TextHash.put(txt + "0x" + color + "s" + size + "s" + bg_color, texture);
		}
		texture.timeUse = System.currentTimeMillis();
		texture.draw(x, y, align);
		if (TextHash.size() > 100 && System.currentTimeMillis() > lastCheck + 5 * 1000)
		{
			checkTextureForDel(); 
		}
	}
	
	/**
	 * Keys are collected first and removed afterwards, because removing from the map while
	 * iterating its key set would throw ConcurrentModificationException. Entries are evicted only
	 * while the current screen is named "game" and only after 25 seconds unused; their texture
	 * names go to textForDel.
	 */
	public static void checkTextureForDel()
	{
		Set<String> s = TextHash.keySet();
		Iterator<String> i = s.iterator();
		Vector<String> forDel = new Vector<String>();
		while (i.hasNext())
		{
			String key = i.next();
			TextTexture2D texture = TextHash.get(key);
			if (texture != null)
			{
				int time_wait = 25 * 1000;
				if (CGame.curScreen != null && CGame.curScreen.Name.equals("game") && System.currentTimeMillis() > texture.timeUse + time_wait)
				{
					addTextureForDel(texture.name);
					forDel.add(key);
				}
			}
		}
		for (int j = 0; j < forDel.size(); j++)
			TextHash.remove(forDel.elementAt(j));
		forDel.removeAllElements();
		
		// Updated even when nothing was evicted, so the next sweep still waits 5 seconds.
		lastCheck = System.currentTimeMillis();
	}
	

	/**
	 * Drops trailing characters one at a time until CFont reports a width within limit_w; a limit
	 * of 0 or less disables the cut. Unlike DrawString it neither trims the text nor refreshes
	 * timeUse.
	 */
	public static void DrawStringLimit(String txt, int color, int x, int y, int limit_w, int align)
	{
		if (txt == null || txt.length() == 0 ) return;
		if (limit_w > 0)
			while (CFont.StringWidth(txt) > limit_w)
				txt = txt.substring(0, txt.length() - 1);
		
		TextTexture2D texture = TextHash.get(txt + "0x"+color);
		if (texture == null)
		{
			texture = new TextTexture2D(txt, color);
			TextHash.put(txt + "0x"+color, texture);
		}
		texture.draw(x, y, align);
		
	}
	
	/**
	 * Keeps characters below 255 and those in the Cyrillic block 0x0400 to 0x04FF, dropping the
	 * rest: "a€б" becomes "aб". Character 255 itself is dropped, since the test is strictly below
	 * 255.
	 */
	public static String getCorrectString(String str)
	{
		String res = "";
		char c;
		for (int i = 0; i < str.length(); i ++)
		{
			c = str.charAt(i);
			if (c < 255)
				res += c;
			else
				if (c >= 0x0400 && c <= 0x04ff)
					res += c;
		}
		return res;
	}
	
	/**
	 * Only records the rectangle; the scissor test stays disabled in onSurfaceCreated.
	 */
	public void setClip(int x, int y, int w, int h)
	{
		clipX = x;
		clipY = y;
		clipW = w;
		clipH = h;
	}	
	
	
		public void drawRect(float x, float y, float width, float height)
		{
			wrap.drawRect(x, y, width, height);
		}

		public void fillRect(float x, float y, float width, float height)
		{
			wrap.fillRect(x, y, width, height);
		}

		/**
		 * Unpacks ARGB: 0x80FF0000 gives r=255, g=0, b=0, alpha=128. The GL colour always uses
		 * alpha 1.0, while the full value goes to wrap.
		 */
		public void SetColor(int color)
		{
			b = color & 255;
			g = (color >> 8) & 255;
			r = (color >> 16) & 255;
			alpha = (color >> 24) & 255;
			gl.glColor4f(r / 255.0f, g / 255.0f, b / 255.0f, 1.0f);
			wrap.SetColor(color);
		}

		public void drawLine(float x1, float y1, float x2, float y2)
		{
			wrap.drawLine(x1, y1, x2, y2);
		}

		
		public void addBuffRender(int tex, float []vert, float [] texCoords, boolean lastRender)
		{
			wrap.addBuffRender(tex, vert, texCoords, lastRender ? 1 : 0);
		}

    @Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
    	gl.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		GameRenderer.gl = gl;
		
		gl.glDisable(GL10.GL_LIGHTING);
		
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        
    	gl.glClientActiveTexture(GL10.GL_TEXTURE0);

        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        
        gl.glActiveTexture(GL10.GL_TEXTURE0);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        
        gl.glBlendFunc(GL10.GL_DST_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnable(GL10.GL_BLEND);
        

        gl.glDisable(GL10.GL_FOG);  
		gl.glDisable(GL10.GL_DEPTH_TEST);

        gl.glDisable(GL10.GL_SCISSOR_TEST);
        
        gl.glLineWidth(1f);
        
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Top edge at 0 and bottom at the screen height, so y grows downward as in screen
		// coordinates.
		gl.glOrthof(0, CCanvas.SCREEN_REAL_W, CCanvas.SCREEN_REAL_H, 0, -10, 10);
		
		clipW = CCanvas.SCREEN_REAL_W;
		clipH = CCanvas.SCREEN_REAL_H;
		
				
        // The frame buffer and atlas are set up only when the context implements GL11.
        if (gl instanceof GL11)
        {
			if (CPort.bUseFrameBuffer)
			{
				setupBuffer();
			}
        	
			if (CPort.bUseAtlas)
				CAtlas.initAtlas(gl);
		}
	}
    
    public void reloadTextures(GL10 gl)
    {
    }
	
    @Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
    	// Must run first so the screen size is current before the viewport and projection use it;
    	// the width and height arguments are not passed to the viewport directly.
    	MainActivity.Instance.initScreen(width, height);
    	gl.glViewport(0, 0, CCanvas.SCREEN_REAL_W, CCanvas.SCREEN_REAL_H);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(0, CCanvas.SCREEN_REAL_W, CCanvas.SCREEN_REAL_H, 0, -10, 10);
		
		
		change = false;
		clipW = CCanvas.SCREEN_REAL_W;
		clipH = CCanvas.SCREEN_REAL_H;
		
		
	}
	
	public void onSurfaceLost()
	{
	}
    


    /**
     * Only sets the flag and notifies; the frame itself is drawn later on the GL thread.
     */
    public synchronized void repaint()
    {
    	synchronized(mDrawLock)
        {
	    	mDrawQueueChanged = true;
	    	mDrawLock.notify();
        }
    }
    
    private boolean mDrawQueueChanged;
    private long mTimer, mTicks;
    public int drawCalls;
	public long flushTime;
	
    public boolean change = false;
    
    
    float []_verts = new float[8];
    float []_text = new float[8]; 
    
    @Override
	public void onDrawFrame(GL10 gl)
	{
    	// block the GL thread until repaint() requests a new frame
    	synchronized(mDrawLock)
        {
			// The flag is rechecked after every wake, so a spurious wakeup does not draw a frame.
			// Clearing it inside the lock means a repaint made during drawing yields exactly one
			// more frame.
			if (!mDrawQueueChanged)
			{
				while(true)
				{
					if (mDrawQueueChanged) break; 
					try {
						mDrawLock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}	
			}
        	mDrawQueueChanged = false;
        }
    	
    	synchronized(this)
    	{
	    	// bFlipped is still set while the screen is hidden, so code waiting on it keeps going.
	    	if (MainActivity.bShowScreen == false)
	        {
        		CMain.bFlipped = true;
	    		return;
	        }	    
    	
	    	gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

			
	
			
	    	// Images load before painting so newly queued ones already have textures. The frame
	    	// buffer is bound before painting and disabled before it is flushed to the screen.
	    	loadImage();
	        
	    	if (CPort.bUseFrameBuffer) 
	        {
	        	_mainBuffer.setupBuffer(gl);
	        }
	    	drawMyFrame(gl);
	        wrap.flushBuffRender();
	    	CMain.flushFPS ++;
	        
			if (CPort.bUseFrameBuffer)
	        {
	    		_mainBuffer.disableBuffer(gl);
				_mainBuffer.flushBuffer(gl);
	        }
			
			if (CPort.bUseAtlas && CPort.bDrawAtlas)
			{
				CAtlas.drawAtlas(gl);
			}
			
			CMain.bFlipped = true;
	    }
	}
		
    public void loadImage()
	{
    	CGame.loadAllImage();
         	
    	if(CPort.bUseAtlas && CAtlas.bNeedClearAtlas)
    		CAtlas.clearAtlas(gl);
    	
    	ImageLoader img;
    	// The loader queue is converted and emptied under its own lock, so loaders added by other
    	// threads are not lost.
    	synchronized(CGameImg.masImageLoader)
    	{
	    	if (CGameImg.masImageLoader.size() > 0)
	    	{
	    		for (int i = 0; i < CGameImg.masImageLoader.size(); i++)
	    		{
	    			img = CGameImg.masImageLoader.elementAt(i);
	    			img.CreateImage(gl);
	    			
	    			if (CPort.bUseAtlas)
	    				synchronized(masTextureForAtlas)
	    				{
	    					masTextureForAtlas.add(img.img.texture);
	    				}
	    		}
	    		CGameImg.masImageLoader.removeAllElements();
	    		wrap.flushBuffRender();
	    	}	    	
    	}
    	    	
    	// The size is checked before taking the lock; the lock then guards both adding the
    	// textures and clearing the list.
    	if (CPort.bUseAtlas && masTextureForAtlas.size() > 0)
    	{
    		synchronized(masTextureForAtlas)
    		{
	    		// When an atlas buffer exists, textures are drawn into it between setupBuffer and
	    		// disableBuffer.
	    		if (CAtlas._atlas_buffer != null)
	    			CAtlas._atlas_buffer.setupBuffer(gl);
	    		for (int i = 0; i < masTextureForAtlas.size(); i ++)
	    		{
	    			CAtlas.addTexture(gl,masTextureForAtlas.elementAt(i));
	    		}
	    		masTextureForAtlas.removeAllElements();
	    		if (CAtlas._atlas_buffer != null)
	    			CAtlas._atlas_buffer.disableBuffer(gl);
    		}
    	}
	}
    
    /**
     * Painting starts only after bGameInit. mTicks and flushTime restart whenever more than 1000
     * ms have passed since mTimer, so flushTime is the paint time within the current second.
     * Exceptions are printed and swallowed so the GL thread keeps running.
     */
    public void drawMyFrame(GL10 gl) 
    {
        try {
    		if (CMain.bGameInit)
			{
	        	mTicks ++;
	    		
	    		long time = System.currentTimeMillis();
	    		if (time - mTimer > 1000) 
	    		{
	    			mTimer = time;
	    			flushTime = 0;
	    			mTicks = 0;
	    		}
				
				
				long t1 = System.currentTimeMillis();
    	        if (CGame.curScreen != null)
    	        {
    	        	CGame.curScreen.paint();

    	        }
    	        // Resets any translation the screen left behind, so the next frame starts at the
    	        // origin.
    	        Instance.ClearTranslate();
				flushTime += (System.currentTimeMillis() - t1);
				CCanvas.cntPaint ++;		
			}
        } catch (Exception ex){
        	ex.printStackTrace();
        }
    }
    
    static public void drawLogo(GL10 gl)
    {
    }
    
    static public void bindBuffer(GL11ExtensionPack gl11, int buffer)
	{
		gl11.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, buffer);
	}
	
	/**
	 * Ignores buffer and binds 0, which restores the default framebuffer.
	 */
	static public void unbindBuffer(GL11ExtensionPack gl11, int buffer)
	{
		gl11.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, 0);
	}
	
	public void flushBuffRender()
	{
		if (wrap != null)
			wrap.flushBuffRender();
	}
}
