/*
 * Holds global screen-size settings and direction status bit flags as static fields, with no
 * behaviour of its own.
 */
package com.garvinor.free.chat.cr;

public class CCanvas
{
	public static final int STATUS_ZERO = 0;
	public static final int STATUS_LEFT_DOWN = 64;
	public static final int STATUS_RIGHT_DOWN = 16;
	public static final int STATUS_RIGHT_UP = 4;
	public static final int STATUS_STAR = 0;
	public static int SCREEN_GRAPHICS_W = 400;
	public static int SCREEN_GRAPHICS_H = 800;
	public static int SCREEN_REAL_W = 400;
	public static int SCREEN_REAL_H = 800;
	public static int SCREEN_GAME_W = 400;
	public static int SCREEN_GAME_H = 800;
	public static boolean RESIZE_NEW = false;
	public static double RESIZE_COEF_NEW = 1d;

    /**
     * Половина ширины игрового экрана
     */  
    public static int SCREEN_D=SCREEN_GAME_W/2;


	/**
	 * Single directions use bits 2, 8, 32 and 128, leaving 4, 16 and 64 for the diagonal constants
	 * above, so all can share one int.
	 */
	public static int STATUS_UP = 1 << 1;
	public static int STATUS_RIGHT = 1 << 3;
	public static int STATUS_DOWN = 1 << 5;
	public static int STATUS_LEFT = 1 << 7;
    
    public static int cntPaint=0;
    

    public CCanvas()
    {
    }

}
