/*
 * Pairs a game image with encoded image bytes. On the first CreateImage call with data present, it
 * uploads the bytes as a GL texture and also decodes a Bitmap into the image. bLock makes every
 * later call return false, so this work happens once per loader.
 */
package com.garvinor.free.chat.cr;

import android.graphics.BitmapFactory;

import com.garvinor.free.chat.gl.Texture2D;
import com.garvinor.free.chat.world.CGameImg;

import javax.microedition.khronos.opengles.GL10;

public class ImageLoader {
	public CGameImg img;
    byte[]data;
    public ImageLoader(CGameImg image,byte[]mas){
    	img = image;
    	data = mas;
    }
    
    boolean bLock = false;
    public boolean CreateImage(GL10 gl){
    	if(data!=null && !bLock){
    	bLock = true;
    	Texture2D txt = Texture2D.createTextureFromSource(gl, data);
    	img.onCreate(txt);
    	img.bm = BitmapFactory.decodeByteArray(data, 0, data.length);
    	return true;
    	}
    	return false;
    }
}
