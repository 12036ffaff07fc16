/*
 * Keeps one game screen's objects, keyed by their id as a string, together with their draw layers,
 * a ring of up to ten menu action slots, camera views, per-object sounds and timed tasks. Each
 * frame doit moves every object, runs due timers and menu actions and fires any pending short tap,
 * while paintNew and paintWorld work out the screen origin from the player, a camera tween or a
 * jolt and then paint the layers. Touch input flows from pointerPressed, which ranks nearby
 * objects into objectsTapped, through pointerDragged to pointerReleased, which picks a menu
 * action, a delayed short tap or a walk of the player to the tapped point. Commands arrive as
 * text: parseMenu edits the menu slots and RunCmd adds, attaches or times objects. A binary blob
 * read by create(byte[]) adds objects and event commands. MenuAction with its cursor m_CurMenu,
 * and objectsTapped, are the state shared by most methods.
 */
package com.garvinor.free.chat.world;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;

import com.garvinor.free.chat.config.CConfig;
import com.garvinor.free.chat.cr.CBinCmd;
import com.garvinor.free.chat.cr.CCanvas;
import com.garvinor.free.chat.cr.CGame;
import com.garvinor.free.chat.cr.CListen;
import com.garvinor.free.chat.cr.CPort;
import com.garvinor.free.chat.cr.CResManager;
import com.garvinor.free.chat.cr.CScreen;
import com.garvinor.free.chat.cr.MainActivity;
import com.garvinor.free.chat.gl.CFont;
import com.garvinor.free.chat.gl.GameRenderer;
import com.garvinor.free.chat.gl.Texture2D;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

public class CWorld extends CScreen {
	
	/**
	 * WorldControlStatus holds one of these two modes; setPlayerId and keyProcess switch to move
	 * mode, and OnEvent(1) toggles between the modes.
	 */
	public static final int CONTROL_STATUS_MOVE_OBJ = 1;
	public static final int CONTROL_STATUS_SEL_OBJ = 2;
	
	public int WorldControlStatus = CONTROL_STATUS_SEL_OBJ;
	
	public boolean bPressPound;
	
	public static Object objSelectOnRelease = null;
	public static Object GameObjPress = null;
	public static int onReleaseX = 0;
	public static int onReleaseY = 0;
	
	/**
	 * Static, so it is shared by every world; AddObjToWorld in any world binds m_PlayerObj when an
	 * added id matches it.
	 */
	public static int m_PlayerId;
	
	public long time123;
	
	public int WorldLoadId;
	public int WorldType;

	/* *** IO WORLD *** */
	public static final int WORLD_LOGO = 1;
	public static final int WORLD_LOADING = 2;
	public static final int WORLD_MENU_SELECT = 3;

	/**
	 * Static and reallocated by each constructor, so the newest world's arrays serve all worlds;
	 * row 0 holds each layer's dx and row 1 its dy, which paintWorld passes to CLayer.paint.
	 */
	public static int LayerMove[][];
	
	public CGameObj m_Path;
	public CGameObj m_Menu;
	public CGameObj m_MenuDop;
	/**
	 * MenuAction is indexed by slot number; setCursor and setCursor's callers wrap indexes modulo
	 * this size.
	 */
	private static final int MAX_SLOT = 10;
	/**
	 * m_CurMenu (declared below) is the cursor into this array; it is set to -1 when parseMenu
	 * clears every slot, and most readers test for -1 before indexing.
	 */
	private CMenuAction MenuAction[] = new CMenuAction[MAX_SLOT];

	public CGameObj SelObj = null;

	public CGameObj curMoveObj = null;
	public int curMoveObjFire = 0;
	public boolean curMoveObjSel = false;

	public CGameObj m_PlayerObj;
	public long timeMovecurMoveObj = 0;
	public int ScreenPosX = 0;
	public int ScreenPosY = 0;

	public boolean showSelObj = false;

	public int countPaintObj = 0;

	public CLayer Layers[];
	public int ObjCount;

	public long timeCheckSnd = 0;

	public boolean loading = false;

	/**
	 * Created lazily by addTask; checkTask does nothing while it is null.
	 */
	private Vector<CWorldTask> TaskList;

	/* *** DrawAction *** */
	private long m_TimeUse;

	/* *** touch *** */

	private double t_performShortTap = -1;

	public CGameObj ObjRightSoftKey = null;
	public CGameObj ObjLeftSoftKey = null;
	public CGameObj ObjRightSoftKeyDop = null;
	public CGameObj ObjLeftSoftKeyDop = null;
	
	public Texture2D imgMenuSelect;

	private boolean isDoubleTap;
	private boolean isDragging_ = false;
	private int dragDX;
	private int dragDY;
	private long t_touchStart;
	
	/**
	 * Filled by pointerPressed and read by pointerDragged, pointerReleased and the delayed short
	 * tap; unselectSelectRegions deselects its entries and empties it.
	 */
	private Vector<CGameObj> objectsTapped;
	
	private int touchStartX;
	private int touchStartY;
	
	public boolean bSelGaObject = false;
	/* *** END touch *** */

	public int WorldShowDx;
	public int WorldShowDy;
	public int WorldShowAlign;
	public String ParentObjCustom = "";
	public String ParentObjLabel = "";
	/**
	 * Keys are the decimal text of each object's m_Id, so adding a second object with the same id
	 * replaces the first.
	 */
	public Hashtable<String, CGameObj> listObjs;
	public boolean onNeedSort;

	// --- sound ---
	public Hashtable<Integer, CGameObjSnd> ObjSndList = new Hashtable<Integer, CGameObjSnd>(
			5);
	// --- END sound ---

	/*=============================*/
	// Camera
	private Vector m_CameraList = new Vector(5);
	/**
	 * Indexes into m_CameraList; -1 means none. nextCamera is set only while paintWorld is
	 * tweening toward it.
	 */
	private int currentCamera = -1;
	private int nextCamera = -1;
	private int cameraFromX;
	private int cameraFromY;
	private int cameraDx;
	private int cameraDy;
	private int statusCamera = 0;
	private long timeSelNextCamera = 0;
	private long timeMoveScreenToCamera = 0;
	/**
	 * Length in milliseconds of the eased camera move that paintWorld performs.
	 */
	private long timeMOVESCREEN = 1000;
	private int m_CurMenu;
	public double CameraPosX = 0;
	public double CameraPosY = 0;
	public String CameraDebug = "test";
	/*=============================*/
	
	public static boolean checkSelObjVibra = false;
	
	/**
	 * getPointF fills and returns this one instance, so each result must be used before the next
	 * call.
	 */
	public static PointF staticPoint = new PointF();
	
	public long timePressRightSoftKey;
	
	public static long timePointerRelease;

	public static final int UP = 1;
	public static final int DOWN = 0;
	public static final int LEFT = 3;
	public static final int RIGHT = 2;
	
	public static int MAX_OBJ_CNT = CPort.CONST_OPT_WORLD_MAX_OBJ;
	public static int OBJ_ADD_CNT = 10;
	public static int MAX_LAYER = CPort.CONST_OPT_WORLD_MAX_LAYER;
	
	public static int TEXT_LAYER_DEFAULT_LOCAL = 19;
	public static int TEXT_LAYER_DEFAULT_GLOBAL = 8;
	
	/**
	 * Last time paintLoading advanced the shown percentage; it paces the one-step creep to once
	 * every 500 ms.
	 */
	public static long timeUpdateLoadingProcent = 0;
	
	/**
	 * Each new world replaces the static LayerMove arrays; Layers slots start empty and are
	 * created by AddViewObj on first use.
	 */
	public CWorld(String s_name) {
		LayerMove = new int[2][];
		LayerMove[0] = new int[MAX_LAYER];
		LayerMove[1] = new int[MAX_LAYER];

		Name = s_name;
		listObjs = new Hashtable<String, CGameObj>(80);
		Layers = new CLayer[MAX_LAYER];

		this.objectsTapped = new Vector<CGameObj>();
	}

	/**
	 * Only stores the id; m_PlayerObj is bound later when AddObjToWorld receives an object with
	 * this id.
	 */
	public void setPlayerId(int id) {
		m_PlayerId = id;
		WorldControlStatus = CONTROL_STATUS_MOVE_OBJ;
	}

	public int getPlayerId() {
		return m_PlayerId;
	}

	public CGameObj GetActiveObj() {
		return m_PlayerObj;
	}

	/* *** Menu *** */
	public void parseMenu(String s_menu) {
		// Splits the text on '|' and applies each token in turn: "+x" adds an action and moves the
		// cursor to its slot, "#slot patron" sets a count, "-*descr" deletes the actions with that
		// description, a bare "-*" deletes all, "-N" deletes slot N, and anything else adds an
		// action and resets the cursor. For "a|b", the first indexOf gives 1, so "a" is taken and
		// old_i becomes 2; the next indexOf returns -1, so the tail "b" is taken and the loop
		// ends.
		int i = 0, old_i = 0;

		while (i < s_menu.length()) {
			i = s_menu.indexOf("|", i);
			String s;

			if (i > 0) {
				s = s_menu.substring(old_i, i);
				old_i = i + 1;
				i++;
			} else {
				s = s_menu.substring(old_i, s_menu.length());
				i = s_menu.length();
			}

			if (s.startsWith("+")) {
				CMenuAction menu = addAction(s.substring(1));
				// addAction returns null for a duplicate, so the cursor moves only when something
				// was really added.
				if (menu!=null) setCursor(menu.getSlot()); // меняем текущее меню
			} else if (s.startsWith("#")) {
				updateAction(s.substring(1));
			} else if (s.startsWith("-*")) {
				if (s.length() > 2) {
					s = s.substring(2);
					for (int j = 0; j < MAX_SLOT; j++) {
						if (MenuAction[j] != null
								&& MenuAction[j].getDescr().equals(s)) {
							MenuAction[j].delete();
							MenuAction[j] = null;
						}
					}
					// After deletions the cursor restarts at the first occupied slot and the menu
					// objects are shown or hidden to match the new count.
					setCursor(0);
					checkMenuSlotCount();
				} else {
					for (int j = 0; j < MAX_SLOT; j++) {
						if (MenuAction[j] != null) {
							MenuAction[j].delete();
							MenuAction[j] = null;
						}
					}
					// With no actions left the cursor is marked empty so the getters return 0, ""
					// or null.
					m_CurMenu = -1;
					checkMenuSlotCount();
				}
			} else if (s.startsWith("-")) {
				// A slot number at or above the array length is ignored, but the cursor is still
				// refreshed.
				int slot_id = CPort.parseInt(s.substring(1));
				if (MenuAction != null && slot_id < MenuAction.length) {
					if (MenuAction[slot_id] != null)
						MenuAction[slot_id].delete();
					MenuAction[slot_id] = null;
				}
				// Keeps the cursor where it is if that slot is still filled, otherwise setCursor
				// moves on to the next filled slot.
				setCursor(m_CurMenu < 0 ? 0 : m_CurMenu);
				checkMenuSlotCount();
			} else if (addAction(s) != null) {
				setCursor(0);
			}
		}
	}

	/**
	 * Expects "slot patron", for example "3 15" sets slot 3's count to 15; both parts must be
	 * present and the slot below MAX_SLOT.
	 */
	public void updateAction(String s) {
		String parts[] = CPort.split(s, " ");
		int slot = CPort.parseInt(parts[0]);
		int patron = CPort.parseInt(parts[1]);

		if (MenuAction[slot] != null)
			MenuAction[slot].setPatron(patron);
	}

	/**
	 * Shows m_MenuDop when more than one action exists and hides it otherwise, hiding m_Menu too
	 * when none exist. It then shifts every action up or down by the shared action offsets to
	 * follow m_MenuDop, and shows the frame and icon only for the slot under the cursor.
	 */
	public void checkMenuSlotCount() {
		// Подсчитываем реальное кол-во действий
		if (MenuAction != null) {
			int cnt = 0;

			for (int i = 0; i < MenuAction.length; i++) {
				if (MenuAction[i] != null) {
					cnt++;
				}
			}

			if (cnt > 1) {
				if (m_MenuDop != null && !m_MenuDop.m_Visible) {
					m_MenuDop.m_Visible = true;
				}
			} else {
				if (cnt == 0 && m_Menu != null) {
					m_Menu.m_Visible = false;
				}
				
				if (m_MenuDop != null && m_MenuDop.m_Visible) {
					m_MenuDop.m_Visible = false;
				}
			}

			if (m_MenuDop != null) {
				for (int i = 0; i < MenuAction.length; i++) {
					if (MenuAction[i] != null) {
						CMenuAction menu = MenuAction[i];

						if (m_MenuDop.m_Visible) {
							menu.up(CGameObjProperty.m_ActionOffsetX,
									CGameObjProperty.m_ActionOffsetY);
						} else {
							menu.down(CGameObjProperty.m_ActionOffsetX,
									CGameObjProperty.m_ActionOffsetY);
						}

						if (i == m_CurMenu) {
							if (menu.RamkaObj != null) {
								menu.RamkaObj.m_Visible = true;
							}

							if (menu.IconObj != null) {
								menu.IconObj.m_Visible = true;
							}
						} else {
							if (menu.RamkaObj != null) {
								menu.RamkaObj.m_Visible = false;
							}

							if (menu.IconObj != null) {
								menu.IconObj.m_Visible = false;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Scans slots round-robin from cnt and puts the cursor on the first filled one. With cnt 9 and
	 * only slots 2 and 5 filled, it tries 9, 0, 1, then 2, so m_CurMenu becomes 2. The return
	 * value is that slot's action id, or 0 with m_MenuDop hidden when every slot is empty; cnt
	 * must be non-negative because it is reduced with %.
	 */
	public int setCursor(int cnt) {
		int id = 0;

		// The old slot's icons are hidden only when the cursor is really moving, so re-selecting
		// the same slot leaves them shown.
		if (cnt != m_CurMenu && m_CurMenu >= 0 && MenuAction[m_CurMenu] != null) {
			if (MenuAction[m_CurMenu].IconObj != null) {
				MenuAction[m_CurMenu].IconObj.m_Visible = false;
			}

			if (MenuAction[m_CurMenu].RamkaObj != null) {
				MenuAction[m_CurMenu].RamkaObj.m_Visible = false;
			}
		}

		for (int i = 0; i < MAX_SLOT; i++) {
			if (MenuAction[(i + cnt) % MAX_SLOT] != null) {
				// Called before m_CurMenu changes, so CGame sees both the old and the new slot
				// index.
				CGame.onSelectObject(m_MenuDop, m_CurMenu, (i + cnt)
						% MAX_SLOT);
				m_CurMenu = (i + cnt) % MAX_SLOT;

				if (MenuAction[m_CurMenu].RamkaObj != null) {
					MenuAction[m_CurMenu].RamkaObj.m_Visible = true;
				}

				if (MenuAction[m_CurMenu].IconObj != null) {
					MenuAction[m_CurMenu].IconObj.m_Visible = true;
				}

				checkMenuSlotCount();
				id = MenuAction[m_CurMenu].getActionId();
				return id;
			}
		}

		if (m_MenuDop != null) {
			m_MenuDop.m_Visible = false;
		}

		return id;
	}

	/**
	 * While the reload time from the last Fire is running, the cursor stays put and the current
	 * action id is returned; otherwise it advances one slot, wrapping from 9 to 0.
	 */
	public int selNextMenu() {
		if (m_TimeUse < System.currentTimeMillis()) {
			return setCursor(m_CurMenu + 1);
		} else {
			if (m_CurMenu != -1 && MenuAction[m_CurMenu] != null) {
				return MenuAction[m_CurMenu].getActionId();
			} else return 0;
		}
	}

	/**
	 * When all ten slots are full it returns 0, so addAction then replaces the action in slot 0.
	 */
	public int getFreeSlot() {
		for (int i = 0; i < MAX_SLOT; i++) {
			if (MenuAction[i] == null) {
				return i;
			}
		}

		return 0;
	}

	/**
	 * Rejects an action whose StringAction matches an existing one. A slot of -1 from the parsed
	 * text means the first free slot; any action already in the target slot is deleted before
	 * being replaced. When the cursor is -1, the new action becomes current and its icon is shown.
	 */
	public CMenuAction addAction(String s) {
		// проверка на дублирование
		for (int i = 0; i < MenuAction.length; i++) {
			if (MenuAction[i] != null && MenuAction[i].StringAction.equals(s)) {
				return null;
			}
		}

		// добавление
		CMenuAction action = new CMenuAction(s, this);

		if (action.getSlot() == -1) {
			action.setSlot(getFreeSlot());
		}

		if (MenuAction[action.getSlot()] != null) {
			MenuAction[action.getSlot()].delete();
		}

		MenuAction[action.getSlot()] = action;

		// Подсчитываем реальное кол-во действий
		checkMenuSlotCount();

		if (m_CurMenu == -1) {
			m_CurMenu = action.getSlot();

			if (action.IconObj != null)
				action.IconObj.m_Visible = true;
		}

		return action;
	}

	/**
	 * Returns -1 when there is no current action, which Fire treats as "no animation".
	 */
	public int getCurAnimation() {
		return (MenuAction != null && 
				m_CurMenu >= 0 && 
				MenuAction[m_CurMenu] != null)
				? MenuAction[m_CurMenu].getAnimationId()
				: -1;
	}

	public CMenuAction getCurMenuAction() {
		if (m_CurMenu != -1 && MenuAction[m_CurMenu] != null) {
			return MenuAction[m_CurMenu];
		}

		return null;
	}

	public int getCurAction() {
		if (m_CurMenu != -1 && MenuAction[m_CurMenu] != null) {
			return MenuAction[m_CurMenu].getActionId();
		}

		return 0;
	}

	/**
	 * Returns an empty string rather than null when no action is current.
	 */
	public String getCurActionParam() {
		if (m_CurMenu == -1) {
			return "";
		}

		if (MenuAction[m_CurMenu] != null) {
			return MenuAction[m_CurMenu].getActionParam();
		}

		return "";
	}

	/**
	 * Entries 2, 3 and 4 are optional and entries 0 and 1 are not read here; for
	 * {"a","b","10","20","1"} the world is drawn shifted by 10,20 with align 1. paintMy translates
	 * by these values and getCorrectPressX/Y take them back out of touch points.
	 */
	public void setParam(String mas_command[]) {
		if (mas_command.length > 2) { // dx
			WorldShowDx = CPort.parseInt(mas_command[2]);
		}

		if (mas_command.length > 3) { // dy
			WorldShowDy = CPort.parseInt(mas_command[3]);
		}

		if (mas_command.length > 4) { // align
			WorldShowAlign = CPort.parseInt(mas_command[4]);
		}
	}

	/**
	 * Layers outside the array are ignored; the values become the per-layer parallax passed to
	 * CLayer.paint.
	 */
	public void setLayerMove(int layer, int dx, int dy) {
		if (layer >= 0 && layer < LayerMove[0].length) {
			LayerMove[0][layer] = dx;
			LayerMove[1][layer] = dy;
		}
	}

	/**
	 * In move mode a player not driven by touch gets its acceleration zeroed before its state is
	 * sent on with CGame.sendMove.
	 */
	public void keyProcess() {
		CGameObj player = GetActiveObj();

		if (curMoveObj != null) {
			WorldControlStatus = CONTROL_STATUS_MOVE_OBJ;
		}

		if (WorldControlStatus == CONTROL_STATUS_MOVE_OBJ) {
			if (player != null) {
				float ax = 0, ay = 0;

				if (!player.bUseTouchScreen) {
					player.setAx(ax, false);
					player.setAy(ay, false);
				}

				CGame.sendMove(player);
			}
		}
	}

	/**
	 * The current action's text is parsed as an image id; when such an image has a texture it is
	 * drawn 20 px from the right edge and 5 px above the bottom.
	 */
	public void paintMenuAction() {
		String s;
		
		if (m_CurMenu >= 0 && MenuAction[m_CurMenu] != null) {
			
			GameRenderer.Instance.SetColor(0);
			
			s = MenuAction[m_CurMenu].getText();

			CGameImg img = CResManager.GetImage(CPort.parseInt(MenuAction[m_CurMenu].getText()));

			if (img!=null && img.texture!=null) {
				img.texture.drawAtPoint(getPointF(CCanvas.SCREEN_GAME_W - 20, CCanvas.SCREEN_GRAPHICS_H - 5), Texture2D.RIGHT | Texture2D.BOTTOM);
				GameRenderer.Instance.addBuffRender(0, null, null, true);
			
				if (MenuAction[m_CurMenu].getPatron() >= 0) {
					 s = (" (" + MenuAction[m_CurMenu].getPatron() + ")");
				}
			} else {
				if (s == null) {
					s = (MenuAction[m_CurMenu].getActionId() + "");
				} 
				
				if (MenuAction[m_CurMenu].getPatron() >= 0) {
					s += (" (" + MenuAction[m_CurMenu].getPatron() + ")");
				}

			}
		}
	}

	/**
	 * Rate-limited by m_TimeUse: nothing happens until the previous action's reload time has
	 * passed. With a reload time of 500 and a fire at time 1000, the next fire is accepted after
	 * 1500.
	 */
	public void Fire(CGameObj GaObject, boolean isMenuObject) {
		if (m_TimeUse < System.currentTimeMillis()) {
			long t = System.currentTimeMillis();
			int actionId = getCurAction();
			String actionParam = getCurActionParam();
			
			// A menu object's MenuStr is split on spaces, and its field 1 (action id) and field 4
			// (parameter) replace those of the current slot; MenuStr then needs at least five
			// fields.
			if (isMenuObject && GaObject.MenuStr != null) {
				String menuFields[] = CPort.split(GaObject.MenuStr, " ");
				actionId = CPort.parseInt(menuFields[1]);
				actionParam = menuFields[4];
			}
			
			// An action id of 0 sends nothing, but the reload time below is still applied.
			if (actionId != 0) {
				// CListen.bUseUdp decides whether the command is sent over UDP or over the binary
				// TCP connection.
				if (CListen.bUseUdp) {
					CGame.SendByUdp(CGame.CMD_FIRE, actionId, actionParam);
				} else {
					CGame.SendCommand(CListen.CONNECT_TCP_BINARY, CGame.CMD_FIRE, actionId,
							actionParam);
				}
				
				if (GaObject != null) {
					int animationId = getCurAnimation();
					if (animationId >= 0) {
						GaObject.SetActiveStateAnimation(animationId);
					}
				}
			}

			// Uses the reload time of the slot under the cursor, which can differ from the action
			// just sent when MenuStr supplied it.
			m_TimeUse = t + getCurActionReloadTime();
		}
	}

	public int getCurActionReloadTime() {
		if (m_CurMenu != -1 && MenuAction[m_CurMenu] != null) {
			return MenuAction[m_CurMenu].getTimeReload();
		}

		return 0;
	}

	/* *** End Menu *** */

	public int getType() {
		return TYPE_WORLD;
	}

	/**
	 * Deletes every object except the three shared CPort marker objects, which are put back into
	 * the emptied table. The "game" world also re-adds two of them through AddObjToWorld so the
	 * player binding is rechecked. The menu, soft-key, selection, move, path and player objects
	 * are then deleted and their fields cleared, images are rechecked and selection mode is
	 * restored.
	 */
	public void RemoveAllObj() {
		Enumeration<CGameObj> objs = listObjs.elements();
		Vector<CGameObj> kept = new Vector<CGameObj>();
		
		System.out.println("REMOVE ALL OBJECT!!!");

		while (objs.hasMoreElements()) {
			CGameObj obj = objs.nextElement();
			
			if (obj == CPort.MSObjBackGAME
				|| obj == CPort.MSObjMoveGAME
				|| obj == CPort.ObjMoveError) {
				kept.add(obj);
			} else {
				obj.delete();
			}
		}

		// The map is cleared only after the enumeration has finished.
		listObjs.clear();
		
		for (int i=0; i<kept.size(); i++) {
			CGameObj obj = kept.get(i);
			listObjs.put("" + obj.m_Id, obj);
		}
		
		if (Name.equals("game")) {
			if (CPort.MSObjBackGAME != null) {
				AddObjToWorld(CPort.MSObjBackGAME);
			}

			if (CPort.MSObjMoveGAME != null) {
				AddObjToWorld(CPort.MSObjMoveGAME);
			}
		}

		if (m_Menu != null) {
			m_Menu.delete();
			m_Menu = null;
		}
		
		if (m_MenuDop != null) {
			m_MenuDop.delete();
			m_MenuDop = null;
		}
		
		if (ObjLeftSoftKey != null) {
			ObjLeftSoftKey.delete();
			ObjLeftSoftKey = null;
		}
		
		if (ObjLeftSoftKeyDop != null) {
			ObjLeftSoftKeyDop.delete();
			ObjLeftSoftKeyDop = null;
		}
		
		if (ObjRightSoftKey != null) {
			ObjRightSoftKey.delete();
			ObjRightSoftKey = null;
		}
		
		if (ObjRightSoftKeyDop != null) {
			ObjRightSoftKeyDop.delete();
			ObjRightSoftKeyDop = null;
		}
		
		if (SelObj != null) {
			SelObj.delete();
			SelObj = null;
		}
		
		if (curMoveObj != null) {
			curMoveObj.delete();
			curMoveObj = null;
		}
		
		if (m_Path != null) {
			m_Path.delete();
			m_Path = null;
		}

		if (m_PlayerObj != null) {
			m_PlayerObj.delete();
			m_PlayerObj = null;
		}

		// Runs after all deletions so CResManager sees the final set of live objects.
		CResManager.checkImage();

		WorldControlStatus = CONTROL_STATUS_SEL_OBJ;
		if (m_Path!=null) m_Path.m_Visible = false;
	}

	/**
	 * A curMoveObjFire of -1 marks that no object is being moved.
	 */
	public void onDelCurObj() {
		curMoveObj = null;
		curMoveObjFire = -1;
		curMoveObjSel = false;
	}

	/**
	 * An id of 0 removes everything through RemoveAllObj. Otherwise the object's sound is stopped
	 * first, a matching selection is dropped and control returns to move mode. The method returns
	 * false only when no object has that id.
	 */
	public boolean RemoveObj(int id) {
		delObjSnd(id);

		String sId = "" + id;
		CGameObj obj;

		// The player reference is cleared even if the id is not found in the table.
		if (id == m_PlayerId) {
			curMoveObjSel = false;
			m_PlayerObj = null;
		}

		if (id == 0) {
			RemoveAllObj();
		} else {
			obj = listObjs.get(sId);
			if (obj != null) {
				if (showSelObj && SelObj == obj) {
					SelObj = null;
					showSelObj = false;
					WorldControlStatus = CONTROL_STATUS_MOVE_OBJ;
				}

				// bDel is set before delete, so Move's second pass also drops the object if it is
				// still reached.
				obj.bDel = true;
				
				obj.delete();
				listObjs.remove(sId);

				CResManager.checkImage();
				// CGame is told only after the object has left the table and its images were
				// rechecked.
				CGame.GADelObj(obj);
			} else
				return false;
		}

		return true;
	}

	/**
	 * Layers are created on first use with this world as parent. Setting onNeedSort makes the next
	 * paintWorld re-sort the draw lists.
	 */
	public void AddViewObj(CGameView Obj) {
		int layer = Obj.getLayer();
		if (layer>=0 && layer<MAX_LAYER) {
			if (Layers[layer] == null) {
				Layers[layer] = new CLayer(layer);
				Layers[layer].m_Parent = this;
			}

			Layers[layer].AddView(Obj);
		}
		
		CGame.ViewCount++;
		onNeedSort = true;
	}

	/**
	 * Only event 1 is handled. In move mode it selects the nearest selectable object or stays in
	 * move mode if none is found; in select mode it drops the selection.
	 */
	public void OnEvent(int Id) {
		if (Id == 1 && WorldControlStatus == CONTROL_STATUS_MOVE_OBJ) {
			WorldControlStatus = CONTROL_STATUS_SEL_OBJ;

			SelObj = findObjForSelect();

			if (SelObj == null) {
				WorldControlStatus = CONTROL_STATUS_MOVE_OBJ;
			} else {
				showSelObj = true;
			}
		} else if (Id == 1 && WorldControlStatus == CONTROL_STATUS_SEL_OBJ) {
			WorldControlStatus = CONTROL_STATUS_MOVE_OBJ;
			SelObj = null;

			showSelObj = false;
		}
	}

	/**
	 * Measures from the player's position, or from the screen centre when there is no player. Only
	 * selectable objects that hasShowAllObjectForState reports for the select state are
	 * considered, using the visible area with a 50 px margin; the player counts as the answer only
	 * until a nearer candidate is found.
	 */
	public CGameObj findObjForSelect() {
		int x = CCanvas.SCREEN_GAME_W / 2 + ScreenPosX;
		int y = CCanvas.SCREEN_GAME_H / 2 + ScreenPosY;
		CGameObj nearest = null;
		int minDistSq = 10000000;

		if (GetActiveObj() != null) {
			x = GetActiveObj().getPosX();
			y = GetActiveObj().getPosY();

			if (GetActiveObj().hasSelect()) {
				nearest = GetActiveObj();
			}
		}

		Enumeration<CGameObj> sp = listObjs.elements();

		while (sp.hasMoreElements()) {
			CGameObj gobj = sp.nextElement();

			if (gobj.hasSelect()
					&& gobj.hasShowAllObjectForState(CGameObj.STATE_OBJ_SELECT, ScreenPosX, ScreenPosY,
							CCanvas.SCREEN_GRAPHICS_W, CCanvas.SCREEN_GRAPHICS_H,
							50) != null) {
				// The comparison uses squared distance from the player, or from the screen centre
				// if there is no player. Because minDistSq starts at 10,000,000, anything farther
				// than about 3162 px is never chosen.
				int distSq = (x - gobj.getSelectPosX()) * (x - gobj.getSelectPosX())
						+ (y - gobj.getSelectPosY()) * (y - gobj.getSelectPosY());

				if (minDistSq > distSq) {
					minDistSq = distSq;
					nearest = gobj;
				}
			}
		}

		return nearest;
	}

	public int ReloadAllImage() {
		return 0;
	}

	/**
	 * Sums what each existing layer reports from checkLoadImage.
	 */
	public int checkAllLoadImage() {
		int cnt = 0;

		for (int i = 0; i < MAX_LAYER; i++) {
			if (Layers[i] != null) {
				cnt += Layers[i].checkLoadImage();
			}
		}

		return cnt;
	}

	public CGameObj GetObjById(int id) {
		return listObjs.get("" + id);
	}

	/**
	 * Moves the selection from SelObj toward a direction. Each candidate on that side scores share
	 * / sqrt(r), where r is its distance and share is its offset along the direction divided by r.
	 * The share is squared for DOWN, LEFT and RIGHT but raised to the fourth root for UP. Returns
	 * true only when a new object was selected.
	 */
	public boolean findSelectObject(int direction) {
		CGameObj OldObj = SelObj;
		CGameObj NewObj = null;
		
		if (OldObj != null) {
			int x = OldObj.getSelectPosX();
			int y = OldObj.getSelectPosY();
			double max = 0;

			Enumeration<CGameObj> objs = listObjs.elements();

			while (objs.hasMoreElements()) {
				CGameObj gobj = objs.nextElement();

				if (gobj.hasSelect() && gobj != SelObj) {
					int x1 = gobj.getSelectPosX();
					int y1 = gobj.getSelectPosY();

					double r = Math.sqrt((x - x1) * (x - x1) + (y - y1) * (y - y1));
					double axisShare = Math.abs(r);

					// An object straight below at r 100 scores 1/10 = 0.1; one at dx 60, dy 80 has
					// share 0.8, squared 0.64, and scores 0.064, so the straight-below object
					// wins.
					if (direction == DOWN && y1 > y) {
						axisShare = Math.abs((float) (Math.abs(y1 - y) / r));
						axisShare *= axisShare;

						if (max < axisShare / Math.sqrt(r)) {
							max = axisShare / Math.sqrt(r);
							NewObj = gobj;
						}
					}

					// For UP the fourth root weighs angle less: the share of 0.8 becomes about
					// 0.946, giving about 0.0946, close to the on-axis 0.1.
					if (direction == UP && y1 < y) {
						axisShare = Math.abs((float) (Math.abs(y1 - y) / r));
						axisShare = Math.sqrt(Math.sqrt(axisShare));

						if (max < axisShare / Math.sqrt(r)) {
							max = axisShare / Math.sqrt(r);
							NewObj = gobj;
						}
					}

					if (direction == LEFT && x1 < x) {
						axisShare = Math.abs((float) (Math.abs(x1 - x) / r));
						axisShare *= axisShare;

						if (max < axisShare / Math.sqrt(r)) {
							max = axisShare / Math.sqrt(r);
							NewObj = gobj;
						}
					}

					if (direction == RIGHT && x1 > x) {
						axisShare = Math.abs((float) (Math.abs(x1 - x) / r));
						axisShare *= axisShare;

						if (max < axisShare / Math.sqrt(r)) {
							max = axisShare / Math.sqrt(r);
							NewObj = gobj;
						}
					}
				}
			}
			
			// When nothing lies on that side, the selection is left as it was.
			if (NewObj!=null) {
				this.Select(NewObj);
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Deselects the previous object, selects the new one and raises EVENT_ON_CHOOSE; it does
	 * nothing when the object is already selected. The argument must not be null because
	 * Select(true) is called on it.
	 */
	public void Select(CGameObj newSelectObj) {
		if (SelObj != newSelectObj) {
			if (SelObj != null) {
				SelObj.Select(false);
			}
			
			SelObj = newSelectObj;
			SelObj.Select(true);
			
			CGame.OnEvent(SelObj, CGame.EVENT_ON_CHOOSE);
		}
	}

	/**
	 * Returns null when a click lands on a menu action, after firing it. Otherwise it returns
	 * every visible object hit at the highest selection priority found, so hits with priorities 1,
	 * 3 and 3 yield the two priority-3 objects. The order among ties follows Hashtable
	 * enumeration.
	 */
	public Vector findObject(int pX, int pY, boolean selForClick) {
		Vector vSel = new Vector();
		CGameObj ObjFind;
		int selectPriority = -1;
		int dx = 0;
		int dy = 0;
		
		int px = getCorrectPressX(pX);
		int py = getCorrectPressY(pY);

		// A click tests with a margin of 0; any other lookup uses a 10 px margin.
		if (selForClick && MenuAction!=null) {
			for (int i = 0; i < MenuAction.length; i++) {
				if (MenuAction[i] != null) {
					if (MenuAction[i].hasSel(pX, pY, dx, dy)) {
						Fire(GetActiveObj(), false);
						return null;
					}
				}
			}
		} else {
			dx = 10;
			dy = 10;
		}
		
		Enumeration<CGameObj> objs_enum = listObjs.elements();

		while (objs_enum.hasMoreElements()) {
			CGameObj gobj = objs_enum.nextElement();

			if (gobj.m_Visible) {
				ObjFind = null;

				// Objects below the local id limit are tested against the raw screen point, and
				// others against the point converted to world coordinates.
				if (gobj.m_Id < CPort.CONST_OPT_LIMIT_LOCAL_ID) {
					if (gobj.hasSel(pX, pY, dx, dy)) {
						ObjFind = gobj;
					}
				} else {
					// Ids up to 1000000 whose parent is also up to 1000000 use the margin outward;
					// larger ids use it negated, shrinking their hit area.
					if (gobj.m_Id <= 1000000 
						&& (gobj.getParentObj() == null || gobj.getParentObj().m_Id <= 1000000)
					) 
					{
						if (gobj.hasSel(px, py, dx, dy)) {
							ObjFind = gobj;
						}
					} else {
						if (gobj.hasSel(px, py, -dx, -dy)) {
							ObjFind = gobj;
						}
					}
				}

				if (ObjFind != null) {
					// Outside a click, objects at or above CONST_SEL_OBJ_PRIOR are left out.
					if (!selForClick  && ObjFind.getSelectPriority() >= CPort.CONST_SEL_OBJ_PRIOR)
						ObjFind = null;
					
					if (ObjFind != null) {
						// A higher priority starts a fresh result vector; an equal one joins it.
						if (ObjFind.getSelectPriority() > selectPriority) {
							selectPriority = ObjFind.getSelectPriority();
							vSel = new Vector();
							vSel.addElement(ObjFind);
						} else if (ObjFind.getSelectPriority() == selectPriority) {
							vSel.addElement(ObjFind);
						}
					}
				}
			}
		}
		return vSel;
	}

	/**
	 * Replaces any object already stored under the same id and binds the player when the id
	 * matches m_PlayerId.
	 */
	public void AddObjToWorld(CGameObj GaObject) {
		listObjs.put("" + GaObject.m_Id, GaObject);

		if (GaObject.m_Id == m_PlayerId) {
			m_PlayerObj = GaObject;
		}
	}


	/**
	 * Places (x, y) 10 px left of and above the screen centre; with a 480 px wide screen, x 300
	 * gives ScreenPosX 300 - 230 = 70.
	 */
	public void setScreen(int x, int y) {
		ScreenPosX = x - (CCanvas.SCREEN_GAME_W / 2 - 10);
		ScreenPosY = y - (CCanvas.SCREEN_GAME_H / 2 - 10);
	}

	/**
	 * Layers that report needing a sort are re-sorted at most once per 200 ms; the others are
	 * re-sorted anyway once 1000 ms have passed since their last sort.
	 */
	public void sortDrawList() {
		for (int i = 0; i < MAX_LAYER; i++) {
			if (Layers[i] != null && Layers[i].needSort()) {
				if (System.currentTimeMillis() > Layers[i].timeSort + 200) {
					Layers[i].sortList();
					Layers[i].timeSort = System.currentTimeMillis();
				}
			} else if (Layers[i]!=null&&System.currentTimeMillis() > Layers[i].timeSort + 1000) {
				Layers[i].sortList();
				Layers[i].timeSort = System.currentTimeMillis();
			}		
		}
	}

	/**
	 * The first call builds a 32x32 texture of one semi-transparent dark colour; every call
	 * stretches it over the whole game screen as a backdrop.
	 */
	public void paintMenuSelect() {
		if (imgMenuSelect==null) {
			int [] pixels = new int[1024]; // 32*32
			
			for (int i=0; i<pixels.length; i++) {
				pixels[i] = 0xc0333333;
			}
			imgMenuSelect = Texture2D.createTextureFromArgb(GameRenderer.gl, pixels, 32, 32);
		}
		imgMenuSelect.drawInRect(GameRenderer.gl, new RectF(0, 0, CCanvas.SCREEN_GAME_W, CCanvas.SCREEN_GAME_H));
	}
	
	/**
	 * Fills the screen with the configured colour, centres the logo texture and flushes the render
	 * buffer before drawing the progress bar.
	 */
	public static void paintLogo() {
		GameRenderer.Instance.SetColor(CConfig.MYConfig.getLogoFonColor());
		GameRenderer.Instance.fillRect(0, 0, CCanvas.SCREEN_GAME_W, CCanvas.SCREEN_GAME_H);

		Texture2D img = CGame.TextureLogo;

		if (img!=null) {
			img.drawAtPoint(getPointF(CCanvas.SCREEN_GAME_W / 2, CCanvas.SCREEN_GAME_H / 2), 
				Texture2D.HCENTER | Texture2D.VCENTER);
		}

		GameRenderer.Instance.flushBuffRender();
		
		if (CConfig.MYConfig.needPaintProgress()) {
			GameRenderer.Instance.SetColor(CConfig.MYConfig.getLogoProgressColor());
			int barHeight = 4;
			// The division comes first: with a 480 px screen and 7 stages, each stage is 68 px and
			// stage 7 reaches 476 px, just short of the edge. ConnectStageTotal must not be 0
			// while the bar is enabled.
			int w = (CCanvas.SCREEN_GAME_W / CGame.ConnectStageTotal) * CGame.ConnectStage;
			GameRenderer.Instance.fillRect(0, CCanvas.SCREEN_GAME_H - barHeight, w, barHeight);
		}
	}
	
    /**
     * Always reads its counts from the "game" world. When the NEED_SEND_END_LOADING flag is set,
     * the target is loaded*100/total; otherwise it is the current value. If the target is not
     * ahead, the shown value creeps up by one every 500 ms, stopping at 99; if it is ahead, it
     * jumps straight to the target.
     */
    public void paintLoading()	{
    	if (CGame.LoadingProcent>=0) {
    		int total = CGame.getWorld("game").getObjCount();
    		int loaded = CGame.getWorld("game").getObjComplete();
    		
    		int per = CGame.LoadingProcent;
    		
        	if ((CGame.checkGameStatus(CGame.GAME_STATUS_LOADING)!=0)&&(total>0)) {
        		
        		
        		if (CGame.checkGameStatus(CGame.GAME_STATUS_NEED_SEND_END_LOADING)!=0) {
        			per = (loaded*100)/total;
        		}
        		
        		// With 40 objects and 10 loaded the target is 25: a shown 20 jumps to 25, while a
        		// shown 30 creeps to 31 after 500 ms.
        		if (per<=CGame.LoadingProcent) {
        			if (System.currentTimeMillis()>timeUpdateLoadingProcent+500) {
                		if (CGame.LoadingProcent<99)
                			CGame.LoadingProcent++;
                		timeUpdateLoadingProcent = System.currentTimeMillis();
                	}
        		} else if (per>CGame.LoadingProcent) {
        			CGame.LoadingProcent = per;
        			timeUpdateLoadingProcent = System.currentTimeMillis();
        		}
        		        		
        		if (CGame.LoadingProcent>100)
            		CGame.LoadingProcent = 100;
        		
        		// процент загрузки выводится в позиции объекта LoadingPosObj
        		if (CGame.LoadingPosObj!=null) {
        			// The percentage is drawn only when LoadingPosObj exists, at that object's
        			// position.
        			int x = CGame.LoadingPosObj.getPosX();
        			int y = CGame.LoadingPosObj.getPosY();
        			GameRenderer.DrawString(CGame.LoadingProcent + "%", 
        					0xFF999999, x, y, Texture2D.TOP | Texture2D.LEFT);	
        		}
        		
        		
        	}
    	}
    }
	
	/**
	 * Paints the bottom screen first when not in full screen so this world is drawn over it.
	 */
	public void paintNew() {
		if (BottomScreen!=null&&!bFullScreen)
			BottomScreen.paintNew();
		
		paintMy();
	}
	
	public static PointF getPointF(int x, int y) {
		staticPoint.x = x;
		staticPoint.y = y;
		return staticPoint;
	}
	
	/**
	 * The WorldShowDx/Dy shift is applied only around paintWorld and removed again before the
	 * old-style menu action icon is drawn in screen space.
	 */
	public void paintMy() {
		int dx = 0;
		int dy = 0;

		if (WorldShowDx != 0 || WorldShowDy != 0 || WorldShowAlign != 0) {
			dx = WorldShowDx;
			dy = WorldShowDy;
			GameRenderer.Instance.Translate(dx, dy);
		}
		
		paintWorld();
		
		GameRenderer.Instance.Translate(-dx, -dy);
		
			/* *** рисуем какое действие выбрали *** */
			if (MenuAction!=null) {
				String s;
				
				// рисуем в стиле старых версий
				if (m_CurMenu != -1 && MenuAction[m_CurMenu] != null && MenuAction[m_CurMenu].m_OldStyle) {
					// Old-style actions whose text is an image id have that image drawn 30 px from
					// the right edge and 5 px above the bottom.
					s = MenuAction[m_CurMenu].getText();
					
					if (MenuAction[m_CurMenu].isImg()) {
						CGameImg img1 = CResManager.GetImage(CPort.parseInt(MenuAction[m_CurMenu].getText()));
						if (img1.texture!=null) {
							img1.texture.drawAtPoint(getPointF(CCanvas.SCREEN_GAME_W - 30, CCanvas.SCREEN_GAME_H - 5), Texture2D.RIGHT | Texture2D.BOTTOM);
							GameRenderer.Instance.addBuffRender(0, null, null, true);
						}
						
						s = ("(" + MenuAction[m_CurMenu].getPatron() + ")");
					}
				}
			}
	}
	
	/**
	 * Draws the logo for WORLD_LOGO worlds. Otherwise it works out the world origin in this order:
	 * the screen position, then the player position, then a camera tween, then a jolt. It stores
	 * the origin in ScreenPosX/Y for the touch conversions and paints all layers translated by it.
	 */
	public void paintWorld() {
		int x, y;

		countPaintObj = 0;

		if (WorldType == WORLD_LOGO) {
			CWorld.paintLogo();
		} else {
			if (WorldType == WORLD_MENU_SELECT) {
				paintMenuSelect();
			}

			CGameObj hero = GetActiveObj();

			x = ScreenPosX;
			y = ScreenPosY;

			if (hero != null) {
				x = hero.getPosX();
				y = hero.getPosY();

				// With screen placement set up, the player sits at a percentage of the screen plus
				// an offset: width 480, m_ScreenPosX 25 and m_ScreenDX 10 give x = playerX - 130.
				// Without it the player sits 10 px left of and above the centre, as in setScreen.
				if (hero.ObjProperty != null
						&& hero.ObjProperty.m_ScreenPosSetup > 0) {
					x -= CCanvas.SCREEN_GAME_W * hero.ObjProperty.m_ScreenPosX / 100
							+ hero.ObjProperty.m_ScreenDX;
					y -= CCanvas.SCREEN_GAME_H * hero.ObjProperty.m_ScreenPosY / 100
							+ hero.ObjProperty.m_ScreenDY;
				} else {
					x -= CCanvas.SCREEN_GAME_W / 2 - 10;
					y -= CCanvas.SCREEN_GAME_H / 2 - 10;
				}
			}

			if (nextCamera != -1) {
				CCameraView camera;
				// Elapsed time since updateCamera chose the next camera; once it passes
				// timeMOVESCREEN the camera snaps to the target and becomes current.
				double t = System.currentTimeMillis() - timeSelNextCamera;

				if (t > timeMOVESCREEN) {
					camera = (CCameraView) m_CameraList.elementAt(nextCamera);
					x = camera.PosX;
					y = camera.PosY;
					CameraPosX = x;
					CameraPosY = y;
					cameraFromX = x;
					cameraFromY = y;
					currentCamera = nextCamera;
					nextCamera = -1;
				} else {
					camera = (CCameraView) m_CameraList.elementAt(currentCamera);
					// With u = t / timeMOVESCREEN the fraction covered is 2u - u², an ease-out: at
					// 500 of 1000 ms the camera has covered 0.75 of cameraDx, and at the end
					// exactly all of it.
					CameraPosX = cameraFromX + 2 * cameraDx * (t - 0.5 * t * t
							/ timeMOVESCREEN)
							/ timeMOVESCREEN;
					CameraPosY = cameraFromY + 2 * cameraDy * (t - 0.5 * t * t
							/ timeMOVESCREEN)
							/ timeMOVESCREEN;
					x = (int) CameraPosX;
					y = (int) CameraPosY;
					timeMoveScreenToCamera = System.currentTimeMillis();
				}
			}

			// Sorting happens here, before the layers are painted, so views added since the last
			// frame are drawn in order.
			if (onNeedSort) {
				sortDrawList(); // сортировка списка на рисование
				onNeedSort = false;
			}

			// JoltCheck may end the jolt, so the count is tested again before the offset is added.
			if (CGame.JOLT_CNT > 0) {
				CGame.JoltCheck();

				if (CGame.JOLT_CNT > 0) {
					x += CGame.JOLT_x;
					y += CGame.JOLT_y;
				}
			}

			// Stored before painting so getCorrectPressX/Y use the same origin the frame was drawn
			// with.
			ScreenPosX = x;
			ScreenPosY = y;

			// Each layer gets the origin plus its own LayerMove values; the translation is undone
			// after the loading overlay is drawn.
			GameRenderer.Instance.Translate(-x, -y);
			int cnt = 0;
			for (int i = 0; i < MAX_LAYER; i++) {
				if (Layers[i] != null)
					cnt += Layers[i].paint(x, y, LayerMove[0][i], LayerMove[1][i]);
			}
			
			if (WorldType == WORLD_LOADING) {
				paintLoading();
			}

			GameRenderer.Instance.Translate(x, y);
		}
	}

	public int getObjCount() {
		return listObjs.size();
	}

	/**
	 * Counts the objects whose isLoad is true; paintLoading divides this by getObjCount.
	 */
	public int getObjComplete() {
		int cnt = 0;

		Enumeration<CGameObj> objs_enum = listObjs.elements();

		while (objs_enum.hasMoreElements()) {
			CGameObj gobj = objs_enum.nextElement();

			if (gobj.isLoad()) {
				cnt++;
			}
		}

		return cnt;
	}

	/**
	 * Steers the player toward the visible path marker. The offset to the marker, less fixed
	 * amounts of 37 and 80, is divided by dt1 and dt2; Move passes 1 and 1. Within 10 px the
	 * marker is hidden and the player stopped.
	 */
	public void movePlayer(int dt1, int dt2) {
		if (m_Path != null && m_Path.m_Visible && GetActiveObj() != null) {
			float dx = (m_Path.getPosX() - m_PlayerObj.getPosX() - 37) / dt1;
			float dy = (m_Path.getPosY() - m_PlayerObj.getPosY() - 80) / dt2;
			float r = (float) Math.sqrt(dx * dx + dy * dy);

			if (r > 10) {
				// Acceleration points along the direction at maximum strength: for dx 30 and dy
				// 40, r is 50, so ax is 0.6 of the maximum and ay 0.8.
				float ax = GetActiveObj().getMaxAx() * dx / r;
				float ay = GetActiveObj().getMaxAy() * dy / r;

				// t = speed / F estimates the braking time, and F*t² the distance needed to stop;
				// once the remaining distance on an axis is shorter than that, that axis stops
				// accelerating.
				float t = m_PlayerObj.getSpeedX() / m_PlayerObj.getFx();
				if (Math.abs(dx) < m_PlayerObj.getFx() * t * t)
					ax = 0;

				t = m_PlayerObj.getSpeedY() / m_PlayerObj.getFy();

				if (Math.abs(dy) < m_PlayerObj.getFy() * t * t)
					ay = 0;

				GetActiveObj().setAx(ax, false);
				GetActiveObj().setAy(ay, false);
			} else {
				m_Path.m_Visible = false;
				GetActiveObj().Stop();
			}

		}
	}

	/**
	 * Each sound object is checked against the player at most once per second.
	 */
	public void checkSndObj() {
		if (System.currentTimeMillis() > timeCheckSnd) {
			Enumeration<CGameObjSnd> objs_enum = ObjSndList.elements();
			
			while (objs_enum.hasMoreElements()) {
				CGameObjSnd objsnd = objs_enum.nextElement();
				objsnd.check(this.GetActiveObj());
			}

			timeCheckSnd = System.currentTimeMillis() + 1000;
		}
	}

	public void hideMoveIcon() {
		if (CPort.MSObjMoveGAME!=null) 
			CPort.MSObjMoveGAME.m_Visible = false;
		
		if (CPort.MSObjBackGAME!=null) 
			CPort.MSObjBackGAME.m_Visible = false;
	}
	
	private static long timeLastMoveSuperObject = 0;
    /**
     * The first pass gives every object its time-based move, resets its image counter and counts
     * it into ObjCount. The second pass drops objects marked bDel. Created objects run their own
     * move, physics unless static, and a loading check; objects not yet created are updated. Menu
     * icons and frames are then updated.
     */
    public void Move() {
    	// Seeded once, 20 ms in the past.
    	if (timeLastMoveSuperObject==0) timeLastMoveSuperObject = System.currentTimeMillis()-20;
		
		movePlayer(1, 1);

		checkSndObj();
		int n = 0;
		
		Enumeration<CGameObj> objs_enum = listObjs.elements();
		
		while (objs_enum.hasMoreElements()) {
			CGameObj gobj = objs_enum.nextElement();
			gobj.move(System.currentTimeMillis());
			gobj.imgCount = 0;
			n++;
		}
		
		ObjCount = n;
		
		objs_enum = listObjs.elements();
		
		while (objs_enum.hasMoreElements()) {
			CGameObj obj = objs_enum.nextElement();
			
			if (obj.bDel) {
				listObjs.remove("" + obj.m_Id);
			} else {
				if (obj.m_Create) {
					obj.move();

					if (!obj.isStatic())
						obj.moveObj(true);

					obj.checkLoadingStatus();
				} else {
					obj.update();
				}
			}
		}
		
		for (int i=0; i<MenuAction.length; i++) {
			if (MenuAction[i]!=null) {
				if (MenuAction[i].IconObj!=null) MenuAction[i].IconObj.update();
				if (MenuAction[i].RamkaObj!=null) MenuAction[i].RamkaObj.update();
			}
		}
		
		checkSelObj();
	}

	public void checkSelObj() {
	}

	/**
	 * When an object would hit a static object, the check is repeated with the object's current
	 * m_Dx/m_Dy. Once count exceeds 3 the velocity is zeroed, so a caller starting at 0 gets at
	 * most four rounds.
	 */
	public void checkMove(CGameObj gobj, double dx, double dy, int count) {
		if (count > 3) {
			gobj.m_Dx = 0;
			gobj.m_Dy = 0;
		} else {
			Enumeration<CGameObj> objs_enum = listObjs.elements();

			while (objs_enum.hasMoreElements()) {
				CGameObj object = objs_enum.nextElement();
				if (object.isStatic() && object.checkIntersect(gobj, dx, dy)) {
					checkMove(gobj, gobj.m_Dx, gobj.m_Dy, count + 1);
					break;
				}
			}
		}
	}

	/**
	 * Runs movement, then timers, then each menu action's own doit, and finally a short tap whose
	 * delay has passed.
	 */
	public void doit() {
		Move();
		checkTask();
		
		for (CMenuAction mi : MenuAction) {
			if (mi != null) {
				mi.doit();
			}
		}
		
		if (t_performShortTap > 0 && SystemClock.elapsedRealtime() >= t_performShortTap) {
			t_performShortTap = -1;
			// The tapped list is copied because a new press can clear objectsTapped before the UI
			// thread runs the handler.
			final Vector<CGameObj> objs = (Vector<CGameObj>) objectsTapped.clone();
			MainActivity.Instance.runOnUiThread(new Runnable() {
				public void run() {
					handleShortTap(objs);
				}
			});
		}
	}

	/**
	 * While loading, the world is ready only when it has objects and every one passes checkReady;
	 * success clears loading, so later calls return true without checking.
	 */
	public boolean isReady() {
		if (loading) {
			Enumeration<CGameObj> objs_enum;
			
			if (listObjs.size()==0) return false;
			
			objs_enum = listObjs.elements();
			
			while (objs_enum.hasMoreElements()) {
				CGameObj obj = objs_enum.nextElement();

				if (!obj.checkReady()) {
					return false;
				}
			}
		}
		
		loading = false;
		return true;
	}
	
	public boolean isDragging() {
		return isDragging_;
	}

	/**
	 * Records the start time and point, then ranks every object except the player by selection
	 * distance. Local objects are measured against the screen point and the others against the
	 * world point. Close objects are collected into objectsTapped; a single drag object also
	 * starts a drag.
	 */
	public void pointerPressed(int pX, int pY) {
		int px = getCorrectPressX(pX);
		int py = getCorrectPressY(pY);
		
		this.t_touchStart = SystemClock.elapsedRealtime();
		this.touchStartX = pX;
		this.touchStartY = pY;
		
		// A press while a short tap is still pending cancels it and marks a double tap, which
		// makes the release move the player instead.
		if (t_performShortTap > 0) {
			isDoubleTap = true;
			t_performShortTap = -1;
		} else {
			isDoubleTap = false;
		}
		
		double dist;
		TreeMap<Double, CGameObj> distances = new TreeMap<Double, CGameObj>();	// кандидаты для тапа, упорядоченные по дистанции до точки тапа
		Vector<CGameObj> insideRegion = new Vector<CGameObj>();	// объекты с региона тапа (если кандидатов слишком далеко)
		Enumeration<CGameObj> obj_enum = listObjs.elements();
		
		while (obj_enum.hasMoreElements()) {
			CGameObj gobj = obj_enum.nextElement();
			
			if (gobj.isLocalObj()) {
				dist = gobj.getSelectDistanceToPoint(pX, pY);
			} else {
				dist = gobj.getSelectDistanceToPoint(px, py);
			}
			
			// Only positive distances count as candidates.
			if ((dist > 0) && (gobj != this.GetActiveObj())) {
				// Equal distances are nudged up by 0.001 so the TreeMap keeps every object instead
				// of overwriting one.
				while (distances.containsKey(dist)) {
					dist += 0.001;
				}
				distances.put(dist, gobj);
				
				// Objects within the attraction margin of the touch are kept as a fallback for
				// when even the nearest candidate is too far.
				if (gobj.hasSel(px, py, TOUCH_REGION_ATTRACTION, TOUCH_REGION_ATTRACTION)) {
					insideRegion.add(gobj);
				}
			}
		}
		
		objectsTapped.clear();
		
		if (distances.size() > 0) {
			Iterator<Double> keys_iterator = distances.keySet().iterator();
			Double dist1 = keys_iterator.next();
			
			// The nearest candidate within MAX_DISTANCE_FOR_TAP is always taken first.
			if (CScreen.MAX_DISTANCE_FOR_TAP >= dist1) {
				// если дистанция объекта меньше максимальной - значит объект довольно близко
				CGameObj go = distances.get(dist1);	// взять первый найденный объект по дистанции
				
				objectsTapped.add(go);
				
					if (keys_iterator.hasNext()) {
						Double prevDist = dist1;
						Double curDist = keys_iterator.next();
						
						// Further objects are gathered only in the "game" world, and only when the
						// nearest is a plain selectable object below exclusive priority and the
						// gap to the second is under MAX_DIFF_FOR_TAPS; only this first gap is
						// tested.
						if (!go.isDrag() && go.hasSelect() && go.getSelectPriority() < TOUCH_PRIORITY_EXCLUSIVE && this.Name.equals("game") && CScreen.MAX_DIFF_FOR_TAPS > curDist - prevDist) {
							// Walks outward while objects stay within the maximum distance. A
							// drag, exclusive-priority or local object replaces the whole set and
							// ends the walk, so such an object is tapped alone.
							while (keys_iterator.hasNext()) {
								// идем дальше от ближайшего объекта и смотрим, насколько разнятся дистанции
								if (prevDist.equals(curDist)) {
									curDist = keys_iterator.next();
								}
								if (CScreen.MAX_DISTANCE_FOR_TAP >= curDist) {
									CGameObj go_cur = distances.get(curDist);
									
										if (go_cur.isDrag() || go_cur.getSelectPriority() >= TOUCH_PRIORITY_EXCLUSIVE || go_cur.isLocalObj()) {
											// нашли, что это другой объект - заменяем
											objectsTapped.clear();
											objectsTapped.add(go_cur);
											break;
										} else {
											// пока не переступили предел - добавляем в коллекцию
											objectsTapped.add(go_cur);
											prevDist = curDist;
										}
								} else {
									// отошли уже максимально далеко - не нужно проверять остальное
									break;
								}
							}
						}
					}
			} else if (insideRegion.size() > 0) {
				// With nothing close enough, the highest-priority object inside the attraction
				// region is selected; the first one found wins ties.
				CGameObj topPriority = null;
				
				for (CGameObj obj : insideRegion) {
					if ((topPriority == null) || (obj.getSelectPriority() > topPriority.getSelectPriority())){
						topPriority = obj;
					}
				}
					
				if (topPriority != null) {
					topPriority.Select(true);
				}
				
				objectsTapped.add(topPriority);
			}
		}
			
		if (objectsTapped.size() == 1) {
			CGameObj tappedObj = objectsTapped.firstElement();
			
			// The offset from the pressed world point to the object is kept so dragging moves the
			// object without snapping it under the finger.
			if (tappedObj.isDrag()) {
				// задаем значения для перетаскивания
				dragDX = tappedObj.getPosX() - px;
				dragDY = tappedObj.getPosY() - py;
				isDragging_ = true;
			}

			objectsTapped.get(0).Select(true);
		}
		
		distances.clear();
		insideRegion.clear();
	}
	
	/**
	 * Moves the dragged object so that it sits at the finger's world point plus the offset saved
	 * on press. For an object at 100,100 pressed at 90,95, the offset is 10,5; dragging to 120,95
	 * targets 130,100, so Move gets 30,0.
	 */
	public void pointerDragged(int pX, int pY) {
		if (this.isDragging()) {
			int px = getCorrectPressX(pX);
			int py = getCorrectPressY(pY);
			
			px += dragDX;
			py += dragDY;
			
			int dx = px - objectsTapped.get(0).getPosX();
			int dy = py - objectsTapped.get(0).getPosY();
			
			objectsTapped.get(0).Move(dx, dy);
		}
	}
	
	/**
	 * Uses pointerReleasedKolob when the config's isKolob is set. A drag is finished by a last
	 * move and reported with curMoveObjFire. A release that strayed past ALLOWED_MOVE_FOR_TOUCH
	 * only clears the selection.
	 */
	public void pointerReleased(int pX, int pY) {
		if (CConfig.MYConfig.isKolob()) {
			pointerReleasedKolob(pX, pY);
		} else {
			int px = getCorrectPressX(pX);
			int py = getCorrectPressY(pY);
			
			if (isDragging()) {
				px += dragDX;
				py += dragDY;
				
				int dx = px - objectsTapped.get(0).getPosX();
				int dy = py - objectsTapped.get(0).getPosY();
				
				objectsTapped.get(0).Move(dx, dy);
				
				CGame.SendFirecurMove(curMoveObjFire, objectsTapped.get(0));
				unselectSelectRegions();
			} else if (allowedTapInaccuracy(pX, pY)) {
				if (this.Name.equals("game")) {
					double dt = SystemClock.elapsedRealtime() - this.t_touchStart;
					// In the "game" world a local object runs its menu action at once. A short
					// single tap is deferred until 200 ms after release so a second press can turn
					// it into a double tap. A long tap or a double tap walks the player to the
					// point.
					if (objectsTapped.size() > 0 && objectsTapped.get(0).isLocalObj()) {
						CGame.onMenuAction(objectsTapped.get(0));
						unselectSelectRegions();
					} else if (dt < CPort.SHORT_TAP_DURATION && !isDoubleTap) {
						// t_touchStart + dt is the release time, so the handler runs 200 ms after
						// the finger lifts; objectsTapped stays selected until then.
						t_performShortTap = t_touchStart + dt + 200;
					} else {
						MoveActiveObj(px, py);
						unselectSelectRegions();
					}
				} else {
					// Outside the "game" world a tap runs the menu action of the first tapped
					// object.
					if (objectsTapped.size() > 0) {
						CGame.onMenuAction(objectsTapped.get(0));
						unselectSelectRegions();
					}
				}
			} else {
				unselectSelectRegions();
			}
		}
	}
	
	/**
	 * Follows pointerReleased step for step; the Kolob difference lies in handleShortTapKolob,
	 * chosen by handleShortTap.
	 */
	public void pointerReleasedKolob(int pX, int pY) {
		int px = getCorrectPressX(pX);
		int py = getCorrectPressY(pY);
		
		if (isDragging()) {
			px += dragDX;
			py += dragDY;
			
			int dx = px - objectsTapped.get(0).getPosX();
			int dy = py - objectsTapped.get(0).getPosY();
			
			objectsTapped.get(0).Move(dx, dy);
			
			CGame.SendFirecurMove(curMoveObjFire, objectsTapped.get(0));
			unselectSelectRegions();
		} else if (allowedTapInaccuracy(pX, pY)) {
			if (this.Name.equals("game")) {
				double dt = SystemClock.elapsedRealtime() - this.t_touchStart;
				
				if (objectsTapped.size() > 0 && objectsTapped.get(0).isLocalObj()) {
					CGame.onMenuAction(objectsTapped.get(0));
					unselectSelectRegions();
				} else if (dt < CPort.SHORT_TAP_DURATION && !isDoubleTap) {
					t_performShortTap = t_touchStart + dt + 200;
				} else {
					MoveActiveObj(px, py);
					unselectSelectRegions();
				}
			} else {
				if (objectsTapped.size() > 0) {
					CGame.onMenuAction(objectsTapped.get(0));
					unselectSelectRegions();
				}
			}
		} else {
			unselectSelectRegions();
		}
	}
	
	/**
	 * Runs on the UI thread. One object runs its menu action, several open the "multiselect" world
	 * as a popup at the touch point, and the tapped objects are then deselected.
	 */
	private void handleShortTap(Vector<CGameObj> objects) {	
		if (CConfig.MYConfig.isKolob()) {
			handleShortTapKolob(objects);
		} else {
			if (objects.size() == 1) {
				CGame.onMenuAction(objects.get(0));
			} else if (objects.size() > 1) {
				// pop-up screen
				CWorld msWorld = CGame.getWorld("multiselect");
				msWorld.create(objects, this, touchStartX, touchStartY);
				CGame.curScreen = this.popupScreen(msWorld);
			}
			
			unselectSelectRegions();
		}
	}
	
	/**
	 * A tap on empty space fires the current action when it is a fire action and a player exists,
	 * aiming at the touch point relative to the player. This variant does not clear the tapped
	 * selection.
	 */
	private void handleShortTapKolob(Vector<CGameObj> objects) {
		if (objects.size() == 0) {
			if (this.getMenuCount() > 0) {
				CMenuAction menu = this.getCurMenuAction();
				
				if (menu != null && menu.m_IsFireAction > 0 && this.GetActiveObj() != null) {
					// fire
					CAim.setAim(this.getCorrectPressX(this.touchStartX) -this.GetActiveObj().getPosX(), this.getCorrectPressY(this.touchStartY) - this.GetActiveObj().getPosY());
					this.Fire(this.GetActiveObj(), true);
				}
			} 
		} else if (objects.size() == 1) {
			CGame.onMenuAction(objects.get(0));
		} else if (objects.size() > 1) {
			// pop-up screen
			CWorld msWorld = CGame.getWorld("multiselect");
			msWorld.create(objects, this, touchStartX, touchStartY);
			CGame.curScreen = this.popupScreen(msWorld);
		}
	}
	
	public void unselectSelectRegions() {
		for (CGameObj go : objectsTapped) {
			go.Select(false);
		}

		objectsTapped.clear();
		isDragging_ = false;
	}
	
	/**
	 * Compares raw screen points, not world points, so scrolling between press and release does
	 * not affect it; both axes must stay within the limit.
	 */
	private boolean allowedTapInaccuracy(int pX, int pY) {
		return (Math.abs(pX - touchStartX) <= ALLOWED_MOVE_FOR_TOUCH) && (Math.abs(pY - touchStartY) <= ALLOWED_MOVE_FOR_TOUCH);
	}
	
	public int getMenuCount() {
		if (MenuAction!=null) {
			int n = 0;
			
			for (int i=0; i<MenuAction.length; i++) {
				if (MenuAction[i]!=null) n++;
			}
			
			return n;
		}
		
		return 0;
	}
	
	/**
	 * Fills this popup world with one entry per object. It returns false unless isPW is set and
	 * all three CPort templates exist. A walk marker pair is shown only when the player in
	 * lastScreen can reach the pressed point; lastScreen's path marker is then placed there.
	 */
	public boolean create(Vector objects, CWorld lastScreen, int pressx, int pressy) {
		if (!CConfig.MYConfig.isPW()) return false;
		
		if (CPort.MSObjBackMS == null
		     || CPort.MSObjMoveMS == null
		     || CPort.MSObjActionMS == null
		) {
			return false;
		}
		
		boolean bCanMove = false;
		
		if (lastScreen!=null && lastScreen.GetActiveObj()!=null && lastScreen.m_Path!=null) {
			if (lastScreen.checkMoveActiveObj(0, 0, lastScreen.getCorrectPressX(pressx), lastScreen.getCorrectPressY(pressy))) {
				bCanMove = true;
				lastScreen.m_Path.setPos(lastScreen.getCorrectPressX(pressx), lastScreen.getCorrectPressY(pressy));
			}
		}
		
		Enumeration<CGameObj> objs_enum = listObjs.elements();
		
		while (objs_enum.hasMoreElements()) {
			CGameObj gobj = objs_enum.nextElement();

			// Entries from an earlier popup (negative ids) are deleted, except the back and move
			// templates.
			if (gobj.m_Id < 0 && gobj != CPort.MSObjBackMS
					&& gobj != CPort.MSObjMoveMS) {
				gobj.delete();
			}
		}
		
		int x = pressx, y = pressy;
		
		// The anchor is clamped inside percentage margins: with a 480 px screen and a 10 percent
		// margin, x is held between 48 and 432.
		if (x < CCanvas.SCREEN_GAME_W *CPort.MS_SCREEN_D_W_PERCENT/100) x = CCanvas.SCREEN_GAME_W *CPort.MS_SCREEN_D_W_PERCENT/100;
		
		if (x > CCanvas.SCREEN_GAME_W * (100 - CPort.MS_SCREEN_D_W_PERCENT)/100) x = CCanvas.SCREEN_GAME_W * (100 - CPort.MS_SCREEN_D_W_PERCENT)/100;
		
		if (y < CCanvas.SCREEN_GAME_H *CPort.MS_SCREEN_D_H_PERCENT/100) y = CCanvas.SCREEN_GAME_H *CPort.MS_SCREEN_D_H_PERCENT/100;
		
		if (y > CCanvas.SCREEN_GAME_H * (100-CPort.MS_SCREEN_D_H_PERCENT)/100) y = CCanvas.SCREEN_GAME_H * (100-CPort.MS_SCREEN_D_H_PERCENT)/100;
		
		int start_x = x, line = 0;
		
		if (bCanMove) {
			CPort.MSObjBackMS.setPos(x, y);
			CPort.MSObjMoveMS.setPos(x, y);
			
			CPort.MSObjBackMS.setVisible(true);
			CPort.MSObjMoveMS.setVisible(true);
			
			// Entries start one row above the anchor, a second row higher when there are more than
			// six and room, and one column left when there are several and the press is far enough
			// from the left edge.
			y -= CPort.MS_SCREEN_VERT_STEP;
			
			if (objects.size()>6&&y>2*CPort.MS_SCREEN_VERT_STEP) {
				y -= CPort.MS_SCREEN_VERT_STEP;
				line--;
			}
			
			if (objects.size()>1&&pressx>2*CPort.MS_SCREEN_HORIZON_STEP) {
				x -= CPort.MS_SCREEN_HORIZON_STEP;
			}
		} else {
			CPort.MSObjBackMS.setVisible(false);
			CPort.MSObjMoveMS.setVisible(false);
		}
		
		for (int i = 0; i < objects.size(); i++) {
			CGameObj gobj = (CGameObj) objects.elementAt(i);
			int kind = CPort.MSObjBackMS.m_Kind;
			// Local ids are pre-decremented, so each backing object and icon gets a new id below
			// the previous one.
			CGameObj NewObj = CGame.addObjToWorld(Name, kind, --CPort.CONST_OPT_START_MY_LOCAL_ID, x, y, 0);
			
			NewObj.parentMenuObj = gobj;

			int kindIcon = CPort.MSObjActionMS.m_Kind;
			String text = "";
			
			if (gobj.MenuStr != null && gobj.MenuStr.length()>0) {
				String s[] = CPort.split(gobj.MenuStr, " ");
				
				// MenuStr fields: 2 is the label and 3 the icon kind, read only when at least five
				// fields exist; a positive SelectIcon overrides the kind.
				if (s.length > 4) {
					kindIcon = CPort.parseInt(s[3]);
				}
				
				if (s.length > 2) {
					NewObj.addText(s[2], CPort.MSTextDx, CPort.MSTextDy, 1);
					text = s[2];
				}
			}
			
			if (gobj.SelectIcon>0) {
				kindIcon = gobj.SelectIcon;
			}
			
			CGameObj NewObjIcon = CGame.createObj(this, --CPort.CONST_OPT_START_MY_LOCAL_ID, kindIcon, x, y, 0);

			NewObjIcon.attachTo(NewObj, 0, 0, 0);
			
			NewObj.parentMenuObj = gobj;
			NewObjIcon.parentMenuObj = gobj;
			
			int text_size = CFont.StringWidth(text)+10;
			// Each entry is at least one column wide, or wider for its label plus 10 px; both
			// objects shift right by half the extra width so they stay centred.
			int d = Math.max(CPort.MS_SCREEN_HORIZON_STEP, text_size);
			
			NewObj.setPos(NewObj.getPosX()+(d-CPort.MS_SCREEN_HORIZON_STEP)/2, NewObj.getPosY());
			NewObjIcon.setPos(NewObjIcon.getPosX()+(d-CPort.MS_SCREEN_HORIZON_STEP)/2, NewObjIcon.getPosY());
			
			x += d;
			
			// Past the right edge the row wraps back to start_x; only the first wrap indents by
			// one column.
			if (x > CCanvas.SCREEN_GRAPHICS_W - CPort.MS_SCREEN_HORIZON_STEP) {
				x = start_x;
				if (line == 0)
					x += CPort.MS_SCREEN_HORIZON_STEP;
				line++;
				y += CPort.MS_SCREEN_VERT_STEP;
			}
		}
		
		return true;
	}

	
	/**
	 * Returns true when the segment meets any static object.
	 */
	public boolean checkLine(int x1, int y1, int x3, int y3) {
		Enumeration<CGameObj> objs_enum = listObjs.elements();
		while (objs_enum.hasMoreElements()) {
			CGameObj gobj = objs_enum.nextElement();

			if (gobj.isStatic() && gobj.checkIntersect(x1, y1, x3, y3)) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Tests a line from each vertex of each base in the player's base chain, offset by x1,y1, to
	 * the target. The first blocked line hides the path marker and returns false. With no player
	 * the answer is false; a player with no bases can always move.
	 */
	public boolean checkMoveActiveObj(int x1, int y1, int x2, int y2) {
		boolean bCanMove = false;

		CGameObj player = GetActiveObj();

		if (player != null) {
			bCanMove = true;

			CBase base = player.m_Base;
			while (base!=null) {
				for (int i=0; i<base.m_ListVertexCount; i++) {
					if (checkLine(
							player.m_X+base.m_ListVertex_X[i]+x1, 
							player.m_Y+ base.m_ListVertex_Y[i]+y1, 
							x2, y2)) {
							bCanMove = false;
							
							if (m_Path!=null) 
								m_Path.m_Visible = false;
							
							return bCanMove;
					}
				}
				
				base = base.m_NextBase; 
			}
		}
		
		return bCanMove;
	}

	/**
	 * Hides the PW walk markers, then requires a non-static player with non-zero maximum X speed
	 * and a path marker. A blocked target shows the error marker there for 2000 ms. The method
	 * returns true whenever the route is clear, even if canMovePlayer holds the path back.
	 */
	public boolean MoveActiveObj(int x, int y) {
		boolean run = false;

		if (CConfig.MYConfig.isPW()) {
			if (CPort.MSObjBackGAME!=null) CPort.MSObjBackGAME.setVisible(false);
			if (CPort.MSObjMoveGAME!=null) CPort.MSObjMoveGAME.setVisible(false);
		}
	
		CGameObj player = GetActiveObj();

		if (player != null && !player.isStatic() && player.getMaxSpeedX()!=0 && m_Path != null) {
			if (!checkMoveActiveObj(0, 0, x, y)) {
				if (CPort.ObjMoveError!=null) {
					CPort.ObjMoveError.setTimeLive(2000);
					CPort.ObjMoveError.setPos(x, y);
					CPort.ObjMoveError.m_Visible = true;
				}
			} else {
				if (canMovePlayer()) {
					m_Path.setPos(x, y);
					m_Path.m_Visible = true;
				}
				
				run = true;
			}
		}

		return run;
	}

	/**
	 * Allows movement when every object is ready, or when total / notReady in integer division
	 * exceeds 8. So 90 objects with 10 not ready give 9 and allow it, while 80 with 10 give 8 and
	 * show the loading indicator instead.
	 */
	public boolean canMovePlayer() {
		boolean res = false;
		int notReady = 0;
		
		Enumeration<CGameObj> objs_enum = listObjs.elements();

		while (objs_enum.hasMoreElements()) {
			CGameObj gobj = objs_enum.nextElement();

			if (!gobj.checkReady()) { 
				notReady++;
			}
		}
		
		int total = listObjs.size();
		
		if (notReady==0) {
			res = true;
			CGame.showObjLoading(false);
		} else {
			if (total/notReady > 8) {
				res = true;
			} else {
				CGame.showObjLoading(true);
			}
		}
		
		return res;
	}
	
	/**
	 * Screen to world: pX 100 with WorldShowDx 20 and ScreenPosX 500 gives 580.
	 */
	public int getCorrectPressX(int pX) {
		return pX - WorldShowDx + ScreenPosX;
	}
	
	public int getCorrectPressY(int pY) {
		return pY - WorldShowDy + ScreenPosY;
	}
	
	/**
	 * The command may be null when no hide event was loaded; it is passed to CGame.runCmd as is.
	 */
	public void onHide() {
		// Запускаем команду, назначенную на скрытие мира
		String s = getActionForEvent(CGame.EVENT_ON_HIDE);
		CGame.runCmd(s);
	}

	public void onClose() {
	}

	/**
	 * Replaces the first "%world_label%" in each object's text with ParentObjLabel, so "Go to
	 * %world_label%!" with label "Town" becomes "Go to Town!". The show event's command runs
	 * afterwards.
	 */
	public void onShow() {
		MainActivity.checkChatVisibility(this.Name);
		
		Enumeration<CGameObj> objs_enum = listObjs.elements();
		
		while (objs_enum.hasMoreElements()) {
			CGameObj obj = objs_enum.nextElement();
			
			if (obj.TextStr != null && this.ParentObjLabel != null) {
				String t = "%world_label%";
				
				if (obj.TextStr.indexOf(t)>=0) {
					String s = "";				
					if (obj.TextStr.indexOf(t)>0)
						s += obj.TextStr.substring(0, obj.TextStr.indexOf(t));
					s += this.ParentObjLabel;
					if (obj.TextStr.indexOf(t)+t.length()<obj.TextStr.length())
						s += obj.TextStr.substring(obj.TextStr.indexOf(t)+t.length());
					
					obj.changeText(s);
				}
			} 
		}
		
		// Запускаем команду, назначенную на показ мира
		String s = getActionForEvent(CGame.EVENT_ON_SHOW);
		CGame.runCmd(s);
	}

	/**
	 * Reads a leading string that is not used, then a count of objects, each with a type and two
	 * scaled coordinates. Ids run from the local id limit plus 1 upward. An optional trailing
	 * block of "name=command" events is stored through addEvent.
	 */
	public void create(byte data[]) {
		if (data == null) return;

		CBinCmd bin = new CBinCmd();
		bin.create(data);
		bin.parseString();

		int count = bin.parseNum();

		for (int i = 0; i < count; i++) {
			int obj_type = bin.parseNum();
			int obj_id = CPort.CONST_OPT_LIMIT_LOCAL_ID 
						+ i + 1;
			int x = bin.parseNumScale();
			int y = bin.parseNumScale();

			CGame.addObjToWorld(Name, obj_type, obj_id, x, y, 0);
		}

		if (bin.hasData()) {
			int EventCount = bin.parseNum();

			for (int i = 0; i < EventCount; i++) {
				String event = bin.parseString();
				String parts[] = CPort.split(event, "=", 1);

				addEvent(parts[0], parts[1]);
			}
		}
	}

	/**
	 * A leading '|' marks a list whose parts are run one by one. Otherwise the first word picks
	 * the command: "add id kind x y", "attach id parent dx dy arg", "status id value", "speed id x
	 * y", "timer name delay period command...", or "killtimer name".
	 */
	public void RunCmd(String command) {
		if (command == null || command.equals("")) return;
			if (command.indexOf("|") == 0) {
				String cmds[] = CPort.split(command.substring(1), "|");
				for (int j = 0; j < cmds.length; j++) {
					RunCmd(cmds[j]);
				}
			} else {
				
				String args[] = CPort.split(command, " ");

				if (args[0].equals("add")) {
					CGame.addObjToWorld(Name, CPort.parseInt(args[2]), CPort
							.parseInt(args[1]), CPort.parseInt(args[3]), CPort
							.parseInt(args[4]), 0);
				} else if (args[0].equals("attach")) {
					int id_obj = CPort.parseInt(args[1]);
					int id_parent = CPort.parseInt(args[2]);
					int dx = CPort.parseInt(args[3]);
					int dy = CPort.parseInt(args[4]);
					CGameObj obj = GetObjById(id_obj);
					CGameObj parent = GetObjById(id_parent);

					// The position is copied from the parent only when the parent exists, but
					// attachTo is called even with a null parent.
					if (obj != null) {
						if (parent != null) {
							obj.setPos(parent.getPosX() + dx,
									parent.getPosY() + dy);
						}

						obj.attachTo(parent, dx, dy, CPort.parseInt(args[5]));
					}
				} else if (args[0].equals("status")) {
					GetObjById(CPort.parseInt(args[1])).setStatus(CPort
							.parseInt(args[2]));
				} else if (args[0].equals("speed")) {
					int obj_id = CPort.parseInt(args[1]);
					double x = 0, y = 0;
					// A speed that is not an integer counts as 0.
					if (CPort.isInt(args[2])) {
						x = CPort.parseInt(args[2]);
					}

					if (CPort.isInt(args[3])) {
						y = CPort.parseInt(args[3]);
					}

					GetObjById(obj_id).setSpeed(x, y);
				} else if (args[0].equals("timer")) {
					// The remaining words are joined back together and prefixed with '|', so the
					// task runs them as a command list.
					String taskCmd = args[4];

					for (int i = 5; i < args.length; i++) {
						taskCmd += " " + args[i];
					}

					CWorldTask task = new CWorldTask("|" + taskCmd);
					task.TaskType = CWorldTask.TASK_TIMER;
					task.Name = args[1];
					// TimeLastRun is set to now + delay - period: for delay 3000 and period 1000
					// it is now + 2000, so TimeLastRun plus one period lands at the delay.
					task.TimeLastRun = System.currentTimeMillis()
							+ CPort.parseInt(args[2]);
					task.TimePeriod = CPort.parseInt(args[3]);
					task.TimeLastRun -= task.TimePeriod;
					addTask(task);
				} else if (args[0].equals("killtimer")) {
					delTask(args[1]);
				}
			}
	}

	public void addTask(CWorldTask task) {
		if (TaskList == null)
			TaskList = new Vector<CWorldTask>(3);

		TaskList.addElement(task);
	}

	/**
	 * Removes only the first task with that name.
	 */
	public void delTask(String TaskName) {
		if (TaskList != null) {
			for (int i = 0; i < TaskList.size(); i++) {
				CWorldTask task = TaskList.elementAt(i);

				if (task.Name.equals(TaskName)) {
					TaskList.removeElementAt(i);
					break;
				}
			}
		}
	}

	/**
	 * Each due task runs its command before OnRun records the run.
	 */
	public void checkTask() {
		if (TaskList != null) {
			for (int i = 0; i < TaskList.size(); i++) {
				CWorldTask task = TaskList.elementAt(i);

				if (task.check()) {
					RunCmd(task.Task);
					task.OnRun();
				}
			}
		}
	}

	public void StopPlayer() {
		if (GetActiveObj() != null)
			GetActiveObj().Stop();
	}

	public void changeScreenSize(int maxX, int maxY) {
		Enumeration<CGameObj> objs_enum = listObjs.elements();

		while (objs_enum.hasMoreElements()) {
			CGameObj obj = objs_enum.nextElement();

			obj.resetAlign(maxX, maxY);
		}
	}
	
	/**
	 * Allocated on the first known event; each entry is stored at its event's index in
	 * CGame.EventList.
	 */
	private String eventAction[];
	
	/**
	 * Returns null for an id out of range or when no events were loaded.
	 */
	public String getActionForEvent(int event_id) {
		if (event_id >= 0 && event_id < CGame.EVENT_COUNT && eventAction!=null) {
			return eventAction[event_id];
		}
		
		return null;		
	}
	
	/**
	 * Event names not found in CGame.EventList are ignored.
	 */
	private void addEvent(String event_name, String event_cmd) {
		int i = 0;
		
		while (i<CGame.EVENT_COUNT) {
			if (CGame.EventList[i].equals(event_name)) {
				if (eventAction==null) {
					eventAction = new String[CGame.EVENT_COUNT];
				}
				
				eventAction[i] = event_cmd;
				break;
			}
				
			i++;
		}
	}
	
	/**
	 * Creates and caches a sound holder on first request; returns null when no object has that id.
	 */
	public CGameObjSnd getObjSnd(int objId) {
		CGameObjSnd objsnd;
		
		if (ObjSndList.get(objId) == null) {
			CGameObj obj = GetObjById(objId);

			if (obj != null) {
				objsnd = new CGameObjSnd(obj);
				ObjSndList.put(objId, objsnd);
			} else {
				objsnd = null;
			}
		} else {
			objsnd = ObjSndList.get(objId);
		}

		return objsnd;
	}
	
	/**
	 * A playing sound is stopped, its player reset and references cleared; any exception is
	 * printed and the entry is removed anyway.
	 */
	public void delObjSnd(int obj_id) {
		if (ObjSndList.get(obj_id) != null) {
			CGameObjSnd objsnd = ObjSndList.get(obj_id);
			
			try {		
				if (objsnd.player.isPlaying()) {
					objsnd.player.stop();				
				}
	
				objsnd.player.reset();
				objsnd.player = null;
				objsnd.myObj = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			ObjSndList.remove(obj_id);
		}
	}
	
	/**
	 * substring(6) skips "trans" and the space after it, leaving "objId track ..." for the task.
	 */
	public void RunNewCmd(String s) {
		if (s.startsWith("trans")) {
			String s2 = s.substring(6);
			String parts[] = CPort.split(s2, " ");
			int objId = CPort.parseInt(parts[0]);
			int trackNumber = CPort.parseInt(parts[1]);
			
			CWorldTask task = new CWorldTask(this, objId, trackNumber, s2);
			addTask(task);
		}
	}

	/*=======================================================*/
	// Camera
	/*=======================================================*/
	public void addCamera(CCameraView camera) {
		// The first camera added that contains the selected object becomes current at once and
		// moves the screen to it; later cameras are only stored.
		synchronized (m_CameraList) {
			m_CameraList.addElement(camera);

			if (currentCamera == -1 && SelObj != null && camera.contain(SelObj)) {
				currentCamera = (m_CameraList.size() - 1);
				nextCamera = -1;

				cameraFromX = camera.PosX;
				cameraFromY = camera.PosY;

				CameraPosX = camera.PosX;
				CameraPosY = camera.PosY;

				ScreenPosX = (int) CameraPosX;
				ScreenPosY = (int) CameraPosY;
			}
		}
	}

	/**
	 * Picks the first camera that contains the object. With a current camera, a tween from the
	 * present camera position is started and paintWorld carries it out; with none, the camera
	 * position jumps straight to the found camera. When no camera contains the object, the current
	 * camera is cleared.
	 */
	public void updateCamera(CGameObj focusObj) {
		int find = -1;

		for (int i = 0; i < m_CameraList.size() && find == -1; i++) {
			CCameraView camera = (CCameraView) m_CameraList.elementAt(i);

			if (camera.contain(focusObj)) {
				find = i;
			}
		}

		if (find >= 0) {
			// Находим следующую камеру. Если ее не было, перемещаем камеру
			// сразу на новую позицию.
			nextCamera = find;
			CCameraView camera;

			// перемещение основной камеры на новую позицию
			if (currentCamera != -1) {
				camera = (CCameraView) m_CameraList.elementAt(nextCamera);
				cameraFromX = (int) CameraPosX;
				cameraFromY = (int) CameraPosY;
				cameraDx = camera.PosX - cameraFromX;
				cameraDy = camera.PosY - cameraFromY;
			} else {
				currentCamera = find;
				camera = (CCameraView) m_CameraList.elementAt(currentCamera);
				CameraPosX = camera.PosX;
				CameraPosY = camera.PosY;
				nextCamera = -1;
			}

			timeSelNextCamera = System.currentTimeMillis();
			timeMoveScreenToCamera = timeSelNextCamera;
		} else {
			currentCamera = -1;
		}
	}
}
