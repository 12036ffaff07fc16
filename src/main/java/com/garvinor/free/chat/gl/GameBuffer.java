/*
 * Wraps an OpenGL ES 1.x framebuffer object whose colour attachment is a texture, so drawing can
 * be sent into that texture and the texture later drawn as one quad. The first constructor makes a
 * square texture sized from the screen; the second uses the given size, as CAtlas does. Each then
 * fills direct vertex, texcoord and index buffers through initSize or initSize2. A pass runs
 * setupBuffer, then the drawing calls, then disableBuffer; flushBuffer draws the result later.
 * Both constructors need a current GL context that implements GL11ExtensionPack.
 */
package com.garvinor.free.chat.gl;

import android.util.Log;

import com.garvinor.free.chat.cr.CCanvas;
import com.garvinor.free.chat.cr.CPort;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

public class GameBuffer {

    static FloatBuffer fbb1,fbb2;
    static ShortBuffer sbb3;
    public static int pos_x = 0;
    public static int pos_y = 0;
    public short[] indexBuff;
    public float[] vertex2;// vertex array
    public float[] texture;// texcoor array
    public ByteBuffer bvertex2;
    public ByteBuffer btexture;
    public ByteBuffer bindexBuff;
    
    private int[] _frameBuffer = new int[1];
	private int[] _textureFramebuffer = new int[1];
	private boolean bClear = false;
	private int _textureFrameW,_textureFrameH;
	private float x,y,w,h;
	
    public GameBuffer(GL10 gl){	

    	GL11ExtensionPack gl_pro = (GL11ExtensionPack) gl;
    	
    	// Each screen side goes through Texture2D.getPower2, and the larger result is used for
    	// both, making the texture square.
    	int power_2_width = (Texture2D.getPower2(CCanvas.SCREEN_REAL_W));
    	int power_2_height = (Texture2D.getPower2(CCanvas.SCREEN_REAL_H));
    	int max2 = Math.max(power_2_width, power_2_height);//make as square
    	power_2_width=power_2_height=max2;
    	_textureFrameW = power_2_width;
    	_textureFrameH = power_2_height; 
    	
    	// The framebuffer is bound first. The texture is then created with no pixel data (null)
    	// and attached as colour attachment 0, so drawing while this framebuffer is bound lands in
    	// the texture.
    	gl_pro.glGenFramebuffersOES(1, _frameBuffer, 0);
    	gl_pro.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, _frameBuffer[0]);
    	gl.glGenTextures(1, _textureFramebuffer, 0);
    	gl.glBindTexture(GL10.GL_TEXTURE_2D, _textureFramebuffer[0]);
      	gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, power_2_width, power_2_height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null); 	
      	gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR );
      	gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR );
      	gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
      	gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
      	
      	gl_pro.glFramebufferTexture2DOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, GL11ExtensionPack.GL_COLOR_ATTACHMENT0_OES, GL10.GL_TEXTURE_2D, _textureFramebuffer[0], 0);
      	
     	// Draws a solid blue 512 by 1024 rectangle into the new texture while its framebuffer is
     	// bound, and leaves the current GL colour set to blue.
     	gl.glColor4f(0,0,1,1);
    	GameRenderer.wrap.fillRect(0, 0, 512, 1024);
      	
      	gl_pro.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, 0);
      	
      	get_fbo_status(gl_pro);
      	
      	x = 0;
    	y = 0;
      	w = CCanvas.SCREEN_REAL_W;    	h = CCanvas.SCREEN_REAL_H;
      	// Gives the fraction of the texture that the graphics area covers, so the quad samples
      	// only that part; a 480-wide area on a 1024-wide texture gives 0.46875.
      	float tex_x = 1f * CCanvas.SCREEN_GRAPHICS_W / (float)_textureFrameW;
      	float tex_y = 1f * CCanvas.SCREEN_GRAPHICS_H / (float)_textureFrameH;
      	initSize(x, y, w, h, tex_x , tex_y);
	
      	
    }
 
    public GameBuffer(GL10 gl, float w, float h){
try
{
    	GL11ExtensionPack gl_pro = (GL11ExtensionPack) gl;
    	
    	_textureFrameW = (int)w;
    	_textureFrameH = (int)h;
    	

    	gl_pro.glGenFramebuffersOES(1, _frameBuffer, 0);
    	gl_pro.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, _frameBuffer[0]);
    	gl.glGenTextures(1, _textureFramebuffer, 0);
    	gl.glBindTexture(GL10.GL_TEXTURE_2D, _textureFramebuffer[0]);
      	gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, _textureFrameW, _textureFrameH, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null); 	
      	
      	gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR );
      	gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR );
      	gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
      	gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
      	
      	gl_pro.glFramebufferTexture2DOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, GL11ExtensionPack.GL_COLOR_ATTACHMENT0_OES, GL10.GL_TEXTURE_2D, _textureFramebuffer[0], 0);
      	gl_pro.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, 0);
      	
      	get_fbo_status(gl_pro);
  		
      	// x and y are still 0 here because fields start at zero; texture coordinates 1,1 cover the
      	// whole texture.
      	initSize2(x, y, w, h, 1f, 1f);
      	

}
catch(java.lang.UnsupportedOperationException e){//some cards don't support FBO
	CPort.bUseAtlas = false;	
}

    }
    
    public int getTextName(){
    	return _textureFramebuffer[0];
    }
	/**
	 * Returns true only for GL_FRAMEBUFFER_COMPLETE_OES; every other status, unknown codes
	 * included, is logged under the FrameBuffer tag and gives false.
	 */
	public boolean get_fbo_status(GL11ExtensionPack gl){
    	int iResult=gl.glCheckFramebufferStatusOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES);
    	boolean noerror=false;
    	switch(iResult){
    	      case GL11ExtensionPack.GL_FRAMEBUFFER_COMPLETE_OES:
    	          Log.v("FrameBuffer", "Framebuffer complete.");
    	          noerror=true;
    	        break;
    	      case GL11ExtensionPack.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT_OES:
    	          Log.v("FrameBuffer", "[ERROR] Attachment is NOT complete.");
    	        break;

    	      case GL11ExtensionPack.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT_OES:
    	          Log.v("FrameBuffer", "[ERROR] No image is attached to FBO.");
    	        break;

    	      case GL11ExtensionPack.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS_OES:
    	          Log.v("FrameBuffer", "[ERROR] Attached images have different dimensions.");
    	        break;

    	      case GL11ExtensionPack.GL_FRAMEBUFFER_INCOMPLETE_FORMATS_OES:
    	        Log.v("FrameBuffer", "[ERROR] Color attached images have different internal formats.");
    	        break;

    	      case GL11ExtensionPack.GL_FRAMEBUFFER_INCOMPLETE_DRAW_BUFFER_OES:
    	        Log.v("FrameBuffer", "[ERROR] Draw buffer.");
    	        break;

    	      case GL11ExtensionPack.GL_FRAMEBUFFER_INCOMPLETE_READ_BUFFER_OES:
    	        Log.v("FrameBuffer", "[ERROR] Read buffer.");
    	        break;

    	      case GL11ExtensionPack.GL_FRAMEBUFFER_UNSUPPORTED_OES:
    	        Log.v("FrameBuffer", "[ERROR] Unsupported by FBO implementation.");
    	        break;

    	      default:
    	        Log.v("FrameBuffer", "[ERROR] Unknow error.");
    	        break;
    	    }
    	
    	return noerror;
    }
	//-------------------------------------
	  public void initSize2(float x, float y, float w, float h,float tex_x, float tex_y) {
	      // The quad corners are (0,y), (480,y), (0,800) and (480,800), taken from those constants
	      // and the y argument; x, w and h are not read. Unlike initSize, this always allocates
	      // new arrays.
	      int indent = 0;
	      float [] verts =
	          new float [] {
	            indent, y,
	            indent + 480, y,
	            indent, 800,
	            indent + 480, 800
	          };

	      float [] textures =
	          new float [] {
	            0.0f,      0.0f,
	            tex_x,     0.0f,
	            0.0f,      tex_y,
	            tex_x,     tex_y,
	          };
	      
	      // Two triangles, 0-1-2 and 2-1-3, cover the four corners in the order listed above.
	      indexBuff = new short []{0, 1, 2, 2, 1, 3};
	      
	      vertex2 = new float[12];
	      texture = new float [12];
	      
	      // GL10 pointer calls read from direct buffers in native byte order. 64 KiB each is far
	      // more than the 32 or 12 bytes written.
	      bvertex2 = ByteBuffer.allocateDirect(65536); bvertex2.order(ByteOrder.nativeOrder());
	    
	      btexture = ByteBuffer.allocateDirect(65536); btexture.order(ByteOrder.nativeOrder());// texture buffer
	      
	      bindexBuff = ByteBuffer.allocateDirect(65536); bindexBuff.order(ByteOrder.nativeOrder());
	      
	      
	      // With 6 indices the loop runs only for j = 0 and rewrites the same 0,1,2,2,1,3 pattern.
	      for(int j = 0; j < indexBuff.length / 6; j++){
			        indexBuff[j * 6 + 0] = (short) (j * 4 + 0); 
		          indexBuff[j * 6 + 1] = (short) (j * 4 + 1);
		          indexBuff[j * 6 + 2] = (short) (j * 4 + 2);
		          indexBuff[j * 6 + 3] = (short) (j * 4 + 2);
			        indexBuff[j * 6 + 4] = (short) (j * 4 + 1);
			        indexBuff[j * 6 + 5] = (short) (j * 4 + 3);
			      }
	      
	      // The views write from index 0 and leave the byte buffer's position at 0, so GL reads
	      // from the start.
	      bindexBuff.asShortBuffer().put(indexBuff);
	      for(int j = 0; j < 4; j++){
	    	   vertex2 [j * 2 + 0] = verts[j * 2 + 0];
	    	   vertex2 [j * 2 + 1] = verts[j * 2 + 1];
	    	   
	    	   texture [j * 2 + 0] = textures[j * 2 + 0];
	    	   texture [j * 2 + 1] = textures[j * 2 + 1];
	      }
	      bvertex2.asFloatBuffer().put(vertex2);
	      btexture.asFloatBuffer().put(texture);
	    }
	  
	  /**
	   * The quad runs from (0,0) to (w,h), and x and y are not read. Existing arrays are reused,
	   * but the three direct buffers are reallocated on every call.
	   */
	  public void initSize(float x, float y, float w, float h,float tex_x, float tex_y) {
	      int indent = 0;
	      float [] verts =
	          new float [] {
	            indent, 0,
	            indent + w, 0,
	            indent, h,
	            indent + w, h
	            
	          };

	      float [] textures =
	          new float [] {
	            0.0f,      0.0f,
	            tex_x,     0.0f,
	            0.0f,      tex_y,
	            tex_x,     tex_y,
	          };
	      
	      if(indexBuff == null) indexBuff = new short []{0, 1, 2, 2, 1, 3};
	      
	      if(vertex2 == null) vertex2 = new float[12];
	      if(texture == null) texture = new float [12];
	      
	      bvertex2 = ByteBuffer.allocateDirect(65536); bvertex2.order(ByteOrder.nativeOrder());
	    
	      btexture = ByteBuffer.allocateDirect(65536); btexture.order(ByteOrder.nativeOrder());// texture buffer
	      
	      bindexBuff = ByteBuffer.allocateDirect(65536); bindexBuff.order(ByteOrder.nativeOrder());
	      
	      
	      for(int j = 0; j < indexBuff.length / 6; j++){
		        indexBuff[j * 6 + 0] = (short) (j * 4 + 0); 
	          indexBuff[j * 6 + 1] = (short) (j * 4 + 1);
	          indexBuff[j * 6 + 2] = (short) (j * 4 + 2);
	          indexBuff[j * 6 + 3] = (short) (j * 4 + 2);
		        indexBuff[j * 6 + 4] = (short) (j * 4 + 1);
		        indexBuff[j * 6 + 5] = (short) (j * 4 + 3);
		      }
	      
	      bindexBuff.asShortBuffer().put(indexBuff);
	      for(int j = 0; j < 4; j++){
	    	   vertex2 [j * 2 + 0] = verts[j * 2 + 0];
	    	   vertex2 [j * 2 + 1] = verts[j * 2 + 1];
	    	   
	    	   texture [j * 2 + 0] = textures[j * 2 + 0];
	    	   texture [j * 2 + 1] = textures[j * 2 + 1];
	      }
	      bvertex2.asFloatBuffer().put(vertex2);
	      btexture.asFloatBuffer().put(texture);
	    }

	  /**
	   * Hands this framebuffer id to GameRenderer.bindBuffer so that following draws target it;
	   * disableBuffer is the matching call. Viewport and projection change only when the CPort
	   * flags allow it.
	   */
	  public void setupBuffer(GL10 gl){
		  GL11ExtensionPack gl_pro = (GL11ExtensionPack) gl;
	    	GameRenderer.bindBuffer(gl_pro, _frameBuffer[0]);
	    	if(CPort.bChangeViewport){gl.glViewport(0, 0, _textureFrameW, _textureFrameH);}
	    	// The atlas buffer is not cleared here, so textures packed earlier stay;
	    	// CAtlas.clearAtlas wipes it itself.
	    	if(CAtlas._atlas_buffer == this){
	    		if(!bClear)
	    		{
	    			bClear = true;
	    		}
	        
	    		if(CPort.bChangeOrtho){gl.glMatrixMode(GL10.GL_PROJECTION);
	  				 gl.glLoadIdentity(); 
	  				 // Bottom = height and top = 0 put y = 0 at the top, the same y that findPlace
	  				 // hands out.
	  				 gl.glOrthof(0,_textureFrameW,_textureFrameH,0,-10,10);
	  				 }
	    		// GL_ONE, GL_ZERO copies source pixels, alpha included, so transparent texture
	    		// pixels stay transparent in the atlas.
	    		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ZERO);
	    	}
	    	else{
	    		// Other buffers start each pass cleared to opaque black, with y = 0 at the bottom
	    		// of their projection.
	    		gl.glClearColor(0,0,0,1);
	  	   	gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
	  		
	  			if(CPort.bChangeOrtho){gl.glMatrixMode(GL10.GL_PROJECTION);
	  				 gl.glLoadIdentity(); 
	         gl.glOrthof(0, _textureFrameW, 0, _textureFrameH, -10, 10);}
	  		gl.glBlendFunc(GL10.GL_DST_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);}
	    	}

	    public void disableBuffer(GL10 gl){
	    	GL11ExtensionPack gl_pro = (GL11ExtensionPack) gl;
      // Undoes setupBuffer: framebuffer 0, no bound texture, screen viewport, a y-down screen
      // projection and the usual blend are restored.
      GameRenderer.unbindBuffer(gl_pro,0);
      GameRenderer.gl.glBindTexture(GL10.GL_TEXTURE_2D,0);//подчищаем за собой)
      if(CPort.bChangeViewport){gl.glViewport(0,0,CCanvas.SCREEN_REAL_W, CCanvas.SCREEN_REAL_H);}
      if(CPort.bChangeOrtho)
      {gl.glMatrixMode(GL10.GL_PROJECTION);
      gl.glLoadIdentity();  
      gl.glOrthof(0,CCanvas.SCREEN_REAL_W,CCanvas.SCREEN_REAL_H,0,-10,10);
      }
     
      gl.glBlendFunc(GL10.GL_DST_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

			}

	    public void flushBuffer(GL10 gl){
	    	
	     
   		 // Draws this texture as the quad from initSize or initSize2, using 6 unsigned-short
   		 // indices. No framebuffer is bound here, so it lands on whatever target is current.
   		 gl.glBlendFunc(GL10.GL_DST_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	    	gl.glBindTexture(GL10.GL_TEXTURE_2D, _textureFramebuffer[0]);    	
	    	
	      gl.glVertexPointer(2, GL10.GL_FLOAT, 0, bvertex2);
	        
	      
	      gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, btexture);
	     
	      gl.glDrawElements( GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT,bindexBuff);

	    	
	    	
	    }
	    
}
