/*
 * Packs small textures into one shared 1024 by 1024 render-target texture and hands back where
 * each one went. Space is handed out in shelves: rows of fixed heights 16, 32, 48, 64 and 96 are
 * stacked from the top, and each height can grow a chain of further rows linked by next.
 * addTexture checks the size limits, findPlace picks a spot, the texture is drawn there, and its
 * S/T range is stored on it. clearAtlas resets everything. initAtlas must run first with a live GL
 * context, because it creates Instance and the buffer.
 */
package com.garvinor.free.chat.gl;

import android.graphics.PointF;

import com.garvinor.free.chat.cr.CPort;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class CAtlas {

	/**
	 * Needed so static code can build the inner, non-static CTexLine as Instance.new CTexLine; it
	 * stays null until initAtlas runs.
	 */
	public static CAtlas Instance;
	public static final int MIN_ATLAS_SIZE = 1024;
	static private Vector<CTexLine> lineList = new Vector<CTexLine>(10);
	static private Vector<Texture2D> texList = new Vector<Texture2D>(500);
	public static float AtlasSize = MIN_ATLAS_SIZE;
	public static float TextureMaxW = 128;
	public static float TextureMaxH = 96;
	public static GameBuffer _atlas_buffer;
	public static boolean bNeedClearAtlas = false;
	private static int _atlas_y = 0;
	public static int bigTexture =  0;
	public static int totalTexture = 0;
	
	public static void initAtlas(GL10 gl){
		Instance = new CAtlas();
		int[] maxtex = new int[1];
		gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, maxtex,0);
		AtlasSize = maxtex[0];
		// The atlas is used only when the device allows textures of at least 1024 pixels; a larger
		// limit is still capped back to 1024.
		if(AtlasSize<MIN_ATLAS_SIZE) CPort.bUseAtlas = false;
		else{
			AtlasSize = MIN_ATLAS_SIZE;
			_atlas_buffer = new GameBuffer(gl, AtlasSize, AtlasSize);
			initAtlasLine();
		}
	}
		
	public static void initAtlasLine(){
		lineList.removeAllElements();
		_atlas_y = 0;
		// The starting rows cover y 0-15, 16-47, 48-95, 96-159 and 160-255, so rows added later
		// begin at _atlas_y = 256.
		int[] mas = {16,32,48,64,96};//высоты, существующих линий
		for(int h : mas)
		{
			lineList.add(Instance.new CTexLine(0, _atlas_y, h, (int)AtlasSize));
			_atlas_y+=h;
		}
	}
	
	/**
	 * Only the first height class tall enough for h is tried. If its chain is full and no new row
	 * fits, the result is null even when a taller class has room. Example: a 50x20 texture skips
	 * the 16 class, gets (0,16) in the 32 row, and that row's posX becomes 50.
	 */
	public static PointF findPlace(int w, int h){
		//find first line that fits
		for(CTexLine line : lineList){
			if(h>line.lineMaxH)continue;
			while(line.freeSpace<w && line.next!=null)line = line.next;
			if(line.freeSpace<w)//no freeSpace, create new line
			{
				// A new row must end strictly below AtlasSize: with _atlas_y at 1000, a 32-high
				// row ending at 1032 is refused.
				if(_atlas_y+line.lineMaxH>=AtlasSize)return null;
				CTexLine new_line = Instance.new CTexLine(0, _atlas_y, line.lineMaxH, (int)AtlasSize);
				_atlas_y += line.lineMaxH;
				line.next = new_line;
				line = new_line;
			}
			PointF pf = new PointF();
			pf.x = line.posX;
			pf.y = line.lineY;
			h = line.lineMaxH;
			line.posX+=w;
			line.freeSpace-=w;
			return pf;
		}
		return null;
	}
	
	public static void insertLine(CTexLine l){
		int i = 0;
		int n = lineList.size();
		for(;i<n;++i){
			CTexLine item = lineList.elementAt(i);
			if(item.lineMaxH>=l.lineMaxH)break;
		}
		lineList.insertElementAt(l, i);
	}
	
	public static PointF addTexture(GL10 gl, Texture2D texture){
		totalTexture++;
		if(texture.myAtlasPoint!=null) return null;
		if(texture.getWidth()>TextureMaxW || texture.getHeight()>TextureMaxH){
			bigTexture++;
			texture.isBigForAtlas = true;
			return null;
		}
		PointF pf = findPlace(texture.getWidth(),texture.getHeight());
		if(pf!=null) drawInAtlas(gl, texture, pf);
		else return null;
		// For a 50x20 texture at (0,16), S runs from 0 to 50/1024 and T from 16/1024 to 36/1024.
		// recalc then mirrors T to 1-36/1024 .. 1-16/1024, measuring it from the opposite edge to
		// the y that findPlace gave.
		texture.AtlasminS = pf.x/AtlasSize;
		texture.AtlasminT = pf.y/AtlasSize;
		texture.AtlasmaxS = texture.AtlasminS + (float)texture.getWidth()/AtlasSize;
		texture.AtlasmaxT = texture.AtlasminT + (float)texture.getHeight()/AtlasSize;
		recalc(texture);
		texture.myAtlasPoint = pf;
		texList.add(texture);
		return pf;
	}

	public static void recalc(Texture2D tex){
		float minT =tex.AtlasminT;
		float maxT = tex.AtlasmaxT;
		tex.AtlasminT = 1-maxT;
		tex.AtlasmaxT = 1-minT;
	}
	
	public static void drawInAtlas(GL10 gl, Texture2D texture, PointF pf){
		texture.drawTexturetoAtlasPoint(pf, Texture2D.LEFT | Texture2D.TOP);
	}
	
	public static void drawAtlas(GL10 gl){
		_atlas_buffer.flushBuffer(gl);
	}
			
	/**
	 * Each placed texture gets onClearAtlas(null) while texList still holds it; the list is
	 * emptied only afterwards.
	 */
	public static void clearAtlas(GL10 gl){
		_atlas_buffer.setupBuffer(gl);
		gl.glClearColor(0f, 0f, 0f, 0f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		_atlas_buffer.disableBuffer(gl);
		
		
		initAtlasLine();
		for(Enumeration<Texture2D> el = texList.elements();el.hasMoreElements();){
			el.nextElement().onClearAtlas(null);
		}
		texList.clear();
		bNeedClearAtlas = false;
	}
	
	
	/**
	 * One strip of the atlas: every placement adds its width to posX and subtracts it from
	 * freeSpace, so posX + freeSpace stays equal to the atlas width.
	 */
	class CTexLine  {
		public int lineMaxH = 0;//max Height of Sprites in the line  
		public int lineMaxW = 0;//Width of Altas
		public int lineY =  -1;//Atlas pos Y of Line
		public int lineX = 0;//Atlas pos X is always 0 - a start of Atlas
		public int freeSpace = 0;// free space in px - for finding free space of available line
		public int posX = 0;//postion of the future sprite
		public CTexLine next = null;
	
		public CTexLine(int x, int y, int h,int w){
			lineX = x; lineY = y;
			lineMaxH = h;
			lineMaxW = w;
			freeSpace = w;
			posX = x;
			next = null;
		}
		
	}
}
