package com.garvinor.free.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.garvinor.free.chat.cr.CGame;
import com.garvinor.free.chat.cr.CRApplication;
import com.garvinor.free.chat.cr.CResManager;
import com.garvinor.free.chat.cr.MainActivity;
import com.garvinor.free.chat.standin.GameServer;
import com.garvinor.free.chat.world.CGameObj;
import com.garvinor.free.chat.world.CGameView;
import com.garvinor.free.chat.world.CWorld;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** What taps on the game world's objects do (one app start: the app keeps its state in statics). */
@RunWith(RobolectricTestRunner.class)
public class GameWorldSelectTest {
	private GameServer server;
	private CWorld game;

	private void add(int id, int type, int x, int y) {
		server.sendToAll(3, id, type, x, y, 0, 0, 0, 0, 0, 1);
	}

	private void menu(int id, String s) {
		server.sendToAll(21, id, 0, s, 0, 0, 0, 10);
	}

	private boolean built(CWorld w, int... ids) {
		for (int id : ids)
			if (w.GetObjById(id) == null || !w.GetObjById(id).m_Create) return false;
		return true;
	}

	/** A tap (held 50 ms) 15 px right of and below the object's origin, inside its select rectangle. */
	private static void tap(CWorld w, CGameObj o) throws InterruptedException {
		int x = o.getPosX() + 15, y = o.getPosY() + 15;
		if (o.isLocalObj())
			AppRun.touch(x, y, x, y, 50);
		else
			AppRun.touchAt(w, x, y, 50);
	}

	private int sent(String prefix) {
		return server.received(prefix).size();
	}

	@Test
	public void tapsSelectShowWorldsMoveCamerasAndFire() throws Exception {
		server = new GameServer();
		AppRun.play(server);
		game = CGame.getWorld(CGame.WORLD_GAME);
		CGame.m_UserDataStorage.setSound(true);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		multiselect();
		popupWorlds();
		actionSlots();
		closeOnlyScreen();
	}

	/** Two objects under one short tap open the multiselect popup; its item runs the object's action. */
	private void multiselect() throws Exception {
		CGameObj p = game.GetActiveObj();
		int x = p.getPosX() - 60, y = p.getPosY() + 80;
		add(5101, GameServer.OBJ_BUTTON, x, y);
		add(5102, GameServer.OBJ_BUTTON, x, y);
		menu(5101, "a 31 Left 10 pa");
		menu(5102, "b 32 Right 10 pb");
		AppRun.waitFor("buttons", () -> built(game, 5101, 5102) && game.GetObjById(5102).MenuStr != null);
		tap(game, game.GetObjById(5101));
		AppRun.waitFor("multiselect", () -> AppRun.screenIs(CGame.WORLD_MS));
		CWorld ms = CGame.getWorld(CGame.WORLD_MS);
		CGameObj item = null;
		int items = 0;
		for (CGameObj o : new ArrayList<CGameObj>(ms.listObjs.values()))
			if (!o.bDel && o.isLocalObj() && o.hasSelect() && o.parentMenuObj != null && o.parentMenuObj.m_Id > 5100) {
				items++;
				if (o.parentMenuObj.m_Id == 5102) item = o;
			}
		assertEquals(2, items);
		assertNotNull(item);
		tap(ms, item);
		AppRun.waitFor("item's action", () -> sent("7 32 ") == 1 && sent("16 5102 ") == 1);
		assertTrue(server.received("7 32 ").get(0).endsWith(" pb"));
		assertTrue(AppRun.screenIs(CGame.WORLD_GAME));
		// OnSelect=Sound=77: the sound is asked for, and plays once it is in
		AppRun.waitFor("sound", () -> CResManager.GetTemplateSound(GameServer.SELECT_SOUND, false) != null
				&& CResManager.GetTemplateSound(GameServer.SELECT_SOUND, false).bLoad);
		CGame.OnEvent(game.GetObjById(5102), CGame.EVENT_ON_SELECT);
		assertTrue(new File(CRApplication.context.getCacheDir(), "snd_" + GameServer.SELECT_SOUND).length() > 44);
		assertEquals(0, sent("7 31 "));
		server.sendToAll(5, 5101);
		server.sendToAll(5, 5102);
	}

	/**
	 * ShowWorld pushes a world (handing it the object's nick for %world_label%), cmd 25/26 stack and
	 * unstack worlds, its cameraR/cameraL buttons glide the view to the next camera, Close takes it
	 * away; ShowWorld usermenu opens the chat profile.
	 */
	private void popupWorlds() throws Exception {
		server.sendToAll(24, GameServer.POPUP_WORLD);
		add(5201, GameServer.OBJ_CAMERA, 0, 0);
		add(5202, GameServer.OBJ_CAMERA, 1000, 600);
		add(5203, GameServer.OBJ_CAMERA_R, 100, 100);
		add(5204, GameServer.OBJ_CAMERA_L, 1100, 700);
		add(5205, GameServer.OBJ_CLOSE, 0, 0);
		server.sendToAll(21, 5203, 0, "Go %world_label%", 0, 0, 0, 0);
		server.sendToAll(24, CGame.WORLD_GAME);
		CGameObj p = game.GetActiveObj();
		add(5210, GameServer.OBJ_SHOW_WORLD, p.getPosX() - 60, p.getPosY() + 80);
		menu(5210, "w 0 Bob 0 55");
		AppRun.waitFor("worlds", () -> CGame.getWorld(GameServer.POPUP_WORLD) != null && built(game, 5210)
			&& built(CGame.getWorld(GameServer.POPUP_WORLD), 5201, 5202, 5203, 5204, 5205) && game.GetObjById(5210).MenuStr != null);
		final CWorld popup = CGame.getWorld(GameServer.POPUP_WORLD);

		tap(game, game.GetObjById(5210));
		AppRun.waitFor("shown", () -> AppRun.screenIs(GameServer.POPUP_WORLD) && sent("16 5210 ") == 1);
		assertEquals("Bob", popup.ParentObjLabel);
		assertEquals("55", popup.ParentObjCustom);
		boolean labelled = false;
		for (CGameView v : popup.GetObjById(5203).m_ListView)
			labelled |= v.getType() == 11 && "Go Bob".equals(v.m_Text);
		assertTrue(labelled);

		// a world pushed on top comes off again; closing one that is not on top does nothing
		server.sendToAll(25, CGame.WORLD_MENU_MAIN);
		AppRun.waitFor("pushed", () -> AppRun.screenIs(CGame.WORLD_MENU_MAIN));
		server.sendToAll(26, GameServer.POPUP_WORLD);
		server.sendToAll(26, CGame.WORLD_MENU_MAIN);
		AppRun.waitFor("popped", () -> AppRun.screenIs(GameServer.POPUP_WORLD));
		assertTrue(CGame.curScreen.BottomScreen == game);

		tap(popup, popup.GetObjById(5203));
		AppRun.waitFor("gliding", () -> popup.ScreenPosX > 100 && popup.ScreenPosX < 900);
		int gx = popup.ScreenPosX, gy = popup.ScreenPosY;
		assertTrue(gx + "," + gy, Math.abs(gy - gx * 600 / 1000) < 60);
		AppRun.waitFor("at camera 2", () -> popup.ScreenPosX == 1000 && popup.ScreenPosY == 600);
		tap(popup, popup.GetObjById(5204));
		AppRun.waitFor("at camera 1", () -> popup.ScreenPosX == 0 && popup.ScreenPosY == 0);

		tap(popup, popup.GetObjById(5205));
		AppRun.waitFor("closed", () -> AppRun.screenIs(CGame.WORLD_GAME) && sent("16 5205 ") == 1);
		server.sendToAll(5, 5210);

		add(5211, GameServer.OBJ_USERMENU, p.getPosX() - 60, p.getPosY() + 80);
		menu(5211, "u 0 Alice 0 77");
		AppRun.waitFor("user", () -> built(game, 5211) && game.GetObjById(5211).MenuStr != null);
		tap(game, game.GetObjById(5211));
		final TextView nick = (TextView) MainActivity.main.getChat().getProfileView().findViewById(R.id.profileNickLabel);
		AppRun.waitFor("profile", () -> MainActivity.Instance.checkView(MainActivity.PROFILE_VIEW)
			&& "Alice".equals(nick.getText().toString()));
		assertTrue(AppRun.screenIs(CGame.WORLD_GAME));
		server.sendToAll(5, 5211);
	}

	/**
	 * cmd_action_menu fills the action slots: actionselect moves the cursor, the slot's frame
	 * (an actionbg) fires its action unless it is reloading; the drag pointer (21 align 20)
	 * wins a tap over a plain object and its drag sends cmd 7 with the pointer's offset.
	 */
	private void actionSlots() throws Exception {
		server.sendToAll(3, 2001, GameServer.OBJ_ACTIONBG, 200, 380, 0, 0, -1, 0, 0, 1);
		server.sendToAll(3, 2002, GameServer.OBJ_ACTIONSELECT, 200, 300, 0, 0, -1, 0, 0, 1);
		AppRun.waitFor("action objects", () -> game.m_Menu != null && game.m_MenuDop != null);
		server.say("cmd_action_menu 0 21 -1 0 Shoot:10 -1 1 shoot|1 22 -1 60 Throw:10 -1 1 throw");
		AppRun.waitFor("slots", () -> game.getMenuCount() == 2 && game.getCurAction() == 21 && game.m_MenuDop.m_Visible);

		tap(game, game.m_MenuDop);
		AppRun.waitFor("next slot", () -> game.getCurAction() == 22);
		CGameObj frame = game.getCurMenuAction().RamkaObj;
		assertTrue(frame.m_Visible);
		tap(game, frame);
		AppRun.waitFor("fired", () -> sent("7 22 ") == 1);
		long reloaded = System.currentTimeMillis() + 6000;
		assertTrue(server.received("7 22 ").get(0).endsWith(" throw"));
		// reloading (6 s): no second shot, and the cursor stays
		tap(game, frame);
		AppRun.waitFor("frame tapped again", () -> sent("16 " + frame.m_Id + " ") == 2);
		int selects = sent("16 2002 ");
		tap(game, game.m_MenuDop);
		AppRun.waitFor("select tapped again", () -> sent("16 2002 ") > selects);
		assertEquals(22, game.getCurAction());
		assertEquals(1, sent("7 22 "));

		server.say("cmd_action_menu #1 5");
		AppRun.waitFor("ammo", () -> game.getCurMenuAction().getPatron() == 5);
		server.say("cmd_action_menu -1");
		AppRun.waitFor("slot 1 deleted", () -> game.getMenuCount() == 1 && game.getCurAction() == 21 && !game.m_MenuDop.m_Visible);
		server.say("cmd_action_menu +3 23 -1 0 Jump:10 -1 1 jump");
		AppRun.waitFor("slot 3 added and chosen", () -> game.getMenuCount() == 2 && game.getCurAction() == 23);
		server.say("cmd_action_menu -*");
		AppRun.waitFor("slots cleared", () -> game.getMenuCount() == 0 && game.getCurAction() == 0);
		// a slot deleted with none chosen: the rest of the string still runs
		server.say("cmd_action_menu -2|+3 23 -1 60 Jump:10 -1 1 jump");
		AppRun.waitFor("slot 3 after the delete", () -> game.getCurAction() == 23);
		// all cleared while its shot reloads (6 s), the select button (shown again) answers and stays
		Thread.sleep(Math.max(0, reloaded - System.currentTimeMillis()));
		tap(game, game.getCurMenuAction().RamkaObj);
		AppRun.waitFor("jumped", () -> sent("7 23 ") == 1);
		server.say("cmd_action_menu -*");
		server.sendToAll(28, 2002, 1);
		AppRun.waitFor("cleared, select shown", () -> game.getMenuCount() == 0 && game.m_MenuDop.m_Visible);
		int cleared = sent("16 2002 ");
		tap(game, game.m_MenuDop);
		AppRun.waitFor("select answered", () -> sent("16 2002 ") > cleared);
		assertTrue(game.m_MenuDop.m_Visible);

		CGameObj p = game.GetActiveObj();
		int x = p.getPosX() - 60, y = p.getPosY() + 80;
		add(5301, GameServer.OBJ_MS_ACTION, x, y);
		add(5302, GameServer.OBJ_BUTTON, x, y);
		server.sendToAll(21, 5301, 0, GameServer.OBJ_CHEST + " 0 0 44", 0, 0, 0, 20);
		AppRun.waitFor("pointer", () -> game.curMoveObj != null && game.curMoveObj.m_Create && built(game, 5302));
		CGameObj ptr = game.curMoveObj;
		int sx = x + 15 - game.getCorrectPressX(0), sy = y + 15 - game.getCorrectPressY(0);
		AppRun.touch(sx, sy, sx + 60, sy + 30, 100);
		AppRun.waitFor("pointer fired", () -> sent("7 44 ") == 1);
		assertEquals(x + 60, ptr.getPosX());
		assertEquals(y + 30, ptr.getPosY());
		assertEquals(ptr.getPosX(), game.GetObjById(5301).getPosX());
		p = game.GetActiveObj();
		assertEquals("7 44 " + p.getPosX() + " " + p.getPosY() + " " + (ptr.getPosX() - p.getPosX()) + " "
			+ (ptr.getPosY() - p.getPosY()) + " ", server.received("7 44 ").get(0));
		assertTrue(AppRun.screenIs(CGame.WORLD_GAME));
	}

	/** Close on the only screen left (the game world closed, the logo alone) keeps it, and taps go on. */
	private void closeOnlyScreen() throws Exception {
		server.sendToAll(26, CGame.WORLD_GAME);
		AppRun.waitFor("logo alone", () -> AppRun.screenIs(CGame.WORLD_LOGO));
		final CWorld logo = CGame.getWorld(CGame.WORLD_LOGO);
		server.sendToAll(24, CGame.WORLD_LOGO);
		add(5401, GameServer.OBJ_CLOSE, 0, 0);
		add(5402, GameServer.OBJ_SIGN, 100, 0);
		AppRun.waitFor("logo's objects", () -> built(logo, 5401, 5402));
		tap(logo, logo.GetObjById(5401));
		AppRun.waitFor("close tapped", () -> sent("16 5401 ") == 1);
		tap(logo, logo.GetObjById(5402));
		AppRun.waitFor("next tap", () -> sent("16 5402 ") == 1);
		assertTrue(AppRun.screenIs(CGame.WORLD_LOGO));
	}
}
