/*
 * Describes a rectangle the size of the game screen, placed at a parent object's position when
 * created and registered with that object's world if it has one. contain checks whether another
 * object's 1x1 cell meets this rectangle.
 */
package com.garvinor.free.chat.world;

import com.garvinor.free.chat.cr.CCanvas;
import com.garvinor.free.chat.cr.CPort;

public class CCameraView 
{
	public int PosX;
	public int PosY;
	public int ScreenW;
	public int ScreenH;
	
	CGameObj parentObj;
	
	public CCameraView(CGameObj parent)
	{
		parentObj = parent;
		PosX = parentObj.getPosX();
		PosY = parentObj.getPosY();
		ScreenW = CCanvas.SCREEN_GAME_W;
		ScreenH = CCanvas.SCREEN_GAME_H;
		if (parentObj.m_MyWorld != null)
			parentObj.m_MyWorld.addCamera(this);

	}
	
	public boolean contain(CGameObj obj)
	{
		return(CPort.IntersectRectInt(PosX, PosY, PosX + ScreenW, PosY + ScreenH,
				obj.getPosX(), obj.getPosY(), obj.getPosX() + 1, obj.getPosY() + 1));
	}

}
