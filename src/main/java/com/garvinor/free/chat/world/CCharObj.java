/*
 * Builds a character from parts, each wrapping a CGameObj and typed by its name prefix, with the
 * parts held as children of a main part. setState and setState2 turn a state code into the view
 * status values to show, switch each view of the part's object on or off, and pass the same code
 * to the children. AnimationChar, on the main part, steps through charAnimQDef and sets vertical
 * offsets on the views of matching child parts.
 */
package com.garvinor.free.chat.world;

import com.garvinor.free.chat.cr.CPort;

import java.util.Vector;

public class CCharObj
{
	public final static byte	TYPE_MAIN	= 1;
	public final static byte	TYPE_BODY	= 2;
	public final static byte	TYPE_LEGS	= 3;
	public final static byte	TYPE_ARM	= 4;
	public final static byte	TYPE_HEAD	= 5;
	public final static byte	TYPE_HAIR	= 6;

	public CGameObj				GameCharObject;

	public boolean isWear;
	
	public int			AnimDx;
	public int			AnimDy;
	public CCharObj[]	child				= null;

	// different animations of character: delay, then pairs of part type and offset
	private static String[][]	charAnimQDef		= {
			{ "500", "5", "y1", "6", "y1" }, { "50", "2", "y1", "4", "y1" }, { "1100", "5", "y0", "6", "y0" },
			{ "50", "2", "y0", "4", "y0" }, { "1700" } };
	public long			animTime			= 0;
	public int			animIndex			= -1;

	public byte			Type				= -1;
	public int			AnimStatus			= -1;
	/**
	 * Holds a character state above 200. State 200 sets it to -999, which turns off the arm and
	 * head overrides below.
	 */
	public int			stateChar			= 0;
	public int			state				= 0;

	public boolean		IgnoreAnimation		= false;

	public boolean		isCharPart			= false;

	public CGameObj		m_ParentAnimation;

	public int showState;
 	/**
	 * @param obj _GameChar
	 * @param name Param name
	 * @param isWear_ true if wear
	 */
	public CCharObj(CGameObj obj, String name,boolean isWear_)
	{
		isWear = isWear_;
		GameCharObject = obj;
		// Prefixes are checked in this order. An unknown name leaves Type at -1 and isCharPart
		// false, so no part mapping applies.
		if (name.startsWith("main"))
			Type = TYPE_MAIN;
		else if (name.startsWith("body"))
		{
			Type = TYPE_BODY;
			IgnoreAnimation = true;
			isCharPart = true;
		}
		else if (name.startsWith("legs"))
		{
			isCharPart = true;
			Type = TYPE_LEGS;
		}
		else if (name.startsWith("arm"))
		{
			Type = TYPE_ARM;
			isCharPart = true;
		}
		else if (name.startsWith("head"))
		{
			Type = TYPE_HEAD;
			isCharPart = true;
			IgnoreAnimation = true;
		}
		else if (name.startsWith("hair"))
		{
			Type = TYPE_HAIR;
			IgnoreAnimation = true;
			isCharPart = true;
		}

	}

	public void delete()
	{
		if (child == null)
			return;
		// Stops at the first empty slot, since addChild fills slots from the front.
		for (int i = 0; i < child.length; i++)
		{
			if (child[i] == null)
				return;
			child[i].GameCharObject.delete();
			child[i] = null;
		}

	}

	public boolean setState2(int st)
	{
		int showStateSel = -999;
		int showStateB = -999;
		int showStateC = -999;
		int start_st = st;
		// Unlike setState, this takes a code above 200 as the character state even when the object
		// has no view for it. st keeps that value, so the 1..8 mappings below do not apply.
		if (st == 200)
		{
			stateChar = -999;
		}
		else if (st > 200)
		{
			stateChar = st;
		}
		else if (st == CGameObj.STATE_OBJ_NOTHING || st == CGameObj.STATE_OBJ_SELECT)
		{
			showStateSel = st;
		}
		else
		{
			state = st;
		}
		showState = state;

		if (isCharPart)
		{
			// Codes 5..8 show the same views as 1..4 for body, head and hair: 6 shows status 2.
			if ((Type == CCharObj.TYPE_BODY || Type == CCharObj.TYPE_HEAD || Type == CCharObj.TYPE_HAIR) && (st >= 1 && st <= 8))
			{
				if (st > 4)
				{
					showState = st - 4;
				}
				else
					showState = st;
			}

			if (stateChar != -999)
			{
				if (GameCharObject.hasViewForState(stateChar))
				{
					// With a character state in effect, arms show it for states 1 and 5 and show
					// it plus 100 for 2 and 6. Example: character state 250 with st 2 shows 350.
					if (Type == CCharObj.TYPE_ARM)
					{
						if (st == 1 || st == 5)
						{
							showState = stateChar;
						}
						else if (st == 2 || st == 6)
						{
							showState = stateChar + 100;
						}
					}
					if (Type == CCharObj.TYPE_HEAD)
					{
						if (st == 1 || st == 5)
						{
							showStateC = stateChar;
						}
						else if (st == 2 || st == 6)
						{
							showStateC = stateChar + 100;
						}
					}
				}
			}
			// The head also shows status 401 for states 1 and 5, or 402 for 2 and 6, besides its
			// normal view.
			if (Type == CCharObj.TYPE_HEAD)
			{
				if (st == 1 || st == 5)
				{
					showStateB = 401;
				}
				else if (st == 2 || st == 6)
				{
					showStateB = 402;
				}
			}
		}

		Vector<CGameView>	v = GameCharObject.getViewList();
		if (v != null)
		{
			for (int i = 0; i < v.size(); i++)
			{
				CGameView v_obj = v.elementAt(i);
				if (v_obj.getStatusShow() == showState || v_obj.getStatusShow() == CGameObj.STATE_SHOW_ALL
						|| v_obj.getStatusShow() == showStateSel || v_obj.getStatusShow() == showStateB
						|| v_obj.getStatusShow() == showStateC)
				{
					v_obj.setShowForChar(true);
					// родительский вид с id 0: показать и его дочерние виды этого персонажа
					if (v_obj.m_ParentView != null && v_obj.m_ParentView.m_Id == 0)
					{
						if (v_obj.m_ParentView.m_DrawList != null)
						{
							if (v_obj.m_ParentView.m_DrawList[0] != null)
							{
								for (int ii = 0; ii < v_obj.m_ParentView.m_DrawList[0].size(); ii++)
								{
									CGameView v2_obj = v_obj.m_ParentView.m_DrawList[0].elementAt(ii);
									if (v2_obj.m_Parent == GameCharObject)
									{
										v2_obj.setShowForChar(true);
									}
								}
							}
							if (v_obj.m_ParentView.m_DrawList[1] != null)
							{
								for (int ii = 0; ii < v_obj.m_ParentView.m_DrawList[1].size(); ii++)
								{
									CGameView v2_obj = v_obj.m_ParentView.m_DrawList[1].elementAt(ii);
									if (v2_obj.m_Parent == GameCharObject)
									{
										v2_obj.setShowForChar(true);
									}
								}
							}
						}
					}
				}
				else
				{
					v_obj.setShowForChar(false);
				}
			}
		}

		if (child != null)
		{
			for (int i = 0; i < child.length; i++)
			{
				if (child[i] != null)
				{
					// Children get the original code, before any change, and recurse the same way.
					child[i].setState2(start_st);
				}
			}
		}
		if (Type == TYPE_MAIN)
		{
		}
		return true;
	}

	public boolean setState(int st)
	{
		int showStateSel = -999;
		int showStateB = -999;
		int showStateC = -999;
		int start_st = st;
		if (st == 200)
		{
			stateChar = -999;
		}
		else if (st > 200)
		{
			// Only a code the object has a view for becomes the character state, and st is then
			// replaced by the stored direction state so the mappings below use the current
			// direction. Without such a view, nothing is stored and st keeps the code.
			if (GameCharObject.hasViewForState(st))
			{
				stateChar = st;
				st = state;
			}
		}
		else if (st == CGameObj.STATE_OBJ_NOTHING || st == CGameObj.STATE_OBJ_SELECT)
		{
			showStateSel = st;
		}
		else
		{
			state = st;
		}
		showState = state;
		// AnimStatus therefore takes a code above 200 only when the object lacks a view for it;
		// 200 resets it to -1.
		if (Type == CCharObj.TYPE_MAIN)
		{
			if (st > 200)
				AnimStatus = st;
			else if (st == 200)
				AnimStatus = -1;
		}
		if (isCharPart)
		{
			if ((Type == CCharObj.TYPE_BODY || Type == CCharObj.TYPE_HEAD || Type == CCharObj.TYPE_HAIR) && (st >= 1 && st <= 8))
			{
				if (st > 4)
				{
					showState = st - 4;
				}
				else
					showState = st;
			}
			if (stateChar != -999)
			{
				if (GameCharObject.hasViewForState(stateChar))
				{
					if (Type == CCharObj.TYPE_ARM)
					{
						if (st == 1 || st == 5)
						{
							showState = stateChar;
						}
						else if (st == 2 || st == 6)
						{
							showState = stateChar + 100;
						}
					}
					if (Type == CCharObj.TYPE_HEAD)
					{
						if (st == 1 || st == 5)
						{
							showStateC = stateChar;
						}
						else if (st == 2 || st == 6)
						{
							showStateC = stateChar + 100;
						}
					}
				}
			}
			if (Type == CCharObj.TYPE_HEAD)
			{
				if (st == 1 || st == 5)
				{
					showStateB = 401;
				}
				else if (st == 2 || st == 6)
				{
					showStateB = 402;
				}
			}
		}
		// Worn items repeat the body, head and hair mapping. A worn arm in state 5..8 falls back
		// to 1..4 when the object has no view for that exact state, so 7 shows 3 unless a view for
		// 7 exists.
		if (isWear)
		{
			if ((Type == CCharObj.TYPE_BODY || Type == CCharObj.TYPE_HEAD || Type == CCharObj.TYPE_HAIR) && (st >= 1 && st <= 8))
			{
				if (st > 4)
				{
					showState = st - 4;
				}
				else
					showState = st;
			}
			if (Type == CCharObj.TYPE_ARM)
			{
				if (st > 4 && st <= 8)
				{
					CGameView v = GameCharObject.getViewForState(st);
					if (v == null)
					{
						showState = st - 4;
					}
				}
				if (stateChar != -999)
				{
					if (GameCharObject.hasViewForState(stateChar))
					{
						if (Type == CCharObj.TYPE_ARM)
						{
							if (st == 1 || st == 5)
							{
								showState = stateChar;
							}
							else if (st == 2 || st == 6)
							{
								showState = stateChar + 100;
							}
						}
					}
				}
			}
		}
		Vector<CGameView>	v = GameCharObject.getViewList();
		
		if (v != null)
		{
			for (int i = 0; i < v.size(); i++)
			{
				CGameView v_obj = v.elementAt(i);
				if (v_obj.getStatusShow() == showState || v_obj.getStatusShow() == CGameObj.STATE_SHOW_ALL
						|| v_obj.getStatusShow() == showStateSel || v_obj.getStatusShow() == showStateB
						|| v_obj.getStatusShow() == showStateC)
				{
					v_obj.setShowForChar(true);
				}
				else
				{
					v_obj.setShowForChar(false);
				}
			}
		}
		if (child != null)
		{
			for (int i = 0; i < child.length; i++)
			{
				if (child[i] != null)
				{
					// Children are updated through their objects' SetActiveState with the original
					// code, not through their own setState.
					child[i].GameCharObject.SetActiveState(start_st);
				}
			}
		}
		else
			return true;
		return true;
	}

	/**
	 * @param type type
	 * @param _isWear isWear
	 * @return child_obj
	 */
	public CCharObj findObj(int type,boolean _isWear)
	{
		if (child == null)
			return (null);
		for (int i = 0; i < child.length; i++)
		{
			if (child[i] == null)
				continue;
			if (child[i].Type == type)
			{
				if(child[i].isWear == _isWear)
					return (child[i]);
			}
		}
		return (null);
	}

	public void addChild(CCharObj _obj)
	{
		if (child == null)
		{
			// Starts with six slots and grows by two when full, with the new part taking the first
			// new slot.
			child = new CCharObj[6];
		}
		// The first legs part added while no animation parent is set becomes it, and
		// setParentAnimation then hands it to every child.
		if (m_ParentAnimation == null)
		{
			if(_obj.Type == CCharObj.TYPE_LEGS)
			{
				m_ParentAnimation = _obj.GameCharObject;
			}
			else
			_obj.m_ParentAnimation = m_ParentAnimation;
		}
		
		for (int i = 0; i < child.length; i++)
		{
			if (child[i] == null)
			{
				child[i] = _obj;
				setParentAnimation();
				return;
			}
		}
		CCharObj[] grown = new CCharObj[child.length + 2];
		for (int i = 0; i < child.length; i++)
		{
			grown[i] = child[i];
		}
		grown[child.length] = _obj;
		child = grown;
	setParentAnimation();
	}

	public void setParentAnimation()
	{
		if (m_ParentAnimation != null)
		{
			for (int i = 0; i < child.length; i++)
			{
				if (child[i] != null)
				{
					child[i].m_ParentAnimation = m_ParentAnimation;
				}
			}
		}
	}

	public void AnimationChar()
	{
		synchronized (this)
		{

			// Only the main part animates, and only while its state is below 5.
			if (Type != CCharObj.TYPE_MAIN)
			{
				return;
			}
			if (state < 5)
			{
				if (((animIndex == -1) || (System.currentTimeMillis() > animTime)))
				{
					if (animIndex >= (charAnimQDef.length - 1))
						animIndex = 0;
					else
						animIndex++;
					// The hold time comes from the next entry, not the current one. After step 3
					// the wait is 1700 ms from entry 4, and after the empty step 4 it is 500 ms
					// from entry 0.
					animTime = System.currentTimeMillis()
							+ CPort.parseInt(charAnimQDef[(animIndex + 1) % charAnimQDef.length][0]);

					// Each pair names a part type and a direction letter with a value, so "5",
					// "y1" sets m_Dy1 to 1 on every view of the head part. Only 'y' has an effect,
					// and the child scan stops at the first empty slot.
					int n = (charAnimQDef[animIndex].length - 1) / 2;
					for (int i = 0; i < n; i++)
					{
						int char_type = CPort.parseInt(charAnimQDef[animIndex][i * 2 + 1]);
						char dir = charAnimQDef[animIndex][i * 2 + 1 + 1].charAt(0);
						int dVal = CPort.parseInt(charAnimQDef[animIndex][i * 2 + 1 + 1].substring(1));

						if (child != null)
						{
							for (int j = 0; j < child.length; j++)
							{
								if (child[j] == null)
									break;

								if (child[j].Type == char_type)
								{
									if (child[j].GameCharObject == null)
										continue;
									if (child[j].GameCharObject.m_ListView == null)
										continue;
									for (int k = 0; k < child[j].GameCharObject.m_ListView.size(); k++)
									{
										CGameView v = child[j].GameCharObject.m_ListView.elementAt(k);
										if (dir == 'y')
										{
											v.m_Dy1 = dVal;
										}

									}
								}
							}
						}

					}
				}
			}
		}
	}

}
