package com.garvinor.free.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garvinor.free.chat.cr.CGame;
import com.garvinor.free.chat.cr.CPort;
import com.garvinor.free.chat.cr.MainActivity;
import com.garvinor.free.chat.standin.GameServer;
import com.garvinor.free.chat.world.CWorld;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class GameWorldTest {
	@Test
	public void serverDrivesObjectsAndTouchesSelectAndMove() throws Exception {
		final GameServer server = new GameServer();
		AppRun.play(server);
		final CWorld game = CGame.getWorld(CGame.WORLD_GAME);

		// add, move, hide, delete
		server.sendToAll(3, 5010, GameServer.OBJ_SIGN, 50, 60, 0, 0, 0, 0, 0, 1);
		AppRun.waitFor("added", () -> game.GetObjById(5010) != null);
		server.sendToAll(4, 5010, 0, 70, 90, 0, 0, 0, 0);
		AppRun.waitFor("moved", () -> game.GetObjById(5010).getPosX() == 70 && game.GetObjById(5010).getPosY() == 90);
		server.sendToAll(28, 5010, 0);
		AppRun.waitFor("hidden", () -> !game.GetObjById(5010).getVisible());
		server.sendToAll(5, 5010);
		AppRun.waitFor("deleted", () -> game.GetObjById(5010) == null);

		// a popup world comes and goes
		server.sendToAll(25, CGame.WORLD_MENU_MAIN);
		AppRun.waitFor("popup", () -> AppRun.screenIs(CGame.WORLD_MENU_MAIN));
		server.sendToAll(26, CGame.WORLD_MENU_MAIN);
		AppRun.waitFor("popup closed", () -> AppRun.screenIs(CGame.WORLD_GAME));

		// a short tap on the chest selects it and fires its menu action
		AppRun.touchAt(game, GameServer.CHEST_X + 10, GameServer.CHEST_Y + 10, 50);
		AppRun.waitFor("select sent", () -> !server.received("16 " + GameServer.ID_CHEST).isEmpty());
		AppRun.waitFor("menu action fired", () -> !server.received("7 " + GameServer.CHEST_ACTION + " ").isEmpty());

		// a long press on the ground moves the player, whose moves are sent
		assertNotNull(game.GetActiveObj());
		AppRun.touchAt(game, game.GetActiveObj().getPosX() + 60, game.GetActiveObj().getPosY(), CPort.SHORT_TAP_DURATION + 100);
		AppRun.waitFor("move sent", () -> !server.received("6 ").isEmpty());

		// a ping is answered on the same connection; say "show URL" opens the page
		server.ping();
		AppRun.waitFor("ping answered", () -> !server.received("18 ").isEmpty());
		server.say("show worldpage");
		AppRun.waitFor("page asked", () -> server.requestCount(GameServer.SCRIPT_INDEX + "worldpage") > 0);

		// a new screen size re-lays the world and is reported
		MainActivity.Instance.initScreen(400, 300);
		AppRun.waitFor("size sent", () -> !server.received("17 400 300").isEmpty());
		assertTrue(server.received("17 400 300 ").isEmpty());
		assertEquals(400, com.garvinor.free.chat.cr.CCanvas.SCREEN_GAME_W);
	}
}
