/*
 * Holds one polygon as vertex arrays relative to a parent object, together with its bounding box.
 * It turns vertices into world coordinates by adding the parent's position, and m_NextBase chains
 * further sections.
 */
package com.garvinor.free.chat.world;

public class CBase
{
	public final static double DEFAULT_CRASH_KOEF = 0;
	
	public int[]       m_ListVertex_X;              // Точки
	public int[]       m_ListVertex_Y;              //
	public int     m_ListVertexCount = 0;          // Количество вершин

	public int     m_MinX, m_MaxX, m_MinY, m_MaxY; // границы

	private static final int INF            = 1000000000;       // бесконечность

	public  CGameObj    m_Parent;

	public CBase m_NextBase;               // Следующее сечение

	public void setNextBase(CBase nextBase)
	{
		m_NextBase = nextBase;
	}

	public void setParent(CGameObj obj)
	{
		m_Parent = obj;
	}

	public CGameObj getParent()
	{
		return(m_Parent);
	}

	// Координаты многоугольника
	public int[] getMasX()
	{
		return(m_ListVertex_X);
	}

	public int[] getMasY()
	{
		return(m_ListVertex_Y);
	}

	// Координата самой высокой вершины
	public int getMaxYPoint()
	{
		// Scans the whole array rather than only m_ListVertexCount entries; if every y is below
		// -2000, the result is -2000.
		int maxY = -2000;
		for (int i = 0; i < m_ListVertex_Y.length; i++)
		{
			if (maxY < m_ListVertex_Y[i])
			{
				maxY = m_ListVertex_Y[i];
			}
		}
		return (maxY);
	}

	// Количество вершин
	public int getPointCount()
	{
		return (m_ListVertexCount);
	}

	// Мировая координата X вершины k
	public int getPointX(int k)                                  
	{
		// An index outside 0..count-1 yields -INF instead of throwing.
		if (((k < 0) || (k >= m_ListVertexCount)))   
			return (-INF);
		else   
			return (m_ListVertex_X[k] + m_Parent.getPosX());                   
	}

	// Мировая координата Y вершины k
	public int getPointY(int k)
	{
		if (((k < 0) || (k >= m_ListVertexCount)))
			return (-INF);
		else
			return (m_ListVertex_Y[k] + m_Parent.getPosY());
	}

	/**
	 * Each bound lands one unit beyond the vertex that set it: x values 10 and 20 give m_MinX 9
	 * and m_MaxX 21. With no vertices, the bounds stay at the integer extremes.
	 */
	public void findMinMax()
	{
		m_MinX = Integer.MAX_VALUE;
		m_MaxX = Integer.MIN_VALUE;
		m_MinY = Integer.MAX_VALUE;
		m_MaxY = Integer.MIN_VALUE;
		int a;
		for (int i = 0; i < m_ListVertexCount; i++)
		{
			a = m_ListVertex_X[i];
			if (a > m_MaxX)
			{
				m_MaxX = a + 1;
			}
			if (a < m_MinX)
			{
				m_MinX = a - 1;
			}
			a = m_ListVertex_Y[i];
			if (a > m_MaxY)
			{
				m_MaxY = a + 1;
			}
			if (a < m_MinY)
			{
				m_MinY = a - 1;
			}
		}
	}

	/**
	 * The arrays are kept by reference, the count comes from _x, and the box is recomputed, so _y
	 * must be at least as long as _x.
	 */
	public void set(int[] _x, int[] _y)
	{
		m_ListVertex_X = _x;
		m_ListVertex_Y = _y;
		m_ListVertexCount = _x.length;
		findMinMax();
	}
}
