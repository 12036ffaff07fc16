package com.garvinor.free.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvinor.free.chat.chat.CGameChat;
import com.garvinor.free.chat.cr.CControl;
import com.garvinor.free.chat.cr.CGame;
import com.garvinor.free.chat.cr.MainActivity;
import com.garvinor.free.chat.standin.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/** The chat overlay through the app against the game-server stand-in: jobs 1-8 of issue 6. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChatOverlayTest.ChatPage.class)
public class ChatOverlayTest {
	/** Robolectric keeps only a WebView's last URL: this keeps every one the chat page is handed. */
	@Implements(WebView.class)
	public static class ChatPage extends ShadowWebView {
		static final List<String> urls = Collections.synchronizedList(new ArrayList<String>());
		@RealObject
		WebView real;

		@Implementation
		protected void loadUrl(String url) {
			if (real.getId() == R.id.chatView)
				urls.add(url);
			super.loadUrl(url);
		}
	}

	private GameServer server;
	private MainActivity a;
	private View overlay;

	@Test
	public void chatOverlay() throws Exception {
		server = new GameServer();
		a = AppRun.play(server);
		// 1. the page at chat_location from the INDEX host; the overlay shows on toggleui in a chat world
		assertTrue(ChatPage.urls.contains("http://" + server.getHost() + GameServer.CHAT_LOCATION));
		WebView chat = AppRun.chatPage();
		overlay = (View) chat.getParent().getParent();
		assertNull(overlay.getParent());
		server.say("toggleui 1");
		AppRun.waitFor("overlay", () -> overlay.getParent() != null && overlay.getVisibility() == View.VISIBLE);
		shadowOf(chat).getWebViewClient().onPageFinished(chat, ChatPage.urls.get(0));
		assertTrue(ChatPage.urls.contains("javascript:document_onload()"));
		// the page's bridge: chat_height bounds the touches the page takes, menuShow the room menu
		bridge("chat_height", 120);
		assertTrue(chat.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0)));
		chat.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 100, 0));
		bridge("menuShow", false);
		AppRun.waitFor("menu hidden", () -> view(R.id.chatMenu).getVisibility() == View.INVISIBLE);
		bridge("menuShow", true);
		AppRun.waitFor("menu shown", () -> view(R.id.chatMenu).getVisibility() == View.VISIBLE);
		// 4. the start info's smiles reach the page once their images are in
		page("c.userAddSmiley( ':)', 'iVBOR");
		AppRun.waitFor("own nick", () -> CGameChat.MyNick != null);
		String me = CGameChat.MyNick;
		assertTrue(me, me.startsWith("Guest"));

		// 5. :UINFO: avatars composed from their layers go to the page; the list button counts users
		server.sendToAll(29, "*", ":UINFO " + user("7", me, "10 5 0 13", "14 9 0 14") + "&"
				+ user("8", "Bob", "0 0 0 15"));
		String ava = page("c.userAddAva('7', '");
		byte[] png = Base64.getDecoder().decode(ava.substring(ava.indexOf(", '") + 3, ava.length() - 2));
		Bitmap b = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(0xFFFFE000, b.getPixel(0, 0)); // layers moved by the smallest x and y
		assertEquals(0xFFFF80C0, b.getPixel(20, 20)); // the last layer is drawn too
		assertEquals(0, b.getPixel(30, 2));
		page("c.userAddAva('8', '");
		AppRun.waitFor("user count", () -> "2".equals(text(view(R.id.userListButton))));

		// 2. cmd 29 lines by addMsg's types (others 0, system 2, to me 3); control lines are not shown
		ChatPage.urls.clear();
		server.sendToAll(29, "Bob", "hello");
		server.sendToAll(29, "*", "server news");
		server.sendToAll(29, "*", me + ", welcome");
		server.sendToAll(29, ":Ann", "hi");
		server.sendToAll(29, "*", ":todef Bob");
		server.sendToAll(29, "*", ":setsmiles 1 ;)||" + GameServer.IMG_SMILE_1);
		// 4. smiles: a new set reaches the page once its images are in
		page("c.userAddSmiley( ';)', 'iVBOR");
		List<String> lines = new ArrayList<String>(ChatPage.urls);
		lines.removeIf(u -> !u.startsWith("javascript:c.addMessage") && !u.startsWith("javascript:c.clearSmileys"));
		assertEquals("[javascript:c.addMessage('8', 'Bob', 'hello', 0), "
				+ "javascript:c.addMessage('0', '\\u002a', 'server news', 2), "
				+ "javascript:c.addMessage('0', '\\u002a', '" + me + ", welcome', 3), "
				+ "javascript:c.addMessage('0', 'Ann', 'hi', 0), javascript:c.clearSmileys()]", lines.toString());
		assertEquals("Bob", CGameChat.toDefault);

		// 3. writing: the write button's dialog sends cmd 10, its smile bar inserts at the cursor;
		// own lines come back as type 1
		view(R.id.chatWrite).performClick();
		EditText edit = (EditText) dialog().findViewById(R.id.EditTextDialog);
		edit.setText("hi all");
		edit.setSelection(2);
		((ViewGroup) dialog().findViewById(R.id.LinearLayoutSmile)).getChildAt(0).performClick();
		dialog().findViewById(R.id.ButtonOk).performClick();
		AppRun.waitFor("cmd 10", () -> server.received.contains("10 hi;) all"));
		page("c.addMessage('7', '" + me + "', 'hi;) all', 1)");
		// a text request (cmd 12) is answered with cmd 13 and its ident
		answer(5, "Rex");
		// Cancel, by the button or the dialog's own, frees the request
		request(6).findViewById(R.id.ButtonCancel).performClick();
		say("after cancel");
		request(7);
		((DialogFragment) AppRun.dialog(MainActivity.DIALOG_TEXT)).getDialog().cancel();
		answer(8, "ok");

		// 5. the user list: nick, avatar, no arrow on myself; a row opens that user's profile
		view(R.id.userListButton).performClick();
		ListView list = (ListView) view(R.id.userList);
		AppRun.waitFor("user list", () -> ((View) list.getParent()).getVisibility() == View.VISIBLE);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(me, text(row.findViewById(R.id.nickLabel)));
		assertNotNull(((ImageView) row.findViewById(R.id.avatarView)).getDrawable());
		assertEquals(View.GONE, row.findViewById(R.id.arrowImage).getVisibility());
		row = list.getAdapter().getView(1, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.arrowImage).getVisibility());
		list.performItemClick(row, 1, 1);
		assertEquals(View.GONE, ((View) list.getParent()).getVisibility());
		profile("Bob", "short_profile&objid=8&");

		// 6. the profile's buttons: profile page, write to the user, actions page
		view(R.id.profileOpenButton).performClick();
		browser("profile&objid=8&");
		assertFalse(a.checkView(MainActivity.PROFILE_VIEW));
		bridge("addressClicked", "Bob");
		profile("Bob", "short_profile&objid=8&");
		view(R.id.profileAddressButton).performClick();
		assertEquals("Bob, ", text(dialog().findViewById(R.id.EditTextDialog)));
		dialog().findViewById(R.id.ButtonCancel).performClick();
		bridge("messageClicked", "7");
		profile(me, "short_profile&objid=7&");
		view(R.id.profileActionButton).performClick();
		browser("actions&objid=7&");
		// ShowWorld usermenu opens the profile the object's menu string names; it closes itself
		server.sendToAll(3, 200, GameServer.OBJ_USERMENU, 100, 300, 0, 0, 10, 0, 0, 1);
		server.sendToAll(21, 200, 0, "- - Ann - 42", 0, 0, 0, 10);
		AppRun.waitFor("user object", () -> CGame.getWorld(GameServer.GAME_WORLD).GetObjById(200) != null
				&& CGame.getWorld(GameServer.GAME_WORLD).GetObjById(200).m_Create);
		AppRun.tap(110, 310);
		profile("Ann", "short_profile42&");
		AppRun.waitFor("profile closes", () -> !a.checkView(MainActivity.PROFILE_VIEW));

		// 1. the overlay hides in a world chat_worlds does not list
		server.sendToAll(25, "mainmenu");
		AppRun.waitFor("overlay hidden", () -> overlay.getVisibility() == View.GONE);
		server.sendToAll(26, "mainmenu");
		AppRun.waitFor("overlay back", () -> overlay.getVisibility() == View.VISIBLE);

		// 7. the menu: menu_links rows; menuCounter sets a row's badge, the open-menu button the total
		view(R.id.openMenuButton).performClick();
		assertTrue(a.checkView(MainActivity.MENU_VIEW));
		ListView menu = (ListView) view(R.id.menuList);
		assertEquals(3, menu.getAdapter().getCount());
		server.say("menuCounter 3 4");
		server.say("menuCounter 0 1");
		AppRun.waitFor("menu counter", () -> "6".equals(text(view(R.id.openMenuCounter))));
		assertEquals(View.VISIBLE, view(R.id.openMenuCounter).getVisibility());
		row = menu.getAdapter().getView(0, null, menu);
		assertEquals("News", text(row.findViewById(R.id.menuLabel)));
		assertEquals("4", text(row.findViewById(R.id.menuCounter)));
		assertEquals(View.VISIBLE, row.findViewById(R.id.menuLayoutCounter).getVisibility());
		server.say("menuCounter 3 0");
		server.say("menuCounter 0 0");
		AppRun.waitFor("no menu counter", () -> view(R.id.openMenuCounter).getVisibility() == View.GONE);
		row = menu.getAdapter().getView(0, null, menu);
		assertEquals(View.GONE, row.findViewById(R.id.menuLayoutCounter).getVisibility());
		menu.performItemClick(row, 0, 0);
		assertFalse(a.checkView(MainActivity.MENU_VIEW));
		browser("news&");
		menu.performItemClick(row, 1, 1);
		AppRun.waitFor("music dialog", () -> AppRun.dialog(MainActivity.DIALOG_MUSIC) != null);
		((DialogFragment) AppRun.dialog(MainActivity.DIALOG_MUSIC)).dismiss();

		// 8. the status bar: money and stars, the energy bar (object 90's fill_size, fill_color), room
		server.say("status m=1 g=2 r=3");
		server.say("status m=5");
		AppRun.waitFor("resources", () -> "5 2 3".equals(resource(0) + " " + resource(1) + " " + resource(2)));
		server.sendToAll(3, 90, GameServer.OBJ_SIGN, 0, 0, 0, 0, 0, 0, 0, 1);
		server.say("set 90 fill_size 50");
		server.say("set 90 fill_color 0xFF0000");
		View fill = view(R.id.energyFill);
		AppRun.waitFor("energy", () -> fill.getBackground() instanceof ColorDrawable
				&& ((ColorDrawable) fill.getBackground()).getColor() == 0xFFFF0000);
		assertEquals((100 - 6 - 1) / 2, fill.getLayoutParams().width); // 50% of the 100 dp bar less 6 dp, 1 px
		assertEquals(View.VISIBLE, view(R.id.energyStatusBar).getVisibility());
		server.say("room Lobby");
		AppRun.waitFor("room", () -> "Lobby".equals(text(view(R.id.roomLabel))));
		view(R.id.roomInfoBtn).performClick();
		browser("room&");
		view(R.id.statusBarLogo).performClick();
		browser("logo&");
		view(R.id.energyStatusBar).performClick();
		browser("energy&");
		view(R.id.resourcesLayout).performClick();
		browser("resources&");

		// 1. toggleui 0 takes the overlay off and closes an open menu
		view(R.id.openMenuButton).performClick();
		server.say("toggleui 0");
		AppRun.waitFor("overlay off", () -> overlay.getParent() == null && !a.checkView(MainActivity.MENU_VIEW));
		// 7. __app_close closes the app
		menu.performItemClick(row, 2, 2);
		assertTrue(a.isFinishing());
	}

	/** The profile panel is open on nick, its WebView loading the short profile. */
	private void profile(String nick, String url) throws Exception {
		AppRun.waitFor("profile of " + nick, () -> a.checkView(MainActivity.PROFILE_VIEW)
				&& nick.equals(text(view(R.id.profileNickLabel)))
				&& shadowOf((WebView) view(R.id.profileWebView)).getLastLoadedUrl().contains(url));
	}

	/** The browser got the page (while it is up the chat hides); then it is closed. */
	private void browser(String url) throws Exception {
		AppRun.waitFor("page " + url, () -> server.requests.toString().contains(GameServer.SCRIPT_INDEX + url)
				&& CControl.browser.isVisible() && overlay.getVisibility() == View.GONE);
		CControl.closeBrowser();
		AppRun.waitFor("overlay back", () -> overlay.getVisibility() == View.VISIBLE);
	}

	private static String resource(int i) {
		return text(((ViewGroup) ((ViewGroup) view(R.id.resourcesLayout)).getChildAt(i)).getChildAt(1));
	}

	/** Calls the chat page's bridge as the page would: only @JavascriptInterface methods are reachable. */
	private static void bridge(String name, Object arg) throws Exception {
		Object bridge = shadowOf(AppRun.chatPage()).getJavascriptInterface("crInterface");
		for (Method m : bridge.getClass().getMethods())
			if (m.getName().equals(name)) {
				assertTrue(name, m.isAnnotationPresent(JavascriptInterface.class));
				m.invoke(bridge, arg);
				return;
			}
		throw new AssertionError("no bridge method " + name);
	}

	/** One :UINFO user: the id XOR-masked with CChatUserAvatar's key, id and nick in Base64, then layers. */
	private static String user(String id, String nick, String... layers) {
		String key = "PWxOrKeYpwXoRkEy";
		char[] c = id.toCharArray();
		for (int i = 0; i < c.length; i++)
			c[i] ^= key.charAt(i % key.length());
		Base64.Encoder e = Base64.getEncoder();
		return e.encodeToString(new String(c).getBytes()) + ";" + e.encodeToString(nick.getBytes()) + ";"
				+ String.join(";", layers);
	}

	/** The open text dialog's view (waits for it). */
	private static View dialog() throws Exception {
		AppRun.waitFor("text dialog", () -> AppRun.dialog(MainActivity.DIALOG_TEXT) != null
				&& AppRun.dialog(MainActivity.DIALOG_TEXT).getView() != null);
		return AppRun.dialog(MainActivity.DIALOG_TEXT).getView();
	}

	private static void closed() throws Exception {
		AppRun.waitFor("dialog closed", () -> AppRun.dialog(MainActivity.DIALOG_TEXT) == null);
	}

	/** Sends a text request (cmd 12) and returns its dialog. */
	private View request(int ident) throws Exception {
		closed();
		server.sendToAll(12, ident, "", "");
		return dialog();
	}

	private void answer(int ident, String text) throws Exception {
		((EditText) request(ident).findViewById(R.id.EditTextDialog)).setText(text);
		dialog().findViewById(R.id.ButtonOk).performClick();
		AppRun.waitFor("cmd 13", () -> server.received.contains("13 " + ident + " " + text));
	}

	/** Writes a chat line through the write button: it must go out as cmd 10. */
	private void say(String text) throws Exception {
		closed();
		view(R.id.chatWrite).performClick();
		((EditText) dialog().findViewById(R.id.EditTextDialog)).setText(text);
		dialog().findViewById(R.id.ButtonOk).performClick();
		AppRun.waitFor("cmd 10", () -> server.received.contains("10 " + text));
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/** A javascript: call handed to the chat page that starts with call (waits for it). */
	private static String page(String call) throws Exception {
		String[] found = new String[1];
		AppRun.waitFor(call, () -> {
			synchronized (ChatPage.urls) {
				for (String u : ChatPage.urls)
					if (u.startsWith("javascript:" + call))
						found[0] = u;
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static View view(int id) {
		return CGameChat.Instance.getChatMessagesView().getRootView().findViewById(id);
	}
}
