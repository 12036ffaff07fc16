/*
 * Wraps one image resource. create decodes a Bitmap at once and queues an ImageLoader in a shared
 * list; onCreate later receives the texture and records its size. linkCount counts holders through
 * GetThis and delThis, and the last release flags the image and CResManager for cleanup.
 */
package com.garvinor.free.chat.world;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;

import com.garvinor.free.chat.cr.CPort;
import com.garvinor.free.chat.cr.CResManager;
import com.garvinor.free.chat.cr.ImageLoader;
import com.garvinor.free.chat.gl.Texture2D;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class CGameImg
{
	public int Width; // ширина
	public int Height;// высота

	public int ver = 0;

	public int maxSize;

	public int linkCount;

	public boolean bNeedSave   = false;
	public boolean bNeedUpdate = false;
	public boolean bNeedDelete = false;
	private byte[]  bytes;
	private int size;
	private boolean createTexture_=true;
	
	public Bitmap bm;
	public Texture2D texture;
	private boolean ready_ = false;
	
	private int m_id;
	
	public CGameImg(int id)
	{
		m_id = id;
	}
	
	public CGameImg(String key)
	{
		// Expects the "img_" prefix that getKey adds: "img_12" gives id 12.
		m_id = CPort.parseInt(key.substring(4));
		texture = null;
	}
	
	public int getId()
	{
		return m_id;
	}
	
	public boolean create(byte[] mas,boolean bSaveSource)
	{
		if (mas == null)
			return false;
		// Source bytes are kept only when bSaveSource is true, so only then does a repeated call
		// return here.
		if (bytes != null)
			return true;//already created
		if (bSaveSource)
		{
			bytes = mas;
			size = bytes.length;
		}
		
		synchronized (masImageLoader)
		{
			masImageLoader.add(new ImageLoader(this,mas));
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Decodes at the stored pixel size without density scaling.
		opts.inScaled = false;
		bm = BitmapFactory.decodeByteArray(mas, 0, mas.length,opts);
		
		return true;
	}

	public static Vector<ImageLoader> masImageLoader = new Vector<ImageLoader>();
	
	public void onCreate(Texture2D img)
	{
		if (img != null)
		{
			texture = img;
			Width = texture.getWidth();
			Height = texture.getHeight();
			maxSize = Width;
			ready_ = true;
			// maxSize ends as the larger side: 64 by 128 gives 128.
			if (Height > Width)
				maxSize = Height;
		}
	}
	
	public String getKey()
	{
		return "img_" + m_id;
	}


	public boolean Save(DataOutputStream dOS)
	{


		try
		{
			// Writes the raw source bytes kept by create; an I/O failure returns false.
			dOS.write(bytes);
		}
		catch (IOException e)
		{
			return false;
		}

		return true;
	}
	public void createAlphaImg(Texture2D img)
	{
	}
	
	public int getSize()
	{
		return(size);
	}
	
	public static PointF getPointF(int x, int y)
	{
        // Fills and returns one shared instance, so each call overwrites the point from the
        // previous one.
        staticPoint.x = x;
        staticPoint.y = y;
        return staticPoint;
    }
	public static PointF staticPoint = new PointF();


	public CGameImg GetThis()
	{
		bNeedDelete = false;
		linkCount++;
		return this;
	}

	public void delThis()
	{
		linkCount--;
		// Two GetThis calls need two delThis calls before the image is flagged; GetThis clears the
		// flag again.
		if (linkCount == 0)
		{
			bNeedDelete = true;
			CResManager.needCheckImage = true;
		}
	}
	
	public void setCreateTexture(boolean createTexture)
	{
		createTexture_ = createTexture;
	}
	
	public boolean isReady()
	{
		return ready_;
	}
	
	public Bitmap getBitmap(int mode)
	{
		if (bm == null)
			return null;
		if (mode == 2)
		{
			// Mode 2 builds a new, horizontally mirrored copy on each call; other modes return the
			// decoded bitmap itself.
			Matrix mat = new Matrix();
			mat.setScale(-1, 1);
			return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mat, false);
		}
		else
			return(bm);
	}
}
