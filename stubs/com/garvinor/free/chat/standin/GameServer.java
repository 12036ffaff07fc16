/*
 * Stand-in for the game's server (HTTP + TCP) used by the start command and the tests; not the real
 * server: a small world built in code, answering the client's requests and commands.
 */
package com.garvinor.free.chat.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class GameServer {
	// Scripts the client is pointed at (CPort.SCRIPT_NAME_*); requests are routed by path.
	public static final String SCRIPT_START = "/start.php?";
	public static final String SCRIPT_RES = "/res.php?";
	public static final String SCRIPT_INDEX = "/index.php?url=";
	public static final String SCRIPT_IMAGE = "/img.php?";
	public static final String CHAT_LOCATION = "/chat.html";
	public static final String GAME_WORLD = "game";

	// World templates named in the start info.
	public static final int WORLD_MENU = 1, WORLD_GAME = 2, WORLD_LOADING = 3;
	// Object templates. Object N (N <= 11) draws view N and view N shows image N; 25710 is the move
	// error marker that CPort asks for by a fixed id, it draws view 12.
	public static final int OBJ_MENU_BG = 1, OBJ_PLAY = 2, OBJ_GROUND = 3, OBJ_PATH = 4, OBJ_PLAYER = 5,
		OBJ_SIGN = 6, OBJ_CHEST = 7, OBJ_MS_BACK = 8, OBJ_MS_MOVE = 9, OBJ_MS_ACTION = 10, OBJ_LOADING_BG = 11,
		OBJ_MOVE_ERROR = 25710;
	// Images with no object: smiles and menu icons.
	public static final int IMG_SMILE_1 = 13, IMG_SMILE_2 = 14, IMG_MENU_NEWS = 15, IMG_MENU_SOUND = 16;
	// Object ids in the game world (cmd 3); a player's object is PLAYER_OBJ_BASE + user id.
	public static final int ID_GROUND = 5001, ID_PATH = 5002, ID_SIGN = 5003, ID_CHEST = 5004,
		PLAYER_OBJ_BASE = 10000;
	// The chest's menu string (cmd 21, align 10): tapping it fires action 5 with param "chest".
	public static final int CHEST_ACTION = 5;
	public static final String CHEST_MENU = "chest " + CHEST_ACTION + " Open " + OBJ_MS_ACTION + " chest";
	// An object whose select action is "Exit" (it draws view 12); the tests send it with cmd 3.
	public static final int OBJ_EXIT = 12;
	public static final int START_X = 120, START_Y = 180, PLAY_X = 96, PLAY_Y = 200, SIGN_X = 40,
		SIGN_Y = 60, CHEST_X = 200, CHEST_Y = 60;
	// Object templates no world holds, for the tests to add with cmd 3. OBJ_BUTTON to OBJ_GA_2 are
	// static buttons drawn with the sign's view and selectable over 48x48; each carries one record of
	// BUTTON_TAGS with BUTTON_ARGS (the plain button runs "Sound=SELECT_SOUND" on OnSelect).
	// OBJ_CAMERA is a camera; OBJ_AIM_PLAYER is the player with an aim (offset 10,0); OBJ_CHAR_MAIN
	// is a character's main object and OBJ_CHAR_PART a body part, drawn with the sign's view.
	// OBJ_GRID draws view 34, the sign's image in a grid of 5 columns, 1 row; OBJ_GRID_MAS draws
	// view 35, a grid view given two images (the sign's and the chest's).
	public static final int OBJ_BUTTON = 20, OBJ_SHOW_WORLD = 21, OBJ_USERMENU = 22, OBJ_CLOSE = 23,
		OBJ_CAMERA_R = 24, OBJ_CAMERA_L = 25, OBJ_ACTIONBG = 26, OBJ_ACTIONSELECT = 27, OBJ_GA_1 = 28,
		OBJ_GA_2 = 29, OBJ_CAMERA = 30, OBJ_AIM_PLAYER = 31, OBJ_CHAR_MAIN = 32, OBJ_CHAR_PART = 33,
		OBJ_GRID = 34, OBJ_GRID_MAS = 35, SELECT_SOUND = 77;
	public static final String POPUP_WORLD = "popup";
	// 105 event, 26 select action, 33 action property, 106 special
	private static final int[] BUTTON_TAGS = {105, 26, 26, 33, 26, 26, 106, 106, 106, 106};
	private static final String[] BUTTON_ARGS = {"OnSelect", "ShowWorld " + POPUP_WORLD, "ShowWorld usermenu",
		"Close", "cameraR", "cameraL", "actionbg", "actionselect", "ga1", "ga2"};

	// image id, width, height, colour
	private static final int[][] IMAGES = {
		{1, 256, 256, 0x203060}, {2, 128, 48, 0x30A040}, {3, 256, 256, 0x708040}, {4, 16, 16, 0xFFFFFF},
		{5, 32, 48, 0xD03030}, {6, 48, 48, 0xE0C020}, {7, 48, 48, 0x805020}, {8, 64, 64, 0x909090},
		{9, 32, 32, 0x3060E0}, {10, 32, 32, 0xF08020}, {11, 256, 256, 0x101010}, {12, 16, 16, 0xFF0000},
		{13, 24, 24, 0xFFE000}, {14, 24, 24, 0xFF80C0}, {15, 32, 32, 0x00C0C0}, {16, 32, 32, 0xC000C0}};
	// layer of object (and view) N, index N
	private static final int[] LAYERS = {0, 0, 2, 0, 1, 3, 2, 2, 5, 6, 6, 0, 4};

	private static final String CHAT_PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><script>\n"
		+ "function updChatSize(){if(window.crInterface)crInterface.chat_height(document.body.scrollHeight);}\n"
		+ "function setExternalSizes(r,m,h){updChatSize();}\n"
		+ "function document_onload(){updChatSize();}\n"
		+ "var c={addMessage:function(u,n,t,d){var p=document.createElement('p');p.textContent=n+': '+t;"
		+ "document.getElementById('m').appendChild(p);updChatSize();},\n"
		+ "userAddAva:function(u,b){},clearSmileys:function(){},userAddSmiley:function(a,b){},toggleTopDummy:function(v){}};\n"
		+ "</script></head><body><div id=\"m\"></div></body></html>";

	/** Every HTTP request as path?query, in arrival order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** Resource keys asked for (world_N, obj_N, view_N, img_N, ...). */
	public final List<String> resources = Collections.synchronizedList(new ArrayList<String>());
	/** Requests with a body: path?query, then " | name=value" per field ("name=<file N bytes>" for files). */
	public final List<String> posts = Collections.synchronizedList(new ArrayList<String>());
	/** Client commands: "1 id W H", "6 x y", "7 action x y aimX aimY param", "13 ident text", "16 objId x y world", "17 W H", ... */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	/** Lines ("key:value\n") added at the end of the start info. */
	public volatile String startInfoExtra = "";

	private final HttpServer http;
	private final ServerSocket tcp;
	private final Map<Integer, User> users = new HashMap<Integer, User>();
	private final List<Session> sessions = new ArrayList<Session>();
	private final Map<String, String> pages = new LinkedHashMap<String, String>();
	private final Random random = new Random();
	private int nextUserId = 100;
	private int pingId = 0;

	private static class User {
		int id, x = START_X, y = START_Y;
		String password, nick;

		User(int id, String password, String nick) {
			this.id = id;
			this.password = password;
			this.nick = nick;
		}
	}

	public GameServer() throws IOException {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		tcp = new ServerSocket(0, 50, lo);
		http = HttpServer.create(new InetSocketAddress(lo, 0), 0);
		http.createContext("/", ex -> handle(ex));
		http.setExecutor(Executors.newCachedThreadPool(r -> daemon(r, "GameServer-http")));
		// HttpServer's dispatcher thread takes its daemon flag from the thread that starts it.
		Thread starter = daemon(() -> http.start(), "GameServer-start");
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		daemon(() -> accept(), "GameServer-tcp").start();
	}

	private static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	public int getTcpPort() {
		return tcp.getLocalPort();
	}

	public String getHost() {
		return "127.0.0.1:" + getHttpPort();
	}

	public void stop() {
		http.stop(0);
		try {
			tcp.close();
		} catch (IOException e) {
			// already closed
		}
		closeClients();
	}

	/** Number of HTTP requests whose path starts with the script (e.g. SCRIPT_START). */
	public int requestCount(String script) {
		int n = 0;
		synchronized (requests) {
			for (String r : requests)
				if (r.startsWith(script)) n++;
		}
		return n;
	}

	public synchronized void addUser(int id, String password, String nick) {
		users.put(id, new User(id, password, nick));
		if (id >= nextUserId) nextUserId = id + 1;
	}

	/** Text served on SCRIPT_INDEX for urls starting with urlPart (the longest match wins). */
	public void putPage(String urlPart, String text) {
		synchronized (pages) {
			pages.put(urlPart.replace("//", "/"), text);
		}
	}

	/** Sends a command to every authenticated client: Integer is a num, String a string, byte[] raw. */
	public void sendToAll(int cmdId, Object... fields) {
		for (Session s : sessions(null))
			s.send(cmdId, fields);
	}

	/** The client commands received so far that start with prefix. */
	public List<String> received(String prefix) {
		List<String> list = new ArrayList<String>();
		synchronized (received) {
			for (String c : received)
				if (c.startsWith(prefix)) list.add(c);
		}
		return list;
	}

	public void say(String text) {
		sendToAll(8, text);
	}

	/** Cmd 18 with an even (TCP) id; the client's echo shows up in received as "18 id time". */
	public synchronized void ping() {
		pingId += 2;
		sendToAll(18, pingId, 0);
	}

	/** Resets every client connection. */
	public void closeClients() {
		List<Session> all;
		synchronized (sessions) {
			all = new ArrayList<Session>(sessions);
		}
		for (Session s : all)
			s.close();
	}

	// ---------------- HTTP ----------------

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String path = ex.getRequestURI().getRawPath();
			String query = ex.getRequestURI().getRawQuery();
			String req = path + (query == null ? "" : "?" + query);
			requests.add(req);
			String fields = fields(ex.getRequestHeaders().getFirst("Content-Type"), body);
			if (fields.length() > 0) posts.add(req + fields);

			byte[] reply;
			String type = "text/html; charset=UTF-8";
			if (path.startsWith(scriptPath(SCRIPT_START))) {
				reply = startInfo().getBytes(StandardCharsets.UTF_8);
				type = "text/plain; charset=UTF-8";
			} else if (path.startsWith(scriptPath(SCRIPT_RES))) {
				reply = resources(query == null ? "" : query);
				type = "application/octet-stream";
			} else if (path.startsWith(scriptPath(SCRIPT_IMAGE)) || path.endsWith(".png")) {
				reply = png(32, 32, 0x808080 ^ (req.hashCode() & 0x7F7F7F));
				type = "image/png";
			} else if (path.equals(CHAT_LOCATION))
				reply = CHAT_PAGE.getBytes(StandardCharsets.UTF_8);
			else
				reply = page(req).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
		} finally {
			ex.close();
		}
	}

	private static String scriptPath(String script) {
		int q = script.indexOf('?');
		return q < 0 ? script : script.substring(0, q);
	}

	/** Start info as CResManager.parseStartInfo and CPort.parseStartInfo read it; server_http_url comes before chat_location, which is built from it. */
	private String startInfo() {
		String host = getHost();
		return "world:mainmenu," + WORLD_MENU + "\n"
			+ "world:" + GAME_WORLD + "," + WORLD_GAME + "\n"
			+ "world:loading," + WORLD_LOADING + "\n"
			+ "server_tcp:127.0.0.1\n"
			+ "server_tcp_port:" + getTcpPort() + "\n"
			+ "server_http_url:" + host + "\n"
			+ "chat_location:" + CHAT_LOCATION + "\n"
			+ "chat_worlds:" + GAME_WORLD + "\n"
			+ "room_info_link:room\n"
			+ "profile_link:profile\n"
			+ "short_profile_link:short_profile\n"
			+ "other_actions_link:actions\n"
			+ "menu_links:" + IMG_MENU_NEWS + ",News,news,3;" + IMG_MENU_SOUND + ",Sound,__sound_settings;"
			+ IMG_MENU_NEWS + ",Exit,__app_close\n"
			+ "sb_logo_link:logo\n"
			+ "sb_energy_link:energy\n"
			+ "sb_resources_link:resources\n"
			+ "smiles:1 :)||" + IMG_SMILE_1 + "||:(||" + IMG_SMILE_2 + "\n"
			+ "SOUND:url " + host + "/snd/\n"
			+ "SOUND:add_track music Music\n"
			+ "ms_back:" + OBJ_MS_BACK + "\n"
			+ "ms_move:" + OBJ_MS_MOVE + "\n"
			+ "ms_action:" + OBJ_MS_ACTION + "\n"
			+ "ms_param:3,80,60,10\n"
			+ "userRate:true\n" + startInfoExtra;
	}

	private String page(String req) {
		String url = req;
		int i = req.indexOf(SCRIPT_INDEX);
		if (i >= 0) url = req.substring(i + SCRIPT_INDEX.length());
		int sid = url.indexOf("&sid=");
		if (sid >= 0) url = url.substring(0, sid);
		String best = null;
		String text = null;
		synchronized (pages) {
			for (Map.Entry<String, String> e : pages.entrySet())
				if (url.startsWith(e.getKey()) && (best == null || e.getKey().length() > best.length())) {
					best = e.getKey();
					text = e.getValue();
				}
		}
		return text != null ? text : "<html><body>page " + url + "</body></html>";
	}

	/** Multipart fields as " | name=value"; a file part gives "name=<file N bytes>". */
	private static String fields(String contentType, byte[] body) {
		if (body.length == 0) return "";
		int b = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (b < 0) return " | " + new String(body, StandardCharsets.UTF_8);
		String boundary = contentType.substring(b + 9);
		if (boundary.indexOf(';') >= 0) boundary = boundary.substring(0, boundary.indexOf(';'));
		boundary = boundary.replace("\"", "").trim();
		StringBuilder sb = new StringBuilder();
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
			int h = part.indexOf("\r\n\r\n");
			int n = part.indexOf("; name=\"");
			if (h < 0 || n < 0 || n > h) continue;
			String head = part.substring(0, h);
			String value = part.substring(h + 4);
			if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
			sb.append(" | ").append(head, n + 8, head.indexOf('"', n + 8)).append('=');
			if (head.contains("filename=")) sb.append("<file ").append(value.length()).append(" bytes>");
			else sb.append(new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
		return sb.toString();
	}

	// ---------------- resources ----------------

	/** Reply to a resource request: num(count), entries, then num(0) image versions. */
	private byte[] resources(String query) {
		Buf items = new Buf();
		Set<String> sent = new HashSet<String>();
		int count = 0;
		for (String p : query.split("&")) {
			int eq = p.indexOf('=');
			if (eq < 2 || p.charAt(0) != 'a' || !p.substring(1, eq).matches("[0-9]+")) continue;
			String key = p.substring(eq + 1);
			resources.add(key);
			count += entry(items, key, sent);
		}
		Buf out = new Buf();
		out.num(count);
		out.write(items.toByteArray(), 0, items.size());
		out.num(0);
		return out.toByteArray();
	}

	/** Writes the entry for key (an object's view first); returns the number of entries written. */
	private static int entry(Buf b, String key, Set<String> sent) {
		int u = key.indexOf('_');
		if (u < 0 || !key.substring(u + 1).matches("-?[0-9]{1,9}") || !sent.add(key)) return 0;
		int id = Integer.parseInt(key.substring(u + 1));
		String kind = key.substring(0, u);
		int type = kind.equals("world") ? 7 : kind.equals("obj") ? 2 : kind.equals("view") ? 3 : kind.equals("img") ? 1
			: kind.equals("snd") ? 4 : 0;
		byte[] data = type == 7 ? world(id) : type == 2 ? obj(id) : type == 3 ? view(id) : type == 1 ? image(id)
			: type == 4 ? sound(id) : null;
		// the object's view goes first, so the object is built with it
		int n = type == 2 && data != null ? entry(b, "view_" + (id == OBJ_MOVE_ERROR ? 12 : id), sent) : 0;
		if (data == null) return n;
		b.num(type);
		b.num(id);
		b.num(data.length);
		b.write(data, 0, data.length);
		if (type != 4) b.num(1); // version (sounds carry none)
		return n + 1;
	}

	/** World (CWorld.create): name, count, then type x y per object; objects get ids 3001, 3002, ... */
	private static byte[] world(int id) {
		Buf b = new Buf();
		if (id == WORLD_MENU) {
			b.str("mainmenu");
			b.nums(2, OBJ_MENU_BG, 0, 0, OBJ_PLAY, PLAY_X, PLAY_Y);
		} else if (id == WORLD_GAME) {
			// empty: the game world's objects come over TCP, so they are back after a reconnect
			b.str(GAME_WORLD);
			b.num(0);
		} else if (id == WORLD_LOADING) {
			b.str("loading");
			b.nums(1, OBJ_LOADING_BG, 0, 0);
		} else
			return null;
		return b.toByteArray();
	}

	/** Object (CGameObj.updateBinData): one image view drawn in every state (17). */
	private static byte[] obj(int id) {
		if (id >= OBJ_BUTTON && id <= OBJ_GRID_MAS) return testObj(id);
		int view = id == OBJ_MOVE_ERROR ? 12 : id;
		if (view < 1 || view > 12) return null;
		Buf b = new Buf();
		b.nums(1, id == OBJ_PLAYER ? 0 : 1, 2, 1, view, 3, 1, 17, 4, 2, 0, 0, 7, LAYERS[view]);
		if (id == OBJ_PLAY) {
			b.nums(24, 1, 25, 0, 0, 128, 48, 26); // selectable, select rect, select action
			b.str("Play");
			b.num(34); // text "x,y,align,text"
			b.str("64,24,8,Play");
		} else if (id == OBJ_PATH) {
			b.num(106); // special: the world's move target marker
			b.str("path");
		} else if (id == OBJ_PLAYER)
			b.nums(13, 150, 150, 14, 300, 300, 15, 500, 500); // max speed, friction, max accel
		else if (id == OBJ_SIGN || id == OBJ_CHEST)
			b.nums(24, 1, 25, 0, 0, 48, 48);
		else if (id == OBJ_MS_BACK)
			b.nums(24, 1, 25, 0, 0, 64, 64);
		else if (id == OBJ_LOADING_BG)
			b.num(111); // the loading percent is drawn at this object
		else if (id == OBJ_EXIT) {
			b.nums(24, 1, 25, -16, -16, 48, 48, 26);
			b.str("Exit");
		}
		b.num(140);
		b.str("0");
		return b.toByteArray();
	}

	/** The templates for the tests (OBJ_BUTTON to OBJ_GRID_MAS). */
	private static byte[] testObj(int id) {
		Buf b = new Buf();
		if (id >= OBJ_GRID)
			b.nums(1, 1, 2, 1, id, 3, 1, 17, 4, 2, 0, 0, 7, LAYERS[OBJ_SIGN]);
		else if (id == OBJ_CAMERA) {
			b.nums(1, 1, 106);
			b.str("camera");
		} else if (id == OBJ_AIM_PLAYER) {
			b.nums(1, 0, 2, 1, OBJ_PLAYER, 3, 1, 17, 4, 2, 0, 0, 7, LAYERS[OBJ_PLAYER]);
			b.nums(13, 150, 150, 14, 300, 300, 15, 500, 500, 27, 10, 0, 40, 40, 0); // aim: offset, radii, object
		} else if (id >= OBJ_CHAR_MAIN) {
			b.nums(1, 1, 2, 1, OBJ_SIGN, 3, 1, 17, 4, 2, 0, 0, 7, LAYERS[OBJ_SIGN], 130); // 130: character part
			b.str(id == OBJ_CHAR_MAIN ? "main" : "body");
		} else {
			b.nums(1, 1, 2, 1, OBJ_SIGN, 3, 1, 17, 4, 2, 0, 0, 7, LAYERS[OBJ_SIGN], 24, 1, 25, 0, 0, 48, 48);
			b.num(BUTTON_TAGS[id - OBJ_BUTTON]);
			b.str(BUTTON_ARGS[id - OBJ_BUTTON]);
			if (id == OBJ_BUTTON) b.str("Sound=" + SELECT_SOUND);
		}
		b.num(140);
		b.str("0");
		return b.toByteArray();
	}

	/** View (CGameView.updateBinData): type 6, layer, one image, offset 0,0; 34 and 35 are grids (type 7). */
	private static byte[] view(int id) {
		Buf b = new Buf();
		if (id == OBJ_GRID || id == OBJ_GRID_MAS) {
			b.nums(6, 7, 7, LAYERS[OBJ_SIGN], 16, 5, 1, 17, 0, 0);
			b.nums(id == OBJ_GRID ? new int[] {8, 1, OBJ_SIGN, 9, 2, 0, 0} : new int[] {8, 2, OBJ_SIGN, OBJ_CHEST, 9, 4, 0, 0, 0, 0});
			return b.toByteArray();
		}
		if (id < 1 || id > 12) return null;
		b.nums(6, 6, 7, LAYERS[id], 8, 1, id, 9, 2, 0, 0);
		return b.toByteArray();
	}

	private static byte[] image(int id) {
		if (id <= 0) return null;
		for (int[] im : IMAGES)
			if (im[0] == id) return png(im[1], im[2], im[3]);
		return png(32, 32, (id * 0x9E3779B1) & 0xFFFFFF);
	}

	/** A sound: a WAV file of a short tone (8 kHz, 8-bit mono) whose pitch follows the id. */
	private static byte[] sound(int id) {
		int n = 800;
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
			.putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
			.put("data".getBytes()).putInt(n);
		for (int i = 0; i < n; i++)
			b.put((byte) (128 + 60 * Math.sin(i * (200 + id % 800) * 2 * Math.PI / 8000)));
		return b.array();
	}

	/** A solid RGB PNG: signature, IHDR, IDAT (deflated rows, filter 0), IEND. */
	public static byte[] png(int w, int h, int rgb) {
		byte[] raw = new byte[h * (w * 3 + 1)];
		for (int y = 0, p = 0; y < h; y++) {
			raw[p++] = 0;
			for (int x = 0; x < w; x++) {
				raw[p++] = (byte) (rgb >> 16);
				raw[p++] = (byte) (rgb >> 8);
				raw[p++] = (byte) rgb;
			}
		}
		Deflater d = new Deflater();
		d.setInput(raw);
		d.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!d.finished())
			z.write(buf, 0, d.deflate(buf));
		d.end();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] {8, 2, 0, 0, 0}).array());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		byte[] c = ByteBuffer.allocate(12 + data.length).putInt(data.length).put(t).put(data).putInt((int) crc.getValue()).array();
		out.write(c, 0, c.length);
	}

	// ---------------- TCP ----------------

	private void accept() {
		while (!tcp.isClosed()) {
			try {
				Session s = new Session(tcp.accept());
				synchronized (sessions) {
					sessions.add(s);
				}
				daemon(s, "GameServer-client").start();
			} catch (IOException e) {
			}
		}
	}

	/** Authenticated sessions other than except. */
	private List<Session> sessions(Session except) {
		List<Session> list = new ArrayList<Session>();
		synchronized (sessions) {
			for (Session s : sessions)
				if (s.user != null && s != except) list.add(s);
		}
		return list;
	}

	private void command(Session s, byte[] p) {
		In r = new In(p);
		int cmd = r.num();
		switch (cmd) {
			case 11:
				received.add("11 " + r.str() + " " + r.str() + " " + r.str() + " " + r.str() + " " + r.str());
				s.sendKey(new int[] {1 + random.nextInt(255), 1 + random.nextInt(255), 1 + random.nextInt(255)});
				break;
			case 1:
				auth(s, r);
				break;
			case 6: {
				int x = r.num(), y = r.num(), ux = r.num(), uy = r.num();
				received.add("6 " + x + " " + y);
				if (s.user == null) break;
				s.user.x = x;
				s.user.y = y;
				for (Session o : sessions(s))
					o.send(4, s.objId, 0, x, y, ux, uy, 0, 0);
				break;
			}
			case 10: {
				String text = r.str();
				received.add("10 " + text);
				if (s.user != null) sendToAll(29, s.user.nick, text);
				break;
			}
			case 7:
				received.add("7 " + r.num() + " " + r.num() + " " + r.num() + " " + r.num() + " " + r.num() + " " + r.str());
				break;
			case 13:
				received.add("13 " + r.num() + " " + r.str());
				break;
			case 16:
				received.add("16 " + r.num() + " " + r.num() + " " + r.num() + " " + r.str());
				break;
			case 8:
				received.add("8 " + r.str());
				break;
			case 14:
			case 15:
			case 17:
			case 18: {
				StringBuilder sb = new StringBuilder("" + cmd);
				while (r.available() > 0)
					sb.append(' ').append(r.num());
				received.add(sb.toString());
				break;
			}
			default:
				received.add("" + cmd);
		}
	}

	private void auth(Session s, In r) {
		int id = r.num();
		String password = r.str();
		int w = r.num(), h = r.num();
		received.add("1 " + id + " " + w + " " + h);
		User u;
		synchronized (this) {
			if (id <= 0) {
				u = new User(nextUserId, "", "Guest" + nextUserId);
				users.put(u.id, u);
				nextUserId++;
			} else {
				u = users.get(id);
				if (u != null && !u.password.equals(password)) u = null;
			}
		}
		if (u == null) {
			s.send(2, -1, 0, 0, "Wrong user id or password");
			return;
		}
		int objId = PLAYER_OBJ_BASE + u.id;
		s.send(2, objId, u.x, u.y, u.nick);
		s.send(14, 0);
		s.send(3, ID_GROUND, OBJ_GROUND, 0, 0, 0, 0, 0, 0, 0, 1);
		s.send(3, ID_PATH, OBJ_PATH, 0, 0, 0, 0, 0, 0, 0, 1);
		s.send(3, ID_SIGN, OBJ_SIGN, SIGN_X, SIGN_Y, 0, 0, 0, 0, 0, 1);
		s.send(3, ID_CHEST, OBJ_CHEST, CHEST_X, CHEST_Y, 0, 0, 0, 0, 0, 1);
		s.send(21, ID_CHEST, 0, CHEST_MENU, 0, 0, 0, 10); // align 10: the object's menu string
		for (Session o : sessions(s))
			o.sendPlayerTo(s);
		s.objId = objId;
		s.user = u;
		s.sendPlayerTo(s);
		s.send(14, 1);
		s.send(29, "*", ":setnick " + u.nick);
		for (Session o : sessions(s))
			s.sendPlayerTo(o);
	}

	private void drop(Session s) {
		synchronized (sessions) {
			sessions.remove(s);
		}
		if (s.user != null)
			for (Session o : sessions(s))
				o.send(5, s.objId);
	}

	private class Session implements Runnable {
		final Socket sock;
		final InputStream in;
		final OutputStream out;
		byte[] key;
		volatile User user;
		int objId;

		Session(Socket sock) throws IOException {
			this.sock = sock;
			in = sock.getInputStream();
			out = sock.getOutputStream();
		}

		public void run() {
			try {
				while (true) {
					int len = readNum(in);
					byte[] p = in.readNBytes(len);
					if (p.length < len) break;
					if (len == 0) continue; // the client sends empty commands (e.g. 7 with no player)
					byte[] k = key;
					if (k != null) xor(p, k);
					try {
						command(this, p);
					} catch (RuntimeException e) {
						received.add("bad command " + e);
					}
				}
			} catch (IOException e) {
			} finally {
				close();
				drop(this);
			}
		}

		/** Cmd 9 goes plain; everything after it, both ways, is XORed with the key. */
		synchronized void sendKey(int[] k) {
			send(9, 3, k[0], k[1], k[2]);
			key = new byte[] {(byte) k[0], (byte) k[1], (byte) k[2]};
		}

		/** This session's player object and nick label, sent to s. */
		void sendPlayerTo(Session s) {
			s.send(3, objId, OBJ_PLAYER, user.x, user.y, 0, 0, 0, 0, 0, 1);
			s.send(21, objId, 0, user.nick, 0, 16, -4, 33); // align 33: bottom, centred
		}

		synchronized void send(int cmdId, Object... fields) {
			Buf b = new Buf();
			b.num(cmdId);
			for (Object f : fields) {
				if (f instanceof Integer) b.num((Integer) f);
				else if (f instanceof String) b.str((String) f);
				else if (f instanceof byte[]) b.write((byte[]) f, 0, ((byte[]) f).length);
			}
			byte[] p = b.toByteArray();
			if (key != null) xor(p, key);
			Buf frame = new Buf();
			frame.num(p.length);
			frame.write(p, 0, p.length);
			try {
				out.write(frame.toByteArray());
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				sock.setSoLinger(true, 0); // reset, so the client's next write fails at once
				sock.close();
			} catch (IOException e) {
			}
		}
	}

	private static void xor(byte[] p, byte[] key) {
		for (int i = 0; i < p.length; i++)
			p[i] ^= key[i % key.length];
	}

	/** CBinCmd.parseNum: a lone 0x40 is 0xFFFFFF ("unchanged"). */
	private static int readNum(InputStream in) throws IOException {
		int b = in.read();
		if (b == 0x40) return 0xFFFFFF;
		int res = b & 0x3F;
		boolean neg = (b & 0x40) != 0;
		for (int shift = 6; b >= 0 && (b & 0x80) != 0; shift += 7)
			res |= ((b = in.read()) & 0x7F) << shift;
		if (b < 0) throw new IOException("closed");
		return neg ? -res : res;
	}

	/** Bytes in CBinCmd's formats. */
	private static class Buf extends ByteArrayOutputStream {
		/** writeNum: low 6 bits and sign (bit 6) first, then 7-bit groups, bit 7 = more follow. */
		void num(int n) {
			int b = n < 0 ? 0x40 : 0;
			n = Math.abs(n);
			b |= n & 0x3F;
			n >>>= 6;
			while (n != 0) {
				write(b | 0x80);
				b = n & 0x7F;
				n >>>= 7;
			}
			write(b);
		}

		void nums(int... n) {
			for (int v : n)
				num(v);
		}

		/** Each char as 1-3 UTF-8 bytes (what CSocket.decodeUTF8 reads), then 0. */
		void str(String s) {
			for (int i = 0; i < s.length(); i++) {
				int c = s.charAt(i);
				if (c == 0) continue;
				if (c < 0x80) write(c);
				else if (c < 0x800) write(new byte[] {(byte) (0xC0 | c >> 6), (byte) (0x80 | c & 0x3F)}, 0, 2);
				else write(new byte[] {(byte) (0xE0 | c >> 12), (byte) (0x80 | c >> 6 & 0x3F), (byte) (0x80 | c & 0x3F)}, 0, 3);
			}
			write(0);
		}
	}

	/** Reads a client command payload. */
	private static class In extends ByteArrayInputStream {
		In(byte[] p) {
			super(p);
		}

		int num() {
			try {
				return readNum(this);
			} catch (IOException e) {
				throw new IllegalStateException("short command");
			}
		}

		/** Up to a 0 byte; 1-3 byte UTF-8 groups (writeStringUtf), other bytes as they are. */
		String str() {
			StringBuilder sb = new StringBuilder();
			for (int c = read(); c > 0; c = read()) {
				if ((c & 0xE0) == 0xC0 && pos < count && (buf[pos] & 0xC0) == 0x80)
					c = ((c & 0x1F) << 6) | (read() & 0x3F);
				else if ((c & 0xF0) == 0xE0 && pos + 1 < count && (buf[pos] & 0xC0) == 0x80 && (buf[pos + 1] & 0xC0) == 0x80)
					c = ((c & 0x0F) << 12) | ((read() & 0x3F) << 6) | (read() & 0x3F);
				sb.append((char) c);
			}
			return sb.toString();
		}
	}
}
