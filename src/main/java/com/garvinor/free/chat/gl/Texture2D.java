package com.garvinor.free.chat.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

/**
 * A GL texture made from a drawable, encoded image bytes or ARGB pixels. The GL texture is
 * rounded up to powers of two; getWidth/getHeight give the source size. Quads go to
 * GameRenderer.addBuffRender with the corners in the order TL, TR, BL, BR.
 */
public class Texture2D {
	//anchors as J2ME Graphics
	public static final int HCENTER = 1;
	public static final int VCENTER = 2;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int TOP = 16;
	public static final int BOTTOM = 32;
	//fonts as J2ME Font
	public static final int SIZE_SMALL = 8;
	public static final int SIZE_MEDIUM = 0;
	public static final int SIZE_LARGE = 16;
	public static final int STYLE_PLAIN = 0;
	public static final int STYLE_BOLD = 1;
	public static final int STYLE_ITALIC = 2;
	public static final int STYLE_UNDERLINED = 4;
	public static final int FACE_SYSTEM = 0;
	public static final int FACE_MONOSPACE = 32;
	public static final int FACE_PROPORTIONAL = 64;
	//transforms as J2ME Sprite
	public static final int TRANS_MIRROR = 2;
	public static final int TRANS_ROT180 = 3;
	public static final int TRANS_ROT90 = 5;
	public static final int TRANS_ROT270 = 6;

	public int name;
	public long timeuse;
	public boolean bCanRemove = true;
	public boolean loaded = false;

	public PointF myAtlasPoint;
	public boolean isBigForAtlas = false;
	public float AtlasminS, AtlasminT, AtlasmaxS, AtlasmaxT;

	protected int mWidth;
	protected int mHeight;
	protected float mMaxS = 1f;
	protected float mMaxT = 1f;

	protected Texture2D()
	{
	}

	public Texture2D(GL10 gl, Context context, int drawableId)
	{
		upload(gl, BitmapFactory.decodeResource(context.getResources(), drawableId));
	}

	public static Texture2D createTextureFromSource(GL10 gl, byte[] data)
	{
		Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bm == null) return null;
		Texture2D t = new Texture2D();
		t.upload(gl, bm);
		return t;
	}

	public static Texture2D createTextureFromArgb(GL10 gl, int[] argb, int w, int h)
	{
		Texture2D t = new Texture2D();
		t.upload(gl, Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888));
		return t;
	}

	public static int getPower2(int n)
	{
		int p = 1;
		while (p < n) p <<= 1;
		return p;
	}

	public int getWidth()
	{
		return mWidth;
	}

	public int getHeight()
	{
		return mHeight;
	}

	/**
	 * Copies the bitmap into a power-of-two RGBA texture; the source fills its top-left corner.
	 */
	protected void upload(GL10 gl, Bitmap bm)
	{
		mWidth = bm.getWidth();
		mHeight = bm.getHeight();
		int pw = getPower2(mWidth);
		int ph = getPower2(mHeight);
		mMaxS = (float) mWidth / pw;
		mMaxT = (float) mHeight / ph;
		if (gl == null) return;
		int[] px = new int[mWidth * mHeight];
		bm.getPixels(px, 0, mWidth, 0, 0, mWidth, mHeight);
		ByteBuffer buf = ByteBuffer.allocateDirect(pw * ph * 4).order(ByteOrder.nativeOrder());
		for (int y = 0; y < mHeight; y++)
		{
			buf.position(y * pw * 4);
			for (int x = 0; x < mWidth; x++)
			{
				int c = px[y * mWidth + x];
				buf.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c).put((byte) (c >>> 24));
			}
		}
		buf.position(0);
		int[] names = new int[1];
		gl.glGenTextures(1, names, 0);
		name = names[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, name);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, pw, ph, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buf);
		loaded = true;
	}

	public void drawAtPoint(PointF p, int anchor)
	{
		drawAtPoint(p, anchor, 0);
	}

	public void drawAtPoint(PointF p, int anchor, int transform)
	{
		boolean turned = transform == TRANS_ROT90 || transform == TRANS_ROT270;
		float w = turned ? mHeight : mWidth;
		float h = turned ? mWidth : mHeight;
		float x = p.x;
		float y = p.y;
		if ((anchor & HCENTER) != 0) x -= w / 2;
		else if ((anchor & RIGHT) != 0) x -= w;
		if ((anchor & VCENTER) != 0) y -= h / 2;
		else if ((anchor & BOTTOM) != 0) y -= h;
		timeuse = System.currentTimeMillis();
		drawQuad(x, y, w, h, transform);
	}

	public void drawInRect(GL10 gl, RectF r)
	{
		timeuse = System.currentTimeMillis();
		GameRenderer.Instance.addBuffRender(name, new float[] { r.left, r.top, r.right, r.top, r.left, r.bottom, r.right, r.bottom },
				new float[] { 0, 0, mMaxS, 0, 0, mMaxT, mMaxS, mMaxT }, false);
	}

	/**
	 * Draws into the atlas being built, at the atlas point.
	 */
	public void drawTexturetoAtlasPoint(PointF p, int anchor)
	{
		drawAtPoint(p, anchor, 0);
	}

	public void onClearAtlas(GL10 gl)
	{
		myAtlasPoint = null;
		isBigForAtlas = false;
	}

	private void drawQuad(float x, float y, float w, float h, int transform)
	{
		float[] xy = { x, y, x + w, y, x, y + h, x + w, y + h };
		float s = mMaxS, t = mMaxT;
		float[] uv;
		switch (transform)
		{
			case TRANS_MIRROR:	uv = new float[] { s, 0, 0, 0, s, t, 0, t }; break;
			case TRANS_ROT180:	uv = new float[] { s, t, 0, t, s, 0, 0, 0 }; break;
			case TRANS_ROT90:	uv = new float[] { 0, t, 0, 0, s, t, s, 0 }; break;
			case TRANS_ROT270:	uv = new float[] { s, 0, s, t, 0, 0, 0, t }; break;
			default:			uv = new float[] { 0, 0, s, 0, 0, t, s, t }; break;
		}
		GameRenderer.Instance.addBuffRender(name, xy, uv, false);
	}
}
