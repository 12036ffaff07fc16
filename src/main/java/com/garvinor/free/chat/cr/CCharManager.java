/*
 * Tracks character objects keyed by their game objects and links part objects to their parent
 * characters. addPart attaches a part to the character registered for its game object's parent, or
 * queues it in PartToUpdate until that parent appears. Update retries the queue on each call,
 * animates characters, and drops deleted children and entries, while Update2 only retries and
 * animates.
 */
package com.garvinor.free.chat.cr;

import com.garvinor.free.chat.world.CCharObj;
import com.garvinor.free.chat.world.CGameObj;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CCharManager {
	public static Hashtable<CGameObj,CCharObj> Character = new Hashtable<CGameObj,CCharObj>(10);

	public static Vector PartToUpdate = new Vector(10);
		
	
	public static void addMain(CGameObj gm,CCharObj chr)
	{
		Character.put(gm, chr);
	}
	
	
	
	/**
	 * Returns true only when the part was attached; a wearable part whose type the parent lacks is
	 * refused and is not queued even if addToTail is set.
	 */
	public static boolean addPart(CGameObj gm,CCharObj chr, boolean addToTail)
	{
		if (gm.getParentObj()==null)
			{
			if (addToTail) PartToUpdate.addElement(chr);
			return (false);
			}
		
		CCharObj parent = Character.get(gm.getParentObj());
		if (parent!=null)
		{
			if (chr.isWear && parent.findObj(chr.Type,false)==null)
				return (false);
			parent.addChild(chr);
			// A parent state above 200 is copied onto the new child's game object.
			if (parent.AnimStatus>200)
				chr.GameCharObject.SetActiveState(parent.AnimStatus);					
			return (true);
		}
		else
		{
			if (addToTail) PartToUpdate.addElement(chr);
			return (false);
		}
	}

	public static void Update()
	{
		
		for (int i=0;i<PartToUpdate.size();i++)
		{
			CCharObj chr = ((CCharObj)(PartToUpdate.elementAt(i)));
			// Retries pass false so a part that still fails stays in place instead of being
			// appended again, and i-- keeps the next element from being skipped after a removal.
			if (chr!=null && addPart(chr.GameCharObject,chr,false))
			{
				PartToUpdate.removeElementAt(i);
				i--;
			}
		}
	
		Enumeration<CCharObj> sp = Character.elements();
		int i;
		
		while (sp.hasMoreElements())
		{
			CCharObj charobj = sp.nextElement();
						
			if (charobj.m_ParentAnimation!=null)
				charobj.AnimationChar();
			
			if (charobj.GameCharObject!=null)
				if (charobj.GameCharObject.getSpeedX()!=0 || charobj.GameCharObject.getSpeedY()!=0)
				{
				}
							
			if (charobj.child!=null)
				{
					// Deleted children are removed by shifting later slots left and clearing the
					// last, keeping the array length and order; walking from the end means each
					// shift only moves entries already checked.
					for (i=charobj.child.length-1;i>=0;i--)
					{
						if (charobj.child[i]!=null)
						{
							if (charobj.child[i].GameCharObject.bDel)
							{
								charobj.child[i]=null;
								for (int j=i;j<charobj.child.length-1;j++)
									charobj.child[j] = charobj.child[j+1];
								charobj.child[charobj.child.length-1]=null;
							}
						}
					}
				}	
			if (charobj.GameCharObject!=null)
				if (charobj.GameCharObject.bDel)
					Character.remove(charobj.GameCharObject);
		}
		
		
		
		
	
	}
	
	/**
	 * Runs the same queue retry and animation as Update but removes neither deleted children nor
	 * deleted characters.
	 */
	public static void Update2()
	{
		for (int i=0;i<PartToUpdate.size();i++)
		{
			CCharObj chr = ((CCharObj)(PartToUpdate.elementAt(i)));
			if (addPart(chr.GameCharObject,chr,false))
			{
				PartToUpdate.removeElementAt(i);
				i--;
			}
		}
	
		Enumeration<CCharObj> sp = Character.elements();

		while (sp.hasMoreElements())
		{
			CCharObj charobj = sp.nextElement();
						
			if (charobj.m_ParentAnimation!=null)
				charobj.AnimationChar();
			
					
			
		}

	}
	
	
	
}
