package com.garvinor.free.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.garvinor.free.chat.chat.CGameChat;
import com.garvinor.free.chat.cr.CCanvas;
import com.garvinor.free.chat.cr.CCharManager;
import com.garvinor.free.chat.cr.CGame;
import com.garvinor.free.chat.cr.CPort;
import com.garvinor.free.chat.cr.MediaPlayerExt;
import com.garvinor.free.chat.standin.GameServer;
import com.garvinor.free.chat.world.CAim;
import com.garvinor.free.chat.world.CCharObj;
import com.garvinor.free.chat.world.CGameObj;
import com.garvinor.free.chat.world.CGameView;
import com.garvinor.free.chat.world.CWorld;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** What the server's commands do to the game world (one app start: the app keeps its state in statics). */
@RunWith(RobolectricTestRunner.class)
public class GameWorldCommandsTest {
	private GameServer server;
	private CWorld game;

	private CGameObj obj(int id) {
		return game.GetObjById(id);
	}

	private void add(int id, int type, int x, int y) {
		server.sendToAll(3, id, type, x, y, 0, 0, 0, 0, 0, 1);
	}

	/** The object's text view with this text (not one marked for deletion), or null. */
	private static CGameView text(CGameObj o, String s) {
		for (CGameView v : o.m_ListView)
			if (v.getType() == 11 && s.equals(v.m_Text) && !v.bNeedDelete)
				return v;
		return null;
	}

	private static void tap(CWorld w, CGameObj o) throws InterruptedException {
		AppRun.touchAt(w, o.getPosX() + 15, o.getPosY() + 15, 50);
	}

	private String lastSent(String prefix) {
		List<String> l = server.received(prefix);
		return l.get(l.size() - 1);
	}

	@Test
	public void serverCommandsDriveTheWorld() throws Exception {
		server = new GameServer();
		AppRun.play(server);
		game = CGame.getWorld(CGame.WORLD_GAME);
		objects();
		sayCommands();
		stoppedPlayerResends();
		reactionGame();
		aim();
		character();
		imageGrids();
	}

	private void objects() throws Exception {
		// attach: the child is put at the parent plus the offset and is carried by the parent's moves
		add(5020, GameServer.OBJ_SIGN, 300, 100);
		add(5021, GameServer.OBJ_SIGN, 0, 0);
		server.sendToAll(20, 5021, 5020, 10, 5);
		AppRun.waitFor("attached", () -> obj(5021) != null && obj(5021).getParentObj() == obj(5020));
		assertEquals(310, obj(5021).getPosX());
		assertEquals(105, obj(5021).getPosY());
		server.sendToAll(4, 5020, 0, 320, 130, 100, 0, 0, 0);
		AppRun.waitFor("child carried", () -> obj(5021).getPosX() == 330 && obj(5021).getPosY() == 135);

		// text (prop 0) on its layer, replacing the object's earlier text
		server.sendToAll(21, 5020, 0, "Hello", 0, 4, -6, 33, 12);
		AppRun.waitFor("text", () -> text(obj(5020), "Hello") != null);
		assertEquals(12, text(obj(5020), "Hello").m_Layer);
		assertEquals(4, text(obj(5020), "Hello").m_X);
		assertEquals(-6, text(obj(5020), "Hello").m_Y);
		server.sendToAll(21, 5020, 0, "Bye", 0, 0, 0, 33);
		AppRun.waitFor("text replaced", () -> text(obj(5020), "Bye") != null);
		assertNull(text(obj(5020), "Hello"));
		// coloured text (prop 1): a negative layer falls back to the object's layer + 1
		server.sendToAll(21, 5020, 1, "Gold", 3, 4, 0, 0xFFD700, -1, 12, 0, 0);
		AppRun.waitFor("coloured text", () -> text(obj(5020), "Gold") != null);
		assertEquals(obj(5020).m_Layer + 1, text(obj(5020), "Gold").m_Layer);
		// align 10 is the object's menu string, not a text
		server.sendToAll(21, 5020, 0, "m 9 Read 10 sign", 0, 0, 0, 10);
		AppRun.waitFor("menu string", () -> "m 9 Read 10 sign".equals(obj(5020).MenuStr));
		assertNull(text(obj(5020), "m 9 Read 10 sign"));
		// text and state sent before the object's template is in are applied once it is built
		add(5022, GameServer.OBJ_BUTTON, 400, 100);
		server.sendToAll(21, 5022, 0, "Later", 0, 1, 2, 0, 12);
		server.sendToAll(22, 5022, CGameObj.STATE_SHOW_ALL);
		AppRun.waitFor("built with text", () -> obj(5022) != null && obj(5022).m_Create && text(obj(5022), "Later") != null);
		assertEquals(12, text(obj(5022), "Later").m_Layer);
		assertEquals(CGameObj.STATE_SHOW_ALL, obj(5022).getStatus());
		// animation state
		server.sendToAll(22, 5020, CGameObj.STATE_SHOW_ALL);
		AppRun.waitFor("state", () -> obj(5020).getStatus() == CGameObj.STATE_SHOW_ALL);

		// screen shake: 2 random offsets within dx 6, dy 4, the next after 1000 +- 100 ms, then over
		server.sendToAll(23, 1, 2, 6, 4, 1000, 100);
		AppRun.waitFor("shaking", () -> CGame.JOLT_CNT == 2 && CGame.JOLT_n == 1);
		long shook = System.currentTimeMillis();
		assertTrue(Math.abs(CGame.JOLT_x) <= 6 && Math.abs(CGame.JOLT_y) <= 4);
		AppRun.waitFor("shake over", () -> CGame.JOLT_CNT == 0);
		assertTrue(System.currentTimeMillis() - shook > 500);

		// current world: adds and deletes go to it; delete 0 clears it
		server.sendToAll(24, "side");
		add(5030, GameServer.OBJ_SIGN, 10, 10);
		add(5031, GameServer.OBJ_CHEST, 60, 10);
		AppRun.waitFor("added to the current world", () -> CGame.getWorld("side") != null
			&& CGame.getWorld("side").GetObjById(5031) != null);
		assertNull(obj(5030));
		server.sendToAll(5, 0);
		AppRun.waitFor("current world cleared", () -> CGame.getWorld("side").getObjCount() == 0);
		server.sendToAll(24, CGame.WORLD_GAME);
		AppRun.waitFor("back to the game world", () -> CGame.WORLD_GAME.equals(CGame.CurrentWorldKey));
		assertNotNull(obj(GameServer.ID_CHEST));
	}

	private void sayCommands() throws Exception {
		server.say("set 5020 fill_size 40");
		server.say("set 5020 MaxSpeed 12 34");
		AppRun.waitFor("set", () -> obj(5020).getMaxSpeedX() == 12 && obj(5020).getMaxSpeedY() == 34);
		assertEquals(40, obj(5020).getParam(1));

		// script trans: x +30 in 300 ms, then y -20 in 300 ms
		server.say("script trans 5020 1 x 30 300,y -20 300");
		AppRun.waitFor("moved by the script", () -> obj(5020).getPosX() == 350 && obj(5020).getPosY() == 110);

		server.say("stat on");
		server.say("stat get");
		AppRun.waitFor("stat sent", () -> !server.received("8 stat\n").isEmpty());
		assertTrue(lastSent("8 stat\n").contains("\nobj_n="));

		final View chat = AppRun.chatPage().getRootView();
		server.say("room Hall");
		AppRun.waitFor("room", () -> "Hall".equals(((TextView) chat.findViewById(R.id.roomLabel)).getText().toString()));
		server.say("status m=5 g=6 r=7");
		AppRun.waitFor("status", () -> chat.findViewById(R.id.resourcesLayout).getVisibility() == View.VISIBLE);
		server.say("toggleui 1");
		AppRun.waitFor("ui on", () -> CGameChat.Instance.isUIVisible());
		server.say("toggleui 0");
		AppRun.waitFor("ui off", () -> !CGameChat.Instance.isUIVisible()
				&& ((View) AppRun.chatPage().getParent().getParent()).getVisibility() == View.GONE);
		server.say("toggleui 1");
		AppRun.waitFor("ui on again", () -> CGameChat.Instance.isUIVisible());
		server.say("menuCounter 0 2");
		AppRun.waitFor("menu counter", () -> chat.findViewById(R.id.openMenuCounter).getVisibility() == View.VISIBLE);
		server.say("snd add beep beep.mp3 50");
		AppRun.waitFor("sound named", () -> "beep beep.mp3 50".equals(MediaPlayerExt.Names.get("beep")));
	}

	/** Moves go out at most every 500 ms; a stopped player sends its place at once and again 10 s on. */
	private void stoppedPlayerResends() throws Exception {
		final CGameObj player = game.GetActiveObj();
		final int before = server.received("6 ").size();
		long start = System.currentTimeMillis();
		int x = player.getPosX() + 37 + 150 - game.getCorrectPressX(0), y = player.getPosY() + 80 - game.getCorrectPressY(0);
		AppRun.touch(x, y, x, y, CPort.SHORT_TAP_DURATION + 100);
		AppRun.waitFor("moving", () -> player.getSpeedX() != 0);
		AppRun.waitFor("stopped", () -> !game.m_Path.m_Visible && player.getSpeedX() == 0 && player.getSpeedY() == 0);
		long moving = System.currentTimeMillis() - start;
		Thread.sleep(300);
		final int sent = server.received("6 ").size();
		assertTrue(sent - before >= 2 && sent - before <= moving / 500 + 3);
		final String stop = lastSent("6 ");
		assertEquals("6 " + player.getPosX() + " " + player.getPosY(), stop);
		long stopped = System.currentTimeMillis();
		AppRun.waitFor("position resent", () -> server.received("6 ").size() > sent);
		assertTrue(System.currentTimeMillis() - stopped > 8500);
		assertEquals(stop, lastSent("6 "));
	}

	/** Keys light up in the given order; each press's reaction time (-1 wrong key, 0 too late) goes out as cmd 7. */
	private void reactionGame() throws Exception {
		CGameObj player = game.GetActiveObj();
		add(5040, GameServer.OBJ_GA_1, player.getPosX() - 100, player.getPosY() + 100);
		add(5041, GameServer.OBJ_GA_2, player.getPosX() + 100, player.getPosY() + 100);
		AppRun.waitFor("keys", () -> obj(5040) != null && obj(5040).m_Create && obj(5041) != null && obj(5041).m_Create);
		server.say("ga delayok 300\ndelayerr 200\ninterval 0\nanimok 200\ntimeout 8000\nfireid 61");
		server.say("gastart 12");
		AppRun.waitFor("key 1 lit", () -> CGame.GA_StepStatus == 2 && obj(5040).getStatus() == CGameObj.STATE_GAME_ACTION_ACTIVE);
		tap(game, obj(5040));
		AppRun.waitFor("first result", () -> server.received("7 61 ").size() == 1);
		String[] r = lastSent("7 61 ").split(" ");
		assertEquals("0", r[6]);
		assertTrue(Integer.parseInt(r[7]) >= 0 && Integer.parseInt(r[7]) < 8000);
		AppRun.waitFor("key 2 lit", () -> CGame.GA_StepStatus == 2 && obj(5041).getStatus() == CGameObj.STATE_GAME_ACTION_ACTIVE);
		tap(game, obj(5040));
		AppRun.waitFor("last result", () -> server.received("7 61 ").size() == 2);
		assertTrue(lastSent("7 61 ").endsWith(" 1 -1"));

		// a key not pressed in time counts 0, and a new game counts its steps from 0
		server.say("ga timeout 300");
		server.say("gastart 2");
		AppRun.waitFor("timed out", () -> server.received("7 61 ").size() == 3);
		assertTrue(lastSent("7 61 "), lastSent("7 61 ").endsWith(" 0 0"));

		// gastop ends a game: the keys go dark
		server.say("ga timeout 8000");
		server.say("gastart 1");
		AppRun.waitFor("key lit", () -> obj(5040).getStatus() == CGameObj.STATE_GAME_ACTION_ACTIVE);
		server.say("gastop");
		AppRun.waitFor("stopped", () -> CGame.GA_Status == 0 && obj(5040).getStatus() == CGameObj.STATE_GAME_ACTION_NONE);
		assertEquals(3, server.received("7 61 ").size());
	}

	private void aim() throws Exception {
		CGameObj p = game.GetActiveObj();
		add(p.m_Id, GameServer.OBJ_AIM_PLAYER, p.getPosX(), p.getPosY());
		AppRun.waitFor("player with an aim", () -> game.GetActiveObj() != null && game.GetActiveObj().getAim() != null);
		server.sendToAll(27, 2);
		AppRun.waitFor("aim hidden", () -> !game.GetActiveObj().getAim().bShow);
		server.sendToAll(27, 1);
		AppRun.waitFor("aim shown", () -> game.GetActiveObj().getAim().bShow);
		// an aim offset of 0,0 gives no direction: the aim keeps the one it had (offset 10,0)
		CAim.setAim(0, 0);
		assertEquals(30, game.GetActiveObj().getAimX());
		assertEquals(0, game.GetActiveObj().getAimY());
	}

	/**
	 * Image grids (view type 7): a local grid shows all its columns with the world scrolled down;
	 * one given several images draws nothing and stops no frame.
	 */
	private void imageGrids() throws Exception {
		CGameObj p = game.GetActiveObj();
		server.sendToAll(4, p.m_Id, 0, p.getPosX(), CCanvas.SCREEN_GAME_H / 2 + 90, 0, 0, 0, 0);
		AppRun.waitFor("scrolled down", () -> game.ScreenPosY == 100);
		add(2100, GameServer.OBJ_GRID, 0, 200);
		AppRun.waitFor("5 columns drawn", () -> obj(2100) != null && obj(2100).imgCount == 5);
		add(2101, GameServer.OBJ_GRID_MAS, 0, 300);
		AppRun.waitFor("grid of images built", () -> obj(2101) != null && obj(2101).m_Create && obj(2101).m_ListView.get(0).m_Create);
		int painted = CCanvas.cntPaint;
		AppRun.waitFor("frames painted whole", () -> CCanvas.cntPaint > painted + 2);
	}

	/** The objects of a main character's parts, in the order of its child array. */
	private static List<CGameObj> parts(CCharObj main) {
		List<CGameObj> l = new ArrayList<CGameObj>();
		if (main.child != null)
			for (CCharObj c : main.child)
				if (c != null) l.add(c.GameCharObject);
		return l;
	}

	/** Parts attached to a main character become its children; a deleted part or main leaves the character manager. */
	private void character() throws Exception {
		add(5050, GameServer.OBJ_CHAR_MAIN, 300, 300);
		for (int id = 5051; id <= 5053; id++)
			add(id, GameServer.OBJ_CHAR_PART, 300, 300);
		AppRun.waitFor("character built", () -> obj(5050) != null && obj(5050).m_Create && obj(5053) != null && obj(5053).m_Create);
		for (int id = 5051; id <= 5053; id++)
			server.sendToAll(20, id, 5050, 0, 0);
		final CGameObj m = obj(5050);
		final CCharObj main = CCharManager.Character.get(m);
		AppRun.waitFor("parts added", () -> parts(main).size() == 3);
		final List<CGameObj> l = parts(main);
		server.sendToAll(5, l.get(0).m_Id);
		AppRun.waitFor("first part removed", () -> !parts(main).contains(l.get(0)));
		assertEquals(l.subList(1, 3), parts(main));
		server.sendToAll(5, 5050);
		AppRun.waitFor("main removed", () -> !CCharManager.Character.containsKey(m));
	}
}
