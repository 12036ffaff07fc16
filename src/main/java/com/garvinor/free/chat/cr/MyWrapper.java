/*
 * Draws 2D shapes and textured quads through the OpenGL ES 1.x interface held in GameRenderer.gl,
 * shifting every coordinate by a static translate offset. Outlines, filled rectangles and lines
 * each build a small direct, native-order float buffer per call, with texturing switched off while
 * they draw. Textured quads arrive as four xy and four uv pairs and are drawn from static direct
 * buffers with glDrawElements, two triangles per quad. addBuffRender draws the pending quads right
 * after appending one. addBuffRender3 collects quads in the vertex2, texture and indexBuff arrays
 * and flushes them when the texture changes or lastRender is 0. All of these buffers and buffpos
 * are static and shared by every instance and every variant.
 */
package com.garvinor.free.chat.cr;

import com.garvinor.free.chat.gl.GameRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class MyWrapper extends wrapper
{
	/**
	 * CPU-side staging for addBuffRender3, holding 8 floats of position, 8 of uv and 6 indices per
	 * quad, in buffpos order.
	 */
	public static float[] vertex2;
	public static float[] texture;
	public static short[] indexBuff;
	public static float[] textVertex;
	public static float[] textTexture;
	public static short[] textIndex;
	
	/**
	 * Direct native-order buffers passed to GL. The first addBuffRender variant to run allocates
	 * them, and that choice fixes their capacity for all later calls.
	 */
	public static ByteBuffer  bindexBuff;
	public static ByteBuffer  bvertex2;
	public static ByteBuffer  btexture;
	static ShortBuffer  sindexBuff;
	static FloatBuffer fvertex2;
	static FloatBuffer ftexture;
	static float translateX=0.0f;
	static float translateY=0.0f;
	/**
	 * 9999 marks that no texture has been recorded yet, so addBuffRender3 does not flush on its
	 * first quad.
	 */
	static int currentTexture=9999;
	/**
	 * Number of quads waiting in the buffers.
	 */
	public static short buffpos=0;
	int clipX=0;
	int clipY=0;
	int clipW=0;
	int clipH=0;
	int b=0xff;
	int g=0xff;
	int r=0xff;
	int alpha=0xff;
	int BOTTOM = 32;
	int DOTTED = 1;
	int HCENTER = 1;
	int LEFT = 4;  
	int RIGHT = 8;
	int SOLID = 0;
    int TOP = 16;
    int VCENTER = 2;
	
	/**
	 * Offsets accumulate in static fields, so they affect every instance and every later draw
	 * until they are moved back.
	 */
	public void Translate(float x,float y)
	{
		translateX+=x;
		translateY+=y;
	}
	
	/**
	 * Draws the outline as a five-point line strip that returns to the first corner to close the
	 * box, using 5 points x 2 floats x 4 bytes = 40 bytes. Texturing is switched off so the plain
	 * current color is drawn, and switched back on afterwards.
	 */
	public void drawRect(float x,float y,float width,float height)
	{
		GameRenderer.gl.glDisable(GL10.GL_TEXTURE_2D);
		float[] vertex=new float[]{x+translateX,y+translateY,x+width+translateX,y+translateY,x+width+translateX,y+height+translateY,x+translateX,y+height+translateY,x+translateX,y+translateY};
		ByteBuffer bb   = ByteBuffer.allocateDirect(5*2*4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer rectangleBuffer = bb.asFloatBuffer();   


		rectangleBuffer.put(vertex);
		rectangleBuffer.position(0);   

		
		GameRenderer.gl.glVertexPointer(2, GL10.GL_FLOAT, 0, rectangleBuffer);
		GameRenderer.gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, 5);
		GameRenderer.gl.glEnable(GL10.GL_TEXTURE_2D);
	}
	
	public void fillRect(float x,float y,float width,float height)
	{
		GameRenderer.gl.glDisable(GL10.GL_TEXTURE_2D);
		// Corners are ordered (x,y), (x+w,y), (x,y+h), (x+w,y+h), so the triangle strip forms two
		// triangles that cover the rectangle.
		float[] vertex=new float[]{x+translateX,y+translateY,x+width+translateX,y+translateY,x+translateX,y+height+translateY,x+width+translateX,y+height+translateY};
		ByteBuffer bb  = ByteBuffer.allocateDirect(4*2*4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer rectangleBuffer = bb.asFloatBuffer();   


		rectangleBuffer.put(vertex);
		rectangleBuffer.position(0);   

		
		GameRenderer.gl.glVertexPointer(2, GL10.GL_FLOAT, 0, rectangleBuffer);
		GameRenderer.gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		GameRenderer.gl.glEnable(GL10.GL_TEXTURE_2D);
	}
	
	/**
	 * Unpacks ARGB, e.g. 0x80FF8000 gives r=255, g=128, b=0 and alpha=128; the alpha is only
	 * stored, and GL receives alpha 1.
	 */
	public void SetColor( int color )
    {
		b = (color) & 0xFF;
		g = (color >> 8) & 0xFF;
		r = (color >> 16) & 0xFF;
		alpha=(color>> 24) & 0xFF;
        GameRenderer.gl.glColor4f(r/255.0f,g/255.0f,b/255.0f, 1);
    }
	
	public void drawLine(float x1,float y1,float x2,float y2)
	{
		GameRenderer.gl.glDisable(GL10.GL_TEXTURE_2D);
		float[] vertex=new float[]{x1+translateX,y1+translateY,x2+translateX,y2+translateY};
		ByteBuffer bb   = ByteBuffer.allocateDirect(2*2*4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer rectangleBuffer = bb.asFloatBuffer();   


		rectangleBuffer.put(vertex);
		rectangleBuffer.position(0);   

		
		GameRenderer.gl.glVertexPointer(2, GL10.GL_FLOAT, 0, rectangleBuffer);
		GameRenderer.gl.glDrawArrays(GL10.GL_LINES, 0, 2);
		GameRenderer.gl.glEnable(GL10.GL_TEXTURE_2D);
	}
	
	/**
	 * Appends one quad shifted by the translate offset, then draws the pending quads and resets
	 * buffpos; the call is ignored if either array is null.
	 */
	public void addBuffRender(int tex_id, float[] xyNewdata, float[] xyUvdata,int lastRender)
    {
        if (xyNewdata == null || xyUvdata == null)
            return;

        if (vertex2 == null)
        {
            vertex2 = new float[16384];
            texture = new float[16384];
            indexBuff = new short[16384];

            // 8192 bytes hold 2048 floats, which is 256 quads of positions. If addBuffRender3 ran
            // first, its 65536-byte buffers are used instead.
            bvertex2 = ByteBuffer.allocateDirect(8192);
            btexture = ByteBuffer.allocateDirect(8192);
            bindexBuff = ByteBuffer.allocateDirect(8192);

            bvertex2.order(ByteOrder.nativeOrder());
            btexture.order(ByteOrder.nativeOrder());
            bindexBuff.order(ByteOrder.nativeOrder());

            fvertex2 = bvertex2.asFloatBuffer();
            ftexture = btexture.asFloatBuffer();
            sindexBuff = bindexBuff.asShortBuffer();

            //индексы двух треугольников на каждый из 200 квадов
            short quad = 0;
            // Quad n uses triangles 4n,4n+1,4n+2 and 4n+2,4n+1,4n+3, e.g. quad 1 gives
            // 4,5,6,6,5,7.
            for (int i = 0; i < 200; ++i)
            {
                sindexBuff.put((short)(quad * 4));
                sindexBuff.put((short)(quad * 4 + 1));
                sindexBuff.put((short)(quad * 4 + 2));
                sindexBuff.put((short)(quad * 4 + 2));
                sindexBuff.put((short)(quad * 4 + 1));
                sindexBuff.put((short)(quad * 4 + 3));
                quad++;
            }
        }

            currentTexture = tex_id;

        for (int i = 0; i < 4; i++)
        {
            fvertex2.put( xyNewdata[i * 2 + 0] + translateX );
            fvertex2.put( xyNewdata[i * 2 + 1] + translateY );
            ftexture.put( xyUvdata[i * 2 + 0]);
            ftexture.put( xyUvdata[i * 2 + 1] );
        }
        buffpos++;
        if (buffpos != 0)
        {
            GameRenderer.gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
            int textu=currentTexture;
            // A final call (lastRender 1) with a non-zero id binds that id.
            if(lastRender==1&&tex_id!=0)textu=tex_id;
                GameRenderer.gl.glBindTexture(GL10.GL_TEXTURE_2D, textu);

            // put leaves each buffer positioned after its data, so each is rewound before GL reads
            // it; clear afterwards lets the next quad start again at 0.
            fvertex2.position(0);

            GameRenderer.gl.glVertexPointer(2, GL10.GL_FLOAT, 0, fvertex2);

            ftexture.position(0);
            GameRenderer.gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, ftexture);

            sindexBuff.position(0);
            GameRenderer.gl.glDrawElements(GL10.GL_TRIANGLES, buffpos * 6, GL10.GL_UNSIGNED_SHORT, sindexBuff);

            buffpos = 0;

            fvertex2.clear();
            ftexture.clear();
        }
        else
        {
            if (lastRender == 0)
            {
                currentTexture = tex_id;
                for (int i = 0; i < 4; i++)
                {
                	fvertex2.put( xyNewdata[i * 2 + 0] + translateX );
                    fvertex2.put( xyNewdata[i * 2 + 1] + translateY );
                    ftexture.put( xyUvdata[i * 2 + 0]);
                    ftexture.put( xyUvdata[i * 2 + 1] );
                }

                buffpos++;
            }

        }
    }
    
    /**
     * A call with lastRender 0 flushes the pending quads and then queues the new one under tex_id.
     * Any other call only flushes, and only when tex_id differs from the pending texture, and
     * queues nothing.
     */
    public void addBuffRender3(int tex_id, float[] xyNewdata, float[] xyUvdata,int lastRender)
    {
        //квады копятся в vertex2/texture/indexBuff и рисуются одним вызовом glDrawElements
        if (vertex2 == null)
        {
            vertex2 = new float[16384];
            texture = new float[16384];
            indexBuff = new short[16384];
            
            // 65536 bytes hold 16384 floats, matching the staging arrays, which is 2048 quads of
            // positions.
            bvertex2 = ByteBuffer.allocateDirect(65536);
            btexture = ByteBuffer.allocateDirect(65536);
            bindexBuff = ByteBuffer.allocateDirect(65536);

            bvertex2.order(ByteOrder.nativeOrder());
            btexture.order(ByteOrder.nativeOrder());
            bindexBuff.order(ByteOrder.nativeOrder());

            fvertex2 = bvertex2.asFloatBuffer();
            ftexture = btexture.asFloatBuffer();
            sindexBuff = bindexBuff.asShortBuffer();
        }
            
            if ((currentTexture!=9999&&currentTexture != tex_id)||lastRender==0)
            {
                
                if (buffpos != 0)
                {
                    GameRenderer.gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                    // The pending quads were all recorded with currentTexture.
                        GameRenderer.gl.glBindTexture(GL10.GL_TEXTURE_2D, currentTexture);
                        fvertex2.position(0);
                        // Copies exactly buffpos quads (8 floats each of position and uv, 6 shorts
                        // of indices) and rewinds each buffer before handing it to GL.
                        fvertex2.put(vertex2, 0, buffpos * 8);
                        fvertex2.position(0);
                        GameRenderer.gl.glVertexPointer(2, GL10.GL_FLOAT, 0, fvertex2);
                        ftexture.position(0);
                        ftexture.put(texture, 0, buffpos * 8);
                        ftexture.position(0);
                        GameRenderer.gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, ftexture);
                        sindexBuff.position(0);
                        sindexBuff.put(indexBuff, 0, buffpos * 6);
                        sindexBuff.position(0);
                        GameRenderer.gl.glDrawElements(GL10.GL_TRIANGLES, buffpos * 6, GL10.GL_UNSIGNED_SHORT, sindexBuff);
                    buffpos = 0;
                }
                
            }
            
            if (lastRender == 0)
            {
                currentTexture = tex_id;
            
            for (int i = 0; i < 4; i++)
            {
                // Quad k occupies floats 8k..8k+7, e.g. buffpos 2 writes vertex2[16..23] and
                // indices 8,9,10,10,9,11.
                vertex2[buffpos * 8 + i * 2 + 0] = xyNewdata[i * 2 + 0] + translateX;
                vertex2[buffpos * 8 + i * 2 + 1] = xyNewdata[i * 2 + 1] + translateY;

                texture[buffpos * 8 + i * 2 + 0] = xyUvdata[i * 2 + 0];
                texture[buffpos * 8 + i * 2 + 1] = xyUvdata[i * 2 + 1];
            }

            indexBuff[buffpos * 6 + 0] = (short)(buffpos * 4);
            indexBuff[buffpos * 6 + 1] = (short)(buffpos * 4 + 1);
            indexBuff[buffpos * 6 + 2] = (short)(buffpos * 4 + 2);
            indexBuff[buffpos * 6 + 3] = (short)(buffpos * 4 + 2);
            indexBuff[buffpos * 6 + 4] = (short)(buffpos * 4 + 1);
            indexBuff[buffpos * 6 + 5] = (short)(buffpos * 4 + 3);

            buffpos++;
            }
        
    }
    
    /**
     * Static variant that, on its first call only, allocates the staging arrays and direct buffers
     * and fills indexBuff for 16384/6 = 2730 quads with the same two-triangle pattern. It also
     * increments buffpos once, and it neither queues nor draws quads.
     */
    public static void addBuffRender2(int tex_id, float[] xyNewdata, float[] xyUvdata,int lastRender)
    {
        if (bvertex2 == null)
        {
            vertex2 = new float[16384];
            texture = new float[16384];
            indexBuff = new short[16384];
            
            bvertex2 = ByteBuffer.allocateDirect(65536);
            btexture = ByteBuffer.allocateDirect(65536);
            bindexBuff = ByteBuffer.allocateDirect(65536);

            bvertex2.order(ByteOrder.nativeOrder());
            btexture.order(ByteOrder.nativeOrder());
            bindexBuff.order(ByteOrder.nativeOrder());

            for( int p = 0; p < (indexBuff.length / 6); p++ ){
             indexBuff[ p * 6 + 0] = (short)(p * 4);
             indexBuff[ p * 6 + 1] = (short)(p * 4 + 1);
             indexBuff[ p * 6 + 2] = (short)(p * 4 + 2);
             indexBuff[ p * 6 + 3] = (short)(p * 4 + 2);
             indexBuff[ p * 6 + 4] = (short)(p * 4 + 1);
             indexBuff[ p * 6 + 5] = (short)(p * 4 + 3);
             }

                     buffpos++;
        }
    }
    
    public void flushBuffRender(){
        
    }
    
}
