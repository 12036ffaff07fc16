package com.garvinor.free.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.garvinor.free.chat.browser.BrowserJSInterface;
import com.garvinor.free.chat.cr.CAnalytics;
import com.garvinor.free.chat.cr.CControl;
import com.garvinor.free.chat.cr.CUserDataStorage;
import com.garvinor.free.chat.cr.CameraShot;
import com.garvinor.free.chat.cr.MainActivity;
import com.garvinor.free.chat.standin.GameServer;
import com.garvinor.free.chat.standin.PlayBilling;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.util.Map;

/**
 * The in-game browser's jobs (issue 7) through the app, in one app start: pages, history and
 * close, page actions, photo upload, contacts, SMS, payments.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
	/**
	 * Quotes, a backslash and CR LF exercise the escaping into the parseData call; the text has no
	 * HTML, so it goes through browser.html rather than loadDataWithBaseURL.
	 */
	private static final String INFO = "Line 'one' \\ two\r\nand \"three\"";
	private MainActivity activity;
	private GameServer server;
	private WebView web;
	private ShadowWebView shadow;
	private BrowserJSInterface page;

	@Test
	public void browserJobs() throws Exception {
		server = new GameServer();
		server.putPage("news", "<html><body>News</body></html>");
		server.putPage("info", INFO);
		server.putPage("more", "More text");
		server.putPage("linked", "Linked text");
		server.putPage("vote", "<html><body>Voted</body></html>");
		server.putPage("photo_up", "<html><body>Photo saved</body></html>");
		server.addUser(123, "pw", "Bob");
		activity = AppRun.start(server);
		AppRun.waitFor("main menu", () -> AppRun.screenIs("mainmenu"));
		// A down then up at (150, 215) on the GL surface is the tap that leaves the main menu; the
		// next wait confirms the game world.
		View gl = activity.findViewById(R.id.glsurface);
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
			gl.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 150, 215, 0));
		AppRun.waitFor("game world", () -> AppRun.screenIs(GameServer.GAME_WORLD));
		// The chat must be up first, so that pages() can check it hides under the browser and
		// historyBackAndClose() that it comes back.
		server.say("toggleui 1");
		AppRun.waitFor("chat", () -> activity.findViewById(R.id.chatWrite) != null && shown(R.id.chatWrite));
		web = CControl.getMainBrowser().getBrowser();
		shadow = shadowOf(web);
		// This is the same object the page's script reaches; later steps compare against it by
		// identity.
		page = (BrowserJSInterface) shadow.getJavascriptInterface("crInterface");

		pages();
		historyBackAndClose();
		pageActions();
		photo();
		contactsAndSms();
		payments();
	}

	/** HTML goes to loadDataWithBaseURL; other text to browser.html, handed over as it came. */
	private void pages() throws Exception {
		server.say("show news");
		AppRun.waitFor("news page", () -> shadow.getLastLoadDataWithBaseURL() != null
				&& shadow.getLastLoadDataWithBaseURL().data.contains("News"));
		assertTrue("HTML page shows", CControl.getMainBrowser().isVisible() && shown(R.id.browserView));
		assertFalse("spinner off", shown(R.id.browserProgressBar));
		assertFalse("chat hidden under the browser", shown(R.id.chatWrite));

		// The app relies on the asset defining setBaseURI and parseData and on it calling
		// pageParsed back, so the asset itself is checked for them.
		String asset = new String(activity.getAssets().open("browser.html").readAllBytes(), "UTF-8");
		assertTrue(asset, asset.contains("function setBaseURI(") && asset.contains("function parseData(")
				&& asset.contains("crInterface.pageParsed()"));
		page.loadExternal("info");
		assertTrue("spinner while the page loads", shown(R.id.browserProgressBar));
		// Plain text first loads the asset; the text is only sent once the page reports it
		// finished.
		waitUrl("file:///android_asset/browser.html");
		// the WebView has loaded the asset
		shadow.getWebViewClient().onPageFinished(web, "file:///android_asset/browser.html");
		String url = shadow.getLastLoadedUrl();
		assertTrue(url, url.startsWith("javascript:parseData('") && url.endsWith("')"));
		// The prefix "javascript:parseData('" is 22 characters and the suffix "')" is 2, so the
		// substring is the escaped text alone.
		assertEquals("first text reaches the page as it came", INFO,
				unescape(url.substring(22, url.length() - 2)));
		page.pageParsed();
		assertFalse("spinner off", shown(R.id.browserProgressBar));

		page.loadExternal("more");
		// With browser.html already loaded, the second text goes straight to parseData without
		// reloading the asset.
		waitUrl("javascript:parseData('More text')");
		page.pageParsed();
		assertTrue("back button", shown(R.id.browserBack));
	}

	/** Back goes to the previous page, from its text or by its URL; at the first it closes. */
	private void historyBackAndClose() throws Exception {
		activity.findViewById(R.id.browserBack).performClick();
		waitUrl("javascript:parseData('Line \\'one\\' \\\\ twoand \"three\"')");
		page.pageParsed();
		// links the WebView loads itself: the game's server keeps the bridge, another site has none
		String linked = "http://" + server.getHost() + GameServer.SCRIPT_INDEX + "linked&sid=s1";
		// Neither link is overridden, so the WebView loads both itself. The other site's link
		// removes the bridge, while the game server's script link restores the same bridge object.
		assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://other.example/page"));
		assertNull(shadow.getJavascriptInterface("crInterface"));
		assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, linked));
		assertSame(page, shadow.getJavascriptInterface("crInterface"));
		// the page followed that link, then asked for another: browser.html is loaded again for it
		shadow.getWebViewClient().onPageFinished(web, linked);
		assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://other.example/page"));
		// The WebView now shows the linked page rather than the asset, so browser.html has to be
		// loaded again before parseData.
		page.loadExternal("more");
		waitUrl("file:///android_asset/browser.html");
		assertSame(page, shadow.getJavascriptInterface("crInterface"));
		shadow.getWebViewClient().onPageFinished(web, "file:///android_asset/browser.html");
		waitUrl("javascript:parseData('More text')");
		page.pageParsed();
		backKey();
		waitUrl("javascript:parseData('Linked text')");
		// asked of the server by its address (the WebView alone had loaded it); images may come between
		assertFalse(server.requests.toString(), "none".equals(last(server.requests, GameServer.SCRIPT_INDEX + "linked&sid=s1")));
		page.pageParsed();
		backKey();
		waitUrl("javascript:parseData('Line \\'one\\' \\\\ twoand \"three\"')");
		page.pageParsed();
		// The news page was an HTML load, so going back replays it through loadDataWithBaseURL; a
		// new load is detected by object identity.
		Object news = shadow.getLastLoadDataWithBaseURL();
		backKey();
		AppRun.waitFor("news again", () -> shadow.getLastLoadDataWithBaseURL() != news);
		assertTrue(shadow.getLastLoadDataWithBaseURL().data.contains("News"));
		assertFalse("no back at the first page", shown(R.id.browserBack));

		page.show_loading_view();
		assertTrue("show_loading_view", shown(R.id.browserProgressBar));
		page.hide_loading_view();
		assertFalse("hide_loading_view", shown(R.id.browserProgressBar));

		// Back on the first page closes the browser instead of navigating.
		backKey();
		AppRun.waitFor("browser closed, chat back", () -> !shown(R.id.browserView) && shown(R.id.chatWrite));
	}

	/** processData keys are saved and used at the next auth; postExternal posts and shows the reply. */
	private void pageActions() throws Exception {
		// Each key lands in the user-data preferences: userid as the int m_UserId, pass as
		// m_Password, and "on" or "off" as the booleans bMusic and bSound.
		page.processData("userid", "123");
		page.processData("pass", "pw");
		page.processData("music", "on");
		page.processData("sound", "off");
		SharedPreferences prefs = activity.getSharedPreferences(CUserDataStorage.STORE_USERDATA, Activity.MODE_PRIVATE);
		assertEquals(123, prefs.getInt("m_UserId", -1));
		assertEquals("pw", prefs.getString("m_Password", ""));
		assertTrue(prefs.getBoolean("bMusic", false));
		assertFalse(prefs.getBoolean("bSound", true));
		page.action("play");
		// The auth line the app sends starts with command 1 and then the saved id 123.
		AppRun.waitFor("auth as the saved user", () -> server.received.stream().anyMatch(c -> c.startsWith("1 123 ")));
		AppRun.waitFor("game world", () -> AppRun.screenIs(GameServer.GAME_WORLD));

		page.postExternal("vote", "choice=2&note=a b&flag");
		AppRun.waitFor("vote reply", () -> shown(R.id.browserView)
				&& shadow.getLastLoadDataWithBaseURL().data.contains("Voted"));
		String post = last(server.posts, GameServer.SCRIPT_INDEX + "vote");
		// GameServer records a post as the URL followed by " | key=value" parts. Here "a b" keeps
		// its space, "flag" without '=' becomes "flag=", and userid=123 is appended to the URL.
		assertTrue(post, post.endsWith(" | choice=2 | note=a b | flag="));
		assertTrue(post, post.contains("&userid=123"));
		page.action("close");
		AppRun.waitFor("closed", () -> !shown(R.id.browserView));
	}

	/** photo → dialog → gallery or camera → Filedata posted → the reply page. */
	private void photo() throws Exception {
		ShadowActivity sa = shadowOf(activity);
		// The third field names the page the photo is posted to; photo_up was registered above.
		page.action("photo,x,photo_up");
		View dialog = dialogView();
		dialog.findViewById(R.id.ButtonLoadFromGallery).performClick();
		ShadowActivity.IntentForResult pick = sa.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Uri uri = Uri.parse("content://media/external/images/media/7");
		// The content resolver serves a 40 by 30 PNG for the picked URI, so the app has real image
		// bytes to upload.
		shadowOf(activity.getContentResolver()).registerInputStream(uri,
				new ByteArrayInputStream(GameServer.png(40, 30, 0x336699)));
		sa.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
		AppRun.waitFor("photo reply", () -> shown(R.id.browserView)
				&& shadow.getLastLoadDataWithBaseURL().data.contains("Photo saved"));
		assertTrue(last(server.posts, GameServer.SCRIPT_INDEX + "photo_up"), last(server.posts,
				GameServer.SCRIPT_INDEX + "photo_up").matches(".* \\| Filedata=<file [1-9][0-9]* bytes>"));
		// The camera upload is detected by growth of the post list past this count.
		int posts = server.posts.size();

		page.action("photo,x,photo_up");
		dialogView().findViewById(R.id.ButtonLoadFromCamera).performClick();
		Intent camera = sa.getNextStartedActivity();
		assertEquals(CameraShot.class.getName(), camera.getComponent().getClassName());
		// CameraShot is built from the very intent the app started. It then asks for a capture,
		// answered with a 2000 by 1000 bitmap in the "data" extra.
		CameraShot shot = Robolectric.buildActivity(CameraShot.class, camera).setup().get();
		ShadowActivity.IntentForResult capture = shadowOf(shot).getNextStartedActivityForResult();
		shadowOf(shot).receiveResult(capture.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888)));
		AppRun.waitFor("camera photo posted", () -> server.posts.size() > posts);
		assertTrue(last(server.posts, ""), last(server.posts, "").contains(" | Filedata=<file "));
		assertTrue("camera activity done", shot.isFinishing());
		page.action("close");
	}

	private void contactsAndSms() throws Exception {
		// Registering under the contacts authority routes the app's contact queries to the
		// Contacts provider below.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		page.get_contact_list();
		AppRun.waitFor("contact list", () -> shadow.getLastLoadedUrl().startsWith("javascript:set_contact_list("));
		String url = shadow.getLastLoadedUrl();
		// The JSON argument lies between the first '(' and the closing ')'.
		JSONArray list = new JSONArray(url.substring(url.indexOf('(') + 1, url.length() - 1));
		assertEquals(2, list.length());
		JSONObject ann = list.getJSONObject(0);
		assertEquals("Ann", ann.getString("name"));
		assertEquals("+111", ann.getString("phone"));
		assertEquals("[\"+111\",\"+222\"]", ann.getJSONArray("phones").toString());
		assertEquals("ann@example.org", ann.getString("email"));
		// Ben has no phone rows, so his phone is an empty string.
		assertEquals("", list.getJSONObject(1).getString("phone"));

		page.send_SMS("+111", "Come and play");
		assertEquals("+111", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("Come and play", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}

	/** Unpaid (the stand-in's answer) grants nothing; a paid purchase reaches analytics and the page. */
	private void payments() throws Exception {
		// Only coins gets a price, so the product list names coins alone.
		PlayBilling.setPrice("coins", 0.99);
		page.iap_info("coins,gems");
		AppRun.waitFor("products", () -> shadow.getLastLoadedUrl().equals("javascript:set_iap_products([{\"id\":\"coins\",\"price\":0.99}])"));
		int hits = CAnalytics.mGaTracker.getHits().size();
		page.iap_buy("coins");
		AppRun.waitFor("idle", () -> true);
		assertTrue("unpaid: the page hears of no purchase", shadow.getLastLoadedUrl().startsWith("javascript:set_iap_products("));
		// Only hits added after the unpaid buy are checked, so earlier transactions cannot fail
		// this step.
		for (Map<String, Object> hit : CAnalytics.mGaTracker.getHits().subList(hits, CAnalytics.mGaTracker.getHits().size()))
			assertFalse("unpaid: no transaction", hit.get("hitType").equals("transaction"));

		// paid: a store that charges, among the tests alone
		java.lang.reflect.Field billing = MainActivity.class.getDeclaredField("billing");
		billing.setAccessible(true);
		billing.set(MainActivity.Instance, new PlayBilling(((PlayBilling) billing.get(MainActivity.Instance)).listener) {
			@Override
			protected boolean charge(String productId) {
				return true;
			}
		});
		page.iap_buy("coins");
		AppRun.waitFor("purchase", () -> shadow.getLastLoadedUrl().startsWith("javascript:set_iap_purchase("));
		String url = shadow.getLastLoadedUrl();
		JSONObject p = new JSONObject(url.substring(url.indexOf('(') + 1, url.length() - 1));
		assertEquals("coins", p.getString("id"));
		assertTrue("transaction sent", CAnalytics.mGaTracker.getHits().stream().anyMatch(h -> h.get("hitType").equals("transaction")));
		// Reporting the token as sent makes the app consume the purchase.
		page.iap_sent(p.getString("token"));
		assertTrue("consumed", PlayBilling.consumed.contains(p.getString("token")));
	}

	/** A phone's contacts: Ann with two phones and an e-mail, Ben with nothing else. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			String path = uri.getPath();
			if (path.equals("/contacts")) {
				MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
				c.addRow(new Object[] {"1", "Ann"});
				c.addRow(new Object[] {"2", "Ben"});
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] {"data1", "data2"});
			if (args[0].equals("1") && path.endsWith("/phones")) {
				c.addRow(new Object[] {"+111", 2});
				c.addRow(new Object[] {"+222", 1});
			} else if (args[0].equals("1") && path.endsWith("/emails"))
				c.addRow(new Object[] {"ann@example.org", 1});
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Writes change nothing: insert returns null and delete and update return 0.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private View dialogView() throws Exception {
		// The wait needs the dialog to exist, to have a view and to be visible, before buttons
		// inside it can be clicked.
		AppRun.waitFor("load-photo dialog", () -> AppRun.dialog(MainActivity.DIALOG_LOAD_PHOTO) != null
				&& AppRun.dialog(MainActivity.DIALOG_LOAD_PHOTO).getView() != null
				&& AppRun.dialog(MainActivity.DIALOG_LOAD_PHOTO).isVisible());
		return AppRun.dialog(MainActivity.DIALOG_LOAD_PHOTO).getView();
	}

	private void backKey() {
		// Only a key-down is sent; the activity's onKeyDown handles back from it.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private void waitUrl(String url) throws Exception {
		// This matches loadUrl calls exactly; loadDataWithBaseURL loads never satisfy it.
		AppRun.waitFor(url, () -> url.equals(shadow.getLastLoadedUrl()));
	}

	private boolean shown(int id) {
		// isShown is false if the view or any ancestor is not visible.
		return activity.findViewById(id).isShown();
	}

	private static String last(java.util.List<String> list, String prefix) {
		// The list is locked for the scan, which runs from the newest entry backwards.
		synchronized (list) {
			for (int i = list.size() - 1; i >= 0; i--)
				if (list.get(i).startsWith(prefix))
					return list.get(i);
		}
		return "none";
	}

	/** Reads back BrowserWebClient's \\uXXXX escapes. */
	private static String unescape(String js) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < js.length(); i++)
			if (js.startsWith("\\u", i)) {
				sb.append((char) Integer.parseInt(js.substring(i + 2, i + 6), 16));
				i += 5;
			} else
				sb.append(js.charAt(i));
		return sb.toString();
	}
}
