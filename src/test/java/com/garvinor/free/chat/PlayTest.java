package com.garvinor.free.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.garvinor.free.chat.cr.CDataManager;
import com.garvinor.free.chat.cr.CGame;
import com.garvinor.free.chat.cr.CMain;
import com.garvinor.free.chat.cr.CRApplication;
import com.garvinor.free.chat.cr.CResManager;
import com.garvinor.free.chat.standin.GameServer;
import com.garvinor.free.chat.world.CGameImg;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
	/** Start info → main menu; templates cached in SQLite; Play → game world; a chat line comes back; idle images go. */
	@Test
	public void startMenuCachePlayAndChat() throws Exception {
		final GameServer server = new GameServer();
		AppRun.start(server);
		AppRun.waitFor("main menu", () -> AppRun.screenIs(CGame.WORLD_MENU_MAIN));
		assertEquals(1, server.requestCount(GameServer.SCRIPT_START));
		assertTrue(server.resources.contains("obj_" + GameServer.OBJ_PLAY));

		// a second start reads the cache as CGame.init does and takes the template from it
		new CDataManager(CRApplication.context);
		assertTrue(CDataManager.FindTemplateObj(GameServer.OBJ_PLAY) > 0);
		assertTrue(CDataManager.FindTemplateWorld(GameServer.WORLD_MENU) > 0);
		// other worlds may still be loading, so only requests for this template are counted
		String key = "obj_" + GameServer.OBJ_PLAY;
		int asked = Collections.frequency(new ArrayList<String>(server.resources), key);
		assertNotNull(CResManager.GetTemplateObj(GameServer.OBJ_PLAY, true));
		Thread.sleep(300);
		assertEquals(asked, Collections.frequency(new ArrayList<String>(server.resources), key));

		AppRun.tap(150, 215);
		AppRun.waitFor("game world", () -> AppRun.screenIs(CGame.WORLD_GAME));
		assertNotNull(CGame.getWorld(CGame.WORLD_GAME).GetActiveObj());
		assertTrue(CGame.m_UserDataStorage.getNick().startsWith("Guest"));
		assertTrue(server.received.contains("14 1"));

		CMain.Game.onSetText("hello all");
		final android.webkit.WebView chat = AppRun.chatPage();
		AppRun.waitFor("chat echo", () -> server.received.contains("10 hello all")
				&& String.valueOf(shadowOf(chat).getLastLoadedUrl()).contains("hello all"));

		// a deleted object's image is kept while drawn in the last 15 s and purged once idle (the
		// chest's delete runs the table's 10-second check first, so the sign's image is left to
		// the purge)
		AppRun.waitFor("sign drawn", () -> CResManager.listImages.get(GameServer.OBJ_SIGN) != null
				&& CResManager.listImages.get(GameServer.OBJ_SIGN).texture != null
				&& CResManager.listImages.get(GameServer.OBJ_SIGN).texture.timeuse > 0);
		final CGameImg sign = CResManager.listImages.get(GameServer.OBJ_SIGN);
		server.sendToAll(5, GameServer.ID_CHEST);
		server.sendToAll(5, GameServer.ID_SIGN);
		AppRun.waitFor("sign deleted", () -> sign.bNeedDelete);
		Thread.sleep(1000);
		assertSame(sign, CResManager.listImages.get(GameServer.OBJ_SIGN));
		AppRun.waitFor("idle image purged", () -> CResManager.listImages.get(GameServer.OBJ_SIGN) == null);
		// a reply bringing that image again still brings the rest of the reply
		CResManager.DownloadResource("img_" + GameServer.OBJ_SIGN);
		CResManager.DownloadResource("obj_" + GameServer.OBJ_EXIT);
		AppRun.waitFor("template after the image", () -> CResManager.GetTemplateObj(GameServer.OBJ_EXIT, false) != null
				&& CResManager.GetTemplateObj(GameServer.OBJ_EXIT, false).bLoad);
	}
}
