/*
 * Measures text through Android Paint objects. Every CFont registers itself in FontList, and get
 * looks one up by size, bold and stroke, optionally creating it. The static measuring helpers all
 * use StandardFont, which getFontSize creates lazily. Bold and Stroke serve only as lookup keys;
 * the Paint gets just the size and anti-aliasing.
 */
package com.garvinor.free.chat.gl;

import android.graphics.Paint;
import android.graphics.Rect;

import com.garvinor.free.chat.cr.CCanvas;
import com.garvinor.free.chat.cr.CRApplication;

import java.util.HashMap;
import java.util.Vector;

public class CFont  {
	public static Rect bound = new Rect();
	public static HashMap<Character, Integer> charsWidth = new HashMap<Character, Integer>(100);
	public static String FontFamily = "Helvetica";
	public static Vector<CFont> FontList = new Vector<CFont>(10);
	public static CFont StandardFont;
	
	/**
	 * Width above 480 gives 22, above 400 gives 20, otherwise 14. Tablets override this with 18,
	 * or 16 above 8 inches. StandardFont is created once, with the first size computed.
	 */
	public static int getFontSize(){
		int ftsize = 14;
		if(CCanvas.SCREEN_GRAPHICS_W>400) ftsize = 20;
		if(CCanvas.SCREEN_GRAPHICS_W>480) ftsize = 22;
		if(CRApplication.isTablet){
			ftsize = 18;
			if(CRApplication.ScreenSizeInch>8)ftsize = 16;
			
		}
		if(StandardFont==null) StandardFont = new CFont(ftsize, false, 0);
		return ftsize;
	}
	
	/**
	 * StandardFont must exist, so getFontSize has to be called first.
	 */
	public static int getFontHeight(){
		return (int) (StandardFont.TextPaint.getFontMetrics().bottom-StandardFont.TextPaint.getFontMetrics().top);
	}

	public static int StringWidth(String st){
		StandardFont.TextPaint.getTextBounds(st, 0, st.length(), bound);
		//добавляем немного к ширине
		return bound.width() +3;
	}
	
	public static int charWidth(char ch){
		// Widths are cached per character forever and are measured with StandardFont, so the cache
		// holds only for that font.
		if(charsWidth.containsKey(ch)) return charsWidth.get(ch);
		StandardFont.getTextBounds(ch+"", 0,1, bound);
		charsWidth.put(ch, bound.width());
		return bound.width();
	}
	
	 public Paint TextPaint;
	 public int Size;
	 public boolean Bold;
	 public int Stroke;
	 public int fontH;

	 public CFont(int size, boolean bold, int stroke){
		 this.Size = size;
		 this.Bold = bold;
		 this.Stroke = stroke;
		 FontList.add(this);
		 TextPaint = new Paint();
		 TextPaint.setTextSize(size);
		 TextPaint.setAntiAlias(true);
		 descent = (int) TextPaint.getFontMetrics().descent;
	 }
	 public int descent = 0;
	 
	 public void setColor(int color){
		 // Alpha is always forced to 255, and only the low 24 bits of color are read, so
		 // 0x80FF0000 becomes opaque red.
		 TextPaint.setARGB(255, 0xff & (color>>16), 0xff & (color>>8), 0xff &color );
	 }
	 
	 /**
	  * Widens the box by getFontSize()/6, e.g. 22/6 = 3 pixels. That call can also create
	  * StandardFont as a side effect.
	  */
	 public void getTextBounds(String txt, int start, int len, Rect r){
			TextPaint.getTextBounds(txt, start, len, r);
			//запас на толщину символов
			r.right+= getFontSize()/6;
	 }
	 
	 public int getFH(){
		 return TextPaint.getFontMetricsInt().bottom - TextPaint.getFontMetricsInt().top;
	 }
	 
	 public static CFont get(int size, boolean bold, int stroke, boolean boNew){
		 for(int i = 0; i<FontList.size(); i++){
				CFont cf = FontList.elementAt(i);
				if(cf.Size==size && cf.Bold==bold && cf.Stroke ==stroke) return cf;
		 }
		// Without boNew, a missing combination yields null; with it, the new font is added to
		// FontList by its constructor.
		if(boNew) return new CFont(size, bold ,stroke);
		return null;
		
	 }
	 
	 
}
