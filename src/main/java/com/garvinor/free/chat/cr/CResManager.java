/*
 * Caches game resources in static hashtables and fetches missing ones over HTTP. There are five
 * kinds of template, each keyed by id, plus decoded images keyed by id and browser images keyed by
 * URL. A template getter looks in its table first, then in local storage through CDataManager, and
 * otherwise registers an empty placeholder and queues the template's key for download. Queued keys
 * build up in one query string, which is sent when its weighted count passes a limit or, from
 * DoIt, once no key has been added for 100 ms. processQuery routes each finished connection by its
 * HTTP type: resource answers fill templates and images, start info sets up worlds, pages go to
 * the browser, and image data fills browser images. The constructor must run before any static
 * lookup, because it creates the tables.
 */
package com.garvinor.free.chat.cr;

import android.media.MediaPlayer;

import com.garvinor.free.chat.config.CConfig;
import com.garvinor.free.chat.gl.GameRenderer;
import com.garvinor.free.chat.gl.Texture2D;
import com.garvinor.free.chat.world.CGameImg;
import com.garvinor.free.chat.world.CTemplate;
import com.garvinor.free.chat.world.CWorld;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * All state is static; an instance is needed only for the tick methods and the sound methods, and
 * constructing one replaces every template and image table with an empty one.
 */
public class CResManager {

    /**
     * Filled with empty images by GetBrowserImages and completed when the matching HTTP_IMAGE
     * response arrives.
     */
    public static Hashtable<String, CGameImg> listBrowserImages;
    public static Hashtable<Integer, CTemplate> listObjTemplate;
    public static Hashtable<Integer, CTemplate> listViewTemplate;
    public static Hashtable<Integer, CTemplate> listImagesTemplate;
    /**
     * Decoded images by image id; entries are created by GetImage(int) and dropped by checkImage
     * or checkDelImage.
     */
    public static Hashtable<Integer, CGameImg> listImages;
    public static Hashtable<Integer, CTemplate> listWorldTemplate;
    public static Hashtable<Integer, CTemplate> listSndTemplate;
    public static Hashtable<Object, String> dwnldUrl = new Hashtable<Object, String>(10);
    /**
     * Minimum spacing of ticks in milliseconds; with 100, run lets at most 10 DoIt calls through
     * in each one-second window.
     */
    public static int TICK_DT = 100;
    public static long Time = 0;
    public static int TICKCOUNT = 0;
    /**
     * Start of the current one-second window in run; Time is the timestamp of the latest run call.
     */
    private static long time = 0;
    /**
     * Number of DoIt calls that completed without an exception in the last full one-second window.
     */
    public static long FPS = 0;
    public static String SID = "";
    public static long timeCheckImage = 0;
    /**
     * checkDelImage does nothing until this is true.
     */
    public static boolean needCheckImage = false;

    public static int[] LoaderType = new int[100];
    public static String[] LoaderParam = new String[100];
    public static long[] LoaderTime = new long[100];
    public static long LOAD_TIME = 0;
    public static long l1 = 0;

    /**
     * Each table starts empty, so every cached template and image is lost when a new instance is
     * made.
     */
    public CResManager() {
        listObjTemplate = new Hashtable<Integer, CTemplate>();
        listViewTemplate = new Hashtable<Integer, CTemplate>();
        listImagesTemplate = new Hashtable<Integer, CTemplate>();
        listWorldTemplate = new Hashtable<Integer, CTemplate>();
        listSndTemplate = new Hashtable<Integer, CTemplate>();
        listImages = new Hashtable<Integer, CGameImg>();
        listBrowserImages = new Hashtable<String, CGameImg>();

    }

    /**
     * Replaces any template already stored under key.
     */
    public static void AddObjTemplate(int key, CTemplate obj) {
        synchronized (listObjTemplate) {
            listObjTemplate.put(key, obj);
        }
    }

    public static void AddImagesTemplate(int key, CTemplate obj) {
        synchronized (listImagesTemplate) {
            listImagesTemplate.put(key, obj);
        }
    }

    public static void RemoveObjTemplate(int key) {
        synchronized (listObjTemplate) {
            listObjTemplate.remove(key);
        }
    }

    public static void RemoveImagesTemplate(int key) {
        synchronized (listImagesTemplate) {
            listImagesTemplate.remove(key);
        }
    }

    int fps = 0;

    /**
     * Throttles DoIt to TICK_DT per call within each one-second window; for example, 250 ms into a
     * window with fps 2, 2*100=200 is not above 250, so DoIt runs and fps becomes 3, but at 280 ms
     * 300 > 280 and the call returns.
     */
    public void run() {
        Time = System.currentTimeMillis();
        // On a window rollover the finished count is published as FPS before being reset, so FPS
        // always describes a whole second.
        if (Time - time >= 1000) {
            FPS = fps;
            fps = 0;
            time = Time;
        }
        if (fps * TICK_DT > Time - time) return;

        try {
            DoIt();
            // Counted only when DoIt returns normally, so a throwing tick does not use up the
            // window's budget.
            fps++;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * An empty sid leaves the earlier session id in place; a null sid throws.
     */
    public static void setSID(String sid) {
        if (sid.length() != 0)
            SID = sid;
    }

    /**
     * With needload false a cache miss returns null and queues nothing, which parseAnswer relies
     * on. Otherwise a stored template is read through CDataManager, or a placeholder is registered
     * and KEY_VIEW+id is queued. Because the placeholder is registered, later calls return the
     * same object and do not queue the key again; callers must check bLoad before using its data.
     */
    public static CTemplate GetTemplateView(int id, boolean needload) {
        CTemplate template = listViewTemplate.get(id);
        if (template == null && !needload) return null;
        if (template == null) {
            if (CDataManager.FindTemplateView(id) > 0) {
                template = CDataManager.LoadTemplate(CTemplate.TYPE_VIEW, id);
            } else {
                template = new CTemplate(CTemplate.TYPE_VIEW, id);
                AddTemplate(template);
                DownloadResource(CTemplate.KEY_VIEW + id);
            }
        }
        return template;
    }

    /**
     * Same lookup order as GetTemplateView, for world templates, queuing KEY_WORLD+id on a miss.
     */
    public static CTemplate GetTemplateWorld(int id, boolean needload) {
        CTemplate template = listWorldTemplate.get(id);
        if (template == null && !needload) return null;
        if (template == null) {
            if (CDataManager.FindTemplateWorld(id) > 0) {
                template = CDataManager.LoadTemplate(CTemplate.TYPE_WORLD, id);
            } else {
                template = new CTemplate(CTemplate.TYPE_WORLD, id);
                AddTemplate(template);
                DownloadResource(CTemplate.KEY_WORLD + id);
            }
        }
        return template;
    }

    /**
     * Same lookup order as GetTemplateView, for object templates; a queued KEY_OBJ key weighs
     * extra in the batch count when it begins with "obj".
     */
    public static CTemplate GetTemplateObj(int id, boolean needload) {
        CTemplate t = listObjTemplate.get(id);
        if (t == null && !needload) return null;

        if (t == null) {
            if (CDataManager.FindTemplateObj(id) > 0) {
                t = CDataManager.LoadTemplate(CTemplate.TYPE_OBJECT, id);
            } else {
                t = new CTemplate(CTemplate.TYPE_OBJECT, id);
                AddTemplate(t);
                DownloadResource(CTemplate.KEY_OBJ + id);
            }
        }
        return t;
    }

    /**
     * Same lookup order as GetTemplateView, for sound templates, queuing KEY_SOUND+id on a miss.
     */
    public static CTemplate GetTemplateSound(int id, boolean needload) {
        CTemplate t = listSndTemplate.get(id);
        if (t == null && !needload) return null;
        if (t == null) {
            if (CDataManager.FindTemplateSound(id) > 0) {
                t = CDataManager.LoadTemplate(CTemplate.TYPE_SND, id);
            } else {
                t = new CTemplate(CTemplate.TYPE_SND, id);
                AddTemplate(t);
                DownloadResource(CTemplate.KEY_SOUND + id);
            }
        }
        return t;
    }

    /**
     * Same lookup order as GetTemplateView, for image templates; GetImage(int) uses it to fill a
     * new CGameImg.
     */
    public static CTemplate GetTemplateImage(int id, boolean needload) {
        CTemplate t = listImagesTemplate.get(id);
        if (t == null && !needload) return null;
        if (t == null) {
            if (CDataManager.FindTemplateImg(id) > 0) {
                t = CDataManager.LoadTemplate(CTemplate.TYPE_IMAGE, id);
            } else {
                t = new CTemplate(CTemplate.TYPE_IMAGE, id);
                AddTemplate(t);
                DownloadResource(CTemplate.KEY_IMG + id);
            }
        }
        return t;
    }

    public static void updateResImages(String key) {

    }

    /**
     * Runs at most once every 10 seconds and returns -1 when called sooner; otherwise it returns
     * how many images flagged bNeedDelete were dropped.
     */
    public static int checkImage() {
        if (System.currentTimeMillis() - timeCheckImage < 10000) return -1;
        timeCheckImage = System.currentTimeMillis();
        int delImg = 0;
        int size = 0;
        Enumeration<CGameImg> sp = listImages.elements();
        // Flagged images are collected first and removed after the enumeration ends, so the table
        // is not changed while it is being walked.
        Vector<CGameImg> sp_del = new Vector<CGameImg>();
        while (sp.hasMoreElements()) {
            CGameImg img = sp.nextElement();
            if (img.bNeedDelete) {
                size = size + img.Height * img.Width;
                sp_del.addElement(img);
                delImg++;
            }
        }
        for (int i = 0; i < sp_del.size(); i++) {
            listImages.remove(sp_del.elementAt(i).getKey());
        }
        sp_del.removeAllElements();
        return delImg;
    }

    public void Vibra() {
    }

    public void StopSound(int id) {
        if (!CGame.m_UserDataStorage.getSound()) return;

    }

    /**
     * Plays the sound template id (the file's bytes) once. A template not loaded yet is asked for
     * and plays from the next call on.
     */
    public void PlaySound(int id) {
        // Does nothing while sound is turned off in the user settings.
        if (!CGame.m_UserDataStorage.getSound()) return;
        CTemplate t = GetTemplateSound(id, true);
        // A sound whose bytes have not arrived is skipped; the GetTemplateSound call above has
        // already queued its download, so a later call can play it.
        if (!t.bLoad) return;
        try {
            // MediaPlayer is handed a file path, so the template bytes are written to a cache file
            // named by the sound key, overwriting any earlier copy.
            File f = new File(CRApplication.context.getCacheDir(), CTemplate.KEY_SOUND + id);
            FileOutputStream out = new FileOutputStream(f);
            out.write(t.getBinDescr());
            out.close();
            MediaPlayer mp = new MediaPlayer();
            mp.setDataSource(f.getPath());
            // Each call makes its own player, and that player frees itself when playback ends.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer p) {
                    p.release();
                }
            });
            // prepare is synchronous, so the calling thread waits until the file is decoded.
            mp.prepare();
            mp.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lock shared by DownloadResource(String) and DoIt around the queue strings, loadCount and
     * timeLastAddLoad.
     */
    public static Object LoadResSync = new Object();
    private static int loadCount = 0;
    private static long timeLastAddLoad = 0;
    /**
     * Set of queued keys delimited by '&', used for duplicate checks; loadStringRes is the request
     * body. Queuing img5 and then obj7 gives "&a0=img5&a6=obj7&", because each parameter index is
     * the running weight rather than a sequence number.
     */
    public static String loadString = "&";
    public static String loadStringRes = "&";

    /**
     * A key already queued since the last flush is ignored. The search pattern is wrapped in '&'
     * on both sides so that, for example, obj1 does not match obj12.
     */
    public static void DownloadResource(String key) {
        synchronized (LoadResSync) {
            if (loadString.indexOf("&" + key + "&") >= 0) return;
            loadString += key + "&";
            loadStringRes += "a" + loadCount + "=" + key + "&";
            // images and objects count more towards the batch limit
            loadCount = loadCount + 1;
            // A key weighs 1, a key beginning with "img" weighs 6 and one beginning with "obj"
            // weighs 4; on screens 320 pixels wide or less, the eleventh queued image key brings
            // the count to 66, which is over 60 and flushes the batch at once.
            if (key.startsWith("img")) loadCount = loadCount + 5;
            if (key.startsWith("obj")) loadCount = loadCount + 3;
            timeLastAddLoad = System.currentTimeMillis();
            int batchLimit = 100;
            if (CCanvas.SCREEN_GAME_W <= 320) batchLimit = 60;
            if (loadCount > batchLimit)
                DownloadResource();

        }

    }

    /**
     * Takes no lock itself; both shown callers hold LoadResSync. A length above 1 means something
     * follows the leading '&'.
     */
    public static void DownloadResource() {
        if (loadStringRes.length() > 1) {
            // The body is copied before the reset, so the request carries the whole batch.
            String res = new String(loadStringRes);
            loadStringRes = "&";
            DownloadResourceByUrl(res, CResManager.HTTP_RESOURCE);
            loadCount = 0;
            // The duplicate set is cleared too, so after a flush the same key can be queued again.
            loadString = "&";
            loadStringRes = "&";
        }
    }

    /**
     * Adds type-specific parameters: pages get the session, locale, and client flags, plus user id
     * or, for users without an id, device, project and screen size; resource requests get device,
     * locale and version. Other types are left as they are apart from the '#' escaping below.
     */
    public static String getCorrectUrl(String url, int type) {


        if (type == HTTP_PAGE) {
            url += "&sid=" + SID + "&bv=3&d=1&client=android&lng=" + CMain.m_Locale + "&";
            if (CGame.m_UserDataStorage.getUserId() > 0) url += "&userid=" + CGame.m_UserDataStorage.getUserId();
            if (CGame.m_UserDataStorage.getUserId() <= 0) {
                url += "&Device=Android";
                url += "&ProjectName=" + CPort.PROJECT_NAME + "&w=" + CCanvas.SCREEN_GAME_W + "&h=" + CCanvas.SCREEN_GAME_H;
                if (CUserDataStorage.Referrer != null) url += "&ref=" + CUserDataStorage.Referrer;
            }
            if (CUserDataStorage.Partner != null) url += "&par=" + CUserDataStorage.Partner;
            if (CConfig.MYConfig.isSuppGooglePlayPurchase()) url += "&GPP&";
        }


        if (type == HTTP_RESOURCE) {
            url += "&Device=Android&lng=" + CMain.m_Locale + "&ver=" + CPort.Version;
        }

        // Replaces '#' with %23 one at a time while the first '#' found is past index 0; for
        // example, "a#b" becomes "a%23b".
        while (url.indexOf("#") > 0) {
            int i = url.indexOf("#");
            url = url.substring(0, i) + "%23" + url.substring(i + 1);
        }


        return url;
    }

    /**
     * Packs id and type into one number, e.g. id 42 with type 3 gives 423; different pairs stay
     * distinct only while type is between 0 and 9.
     */
    public static int getLoaderId(int id, int type) {
        return id * 10 + type;
    }

    /**
     * Sent only while the connection has no key. The command is number 11 followed by the
     * platform, version, locale, check-version platform and project name, and setSize must follow
     * the last write so the size covers all fields.
     */
    public static void sendMyInfo(CTCPBinaryConnection con) {
        if (con.getKey() != null) return;

        CBinCmd cmd = new CBinCmd();
        cmd.create(300);
        cmd.writeNum(11);
        if (GameRenderer.Instance.hasTouch)
            cmd.writeString(CPort.Platform);
        else cmd.writeString(CPort.Platform);
        cmd.writeString(CPort.Version);
        cmd.writeString(CMain.m_Locale);
        cmd.writeString(CPort.CHECK_VERSION_PLATFORM);
        cmd.writeString(CPort.PROJECT_NAME);
        cmd.setSize();
        con.Write(cmd);
    }

    public static String URL_CODE = "0123456789ABCDEF";

    /**
     * Letters, digits and = _ & ? / : ; . are kept as they are, so an already built query string
     * keeps its structure. Every other character becomes its UTF-8 bytes as %XX with uppercase
     * hex, e.g. space gives %20 and U+00E9 gives %C3%A9.
     */
    public static String urlencode(String s) {
        String str = "";
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a') && (c <= 'z') || (c >= 'A') && (c <= 'Z') || (c >= '0') && (c <= '9') || (c == '=') || (c == '_') || (c == '&') || (c == '?') || (c == '/') || (c == ':') || (c == ';') || (c == '.'))
                str += c;
            else {
                // each UTF-8 byte of the character (a surrogate pair is one character) as %XX
                String s1 = "";
                // A surrogate pair is read as one code point: U+1F600 encodes to %F0%9F%98%80, and
                // i skips the low surrogate so it is not encoded a second time.
                int n = Character.charCount(s.codePointAt(i));
                byte[] b = s.substring(i, i + n).getBytes(java.nio.charset.StandardCharsets.UTF_8);
                for (int k = 0; k < b.length; k++)
                    s1 += "%" + URL_CODE.charAt((b[k] >> 4) & 15) + URL_CODE.charAt(b[k] & 15);
                i += n - 1;
                str += s1;
            }

        }
        return str;
    }


    /**
     * The full address is the resource server and script followed by the corrected query; the
     * answer comes back through processQuery as the given type.
     */
    public static void DownloadResourceByUrl(String url, int type) {
        url = getCorrectUrl(url, type);
        HttpConnection http = new HttpConnection(CPort.SERVER_NAME_RES + CPort.SCRIPT_NAME_RES + url, type);
        http.post();
    }


    public static void parseData(byte mas[]) {
    }

    public void DoIt() {
        TICKCOUNT++;
        synchronized (LoadResSync) {
            // Flushes a partial batch once 100 ms pass with no new key, so a burst of requests
            // goes out as one HTTP call.
            if (loadCount > 0 && System.currentTimeMillis() > timeLastAddLoad + 100)
                DownloadResource();
        }
        checkDelImage();
    }

    /**
     * An image is dropped only when nothing links to it, it is flagged, its texture has been idle
     * for more than 15 seconds and the texture allows removal; the texture is handed to the
     * renderer for deletion by name.
     */
    public void checkDelImage() {
        if (!needCheckImage) return;
        Enumeration<CGameImg> imageslist = listImages.elements();
        while (imageslist.hasMoreElements()) {
            CGameImg img = imageslist.nextElement();
            if (img.linkCount == 0 && img.bNeedDelete && img.texture != null && img.texture.timeuse + 15000 < System.currentTimeMillis() && img.texture.bCanRemove) {
                GameRenderer.addTextureForDel(img.texture.name);
                listImages.remove(img.getId());
            }
        }
    }


    /**
     * Connection types: processQuery picks a response handler from them, and getCorrectUrl picks
     * the parameters to add.
     */
    public static int HTTP_START_INFO = 1;
    public static int HTTP_RESOURCE = 2;
    public static int HTTP_PAGE = 3;
    public static int HTTP_IMAGE = 4;

    public static void CloseAllBrowserImage() {
    }


    /**
     * Reads lines of the form key:value, with the value being everything after the first colon.
     * Lines without a colon, or starting with one, are skipped. A world line such as
     * "world:main,7,..." gets the world named by the first field, stores all fields on it, takes
     * the second field as its load id and builds it from the world template's bytes. If that
     * template is still a placeholder, parseAnswer rebuilds the world when the data arrives.
     */
    public static void parseStartInfo(String s) {
        CGame.NextStage();
        String[] lines = CPort.split(s, "\n");
        for (int i = 0; i < lines.length; i++) {
            int j = lines[i].indexOf(":");
            if (j <= 0) continue;
            String key = lines[i].substring(0, j);
            String val = lines[i].substring(lines[i].indexOf(":") + 1);
            if (key.equals("world")) {
                String[] fields = CPort.split(val, ",");
                String worldKey = fields[0];
                CWorld w = CGame.getWorld(worldKey, true);
                w.setParam(fields);
                w.WorldLoadId = CPort.parseInt(fields[1]);
                CTemplate t = GetTemplateWorld(w.WorldLoadId, true);
                if (t != null)
                    w.create(t.getBinDescr());
            } else if (key.equals("objectLoadingAnimation")) {
                CGame.LoadingObjKind = CPort.parseInt(val);
                CGame.LoadingObj = CGame.createObj(CGame.getWorld("loading_bar"), 1, CGame.LoadingObjKind, 0, 0, 0);
            } else if (key.equals("LayerMove")) {
                String[] fields = CPort.split(val, ",");
                CWorld w = CGame.getWorld(fields[0], true);
                // A LayerMove line needs at least four fields, e.g. "LayerMove:sky,1,2,3"; shorter
                // ones are ignored, although the world is still created.
                if (fields.length > 3)
                    w.setLayerMove(CPort.parseInt(fields[1]), CPort.parseInt(fields[2]), CPort.parseInt(fields[3]));
            }

        }
        // The raw lines are also passed on whole, so keys not handled here can still be read
        // there.
        CPort.parseStartInfo(lines);
        CGame.setGameStatus(CGame.GAME_STATUS_WAIT_LOAD_WORLD);
        CGame.getWorld("mainmenu").loading = true;
    }

    public static void unloadTemplate() {

    }

    /**
     * Saves every object template flagged bNeedSave and returns how many were saved; a failure is
     * logged and the loop moves on to the next template.
     */
    public static int SaveTemplateObj() {
        int cnt = 0;
        Enumeration<CTemplate> sp = listObjTemplate.elements();
        while (sp.hasMoreElements()) {
            try {
                CTemplate temp = sp.nextElement();
                if (temp.bNeedSave) {
                    temp.SaveNew();
                    cnt++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cnt;
    }

    /**
     * Same as SaveTemplateObj, for view templates.
     */
    public static int SaveTemplateView() {
        int cnt = 0;
        Enumeration<CTemplate> sp = listViewTemplate.elements();
        while (sp.hasMoreElements()) {
            try {
                CTemplate temp = sp.nextElement();
                if (temp.bNeedSave) {
                    temp.SaveNew();
                    cnt++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cnt;
    }

    /**
     * Same as SaveTemplateObj, for image templates.
     */
    public static int SaveTemplateImage() {
        int cnt = 0;
        Enumeration<CTemplate> sp = listImagesTemplate.elements();
        while (sp.hasMoreElements()) {
            try {
                CTemplate temp = sp.nextElement();
                if (temp.bNeedSave) {
                    temp.SaveNew();
                    cnt++;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return cnt;

    }

    public static long TIME_SAVE = 0;

    /**
     * Without force, runs at most once every 10 seconds. Image, object and view templates are
     * saved between beginSave and endSave; sound and world templates are not saved here, and world
     * templates are saved as they arrive in parseAnswer.
     */
    public static void SaveAllData(boolean force) {

        if ((force) || (System.currentTimeMillis() - TIME_SAVE >= 10000)) {
            TIME_SAVE = System.currentTimeMillis();
            CDataManager.beginSave();
            SaveTemplateImage();
            SaveTemplateObj();
            SaveTemplateView();
            CDataManager.endSave();
            // Stamped again after saving, so the 10-second gap counts from the end of a save.
            TIME_SAVE = System.currentTimeMillis();
        }
    }


    public static void printImageList() {


    }

    /**
     * Counts image templates, not decoded images; returns 0 before the constructor has run.
     */
    public static int GetImageCount() {
        if (listImagesTemplate == null) return 0;
        return listImagesTemplate.size();
    }

    public static int GetImageSize() {
        return 0;
    }

    public static int GetTemplateSize() {
        return 0;
    }


    /**
     * The answer holds a count, then for each entry its type, id, size and data, followed by a
     * version for image, object and view entries; a world entry's version follows the world
     * rebuild, and sound entries have none. Getters are called with needload false so an answer
     * never queues new downloads. Image, object and view templates that are already loaded keep
     * their data, while sound templates are always overwritten.
     */
    public static void parseAnswer(CBinCmd cmd) {
        int count = cmd.parseNum();
        for (int i = 0; i < count; i++) {
            try {
                int type = cmd.parseNum();
                int id = cmd.parseNum();
                int size = cmd.parseNum();
                byte[] buf = new byte[size];
                cmd.parseMas(buf, 0, size);
                switch (type) {
                    case CTemplate.TYPE_IMAGE: {
                        int ver = cmd.parseNum();
                        CTemplate template = GetTemplateImage(id, false);
                        if (template == null) {
                            template = new CTemplate(CTemplate.TYPE_IMAGE, id);
                            AddTemplate(template);
                        }
                        if (!template.bLoad) {
                            template.Update(buf);
                            template.SetVersion(ver);

                        }
                        CGameImg img = listImages.get(id);
                        // Data also goes into an already decoded image, so images waiting on this
                        // template show up without another request.
                        if (img != null)
                            img.create(buf, true);
                    }
                    break;
                    case CTemplate.TYPE_OBJECT: {
                        int ver = cmd.parseNum();
                        CTemplate template = GetTemplateObj(id, false);
                        if (template == null) {
                            template = new CTemplate(CTemplate.TYPE_OBJECT, id);
                            AddTemplate(template);
                        }
                        if (!template.bLoad) {
                            template.Update(buf);
                            template.SetVersion(ver);
                        }
                    }
                    break;
                    case CTemplate.TYPE_SND: {
                        CTemplate template = GetTemplateSound(id, false);
                        if (template == null) {
                            template = new CTemplate(CTemplate.TYPE_SND, id);
                            AddTemplate(template);
                        }
                        template.Update(buf);
                    }
                    break;
                    case CTemplate.TYPE_VIEW: {
                        int ver = cmd.parseNum();
                        CTemplate template = GetTemplateView(id, false);
                        if (template == null) {
                            template = new CTemplate(CTemplate.TYPE_VIEW, id);
                            AddTemplate(template);
                        }
                        if (!template.bLoad) {
                            template.Update(buf);
                            template.SetVersion(ver);
                        }
                    }
                    break;
                    case CTemplate.TYPE_WORLD: {
                        // The world waiting on this load id is rebuilt right away, and its
                        // template is stored and saved immediately.
                        CWorld w = CGame.findWorldByLoadId(id);
                        if (w != null)
                            w.create(buf);
                        int ver = cmd.parseNum();
                        CTemplate template = new CTemplate(CTemplate.TYPE_WORLD, id, ver, buf);
                        AddTemplate(template);
                        template.SaveNew();
                        // Only the first world answer since start advances the game stage.
                        if (firstWorld) {
                            CGame.NextStage();
                            firstWorld = false;
                        }
                    }
                    break;

                }
            } catch (Exception ex) {
                // Any failure abandons the rest of the answer, including the version list, because
                // later fields could no longer be read in step.
                ex.printStackTrace();
                return;
            }
        }
        // image versions: reload textures that are outdated
        int n = cmd.parseNum();
        if (n > 0) {
            for (int i = 0; i < n; i++) {
                int id = cmd.parseNum();
                int ver = cmd.parseNum();
                CGameImg img = listImages.get(id);
                if (img != null && img.texture != null) {
                    if (img.ver != ver)
                        DownloadResource(CTemplate.KEY_IMG + id);

                }
            }
        }
    }

    public static Texture2D GetImage(String key) {
        Object obj = null;
        synchronized (listImagesTemplate) {
            obj = listImagesTemplate.get(key);
        }
        if (obj != null) return (Texture2D) obj;
        return null;
    }

    /**
     * Routes by type to the matching table, replacing any entry with the same id; null and unknown
     * types are ignored.
     */
    public static void AddTemplate(CTemplate template) {
        if (template == null) return;
        if (template.getType() == CTemplate.TYPE_IMAGE)
            listImagesTemplate.put(template.getId(), template);
        else if (template.getType() == CTemplate.TYPE_VIEW)
            listViewTemplate.put(template.getId(), template);
        else if (template.getType() == CTemplate.TYPE_OBJECT)
            listObjTemplate.put(template.getId(), template);
        else if (template.getType() == CTemplate.TYPE_SND)
            listSndTemplate.put(template.getId(), template);
        else if (template.getType() == CTemplate.TYPE_WORLD)
            listWorldTemplate.put(template.getId(), template);
    }

    public static long time123 = System.currentTimeMillis();

    /**
     * Asks for start info with partner, referrer, locale, version, screen size, device and project
     * name; user id and password are added only for a user id above 0. The reply reaches
     * parseStartInfo through processQuery.
     */
    public static void GetStartInfo() {
        HttpConnection http = new HttpConnection(CPort.SERVER_NAME_START + CPort.SCRIPT_NAME_START, CResManager.HTTP_START_INFO);
        http.addPostData("partId", CUserDataStorage.Partner);
        http.addPostData("refId", CUserDataStorage.Referrer);
        http.addPostData("lng", CMain.m_Locale);
        http.addPostData("ver", CPort.Version);
        http.addPostData("ScreenW", "" + CCanvas.SCREEN_GAME_W);
        http.addPostData("ScreenH", "" + CCanvas.SCREEN_GAME_H);
        http.addPostData("Device", "Android");
        http.addPostData("ProjectName", CPort.PROJECT_NAME);
        if (CGame.m_UserDataStorage.getUserId() > 0) {
            http.addPostData("userId", "" + CGame.m_UserDataStorage.getUserId());
            http.addPostData("pass", "" + CGame.m_UserDataStorage.getPassword());
        }
        http.post();
    }

    /**
     * A key that CPort.parseInt turns into a positive number is an image id, e.g. "15" gives
     * GetImage(15); any other key is treated as a browser image URL.
     */
    public static CGameImg GetResImages(String key) {
        if (CPort.parseInt(key) > 0)
            return GetImage(CPort.parseInt(key));
        else return GetBrowserImages(key);
    }

    /**
     * Creates the entry and starts its download only on the first request for a URL; processQuery
     * finds the same entry through the URL stored on the connection.
     */
    public static CGameImg GetBrowserImages(String imgUrl) {
        CGameImg img = listBrowserImages.get(imgUrl);
        if (img != null) return img;
        img = new CGameImg(imgUrl);
        listBrowserImages.put(imgUrl, img);
        DownloadImage(imgUrl, null);
        return img;
    }

    /**
     * Holds the listImages lock so two threads cannot both create the image for one id. A new
     * image is filled at once if its template is loaded; otherwise the template request queues a
     * download and parseAnswer fills the image later.
     */
    public static CGameImg GetImage(int id) {
        synchronized (listImages) {
            CGameImg img = listImages.get(id);
            if (img == null) {
                img = new CGameImg(id);
                listImages.put(id, img);
                CTemplate template = GetTemplateImage(id, true);
                if (template.bLoad)
                    img.create(template.getBinDescr(), true);
            }
            return img;
        }
    }

    public static int getQueryCount() {
        return 0;
    }

    /**
     * A given connection is posted as it is. Otherwise the URL gets page parameters and is
     * prefixed with the index server and script, unless it already starts with the index server.
     */
    public static void DownloadPage(String url, HttpConnection http) {
        if (http == null) {
            url = getCorrectUrl(url, HTTP_PAGE);
            if (url.startsWith(CPort.SERVER_NAME_INDEX))
                http = new HttpConnection(url, HTTP_PAGE);
            else
                http = new HttpConnection(CPort.SERVER_NAME_INDEX + CPort.SCRIPT_NAME_INDEX + url, HTTP_PAGE);
        }
        http.post();
    }

    public static void DownloadImage(String url, HttpConnection http) {
        if (http == null) {
            url = getCorrectUrl(url, HTTP_IMAGE);
            http = new HttpConnection(CPort.SERVER_NAME_IMAGE + CPort.SCRIPT_NAME_IMAGE + url, HTTP_IMAGE);
        }
        // Set even for a given connection, because processQuery looks the browser image up by this
        // URL.
        http.mImageUrl = url;
        http.post();
    }


    /**
     * Page responses of 5 characters or fewer are ignored, and image data is applied only when
     * both the entry and the bytes are present.
     */
    public static void processQuery(HttpConnection http) {
        if (http.mType == CResManager.HTTP_START_INFO) {
            parseStartInfo(http.getStringResponse());
            // parseStartInfo has already advanced the stage once, so a start-info reply advances
            // it twice.
            CGame.NextStage();
        } else if (http.mType == CResManager.HTTP_RESOURCE) {
            CBinCmd cmd = new CBinCmd();
            cmd.create(http.getByteResponse());
            parseAnswer(cmd);
        } else if (http.mType == CResManager.HTTP_PAGE) {
            String s = http.getStringResponse();
            if (s != null && s.length() > 5)
                CControl.ShowBrowserPage(s);
        } else if (http.mType == CResManager.HTTP_IMAGE) {
            CGameImg img = CResManager.GetBrowserImages(http.mImageUrl);
            byte[] data = http.getByteResponse();
            if ((img != null) && (data != null))
                img.create(data, true);

        }

    }

    public static boolean firstWorld = true;

    /**
     * Posts the bytes as JPEG data under param to the index script; the reply is handled as a
     * page.
     */
    public static void SendPhoto(String url,
                                 String param, byte[] mas) {
        url = getCorrectUrl(url, HTTP_PAGE);
        HttpConnection http = new HttpConnection(CPort.SERVER_NAME_INDEX + CPort.SCRIPT_NAME_INDEX + url, HTTP_PAGE);
        http.addJPGData(param, mas);
        http.post();

    }


    /**
     * Splits data on '&' and each pair at the first '=', so "a=1&b=x=y&c" posts a as 1, b as x=y
     * and c as an empty value.
     */
    public static void PostV2(String url,
                              String data) {
        url = getCorrectUrl(url, HTTP_PAGE);
        HttpConnection http = new HttpConnection(CPort.SERVER_NAME_INDEX + CPort.SCRIPT_NAME_INDEX + url, HTTP_PAGE);
        String[] values = data.split("&");
        for (int i = 0, ii = values.length; i < ii; i++) {
            String[] keyval = values[i].split("=", 2);
            if (keyval.length == 1) {
                http.addPostData(keyval[0], "");
            } else if (keyval.length == 2) {
                http.addPostData(keyval[0], keyval[1]);
            }
        }
        http.post();
    }
}
