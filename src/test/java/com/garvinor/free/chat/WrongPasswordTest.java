package com.garvinor.free.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.garvinor.free.chat.browser.BrowserJSInterface;
import com.garvinor.free.chat.cr.CControl;
import com.garvinor.free.chat.cr.CGame;
import com.garvinor.free.chat.standin.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WrongPasswordTest {
	/** A known id with a wrong password: the error text shows in the browser, the menu comes back. */
	@Test
	public void refusedAuthShowsErrorPageAndMenu() throws Exception {
		GameServer server = new GameServer();
		server.addUser(7, "secret", "Bob");
		AppRun.start(server);
		AppRun.waitFor("main menu", () -> AppRun.screenIs(CGame.WORLD_MENU_MAIN));
		CGame.m_UserDataStorage.set(7, "wrong");
		AppRun.tap(150, 215);
		final WebView page = CControl.browser.getBrowser();
		AppRun.waitFor("browser page", () -> "file:///android_asset/browser.html".equals(shadowOf(page).getLastLoadedUrl()));
		// as the WebView and the page would: loaded, handed the text, parsed
		shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/browser.html");
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("Wrong user id or password"));
		((BrowserJSInterface) shadowOf(page).getJavascriptInterface("crInterface")).pageParsed();
		assertTrue(CControl.browser.isVisible());
		AppRun.waitFor("main menu again", () -> AppRun.screenIs(CGame.WORLD_MENU_MAIN));
	}
}
