/*
 * Keeps one shared aim direction for the object in m_Obj, as an angle with its cosine and sine in
 * static fields. moveAim takes that direction from the object's speed or from the aim offset and
 * snaps it to a 4-degree grid. It then locks the aim for TIME_FOR_FREE_AIM milliseconds; setAim
 * clears the lock. paintAim draws a red marker at the aimed point.
 */
package com.garvinor.free.chat.world;

import com.garvinor.free.chat.config.CConfig;
import com.garvinor.free.chat.gl.GameRenderer;

public class CAim
{
    public static int objid;
	private static int AimDopDx;
	private static int AimDopDy;
	public static int Rx;
	public static int Ry;
	public static int Dx;
	public static int Dy;
	public static int AimType2Dx;
	public static int AimType2Dy;
	/**
	 * Starts as 1 or 2 from the config, but each constructor call sets it to 1. paintAim draws
	 * only in type 1, and setAim copies the offset only in type 2.
	 */
	public static int m_Type = CConfig.MYConfig.isPW()?1:2;
	public boolean bShow = true;

	 public static double AimGradus	= 0.0;
	 public static double AimGradusCos = 1.0;
	 public static double AimGradusSin = 0.0;
	 public static long TimeForFree = 0;
	 private static int TIME_FOR_FREE_AIM = 7000;

    public static CGameObj m_Obj;

    public CAim(CGameObj obj)
    {
    	m_Obj = obj;
    	m_Type = 1;
    }

    public static boolean moveAim(int keyCode,boolean useSpeed)
    {
    	boolean bNeedUpdate = false;
    	// Until the lock time passes, the aim stays as it is and the call returns false.
    	if (TimeForFree < System.currentTimeMillis())
    	{
    		double r = Math.sqrt(m_Obj.m_SpeedX*m_Obj.m_SpeedX + m_Obj.m_SpeedY*m_Obj.m_SpeedY);
    		// At a speed of 0.01 or less there is no usable direction, so the speed mode keeps the
    		// current aim; so does the offset mode with an offset of 0,0.
    		if (r>0.01 ||useSpeed == false)
    		{
        		if (useSpeed)
        		{
        			AimGradusCos = m_Obj.m_SpeedX / r;
        			AimGradusSin = m_Obj.m_SpeedY / r;
        		}
        		else if (AimDopDx != 0 || AimDopDy != 0)
        		{
        			r = Math.sqrt(AimDopDx*AimDopDx + AimDopDy*AimDopDy);
        			AimGradusCos = AimDopDx / r;
        			AimGradusSin = AimDopDy / r;
        		}
	    		// 90 steps give a 4-degree grid, and the first grid angle whose cosine and sine
	    		// both lie within 0.05 wins. Example: speed (3, 4) gives 0.6 and 0.8; 48 degrees
	    		// misses (cosine 0.669), and 52 degrees matches (0.616, 0.788).
	    		int step = 90;
	        	for (int i = 0; i<step;i++)
	        	{
	        		double angle = 6.283185307179586*i/step;
	        		if ((Math.abs(AimGradusCos - Math.cos(angle)) < 0.05)&&(Math.abs(AimGradusSin - Math.sin(angle)) < 0.05))
	        		{
	        			AimGradus = angle;
	        			bNeedUpdate = true;
	        			break;
	        		}
	        	}
        	}
    	}
        
    	if (bNeedUpdate)
    	{
    		// Keeps the angle in [0, 2π) and makes the cosine and sine exactly those of the grid
    		// angle.
    		AimGradus = (AimGradus + 6.283185307179586)%6.283185307179586;
    		AimGradusSin = Math.sin(AimGradus);
    		AimGradusCos = Math.cos(AimGradus);
            TimeForFree = System.currentTimeMillis() + TIME_FOR_FREE_AIM;
    		return true;
    	}
    	else
    		return false;
    }

    public void setR(int w,int h)
    {
    	Rx = w;
    	Ry = h;
    }
    
    public void setObj(int id)
    {
    	
    }
    public void paintAim()
    {
    	if (bShow)
    	{
    		if (m_Type == 1)
    		{
	        	// The marker sits at the object plus the direction scaled by Rx and Ry plus the
	        	// offset. With cosine 1, Rx 30 and no offset, it is 30 to the right.
	        	int dx = (int)(AimGradusCos*Rx)+AimDopDx;
	        	int dy = (int)(AimGradusSin*Ry)+AimDopDy;
	
				GameRenderer.Instance.SetColor(0XFF0000);
				//Рисуем курсор прицеливания с учетом смещения мира и координаты курсора
				GameRenderer.Instance.fillRect(
					-m_Obj.m_MyWorld.ScreenPosX + m_Obj.m_X + dx-2, 
					-m_Obj.m_MyWorld.ScreenPosY + m_Obj.m_Y + dy-2, 4.0f, 4.0f);
    		}
    	}
    	
    }

    public void setPos(int dx,int dy)
    {
    	int dxDiff = dx - (m_Obj.m_X + AimDopDx);
    	int dyDiff = dy - (m_Obj.m_Y + AimDopDy);
    	float dist = ((float) Math.sqrt(dxDiff*dxDiff + dyDiff*dyDiff));
    	AimGradusCos = dxDiff/dist;
    	AimGradusSin = dyDiff/dist;
        TimeForFree = System.currentTimeMillis();
    }
    public static void setAim(int x,int y)
    {
    	AimDopDx = x;
    	AimDopDy = y;
    	if (m_Type==2)
    	{
    		AimType2Dx = x;
    		AimType2Dy = y;
    	}
    	// Clearing the lock lets the moveAim call below run at once in offset mode, so a non-zero
    	// offset turns the aim toward it.
    	TimeForFree = 0;
     	moveAim(0,false);
    }
	// Бинарный поиск угла, косинус которого совпадает с AimGradusSin
	public void findAim(double start,double end,int find_type)
	{
		double precision = 0.001;
		double find = CAim.AimGradusSin;
		// find_type 1 assumes the cosine rises over [start, end], as on [π, 2π]; other values
		// assume it falls, as on [0, π]. Each pass halves the range until it is at most 0.001
		// wide. Example: on [0, π] with sine 0.5, the result is near π/3.
		double d = start + (end - start)/2;
		while (end-start > precision)
		{
			if (find_type == 1)
			{
				if (Math.cos(d)>find)
				{
					end = d;
				}
				else
				{
					start = d;
				}
			}
			else
			{
				if (Math.cos(d)<find)
				{
					end = d;
				}
				else
				{
					start = d;
				}
			}
			d = start + (end - start)/2;
		}
		CAim.AimGradus = d;
	}

	public double getAimX()
	{
		return(30.0*1.0*CAim.AimGradusCos);
	}
	public double getAimY()
	{
			// Vertical reach is 0.8 of the horizontal 30, so a straight-down aim gives about 24.
			return(CAim.AimGradusSin*30.0*0.8f);
	}
}
