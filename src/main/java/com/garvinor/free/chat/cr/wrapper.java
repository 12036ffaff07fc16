/*
 * Declares the drawing operations as native methods; MyWrapper overrides all seven with OpenGL ES
 * versions.
 */
package com.garvinor.free.chat.cr;

public class wrapper
{
	public native void drawRect(float x, float y, float width, float height);
    public native void fillRect(float x, float y, float width, float height);
    public native void Translate(float x, float y);
    public native void SetColor(int color);
    public native void drawLine(float x1, float y1, float x2, float y2);
    public native void addBuffRender(int texture_id, float[] xyIn, float[] uvIn, int last);
    public native void flushBuffRender();
}
