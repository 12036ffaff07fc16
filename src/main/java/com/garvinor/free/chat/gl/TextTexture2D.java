package com.garvinor.free.chat.gl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import java.util.Vector;

/**
 * Text drawn once with an Android Paint (colour baked in, optional stroke) into a texture.
 */
public class TextTexture2D extends Texture2D {
	private static final PointF staticPoint = new PointF();
	private static final int STROKE_WIDTH = 3;

	public long timeUse;

	public TextTexture2D(String text, int color)
	{
		this(new String[] { text }, color, false, 0, Texture2D.LEFT);
	}

	public TextTexture2D(String text, int color, boolean stroke, int strokeColor, int align)
	{
		this(new String[] { text }, color, stroke, strokeColor, align);
	}

	public TextTexture2D(String[] lines, int color, boolean stroke, int strokeColor)
	{
		this(lines, color, stroke, strokeColor, Texture2D.LEFT);
	}

	private TextTexture2D(String[] lines, int color, boolean stroke, int strokeColor, int align)
	{
		Paint paint = new Paint(CFont.get(CFont.getFontSize(), false, 0, true).TextPaint);
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		int lineH = Math.max(1, fm.bottom - fm.top);
		int pad = stroke ? STROKE_WIDTH : 0;
		int w = 1;
		for (String line : lines)
			w = Math.max(w, (int) Math.ceil(paint.measureText(line)) + pad * 2);
		Bitmap bm = Bitmap.createBitmap(w, lineH * lines.length + pad * 2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		for (int i = 0; i < lines.length; i++)
		{
			float lw = paint.measureText(lines[i]);
			float x = pad;
			if ((align & Texture2D.HCENTER) != 0) x = (w - lw) / 2;
			else if ((align & Texture2D.RIGHT) != 0) x = w - pad - lw;
			float y = pad + i * lineH - fm.top;
			if (stroke)
			{
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(STROKE_WIDTH);
				paint.setColor(0xff000000 | strokeColor);
				canvas.drawText(lines[i], x, y, paint);
				paint.setStyle(Paint.Style.FILL);
			}
			paint.setColor(0xff000000 | color);
			canvas.drawText(lines[i], x, y, paint);
		}
		upload(GameRenderer.gl, bm);
		timeUse = System.currentTimeMillis();
	}

	/**
	 * Wraps text into lines no wider than maxWidth pixels, breaking at spaces and at line feeds.
	 */
	public static String[] splitText(String text, int maxWidth)
	{
		Vector<String> lines = new Vector<String>();
		for (String para : text.split("\n"))
		{
			String line = "";
			for (String word : para.split(" "))
			{
				String next = line.length() == 0 ? word : line + " " + word;
				if (line.length() > 0 && CFont.StringWidth(next) > maxWidth)
				{
					lines.add(line);
					line = word;
				}
				else line = next;
			}
			lines.add(line);
		}
		return lines.toArray(new String[lines.size()]);
	}

	/**
	 * One shared point that the next call overwrites; for the drawing thread only.
	 */
	public static PointF getPoint(int x, int y)
	{
		staticPoint.x = x;
		staticPoint.y = y;
		return staticPoint;
	}

	public void draw(int x, int y, int anchor)
	{
		drawAtPoint(getPoint(x, y), anchor);
	}
}
