/*
 * Keeps the latest pointer event, its position and its drag delta, so that GetEvent can read the
 * event once and then clear it.
 */
package com.garvinor.free.chat.browser;

public class VPointerHandler
{
	public static final byte NONE = 0,//pointer no action
	                         PRESS = 1,//pointer press
	                         RELEASE = 2,//pointer release
	                         DRAG = 3;//pointer drag
	
	private int x, y, dx, dy;
	private byte eventType;
	private boolean press;
	
	private static final int SENSITIVITY = 10;//sensitivity for drag events
	
	public void SetEvent(int x, int y, byte eventType)
	{
		dx = dy = 0;
		switch (eventType)
    	{
    	case PRESS : press = true; break;
    	case DRAG : dx = x - this.x; dy = y - this.y;
    	    // Moves under 10 px on both axes are dropped. From (100,100) to (105,108), only the
    	    // deltas (5, 8) are stored, so the next drag is still measured from (100,100).
    	    if (dx >- SENSITIVITY && dx < SENSITIVITY && dy >- SENSITIVITY && dy < SENSITIVITY)
    	    	return;
			press = false;
    	}
		this.eventType = eventType;
		this.x = x;
		this.y = y;
	}
        
        /**
         * True from a press until a drag passes the threshold; a release does not clear it.
         */
        public boolean NoDrag(){ return press;}
	
	public int GetEvent()
	{
		int t = eventType;
        	ResetEvent();
		return t;
	}
	
	public void ResetEvent()
	{
		eventType = NONE;
	}
	
	public int GetX()
	{
		return x;
	}
	
	public int GetY()
	{
		return y;
	}
	
	public int GetDeltaX()
	{
		return dx;
	}
	
	public int GetDeltaY()
	{
		return dy;
	}
}
