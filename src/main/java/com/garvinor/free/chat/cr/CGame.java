/*
 * Acts as the central static controller of the client. It keeps named worlds (screens) in a
 * Hashtable, tracks game state as bit flags, queues incoming binary commands in a ring buffer and
 * builds outgoing binary commands. Each tick, LogicStep runs the resource manager, drains queued
 * commands through readCmd into the parseCmd* handlers, and advances the status flow in
 * GameStatusUpdate: start play, connect, key, auth, loading, game world. It then steps the
 * button-sequence game and ticks every world. The screen stack is reached through curScreen with
 * popupScreen/hidePopup, and init must run first because most methods read Worlds.
 */
package com.garvinor.free.chat.cr;

import android.os.Build;
import android.util.Log;

import com.garvinor.free.chat.R;
import com.garvinor.free.chat.browser.VBrowser;
import com.garvinor.free.chat.browser.VTextBoxHandler;
import com.garvinor.free.chat.chat.CGameChat;
import com.garvinor.free.chat.config.CConfig;
import com.garvinor.free.chat.gl.CAtlas;
import com.garvinor.free.chat.gl.GameRenderer;
import com.garvinor.free.chat.gl.Texture2D;
import com.garvinor.free.chat.world.CGameObj;
import com.garvinor.free.chat.world.CGameView;
import com.garvinor.free.chat.world.CTemplate;
import com.garvinor.free.chat.world.CWorld;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Static state serves the whole client; the instance is needed only for init, LogicStep, text-box
 * callbacks and SendMovePlayer. As a VTextBoxHandler, it gets text-box results back through
 * TextBoxClose and TextBoxCancel.
 */
public class CGame implements VTextBoxHandler {

    /**
     * Filled by init, and grown by getWorld(key, true) and addObjToWorld. Until init runs it is
     * null, so getWorld(key) returns null.
     */
    public static Hashtable<String, CWorld> Worlds;  //все миры
    /**
     * Only used as the initial capacity of the Hashtable in init; the table still grows as worlds
     * are added.
     */
    public static int WORLD_COUNT = 0;
    /**
     * Name of the world that incoming object commands (add, move, delete, properties) act on.
     * CMD_RE_SET_ACTIVE_WORLD replaces it with any string the server sends.
     */
    public static String CurrentWorldKey = "game"; //

    public static final String WORLD_LOGO = "logo";
    public static final String WORLD_GAME = "game";
    public static final String WORLD_MENU_MAIN = "mainmenu";
    public static final String WORLD_LOADING = "loading";
    public static final String WORLD_LOADING_BAR = "loading_bar";
    public static final String WORLD_BROWSER = "br";
    public static final String WORLD_MS = "multiselect";

    public static CGameObj LoadingPosObj = null;
    /**
     * Stays -1 until OnStartLoading sets it to 0 at the start of a loading phase.
     */
    public static int LoadingProcent = -1;
    public static int LoadingTextColor = -1; //цвет текста, по умолчанию белый

    /**
     * Set from the game world's object count when the server reports loading finished; reset to 0
     * together with LoadingObjComplete when a new loading phase starts.
     */
    public static int LoadingObjNeed = 0;
    public static int LoadingObjComplete = 0;

    /**
     * -1 means no server text request is open. A CMD_REQUEST_TEXT sets it to the request id, which
     * is echoed back in the CMD_RE_REQUEST_TEXT reply and then reset.
     */
    private static int TextRequestIdent = -1; //уникальный номер запроса ввода текста


    //состояния подключения
    public static int ConnectStage = 0;
    //количество состояний для инициализации
    public static int ConnectStageTotal = 10;

    /**
     * Becomes true only after a successful CMD_RE_AUTH reply with a non-negative object id.
     */
    public static boolean hasAuth = false;

    /**
     * Top of the screen stack. popupScreen and hidePopup return the new top, so every stack change
     * must be assigned back here.
     */
    public static CScreen curScreen;

    /**
     * Guards loadAllImage so the logo is attempted once. The flag is set even when the texture
     * load throws.
     */
    public static boolean LoadedLogo = false;
    public static boolean LoadedChatBg = true;
    public static Texture2D TextureLogo;


    //---------- данные пользователя -------------------
    public static CDataManager m_DataManager;
    public static CResManager m_ResManager;
    public static CUserDataStorage m_UserDataStorage;


    //===============================================

    //------------------------
    //события объекта
    public static final int EVENT_ON_SELECT = 0;
    /**
     * Event ids index EventList, so each id must match the position of its name there.
     */
    public static final int EVENT_ON_CHOOSE = 1;    //объект установлен в бар
    public static final int EVENT_ON_STARTMOVE = 2;  //при начале движения
    public static final int EVENT_ON_STOP = 3;  //при остановке
    public static final int EVENT_ON_FIRE = 4;  //после выстрела
    public static final int EVENT_ON_SHOW = 5;  //в момент когда становится видим (любым)
    public static final int EVENT_ON_HIDE = 6;  //в момент когда становится не видим
    /**
     * Equals the number of names in EventList (7).
     */
    public static final int EVENT_COUNT = 7;

    /**
     * Order follows the EVENT_ON_* ids 0..6, so getActionForEvent can pair an id with its name.
     */
    public static String EventList[] = new String[]{"OnSelect", "OnChoose", "OnStartMove", "OnStop", "OnFire", "OnShow", "OnHide"};
    //============================================================================

    public static final int MENU_ACTION_START_GAME = 1;
    public static final int MENU_ACTION_START_NEW_GAME = 2;
    public static final int MENU_ACTION_EXIT = 3;
    public static final int MENU_ACTION_GAME = 4;
    public static final int MENU_ACTION_GAME_BROWSER = 5;
    public static final int MENU_ACTION_GAME_EXIT = 6;

    public static final int STATE_BROWSER = 1;
    /**
     * Sub-state codes restart at 1 inside each STATE_* group, so a value only has meaning together
     * with its group.
     */
    public static final int STATE_BROWSER_ON_OPEN = 1;
    public static final int STATE_BROWSER_ON_CLOSE = 2;
    public static final int STATE_BROWSER_ON_SELECT = 3;
    public static final int STATE_MENU_ACTION = 2;
    public static final int STATE_INPUT_TEXT = 3;
    public static final int STATE_INPUT_TEXT_START = 1;
    public static final int STATE_INPUT_TEXT_END = 2;
    public static final int STATE_INPUT_TEXT_REQ = 4;

    //===============================================================================
    private static int GameStatus = 0;
    /**
     * Zero has no bit, so checkGameStatus(GAME_STATUS_NOTHING) always returns 0 and this value
     * cannot be tested for.
     */
    public static int GAME_STATUS_NOTHING = 0;
    public static int GAME_STATUS_SEND_REGISTER = 1;
    public static int GAME_STATUS_WAIT_REGISTER = 2;
    public static int GAME_STATUS_SEND_AUTH = 4;
    public static int GAME_STATUS_WAIT_AUTH = 8;
    public static int GAME_STATUS_PLAY = 16;
    public static int GAME_STATUS_NEED_CONNECT = 32;
    public static int GAME_STATUS_LOADING = 64;
    public static int GAME_STATUS_SHOW_MENU = 128;
    public static int GAME_STATUS_NEED_REGISTER = 256;
    public static int GAME_STATUS_NEED_SEND_END_LOADING = 512;
    public static int GAME_STATUS_WAIT_KEY = 1024;
    public static int GAME_STATUS_NEED_GET_START_INFO = 2048;
    public static int GAME_STATUS_NEED_UPDATE_CLIENT = 4096;
    public static int GAME_STATUS_WAIT_START_INFO = 8192;
    public static int GAME_STATUS_MAIN_MENU_READY = 16384;
    public static int GAME_STATUS_WAIT_LOAD_WORLD = 65536;
    public static int GAME_STATUS_SHOW_LOGO = 131072;
    public static int GAME_STATUS_START_PLAY = 524288;

    //================================
    public static int GLTaskCount = 0; //текущее количество задач на загрузку графики
    /**
     * Result of the game world's checkAllLoadImage during loading. Nonzero keeps loading open and
     * starts the 200-second reload timer.
     */
    public static int GLLoadImage = 0; //cостояние заграузки изображений
    //============================================


    public static void NextStage() {
        // Counts start-up progress towards ConnectStageTotal. init advances it three times and
        // OnStart once.
        ConnectStage++;
    }

    /**
     * A null key falls back to the game world. The null check on Worlds makes this overload usable
     * before init.
     */
    public static CWorld getWorld(final String key) {
        final String s = (key == null) ? "game" : key;
        return (Worlds == null) ? null : Worlds.get(s);
    }

    /**
     * With createIfNull, an unknown key gets a new world registered under it; without it, the
     * result is null. Unlike the other overload this one needs Worlds to be initialised and does
     * not map a null key.
     */
    public static CWorld getWorld(String key, boolean createIfNull) {
        CWorld w = Worlds.get(key);
        if (w == null) {
            if (createIfNull) {
                w = new CWorld(key);
                Worlds.put(key, w);
            }
        }
        return w;
    }

    /**
     * Registers six worlds, sets their full-screen flags and WorldType codes, and shows the logo
     * world first. It then builds user storage, data manager and resource manager in that order,
     * advancing ConnectStage after each one.
     */
    public void init() {
        Worlds = new Hashtable<>(WORLD_COUNT);
        Worlds.put(WORLD_GAME, new CWorld(WORLD_GAME));
        Worlds.put(WORLD_LOGO, new CWorld(WORLD_LOGO));
        Worlds.put(WORLD_MENU_MAIN, new CWorld(WORLD_MENU_MAIN));
        Worlds.put(WORLD_LOADING, new CWorld(WORLD_LOADING));
        Worlds.put(WORLD_MS, new CWorld(WORLD_MS));
        Worlds.put(WORLD_LOADING_BAR, new CWorld(WORLD_LOADING_BAR));

        getWorld(WORLD_GAME).bFullScreen = true;
        getWorld(WORLD_MENU_MAIN).bFullScreen = true;

        // WorldType codes 1, 2 and 3 go to logo, loading and multiselect; the game and main menu
        // worlds keep their default.
        getWorld(WORLD_LOGO).WorldType = 1;
        getWorld(WORLD_LOGO).bFullScreen = true;

        getWorld(WORLD_LOADING).WorldType = 2;
        getWorld(WORLD_LOADING).bFullScreen = true;

        getWorld(WORLD_MS).WorldType = 3;

        // The logo world is the first screen, which GameStatusUpdate later covers with loading and
        // then the main menu.
        curScreen = getWorld(WORLD_LOGO);

        m_UserDataStorage = new CUserDataStorage();
        NextStage();

        // Needs the application context, so CRApplication.context must be set before init runs.
        m_DataManager = new CDataManager(CRApplication.context); //подгружаем данные
        NextStage();

        m_ResManager = new CResManager();
        NextStage();
    }

    /**
     * Hundredths of a second since CMain.TimeStart, wrapped into 0..8127. For example, 123456 ms
     * elapsed gives 12345, and 12345 % 8128 = 4217; move and ping packets carry this value.
     */
    public static int getCurTime() {
        return (int) (((System.currentTimeMillis() - CMain.TimeStart) / 10) % 8128);
    }

    //===========================================================
    public static void loadAllImage() {
        if (!LoadedLogo) {
            try {
                int id = R.drawable.logo;
                if (CConfig.MYConfig.isPW()) {
                    id = R.drawable.logo_big;
                    // Both sides must fit for a smaller logo. For example, 240x400 fails the first
                    // test because 400 > 320, passes the second and gets the medium logo.
                    if ((CCanvas.SCREEN_REAL_W <= 240) && (CCanvas.SCREEN_REAL_H <= 320))
                        id = R.drawable.logo_small;
                    else if ((CCanvas.SCREEN_REAL_W <= 320) && (CCanvas.SCREEN_REAL_H <= 480))
                        id = R.drawable.logo_med;
                }
                // Builds the texture on GameRenderer.gl, so that GL handle must already exist when
                // this runs.
                TextureLogo = new Texture2D(GameRenderer.gl, CRApplication.context, id);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            LoadedLogo = true;
        }
    }

    /**
     * Maps one key/value setting onto user storage and saves after each change. Unknown keys are
     * ignored; for music and sound, only the exact value "on" enables, and any other value
     * disables.
     */
    public void processData(final String key, final String val) {
        if (key.equals("userid")) {
            m_UserDataStorage.setUserId(CPort.parseInt(val));
            m_UserDataStorage.Save();
        } else if (key.equals("pass")) {
            m_UserDataStorage.setPass(val);
            m_UserDataStorage.Save();
        } else if (key.equals("music")) {
            m_UserDataStorage.setMusic(val.equals("on"));
            m_UserDataStorage.Save();
        } else if (key.equals("sound")) {
            m_UserDataStorage.setSound(val.equals("on"));
            m_UserDataStorage.Save();
        }
    }

    //инициализация пользователя
    public boolean OnStart() {
        CResManager.GetStartInfo();
        NextStage();
        return true;
    }


    //=========================================================
    public static final void SetPostDisposition(ByteArrayOutputStream m_PostData, String delimiter, String name, String value) {
        addParam(m_PostData, delimiter, name, value);
    }

    /**
     * Appends one multipart/form-data part: a boundary line "--" plus delimiter, the
     * content-disposition header, a blank line, the value bytes from CSocket.stringToByteArray,
     * and a CRLF. For delimiter X, name uid and value 7 it writes --X, the header line with
     * name="uid", an empty line, then 7. The closing --X-- boundary is not written here.
     */
    public static final void addParam(final ByteArrayOutputStream m_PostData, final String m_Delimiter, final String name, final String value) {
        final String header = "--" + m_Delimiter + "\r\ncontent-disposition: form-data; name=\"" + name + "\"\r\n\r\n";
        try {
            // The header uses the platform default charset, while the value goes through CSocket's
            // conversion. Any exception is printed and swallowed, so a part can be left half
            // written.
            m_PostData.write(header.getBytes());
            m_PostData.write(CSocket.stringToByteArray(value));
            m_PostData.write("\r\n".getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void ShowMainMenu() {
    }


    //основная логика
    public void LogicStep() {
        if (m_ResManager != null) m_ResManager.run();
        // Capping the commands per tick keeps a burst of server traffic from stalling a frame; the
        // remaining commands wait in the ring buffer for the next tick.
        parseCmd(100);
        GameStatusUpdate();
        GAUpdateStatus();

        // Tracks whether curScreen is one of the registered worlds, so it is not ticked twice.
        boolean bFindSelScreen = false;
        for (Enumeration<CWorld> sp = Worlds.elements(); sp.hasMoreElements(); ) {
            final CWorld w = sp.nextElement();
            if (curScreen == w) {
                bFindSelScreen = true;
            }
            w.doit();
        }

        if (curScreen != null) {
            // A current screen that is not in Worlds still gets its doit call once per tick.
            if (!bFindSelScreen) curScreen.doit();
        }

        CGameChat.checkAvatars();
        CGameChat.checkSmiles();
    }

    @Override
    public void TextBoxClose(String text) {
        onSetText(text);
    }

    @Override
    public void TextBoxCancel() {
        if (TextRequestIdent >= 0) {
            //команда отмена
            TextRequestIdent = -1;
        }
    }

    /**
     * Routes entered text. With a server request open it becomes the CMD_RE_REQUEST_TEXT reply.
     * Otherwise it is sent as chat and echoed into the game world's chat when that chat's
     * m_sendSelf is positive.
     */
    public void onSetText(String s) {
        if (TextRequestIdent >= 0) {
            SendCommand(CListen.CONNECT_TCP_BINARY, CMD_RE_REQUEST_TEXT, s);
            // Cleared only after SendCommand, because SendCommand writes TextRequestIdent into the
            // reply packet.
            TextRequestIdent = -1;
        } else {
            SendCommand(CListen.CONNECT_TCP_BINARY, CMD_CHAT, s);
            CGameChat chat = getWorld(CGame.WORLD_GAME).getChatObj();
            if (chat != null) {
                if (chat.m_sendSelf > 0) {
                    chat.addMy(CGameChat.MyNick, s);
                }
            }
        }

    }

    //перейти к игровому процессу
    public static void Play() {
        setGameStatus(GAME_STATUS_START_PLAY);
    }

    public static void Reconnect() {
        // The error dialog's flag is cleared so that a failure of the new try shows its dialog.
        MainActivity.bShowErrMessage = false;
        setGameStatus(GAME_STATUS_START_PLAY);
    }

    /**
     * Resizes every world, then tells the server the new game area once a current screen exists.
     * Before init it returns at once.
     */
    public static void onChangeScreenSize(final int w, final int h) {
        if (Worlds == null) return;
        final Enumeration<CWorld> sp = Worlds.elements();
        while (sp.hasMoreElements()) {
            final CWorld world = sp.nextElement();
            world.changeScreenSize(w, h);
        }

        if (curScreen != null) {
            // The packet carries CCanvas.SCREEN_GAME_W/H, not the w and h passed in.
            SendCommand(CListen.CONNECT_TCP_BINARY, CMD_RE_CHANGE_SCREEN, 0, null);
        }
    }

    //нажатие на браузере
    public static void OnAction(String action, String param, VBrowser browser, Object obj) {
        if (action.startsWith("hide") || action.startsWith("photo") || action.startsWith("nocache")) {
            //ничего не делаем
        } else if (action.startsWith("update_client")) {
            CPort.runLink(param);
        } else if (action.equals("Play")) {
            Play();
        } else if (action.equals("sms")) {
            //ничего не делаем
        } else if (action.equals("Close")) {
            VBrowser.Close(browser);
        }
    }

    /**
     * Resolves a tap on a menu object and returns whether it counts as handled. It checks, in
     * order: objects with a parent menu, button-sequence buttons whose m_Special starts with "ga",
     * then the object's select action or special tag.
     */
    public static boolean onMenuAction(CGameObj obj) {
        boolean bRun = false;
        if (obj.parentMenuObj != null) {
            // In the isPW config, an item from CPort.MSObjMoveMS moves the game world's active
            // object to the current path position, and the multiselect popup closes if it is on
            // top.
            if (CConfig.MYConfig.isPW() && (obj.parentMenuObj == CPort.MSObjMoveMS)) {
                if (CGame.getWorld(CGame.WORLD_GAME).m_Path != null) {
                    CGame.getWorld(CGame.WORLD_GAME).MoveActiveObj(CGame.getWorld(CGame.WORLD_GAME).m_Path.getPosX(), CGame.getWorld(CGame.WORLD_GAME).m_Path.getPosY());
                }
                if (curScreen == getWorld(WORLD_MS)) {
                    curScreen = curScreen.hidePopup();
                }
                bRun = true;
            } else {
                // Closes the popup and handles the parent item instead. The recursion climbs
                // nested menus until it reaches an object without parentMenuObj.
                curScreen = curScreen.hidePopup();
                bRun = onMenuAction(obj.parentMenuObj);
            }
        } else if ((obj.ObjProperty != null) && (obj.ObjProperty.m_Special != null) && (obj.ObjProperty.m_Special.startsWith("ga"))) {
            // GASelObj only reacts while a sequence step is waiting for a press; other taps are
            // ignored there.
            GASelObj(obj);
            bRun = true;

        } else {
            if (obj.getSelAction() != null) {
                String action = obj.getSelAction();
                // The world's ParentObjCustom is appended to the address. For example, an action
                // a=profile&id= in a world whose ParentObjCustom is 42 opens a=profile&id=42.
                if (action.startsWith("a=")) {
                    //слайдер всегда не запускает браузер
                    if (obj.ObjProperty.SlideSize == 0) {
                        String dop = "";
                        if (obj.getWorld() != null) dop = obj.getWorld().ParentObjCustom;
                        // With no main browser this returns false straight away, so the server
                        // notify, Close handling and OnSelect event below are skipped.
                        if (CControl.getMainBrowser() == null) return false;
                        CControl.getMainBrowser().GotoAddress(action + dop);
                        bRun = true;
                    }
                } else if (action.startsWith("camera")) {
                    // Direction codes passed to findSelectObject: cameraD 0, cameraU 1, cameraR 2,
                    // cameraL 3, measured from the tapped object set as SelObj.
                    CWorld w = obj.m_MyWorld;
                    if (w != null) {
                        w.SelObj = obj;
                        if (action.equals("cameraL")) w.findSelectObject(3);
                        else if (action.equals("cameraR"))
                            w.findSelectObject(2);
                        else if (action.equals("cameraU"))
                            w.findSelectObject(1);
                        else if (action.equals("cameraD"))
                            w.findSelectObject(0);
                    }
                } else if (action.equals("ChatTo2")) {
                    // The nick comes from the label stored when this popup world was opened by
                    // ShowWorld. It is written into the game world's chat input.
                    String nick = obj.getWorld().ParentObjLabel;
                    CWorld w = getWorld(CGame.CurrentWorldKey);
                    if (w != null && CGame.getWorld(CGame.WORLD_GAME).getChatObj() != null) {
                        CGame.getWorld(CGame.WORLD_GAME).getChatObj().Write(nick);
                    }
                } else if (action.equals("ChatToggle")) {
                    //ничего не делаем
                } else if (action.equals("ChatWrite")) {
                    if (CGame.getWorld(CGame.WORLD_GAME).getChatObj() != null)
                        CGame.getWorld(CGame.WORLD_GAME).getChatObj().Write(null);
                } else if (action.equals("ChatProfile")) {
                    //ничего не делаем
                } else if (action.equals("Play")) {
                    Play();
                    // Play reports false, unlike the other handled actions.
                    bRun = false;
                } else if (action.equals("Exit")) {
                    ExitGame();
                    bRun = true;
                } else if (action.startsWith("ShowWorld")) {
                    // substring(10) skips "ShowWorld" plus one separator character. For example,
                    // ShowWorld:usermenu,5 gives usermenu,5, which the comma cut below turns into
                    // usermenu.
                    String w_name = action.substring(10);
                    // indexOf must be above 0, so a name that starts with a comma is not cut.
                    if (w_name.indexOf(",") > 0) //отрезаем весь хлам, если он есть
                    {
                        w_name = w_name.substring(0, w_name.indexOf(","));
                    }

                    if (w_name.equals("usermenu")) {
                        // Only objects with id up to 1000000 open the profile. Custom property 2
                        // is the nick and property 4 is parsed as an int, so a non-numeric
                        // property 4 throws here.
                        if (obj.m_Id <= 1000000) {
                            CGameChat.Instance.fillUserProfile(obj.getCustomproperty(2), null, Integer.parseInt(obj.getCustomproperty(4)));
                            // The panel is a view: it opens on the UI thread.
                            MainActivity.Instance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    CGameChat.Instance.setProfileOpened(true, true);
                                }
                            });
                        }

                        // Returns before the server notification, Close handling and OnSelect
                        // event that other actions reach.
                        return true;
                    }

                    // An unknown world name shows nothing but still reports the tap as handled.
                    CWorld w = getWorld(w_name);
                    if (w != null) {
                        w.ParentObjCustom = obj.getCustomproperty(4); //тут id
                        w.ParentObjLabel = obj.getCustomproperty(2); //ник игрока
                        curScreen = curScreen.popupScreen(w);
                    }
                    bRun = true;
                } else if (action.startsWith("ShowVideo")) {
                    // Same 10-character skip as ShowWorld, covering "ShowVideo" and one separator.
                    String s = action.substring(10);
                    obj.AddVideo(s);
                }
            } else if ((obj.ObjProperty != null) && (obj.ObjProperty.m_Special != null)) {
                // Objects without a select action can carry a special tag: actionbg makes the game
                // world's active object fire, actionselect moves to the next menu entry.
                if (obj.ObjProperty.m_Special.equals("actionbg")) {
                    getWorld(CGame.WORLD_GAME).Fire(getWorld(CGame.WORLD_GAME).GetActiveObj(), false);
                }
                if (obj.ObjProperty.m_Special.equals("actionselect")) {
                    getWorld(CGame.WORLD_GAME).selNextMenu();
                }
            } else if (obj.MenuStr != null) {
                // Objects with a menu string fire themselves in the game world.
                getWorld(CGame.WORLD_GAME).Fire(obj, true);
                bRun = true;
            } else {
                bRun = true;
            }

            // Every tap that reaches this point is reported to the server with zero offset; slider
            // objects only have their acceleration reset.
            onSelectObject(obj, 0, 0); //передаем обработку на сервер
            final String actionProp = obj.getSelActionProperty();
            if (actionProp != null) {
                // A Close property removes the object's own world: a pop when it is on top,
                // otherwise hideScreen takes it out of the stack below.
                if (actionProp.equals("Close")) {
                    if (curScreen == obj.m_MyWorld) //убираем этот экран
                    {
                        // hidePopup returns null when there is nothing under the current screen,
                        // and then the current screen stays.
                        final CScreen s = curScreen.hidePopup();
                        if (s != null) curScreen = s;
                    } else {
                        curScreen.hideScreen(obj.m_MyWorld);
                    }

                }
            }

            OnEvent(obj, CGame.EVENT_ON_SELECT);
        }

        return bRun;
    }

    /**
     * Looks up the object's script for the event and runs it through runCmd.
     */
    public static void OnEvent(final CGameObj obj, final int event_id) {
        final String s = obj.getActionForEvent(event_id);
        runCmd(s);
    }

    /**
     * Only Sound=<id> acts: for example, Sound=12 splits at "=" into 12 and plays sound 12. A null
     * script and other texts are ignored; StopSound does not start with Sound, so the first branch
     * skips it.
     */
    public static void runCmd(final String s) {
        if (s != null) {
            if (s.startsWith("Sound")) {
                final int soundId = CPort.parseInt(CPort.split(s, "=")[1]);
                m_ResManager.PlaySound(soundId);
            }
            if (s.startsWith("StopSound")) {
                //остановка звука не обрабатывается
            }
        }
    }

    /**
     * Builds a move or fire packet that starts with the player id, marks the buffer with savePos,
     * then adds the command id and its fields. It is sent only when the player id is positive and
     * CListen.bUseUdp is on. Any other cmdID gets just the id header.
     */
    public static void SendByUdp(final int cmdID, final int param, final String dopParam) {
        final CBinCmd cmd = new CBinCmd();
        cmd.create(50);
        int x = 0;
        int y = 0;
        int ux = 0;
        int uy = 0;
        int ax = 0;
        int ay = 0;
        final CGameObj player = getWorld(WORLD_GAME).GetActiveObj();
        if (player != null) {
            x = player.getPosX();
            y = player.getPosY();
            ux = player.getAimX();
            uy = player.getAimY();
            // Acceleration floats are scaled by 100 into ints, so 0.25 is sent as 25 and fractions
            // below 0.01 are lost.
            ax = (int) (player.getAx() * 100);
            ay = (int) (player.getAy() * 100);
        }

        if (getWorld(WORLD_GAME).getPlayerId() > 0) {
            cmd.writeNum(getWorld(WORLD_GAME).getPlayerId());
            cmd.m_Source = CListen.CONNECT_TCP_BINARY;
            cmd.savePos();

            cmd.writeNum(cmdID);
            switch (cmdID) {
                case CMD_MOVE: //cmd = 6
                    cmd.writeNumScale(x);
                    cmd.writeNumScale(y);

                    cmd.writeNumScale(ux);
                    cmd.writeNumScale(uy);

                    cmd.writeNumScale(ax);
                    cmd.writeNumScale(ay);

                    // The move packet carries getCurTime, the same wrapped hundredths-of-second
                    // clock used in TCP moves and pings.
                    cmd.writeNum(getCurTime());
                    break;
                case CMD_FIRE: //cmd= 7
                    cmd.writeNum(param);

                    cmd.writeNumScale(x);
                    cmd.writeNumScale(y);

                    cmd.writeNumScale(ux);
                    cmd.writeNumScale(uy);

                    cmd.writeString(dopParam);
                    break;
            }

            if (CListen.bUseUdp) {
                cmd.setSize();
                CMain.netListener.WriteNow(CListen.CONNECT_UDP, cmd);
            }
        }
    }

    /**
     * A slider only stops locally by zeroing its acceleration. Any other object is reported with
     * CMD_SELECT_OBJECT: id, position plus offset, and world name, written at once over TCP. The
     * object's world must be set, since its Name is read.
     */
    public static void onSelectObject(final CGameObj obj, final int dx, final int dy) {
        if (obj != null) {

            if ((obj.ObjProperty != null) && (obj.ObjProperty.SlideSize > 0)) {
                //ну нажали на слайдер...
                obj.setAx(0.0f, false);
                obj.setAy(0.0f, false);
            } else {
                final CBinCmd cmd = new CBinCmd();
                cmd.create(30);
                cmd.writeNum(CMD_SELECT_OBJECT);
                cmd.writeNum(obj.m_Id);
                cmd.writeNumScale(obj.m_X + dx);
                cmd.writeNumScale(obj.m_Y + dy);
                cmd.writeString(obj.getWorld().Name);
                cmd.setSize();
                CMain.netListener.WriteNow(CListen.CONNECT_TCP_BINARY, cmd);
            }
        }
    }

    /**
     * Sends the active player's position and speed. dt is 0, so x and y equal the current
     * position. Speeds are multiplied by 100, so a speed of 3 is sent as 300; both acceleration
     * fields are sent as 0.
     */
    public void SendMovePlayer(final byte con_type) {
        final CGameObj player = getWorld(CGame.WORLD_GAME).GetActiveObj();
        if (player != null) {
            final CBinCmd cmd = new CBinCmd();
            cmd.create(50);
            final float dt = 0.0f;

            final int x = player.getPosX() + (int) (player.m_SpeedX * dt);
            final int y = player.getPosY() + (int) (player.m_SpeedY * dt);
            final int ux = player.getSpeedX() * 100;
            final int uy = player.getSpeedY() * 100;

            // UDP packets start with the player's own m_Id and a savePos mark, matching the layout
            // of SendByUdp.
            if (con_type == CListen.CONNECT_UDP) {
                cmd.writeNum(player.m_Id);
                cmd.savePos();
            }
            cmd.writeNum(CMD_MOVE);
            cmd.writeNumScale(x);
            cmd.writeNumScale(y);
            cmd.writeNumScale(ux);
            cmd.writeNumScale(uy);
            cmd.writeNumScale(0);
            cmd.writeNumScale(0); // добавляем ускорение
            cmd.writeNum(getCurTime());
            cmd.setSize();
            CMain.netListener.WriteNow(con_type, cmd);
        }
    }

    //вызов выхода из игры
    public static void ExitGame() {
        Log.v("SPEEDFPS", " RUN EXIT GAME");

        getWorld(CGame.WORLD_GAME).RemoveAllObj();
        delGameStatus(CGame.GAME_STATUS_PLAY);
        MainActivity.Instance.returnHandler().sendEmptyMessage(1);
    }

    //game_status
    public static void setGameStatus(final int st) {
        GameStatus |= st;
    }

    /**
     * Clears only the given bits. For example, 12 with 4 removed gives 8.
     */
    public static void delGameStatus(final int st) {
        GameStatus = GameStatus & (~st);
    }

    /**
     * Returns the masked bits, so callers test the result against 0.
     */
    public static int checkGameStatus(final int st) {
        return GameStatus & st;
    }


    /**
     * Returns the first world whose WorldLoadId matches, in Hashtable order, or null if none does.
     */
    public static CWorld findWorldByLoadId(final int id) {
        for (Enumeration<CWorld> sp = Worlds.elements(); sp.hasMoreElements(); ) {
            final CWorld w = sp.nextElement();
            if (w.WorldLoadId == id) {
                return w;
            }
        }
        return null;
    }

    /**
     * The state machine for one tick. Each block tests its own flags, so several transitions can
     * happen in the same call.
     */
    public void GameStatusUpdate() {
        // The start-info request waits until the logo has been up for 500 ms. Clearing the flag
        // first makes OnStart run only once.
        if ((checkGameStatus(GAME_STATUS_SHOW_LOGO) != 0) && (System.currentTimeMillis() > CMain.TimeStart + 500)) {
            if (checkGameStatus(GAME_STATUS_NEED_GET_START_INFO) != 0) {
                delGameStatus(GAME_STATUS_NEED_GET_START_INFO);
                OnStart();
            }
        }

        // START_PLAY closes the top popup, shows the loading screen, opens the connection and
        // hands over to SEND_AUTH.
        if (checkGameStatus(GAME_STATUS_START_PLAY) != 0) {
            final CScreen s = curScreen.hidePopup();
            if (s != null) curScreen = s; // null: it was the only screen, which stays
            curScreen = curScreen.popupScreen(getWorld(WORLD_LOADING));
            CMain.connect();
            delGameStatus(GAME_STATUS_START_PLAY);
            setGameStatus(GAME_STATUS_SEND_AUTH);
        }

        //================ждем загрузки игровых картинок===============================
        if ((checkGameStatus(GAME_STATUS_WAIT_LOAD_WORLD) != 0)) {
            boolean bReady = true;
            // The loop stops at the first world that is not ready.
            for (final Enumeration<CWorld> sp = Worlds.elements(); sp.hasMoreElements() && bReady; ) {
                final CWorld w = sp.nextElement();
                if (!w.isReady()) bReady = false;
            }
            //меню требует обязательно наличие элементов
            if (getWorld(WORLD_MENU_MAIN) != null) {
                if (getWorld(WORLD_MENU_MAIN).listObjs.size() == 0) bReady = false;
            }
            if (bReady) {
                CResManager.SaveAllData(true); //сохраняем полученную графику
                CResManager.unloadTemplate(); //сохраняем данные (память освобождается)
                curScreen = curScreen.popupScreen(getWorld(WORLD_MENU_MAIN));

                delGameStatus(GAME_STATUS_WAIT_LOAD_WORLD);
            }
        }

        //=========================ЛОГИКА ПЕРЕДАЧИ КОМАНД==========================================
        if ((CListen.TCPConnect != null) && (CListen.TCPConnect.getKey() != null)) //подключились
        {
            //=========================получили ключ шифровки, отправляем команду на авторизацию==========
            if (((GameStatus & GAME_STATUS_SEND_AUTH) != 0) && ((GameStatus & GAME_STATUS_NEED_CONNECT) == 0) && (GameStatus & GAME_STATUS_WAIT_KEY) == 0) {
                delGameStatus(GAME_STATUS_SEND_AUTH);
                SendCommand(CListen.CONNECT_TCP_BINARY, CMD_AUTH, 0, null);
                setGameStatus(GAME_STATUS_WAIT_AUTH);
            }

            //==================ждем загрузки игровых картинок===============================
            if ((checkGameStatus(GAME_STATUS_LOADING) != 0)) {
                GLLoadImage = getWorld(WORLD_GAME).checkAllLoadImage();
                GLTaskCount = CResManager.getQueryCount();

                // The end of loading needs an empty resource queue, no pending images and the
                // server's loading-end flag. It then saves data, sends CMD_SET_STATUS 1, shows the
                // game world and clears both loading flags.
                if ((GLTaskCount == 0)) {
                    if (GLLoadImage == 0) {
                        if (checkGameStatus(GAME_STATUS_NEED_SEND_END_LOADING) != 0) {
                            CResManager.SaveAllData(true); //сохраняем полученную графику
                            CResManager.unloadTemplate(); //сохраняем данные (память освобождается)
                            SendCommand(CListen.CONNECT_TCP_BINARY, CGame.CMD_SET_STATUS, 1, null);
                            curScreen.printStack(0);
                            showGameWorld();
                            delGameStatus(GAME_STATUS_LOADING);
                            delGameStatus(GAME_STATUS_NEED_SEND_END_LOADING);
                        }
                    } else //ждем больше 200 секунд загрузки
                    {
                        // When images stay pending with an empty queue for more than 200 s, all
                        // images reload and the timer restarts. For example, loading starts at 0
                        // and images are still pending at 200001 ms, so ReloadAllImage runs and
                        // the timer becomes the current time.
                        if ((System.currentTimeMillis() > timeStartLoading + 200000)) {
                            getWorld(WORLD_GAME).ReloadAllImage();
                            timeStartLoading = System.currentTimeMillis();
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves to the game world after loading. A browser on top is popped and pushed back onto the
     * new top, so it stays visible. A loading screen on top is popped and the game world pushed if
     * it is not already on top. Any other top is left alone.
     */
    public static void showGameWorld() {
        if (curScreen.getType() == CScreen.TYPE_BROWSER) {
            final CScreen scr = curScreen;
            curScreen = curScreen.hidePopup();
            curScreen = curScreen.popupScreen(scr);
        } else if (curScreen.Name.equals(WORLD_LOADING)) {
            curScreen = curScreen.hidePopup();
            if (curScreen != getWorld(CGame.WORLD_GAME)) {
                curScreen = curScreen.popupScreen(getWorld(CGame.WORLD_GAME));
            }
        }
    }

    //парсинг текстовых команд
    public static void parseCmdSay(final String s) {
        try {
            if (s.startsWith("set")) {
                // Format: set <object id> <args...>. For example, set 57 a b splits into 57, a, b,
                // and object 57 in the current world runs the args starting at index 1.
                final String[] lst = CPort.split(s.substring(4), " ");
                final int obj_id = CPort.parseInt(lst[0]);
                final CGameObj obj = getWorld(CurrentWorldKey).GetObjById(obj_id);
                if (obj != null) {
                    obj.runCmd(lst, 1);
                }
            } else if (s.startsWith("status")) //параметры у статус бара
            {
                // Format: status m=100 g=5 r=2, with each value after a letter and one separator
                // character. Missing values stay -1. For example, status m=100 g=5 gives money
                // 100, green 5, red -1.
                final String[] vals = s.substring(7).split(" ");
                int money = -1;
                int green = -1;
                int red = -1;
                char first;
                for (final String val : vals) {
                    first = val.charAt(0);
                    if (first == 'm') money = Integer.parseInt(val.substring(2));
                    else if (first == 'g') green = Integer.parseInt(val.substring(2));
                    else if (first == 'r') red = Integer.parseInt(val.substring(2));
                }
                MainActivity.Instance.setStatusBarResources(money, green, red);
            } else if (s.startsWith("stat")) {
                final String s1 = s.substring(5);
                if (s1.equals("on")) {
                    needSendStat = true;
                } else if (s1.equals("off")) {
                    needSendStat = false;
                } else if (s1.equals("get")) {
                    boolean b = needSendStat;
                    // Clearing timeSendStat lifts the 15-second spacing so SendStat sends on this
                    // call, with sending on or off.
                    needSendStat = true;
                    timeSendStat = 0;
                    SendStat();
                    needSendStat = b;
                }
            } else if (s.startsWith("show")) {
                // The address follows show and one space. Both the current world's player and the
                // game world's player are stopped before the browser navigates.
                final String s1 = s.substring(5);
                final CWorld w = getWorld(CurrentWorldKey);
                w.StopPlayer();
                if (getWorld(WORLD_GAME) != null) {
                    getWorld(WORLD_GAME).StopPlayer();
                }

                CControl.getMainBrowser().GotoAddress(s1);
            } else if (s.startsWith("hide")) {
                //ничего не делаем
            } else if (s.startsWith("connect")) {
                //ничего не делаем
            } else if (s.startsWith("snd")) {
                // Everything after the first space goes to MediaPlayerExt.
                MediaPlayerExt.parseCMD(s.substring(s.indexOf(" ") + 1));
            } else if (s.startsWith("ga") || s.startsWith("gastart") || s.startsWith("gastop")) {
                parseCmdSayGameAction(s);
            } else if (s.startsWith("script")) {
                final CWorld w = getWorld(CurrentWorldKey);
                // substring(7) skips script and one space; the current world runs the rest.
                if (w != null) w.RunNewCmd(s.substring(7));
            } else if (s.startsWith("room")) {
                final String roomName = s.substring(5);
                // roomName is captured before posting because the chat view must be changed on the
                // UI thread.
                MainActivity.Instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CGameChat.Instance.setRoomName(roomName);
                    }
                });
            } else if (s.startsWith("toggleui")) {
                // For example, toggleui 1 gives true and toggleui 0 gives false.
                final int state = Integer.parseInt(s.substring(9));
                CGameChat.Instance.toggleUI((state > 0));
            } else if (s.startsWith("menuCounter")) {
                // Format: menuCounter <id> <count>. For example, menuCounter 3 7 sets counter 3 to
                // 7; fewer than two fields throws and the catch drops the command.
                String str[] = CPort.split(s.substring(12), " ");
                int id = Integer.parseInt(str[0]);
                int count = Integer.parseInt(str[1]);
                CGameChat.Instance.setMenuCounter(id, count);
            }

        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * gastart <sequence> starts a run in which each character names a button ga<char>. gastop
     * hides all buttons and sets status 0. Any other ga command carries key=value lines of timing
     * and sound settings.
     */
    public static void parseCmdSayGameAction(final String s) {
        if (s.startsWith("gastart")) {
            GA_Sequence = s.substring(8);
            GA_Size = GA_Sequence.length();
            GA_Result = "";
            GA_LastSendIndex = 0;
            GA_Status = 1;
            // GA_Index starts at -1, so GaNextStep moves it to step 0 without recording a result.
            GA_Index = -1;
            GaNextStep();
        } else if (s.startsWith("gastop")) {
            GASetObjStatus(null, 41); //убираем показ
            GA_Status = 0;
        } else if (s.startsWith("ga")) {
            final String s1 = s.substring(3);
            // Settings arrive one per line after ga and a separator. For example, the lines
            // delayok=300 and interval=1000 set GA_DelayOk to 300 and GA_Interval to 1000.
            final String str[] = CPort.split(s1, "\n");
            for (int i = 0; i < str.length; i++) {
                if (str[i].startsWith("delayok")) {
                    // Each substring length is the key length plus one separator character; for
                    // example, substring(8) turns delayok=300 into 300.
                    GA_DelayOk = CPort.parseInt(str[i].substring(8));
                } else if (str[i].startsWith("delayerr")) {
                    GA_DelayError = CPort.parseInt(str[i].substring(9));
                } else if (str[i].startsWith("interval")) {
                    GA_Interval = CPort.parseInt(str[i].substring(9));
                } else if (str[i].startsWith("animok")) {
                    GA_AnimOk = CPort.parseInt(str[i].substring(7));
                } else if (str[i].startsWith("timeout")) {
                    GA_Timeout = CPort.parseInt(str[i].substring(8));
                } else if (str[i].startsWith("fireid")) {
                    GA_Fire = CPort.parseInt(str[i].substring(7));
                } else if (str[i].startsWith("soundok")) {
                    GA_SoundOk = str[i].substring(8);
                } else if (str[i].startsWith("sounderr")) {
                    GA_SoundErr = str[i].substring(9);
                } else if (str[i].startsWith("soundtimeout")) {
                    GA_SoundTimeout = str[i].substring(13);
                }
            }
        }
    }

    //=================для обработки запроса с сервера========================
    public static int GA_Status = 0;
    /**
     * Current step in GA_Sequence; GA_Size is the sequence length and the run ends when GA_Index
     * reaches it.
     */
    public static int GA_Index = 0;
    public static int GA_Size = 0;
    /**
     * Index of the first step whose result has not been sent yet; it prefixes the next result
     * batch.
     */
    public static int GA_LastSendIndex = 0;

    /**
     * Fire id used as the CMD_FIRE parameter when results are reported.
     */
    public static int GA_Fire = 0;
    /**
     * Timings in milliseconds. DelayOk is the wait before a button shows, Timeout is the time
     * allowed to press after that, DelayError and AnimOk are how long the error and success states
     * last, and Interval is the minimum gap between result sends.
     */
    public static int GA_DelayOk = 0;
    public static int GA_DelayError = 0;
    public static int GA_AnimOk = 0;
    public static int GA_Interval = 0;
    public static int GA_Timeout = 0;
    public static long GA_TimeStartStep = 0;
    public static long GA_TimeStartShowActive = 0;
    public static long GA_TimeSendResult = 0;
    public static long GA_TimeStartShowError = 0;
    public static long GA_TimeStartShowOk = 0;


    public static int GA_StepStatus = 0; //1 - ждем показа, 2 - показали, ждем нажатия, 3 - ошибка, 4 - нажали правильно
    /**
     * Press time in ms on a correct press, -1 on a wrong press, 0 on a timeout, and -100 before
     * the step has any result.
     */
    public static int GA_StepResult = 0; //результат выполнения
    /**
     * One character per step; GAUpdateStatus builds the button tag ga<char> from the character at
     * GA_Index.
     */
    public static String GA_Sequence = ""; //передаваемые данные по нажатым актвиным клавишам
    /**
     * Results collected since the last send, separated by spaces; GASendStatus prefixes the index
     * and clears it.
     */
    public static String GA_Result = ""; //результат выполнения через пробел
    public static String GA_CurrentObjSpecial = ""; //запоминаем текущую кнопку, которая активирована
    public static String GA_SoundOk = "";
    public static String GA_SoundErr = "";
    public static String GA_SoundTimeout = "";

    /**
     * Button objects that setStatus is applied to. GADelObj removes entries, and an empty list
     * ends the run.
     */
    public static Vector<CGameObj> GA_ObjsList = new Vector<>(5);

    /**
     * Only acts while a button is shown and waiting for a press. A match on m_Special scores the
     * press time, sets status 44 on all buttons and plays the ok sound. A mismatch scores -1, sets
     * status 45 and plays the error sound. For example, a button shown at 1000 ms and pressed at
     * 1350 ms scores 350.
     */
    public static void GASelObj(final CGameObj obj) {
        if (GA_StepStatus == 2) //показали, но еще не нажали
        {
            if ((obj.ObjProperty != null) && (obj.ObjProperty.m_Special != null) && obj.ObjProperty.m_Special.equals(GA_CurrentObjSpecial)) {
                //нажали правильно!!!
                GA_TimeStartShowOk = System.currentTimeMillis();
                GA_StepResult = (int) (System.currentTimeMillis() - GA_TimeStartShowActive);
                GA_StepStatus = 4; //подверждение положительное
                GASetObjStatus(null, 44);
                if ((GA_SoundOk != null) && (GA_SoundOk != "")) {
                    MediaPlayerExt.parseCMD("play " + GA_SoundOk);
                }

            } else {
                //нажали неправильно!!!
                GA_StepStatus = 3;
                GA_StepResult = -1;
                GA_TimeStartShowError = System.currentTimeMillis();
                GASetObjStatus(null, 45);
                if ((GA_SoundErr != null) && (GA_SoundErr != "")) {
                    MediaPlayerExt.parseCMD("play " + GA_SoundErr);
                }
            }
        }
    }

    /**
     * Moves to the next step and appends the previous step's result, so after two steps scoring
     * 350 and -1 the batch reads 350 -1. At the end of the sequence it force-sends, sets status 2
     * and hides all buttons; otherwise it restarts the step timer and waits to show.
     */
    public static void GaNextStep() {
        GA_Index++;
        //записываем результат предыдущей операции
        if (GA_Index > 0) {
            if (GA_Result.length() == 0) {
                GA_Result = "" + GA_StepResult;
            } else {
                GA_Result += " " + GA_StepResult;
            }
        }
        //закончили
        if (GA_Index >= GA_Size) {
            GASendStatus(true);
            GA_Status = 2;
            GASetObjStatus(null, 41); //убираем показ
        } else {
            GASetObjStatus(null, 41); //убираем показ
            GA_TimeStartStep = System.currentTimeMillis();
            GA_StepStatus = 1; //ждем показа
            GA_StepResult = -100; //пока вообще нет результата
        }
    }

    /**
     * Drives one step per tick. With step start T, the button shows after T+DelayOk; without a
     * press by T+DelayOk+Timeout it scores 0 with status 45. The error state lasts DelayError and
     * the ok state lasts AnimOk, then the next step starts. For example, DelayOk 500 and Timeout
     * 2000 show the button after 500 ms and time out after 2500 ms.
     */
    public static void GAUpdateStatus() {
        if (GA_Status == 1) {
            if ((GA_StepStatus == 1) && (System.currentTimeMillis() > GA_TimeStartStep + GA_DelayOk)) {
                //показываем кнопку
                GA_CurrentObjSpecial = "ga" + GA_Sequence.charAt(GA_Index);
                GASetObjStatus(GA_CurrentObjSpecial, 42);
                GA_StepStatus = 2;
                GA_TimeStartShowActive = System.currentTimeMillis();
            } else if ((GA_StepStatus == 2) && (System.currentTimeMillis() > GA_TimeStartStep + GA_DelayOk + GA_Timeout)) //показали, не успели нажать
            {
                GA_StepStatus = 3;
                GA_StepResult = 0;
                GA_TimeStartShowError = System.currentTimeMillis();
                GASetObjStatus(null, 45);
                if ((GA_SoundTimeout != null) && (GA_SoundTimeout != "")) {
                    MediaPlayerExt.parseCMD("play " + GA_SoundTimeout);
                }
            } else {
                if ((GA_StepStatus == 3) && (System.currentTimeMillis() > GA_TimeStartShowError + GA_DelayError)) //АНИМАЦИЯ ОБВОДКИ
                {
                    GaNextStep();
                    // After each advance, results are sent only if Interval has passed since the
                    // last send; otherwise they stay in GA_Result.
                    GASendStatus(false);
                }
                if ((GA_StepStatus == 4) && (System.currentTimeMillis() > GA_TimeStartShowOk + GA_AnimOk)) //АНИМАЦИЯ ГОРЕНИЯ
                {
                    GaNextStep();
                    GASendStatus(false);
                }
            }
        }
    }

    /**
     * A null tag sets the status on every button. A tag sets it only on the first button whose
     * m_Special matches, thanks to the break.
     */
    public static void GASetObjStatus(final String s, final int status) {
        for (int i = 0; i < GA_ObjsList.size(); i++) {
            final CGameObj obj = GA_ObjsList.elementAt(i);
            if (s == null) {
                obj.setStatus(status);
            } else {
                if ((obj.ObjProperty != null) && (obj.ObjProperty.m_Special != null)) {
                    if (obj.ObjProperty.m_Special.equals(s)) {
                        obj.setStatus(status);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Removing the last button ends the running sequence with status 2.
     */
    public static void GADelObj(final CGameObj obj) {
        if (GA_ObjsList.contains(obj)) GA_ObjsList.remove(obj);
        if (GA_ObjsList.size() == 0) {
            GA_Status = 2; //статус упал
        }

    }

    /**
     * Sends the collected results as <first unsent index> <results> through CMD_FIRE with GA_Fire.
     * For example, index 0 and results 350 -1 give 0 350 -1, and GA_LastSendIndex then becomes the
     * current index, 2. With nothing collected, nothing is sent and the send timer keeps its
     * value.
     */
    public static void GASendStatus(final boolean bForce) {
        if ((bForce) || (System.currentTimeMillis() > GA_TimeSendResult + GA_Interval)) {
            if (GA_Result.length() > 0) {
                GA_Result = GA_LastSendIndex + " " + GA_Result;
                SendCommand(CListen.CONNECT_TCP_BINARY, CMD_FIRE, GA_Fire, GA_Result);
                GA_Result = "";
                GA_LastSendIndex = GA_Index;
                GA_TimeSendResult = System.currentTimeMillis();
            }
        }
    }

    public static void SendSMS(final String sms_num, final String sms_text) {

    }


    public static CGameObj LoadingObj = null;
    /**
     * paintLoadingObj draws LoadingObj only while this flag is true.
     */
    public static boolean LoadingObjShowByPlayer = false;
    public static int LoadingObjKind = -1;
    public static int LoadingObjStatus = 0;
    public static long LoadingObjTimeStartPaint = 0;

    /**
     * Resets the loading percentage to 0 and, when atlases are in use, asks for the atlas to be
     * cleared.
     */
    public static void OnStartLoading() {
        LoadingProcent = 0;

        if (CPort.bUseAtlas) {
            CAtlas.bNeedClearAtlas = true;
        }
    }

    //=============================================================
    public static final int CMD_AUTH = 1; //авторизация
    public static final int CMD_RE_AUTH = 2; //
    public static final int CMD_RE_ADD_OBJ = 3; //добавление объекта
    public static final int CMD_RE_MOVE_OBJ = 4; //параметры передвижения объекта
    public static final int CMD_RE_DEL_OBJ = 5; //удаление объекта
    public static final int CMD_RE_PING = 18; //пинг

    public static final int CMD_RE_CHECK_VERSION = 11; //проверка версии
    public static final int CMD_RE_REQUEST_TEXT = 13; //текстовый запрос
    public static final int CMD_RE_GET_RES = 101;

    public static final int CMD_RE_SET_KEY = 9; //установка ключа шифровки
    public static final int CMD_RE_CHANGE_SCREEN = 17; //изменение размеров экрана
    public static final int CMD_SELECT_OBJECT = 16; //нажатие на объект
    public static final int CMD_RE_ATTACH_OBJ = 20; //прикрепление объекта
    public static final int CMD_RE_SET_OBJ_PROPERTY = 21; //параметры объекта
    public static final int CMD_RE_SET_ANIMATION = 22; //установка положения объекта
    public static final int CMD_RE_SET_ACTIVE_WORLD = 24; //установка текущего игрового мира, по умолчанию game
    public static final int CMD_RE_SHOW_WORLD = 25; //показать плагин-мир
    public static final int CMD_RE_CLOSE_WORLD = 26; //закрыть плагин-мир
    public static final int CMD_RE_SHOW_AIM = 27; //показать/скрыть прицел
    public static final int CMD_RE_SHOW_OBJ = 28; //показать/скрыть объект

    public static final int CMD_RE_JOLT = 23; //встряска

    /**
     * readCmd passes this id to parseCmdDefault, which reads and drops its four numbers.
     */
    public static final int CMD_RE_SET_RANGE = 19; //размеры обласи для передачи данных


    public static final int CMD_REQUEST_TEXT = 12;
    public static final int CMD_SAY = 8; //сказать текст
    public static final int CMD_CHAT = 10; //сообщение в чат
    public static final int CMD_RE_CHAT_TEXT = 29; //из чата
    public static final int CMD_SET_STATUS = 14;
    public static final int CMD_CHANGE_STATE = 15; //смена состояния активной анимации

    //===============================================
    public static final int CMD_CHECK_VERSION = 11;
    //==================================================
    public static final int CMD_PING = 18; //пинг
    public static final int CMD_GET_RES = 100;

    public static final int CMD_MOVE = 6;
    public static final int CMD_FIRE = 7;


    //=======================================================================
    //кольцевой буфер
    public static CBinCmd cmdList[] = new CBinCmd[1200];
    //количество на момент входа и на момент окончания
    public static int cmdIndexWrite = 0;
    public static int cmdIndexRead = 0;
    public static int cmdIndexDelta = 0; //количество для чтения

    public static int PingTimeUDP = 0;
    public static int PingTimeTCP = 0;

    /**
     * Incremented for each command taken from the buffer.
     */
    public static int CmdCount = 0;
    public static int ViewCount = 0;


    public static int cmdListSyncCounter = 0;

    public static int JOLT_DX; //X:JOLT_DX
    public static int JOLT_DY; //Y:JOLT_DY
    public static int JOLT_TIME; //T:
    public static int JOLT_TIME_DT; //+-T
    /**
     * Number of jolt steps. JoltNext sets it to 0 once all steps are used, so 0 means no jolt is
     * active.
     */
    public static int JOLT_CNT = 0;
    //набор точек
    public static int[] JOLT_MasX;
    public static int[] JOLT_MasY;
    public static long[] JOLT_MasTime;
    public static long JOLT_Time;
    /**
     * Type 1 uses random offsets up to JOLT_DX/JOLT_DY at roughly JOLT_TIME intervals; any other
     * type replays the point list with absolute times in JOLT_MasTime.
     */
    public static int JOLT_TYPE = 0; //1 рандом, иначе - точки
    public static int JOLT_n;
    public static int JOLT_x;
    public static int JOLT_y;

    /**
     * Adds under the buffer lock and returns the free slots left. When 1200 commands are already
     * pending the new one is dropped: for example, at 1199 pending it is stored and 0 is returned,
     * and the next call stores nothing and also returns 0.
     */
    public static int addCmd(final CBinCmd cmd) {
        synchronized (cmdList) {
            if (cmdIndexDelta < cmdList.length) {
                cmdList[(cmdIndexWrite++) % cmdList.length] = cmd;
                cmdIndexDelta++;
            }
        }
        return cmdList.length - cmdIndexDelta;
    }

    //выполнить сразу count команд
    public static void parseCmd(int cnt_max) {
        while ((readCmd() > 0) && (cnt_max > 0)) {
            cnt_max--;
        }
    }

    /**
     * Takes one command under the lock, decrypts it, reads its id and sends it to the matching
     * handler, then clears it. Returns the id, or -1 when nothing is pending.
     */
    public static int readCmd() {
        CBinCmd cmd = null;
        if (cmdIndexDelta > 0) {
            synchronized (cmdList) {
                cmd = cmdList[(cmdIndexRead++) % cmdList.length];
                cmdIndexDelta--;
            }
        }
        int cmdId = cmd == null ? -1 : 0;
        if (cmdId >= 0) {
            CmdCount++;
            cmd.decrypt();
            cmdId = cmd.parseNum();
            // A negative id triggers another decrypt and prints the buffer and key; that id then
            // reaches parseCmdDefault, which logs it as unknown.
            if (cmdId < 0) {
                cmd.decrypt();
                cmd.print();
                cmd.printKey();
            }

            switch (cmdId) {
                case CMD_RE_AUTH: //2
                    parseCmdAuth(cmd);
                    break;

                case CMD_RE_ADD_OBJ: //3
                    parseCmdAddObj(cmd);
                    break;
                case CMD_RE_MOVE_OBJ: //4
                    parseCmdMoveObj(cmd);
                    break;
                case CMD_RE_DEL_OBJ: //5
                    parseCmdDelObj(cmd);
                    break;

                case CMD_PING: //18
                    parseCmdPing(cmd);
                    break;

                //==================================================================
                case CMD_SAY: //8
                    parseCmdSay(cmd);
                    break;


                case CMD_SET_STATUS: //14 - установе состояния мира и всей математики экрана
                    parseCmdSetStatus(cmd);
                    break;

                // Only one text request can be open at a time. While TextRequestIdent is set, a
                // new request is skipped unread and cmd.clear() discards its body.
                case CMD_REQUEST_TEXT: //12
                    if (TextRequestIdent == -1) {
                        TextRequestIdent = cmd.parseNum();
                        final String text = cmd.parseString();
                        final String title = cmd.parseString();
                        CControl.GetText(text, title, CMD_RE_REQUEST_TEXT);
                    }
                    break;
                case CMD_RE_JOLT: //23
                    parseCmdJolt(cmd);
                    break;
                case CMD_RE_SET_ACTIVE_WORLD: //24
                    parseCmdSetActiveWorld(cmd);
                    break;
                case CMD_RE_SHOW_WORLD: //25
                    parseCmdShowWorld(cmd);
                    break;
                case CMD_RE_CLOSE_WORLD: //26
                    parseCmdCloseWorld(cmd);
                    break;
                case CMD_RE_SHOW_AIM: //27
                    parseCmdShowAim(cmd);
                    break;
                case CMD_RE_SHOW_OBJ: //28
                    parseCmdShowObj(cmd);
                    break;
                case CMD_RE_CHAT_TEXT: //29
                    parseCmdChatText(cmd);
                    break;
                case CMD_RE_ATTACH_OBJ: //20
                    parseCmdAttachObj(cmd);
                    break;
                case CMD_RE_SET_OBJ_PROPERTY: //21
                    parseCmdSetObjProperty(cmd);
                    break;
                case CMD_RE_SET_ANIMATION: //22
                    parseCmdSetAnimation(cmd);
                    break;
                case CMD_RE_SET_KEY: //9
                    // The key arrives as a byte count followed by one number per byte; reading
                    // stops early if the data runs out, and ByteArrayOutputStream.write keeps the
                    // low 8 bits of each number.
                    int n = cmd.parseNum(); //количество байт
                    final ByteArrayOutputStream keyData = new ByteArrayOutputStream();
                    for (int i = 0; (i < n) && cmd.hasData(); i++) keyData.write(cmd.parseNum());
                    byte[] key = keyData.toByteArray();
                    // Clearing WAIT_KEY and setting the key on the connection the command came
                    // from lets GameStatusUpdate send authentication on a later tick.
                    delGameStatus(CGame.GAME_STATUS_WAIT_KEY);
                    CMain.netListener.getConnect(cmd.m_Source).setKey(key);
                    break;
                default:
                    parseCmdDefault(cmdId, cmd);
                    break;
            }
            // Each handler must read its fields during the call, because the buffer is cleared
            // right after it returns.
            cmd.clear();
        }

        return cmdId;
    }

    /**
     * Type 1 reads count, X and Y range, interval and interval spread. Any other type reads a
     * point list whose times are gaps, turned into absolute deadlines. For example, gaps 100 and
     * 50 received at time N become deadlines N+100 and N+150. The jolt then starts at once.
     */
    public static void parseCmdJolt(CBinCmd cmd) {
        JOLT_TYPE = cmd.parseNum(); //1 - рандом встряска, иначе точки
        if (JOLT_TYPE == 1) {
            JOLT_CNT = cmd.parseNum(); //сколько раз за время
            JOLT_DX = cmd.parseNum(); //X:JOLT_DX
            JOLT_DY = cmd.parseNum(); //Y:JOLT_DY
            JOLT_TIME = cmd.parseNum();
            JOLT_TIME_DT = cmd.parseNum();
        } else {
            final int cnt = cmd.parseNum(); //сколько точек дальше
            final Vector<long[]> points = new Vector<>();
            long sum = 0;
            long t;
            // hasData stops the loop early on a short packet, and JOLT_CNT then takes the number
            // of points actually read.
            for (int i = 0; (i < cnt) && cmd.hasData(); i++) {
                final int px = cmd.parseNum();
                final int py = cmd.parseNum();
                t = cmd.parseNum();
                points.addElement(new long[]{px, py, System.currentTimeMillis() + sum + t});
                sum += t;
            }
            JOLT_CNT = points.size();
            JOLT_MasX = new int[JOLT_CNT];
            JOLT_MasY = new int[JOLT_CNT];
            JOLT_MasTime = new long[JOLT_CNT];
            for (int i = 0; i < JOLT_CNT; i++) {
                final long[] p = points.elementAt(i);
                JOLT_MasX[i] = (int) p[0];
                JOLT_MasY[i] = (int) p[1];
                JOLT_MasTime[i] = p[2];
            }
        }
        JoltStart();
    }

    /**
     * Both strings are read now, because the command is cleared after this returns. The message is
     * added on the UI thread, and only if the current world existed when the command was read.
     */
    public static void parseCmdChatText(CBinCmd cmd) {
        final String nick = cmd.parseString();
        final String text = cmd.parseString();
        CWorld w = CGame.getWorld(CurrentWorldKey);
        if (w != null) {

            MainActivity.Instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (w.getChatObj() != null) w.getChatObj().addMsg(nick, text);
                }

            });
        }
    }


    /**
     * The visibility number is read only when the object exists; otherwise it stays unread and is
     * cleared with the command. When the object is the chat's parent, the chat view follows its
     * visibility.
     */
    public static void parseCmdShowObj(CBinCmd cmd) {
        int id = cmd.parseNum();
        if (getWorld(CGame.CurrentWorldKey) != null) {
            CGameObj obj = getWorld(CGame.CurrentWorldKey).GetObjById(id);
            if (obj != null) {
                obj.setVisible(cmd.parseNum() == 1);
                if (CGameChat.ParentGameObj == obj)
                    getWorld(CGame.CurrentWorldKey).ChatObj.setVisible(obj.m_Visible);
            }
        }
    }

    /**
     * Applies to the current world's active object: type 1 shows the aim, type 2 hides it, and
     * type 0 reads and drops one number. With no active object, nothing beyond the type is read.
     */
    public static void parseCmdShowAim(CBinCmd cmd) {
        int type = cmd.parseNum();
        if (getWorld(CGame.CurrentWorldKey) != null) {
            CGameObj obj = getWorld(CGame.CurrentWorldKey).GetActiveObj();
            if (obj != null) {
                if (type == 0) {
                    cmd.parseNum();
                }
                if (type == 1) {
                    obj.ShowAim();
                }
                if (type == 2) {
                    obj.HideAim();
                }
            }
        }
    }

    /**
     * Starts a jolt at step 0 and takes the first step at once.
     */
    public static void JoltStart() {
        JOLT_n = 0;
        JoltNext();
    }

    /**
     * For a non-negative random value, an offset is getRndInt() % (2*DX) - DX, which falls within
     * -DX..DX-1. For example, DX 5 and random 13 give 13 % 10 - 5 = -2. The next deadline is now +
     * JOLT_TIME plus a spread in the same form.
     */
    public static void JoltNext() {
        if (JOLT_TYPE == 1) {
            JOLT_x = CPort.getRndInt() % (JOLT_DX * 2) - JOLT_DX;
            JOLT_y = CPort.getRndInt() % (JOLT_DY * 2) - JOLT_DY;
            JOLT_Time = System.currentTimeMillis() + JOLT_TIME + (CPort.getRndInt() % (JOLT_TIME_DT * 2) - JOLT_TIME_DT);
            JOLT_n++;
        } else {
            JOLT_n++;
        }

        // Once every step has run, JOLT_CNT drops to 0, which ends the jolt.
        if (JOLT_n >= JOLT_CNT)
            JOLT_CNT = 0;
    }

    /**
     * Advances to the next jolt step once the current deadline passes: the random timer for type
     * 1, or the point deadline at JOLT_n for a point list.
     */
    public static void JoltCheck() {
        if (JOLT_TYPE == 1) {
            if (System.currentTimeMillis() > JOLT_Time) {
                JoltNext();
            }
        } else {
            if (System.currentTimeMillis() > JOLT_MasTime[JOLT_n]) {
                JoltNext();
            }
        }
    }

    /**
     * Start of the current loading phase; GameStatusUpdate compares against it for the 200-second
     * image reload.
     */
    public static long timeStartLoading = 0; //время, c которого стартуем загрузку
    /**
     * Log lines held while the player id is below 1000; SendLog sends them later with a history:
     * prefix.
     */
    public static Vector<String> heldLogs = new Vector<>(100);
    /**
     * Earliest time for the next SendStat; 0 allows an immediate send.
     */
    public static long timeSendStat = 0;
    public static int SendStatCount = 0;
    public static boolean needSendStat = false;


    /**
     * A server say command. Text starting with cmd_action_menu (15 characters) passes everything
     * after one more separator character to the current world's menu parser; exactly 15 characters
     * does nothing. Any other text goes to the string parser.
     */
    public static void parseCmdSay(final CBinCmd cmd) {
        final String s = cmd.parseString();
        if (s.startsWith("cmd_action_menu")) {
            if (s.length() > 15) {
                getWorld(CurrentWorldKey).parseMenu(s.substring(16));
            }
        } else {
            parseCmdSay(s);
        }
    }

    /**
     * Status 0 starts a loading phase: it resets the counters and timer, shows the loading screen
     * and calls OnStartLoading. Any other value means the server has finished sending: it records
     * the object count and sets NEED_SEND_END_LOADING, so GameStatusUpdate reports status 1 once
     * all images are in.
     */
    public static void parseCmdSetStatus(final CBinCmd cmd) {
        int id = cmd.parseNum(); //статус сервера

        if (id == 0) {
            setGameStatus(CGame.GAME_STATUS_LOADING);
            LoadingObjNeed = 0;
            LoadingObjComplete = 0;
            timeStartLoading = System.currentTimeMillis();

            //включение показа экрана загрузки
            if (curScreen != getWorld(CGame.WORLD_LOADING)) {
                curScreen = curScreen.popupScreen(getWorld(WORLD_LOADING));
            }
            OnStartLoading();
        } else {
            LoadingObjNeed = getWorld(CGame.WORLD_GAME).getObjCount();
            setGameStatus(CGame.GAME_STATUS_LOADING);
            setGameStatus(CGame.GAME_STATUS_NEED_SEND_END_LOADING);
            if (curScreen != getWorld(CGame.WORLD_LOADING)) {
                curScreen = curScreen.popupScreen(getWorld(WORLD_LOADING));
            }
        }
    }

    /**
     * The remaining six fields are read only when the object exists and its checkCmdVer accepts
     * the time. Rejected or unknown ones are left unread and cleared with the command.
     */
    public static void parseCmdMoveObj(final CBinCmd cmd) {
        final int id = cmd.parseNum();
        CGameObj obj = getWorld(CGame.CurrentWorldKey).GetObjById(id);
        int cmd_time = cmd.parseNum();
        //cmd_time - защита от запоздалых сообщений
        if ((obj != null) && (obj.checkCmdVer(cmd_time))) {
            final int x = cmd.parseNumScale();
            final int y = cmd.parseNumScale();
            final int ux = cmd.parseNumScale();
            final int uy = cmd.parseNumScale();
            final int ax = cmd.parseNumScale();
            final int ay = cmd.parseNumScale();

            obj.Move(x, y, ux, uy, cmd_time);
            // An acceleration field equal to 0xFFFFFF leaves that acceleration unchanged.
            if (ax != 0xFFFFFF) obj.setAx(ax, false);
            if (ay != 0xFFFFFF) obj.setAy(ay, false);
        }
    }

    /**
     * The object is placed at parent position plus offset before attaching, so it does not start
     * from its old spot. The optional extra number defaults to 0. With an unknown parent, attachTo
     * receives null and no position is set.
     */
    public static void parseCmdAttachObj(final CBinCmd cmd) {
        final int id_obj = cmd.parseNum();
        final int id_parent = cmd.parseNum();
        final int dx = cmd.parseNumScale();
        final int dy = cmd.parseNumScale();
        final CGameObj obj = getWorld(CGame.CurrentWorldKey).GetObjById(id_obj);
        CGameObj parent = getWorld(CGame.CurrentWorldKey).GetObjById(id_parent);
        if (obj != null) {
            //заранее выставляем координаты
            if (parent != null) {
                obj.setPos(parent.getPosX() + dx, parent.getPosY() + dy);
            }

            if (cmd.hasData()) {
                int extra = cmd.parseNum();
                obj.attachTo(parent, dx, dy, extra);
            } else {
                obj.attachTo(parent, dx, dy, 0);
            }
        }
    }

    /**
     * prop 0 carries text with font, offset and an align code: 10 sets a menu action, 20 creates a
     * movable pointer, 30 is ignored, and anything else adds a text view. prop 1 carries styled
     * text with colour, layer and font fields, and prop 2 a property string.
     */
    public static void parseCmdSetObjProperty(final CBinCmd cmd) {
        final int id_obj = cmd.parseNum();
        final int prop = cmd.parseNum(); //0-текст, 1-текст с цветом, 2 - свойство
        if (prop == 0) {
            String str = cmd.parseString();
            int fontId = cmd.parseNum();
            int dx = cmd.parseNumScale();
            int dy = cmd.parseNumScale();
            int align = cmd.parseNum();
            final CGameObj obj = getWorld(CGame.CurrentWorldKey).GetObjById(id_obj);
            if (align == 10) {
                if (obj != null) {
                    obj.setMenuAction(str);
                }
            } else if (align == 20) {
                // Pointer format: kind, dx, dy and fire id. For example, 5 10 -4 3 makes a kind-5
                // pointer with id 18000 at the object, attaches the object at (10,-4) and stores
                // fire id 3 in the world. Any other field count does nothing.
                String[] s = CPort.split(str, " ");
                if (s.length == 4) {
                    int obj_type_id = CPort.parseInt(s[0]);
                    dx = CPort.parseInt(s[1]);
                    dy = CPort.parseInt(s[2]);
                    int cmd_fire = CPort.parseInt(s[3]);

                    if (obj != null) {
                        //создаем на объекте указатель, который можно двигать как мышкой так и кнопками
                        //id для всех одинаковый - 18000
                        CGameObj pointer = CGame.createObj(obj.m_MyWorld, 18000, obj_type_id, obj.getPosX(), obj.getPosY(), 0);
                        obj.attachTo(pointer, dx, dy, 0);

                        obj.m_MyWorld.curMoveObj = pointer;
                        obj.m_MyWorld.curMoveObjFire = cmd_fire;
                    }
                }
            } else if (align != 30) {
                if (obj != null) {
                    //если объект еще не создан, то запоминаем текст и вставляем после создания
                    if (!obj.m_Create) {
                        int layer = -1;
                        if (cmd.hasData()) {
                            layer = cmd.parseNum();
                        }
                        // An object not yet created stores its text packed with |_|. For example,
                        // Hi at (2,3), align 1, font 0 and layer -1 becomes
                        // Hi|_|2|_|3|_|1|_|0|_|-1.
                        str = str + "|_|" + dx + "|_|" + dy + "|_|" + align + "|_|" + fontId + "|_|" + layer;
                        obj.StrForText2 = str;
                    } else {
                        // A created object has its previous text view removed, so each command
                        // replaces the text rather than stacking it.
                        obj.delViewText(); //удаляем предыдущий текст
                        int layer = obj.getTextLayer();
                        if (cmd.hasData()) {
                            layer = cmd.parseNum();
                        }
                        CGameView view = new CGameView();
                        view.createText(str, dx, dy, align);
                        view.setLayer(layer);
                        view.setColor(obj.getTextColor());
                        obj.AddView(view);

                        // Text containing % is also kept in TextStr.
                        if (str.indexOf("%") >= 0) {
                            obj.TextStr = str;
                        }
                    }
                }
            }
        } else if (prop == 1) {
            final CGameObj obj = getWorld(CGame.CurrentWorldKey).GetObjById(id_obj);
            if (obj != null) {
                String str = cmd.parseString();
                int dx = cmd.parseNumScale();
                int dy = cmd.parseNumScale();
                int align = CPort.getAlign(cmd.parseNum());
                int color = cmd.parseNum();

                int layer = cmd.parseNum();
                // A negative layer falls back to the object's own text layer.
                if (layer < 0) layer = obj.getTextLayer();

                int size = cmd.parseNum();
                CPort.getFontSize(size);

                int style = cmd.parseNum();
                CPort.getFontStyle(style);

                int face = cmd.parseNum();
                CPort.getFontFace(face);

                CGameView view = new CGameView();
                view.createText(str, dx, dy, align);
                view.setTextColor(color);
                if (cmd.hasData()) view.setStrokeColor(cmd.parseNum());
                view.setLayer(layer);
                obj.AddView(view);
            }
        } else if (prop == 2) {
            final CGameObj obj = getWorld(CGame.CurrentWorldKey).GetObjById(id_obj);
            if (obj != null) {
                obj.setProperty(cmd.parseString());
            }
        }
    }

    public static void parseCmdSetAnimation(final CBinCmd cmd) {
        final int id_obj = cmd.parseNum();
        final int id_status = cmd.parseNum();
        // The two-argument getWorld creates the current world if it is missing before the object
        // lookup.
        if (getWorld(CGame.CurrentWorldKey, true) != null) {
            final CGameObj obj = getWorld(CGame.CurrentWorldKey).GetObjById(id_obj);
            if (obj != null) {
                obj.SetActiveState(id_status);
            }
        }

    }

    /**
     * Same layout as parseCmdSetAnimation, but it always looks in the game world and calls
     * SetActiveStateAnimation.
     */
    public static void parseCmdSetAnimation2(final CBinCmd cmd) {
        final int id_obj = cmd.parseNum();
        final int id_status = cmd.parseNum();
        final CGameObj obj = getWorld(CGame.WORLD_GAME).GetObjById(id_obj);
        if (obj != null) {
            obj.SetActiveStateAnimation(id_status);
        }
    }

    /**
     * A negative object id means failure: two numbers are skipped, the error text is shown in a
     * browser page above the main menu, and the top screen is popped. Otherwise it records the
     * player id, positions the player (or the screen without one), adds the game world to the
     * stack, clears the old menu, stores the nick and sets PLAY.
     */
    public static void parseCmdAuth(final CBinCmd cmd) {
        delGameStatus(CGame.GAME_STATUS_WAIT_AUTH);
        //получили id объекта
        final int obj_id = cmd.parseNum();
        if (obj_id < 0) {
            cmd.parseNum();
            cmd.parseNum();
            String ReplyError = cmd.parseString();


            curScreen.printStack(0);

            curScreen.insert(getWorld(CGame.WORLD_MENU_MAIN));
            CControl.ShowBrowserPage("<body>" + ReplyError + "</body>");
            curScreen.printStack(0);

            curScreen = curScreen.hidePopup();
            curScreen.printStack(0);
        } else {
            if (CRApplication.mRateApp != null) CRApplication.mRateApp.onAuth();

            hasAuth = true;
            getWorld(CGame.CurrentWorldKey).setPlayerId(obj_id);

            // Находим объект игрока и координаты
            final CGameObj obj = getWorld(CGame.CurrentWorldKey).GetActiveObj();
            if (obj != null) {
                // Java evaluates arguments left to right, so the first scaled number is x and the
                // second is y.
                obj.setPos(cmd.parseNumScale(), cmd.parseNumScale());
            } else {
                getWorld(CGame.CurrentWorldKey).setScreen(cmd.parseNumScale(), cmd.parseNumScale());
            }

            //подключаем игру к экрану
            if (curScreen.find(getWorld(CGame.WORLD_GAME)) == null) {
                curScreen.insert(getWorld(CGame.WORLD_GAME));
            }

            getWorld(CGame.WORLD_MENU_MAIN).RemoveAllObj(); //убираем предыдущее меню
            final String str = cmd.parseString(); //ник
            m_UserDataStorage.setNick(str); //сохраняем ник
            // The nick received from the server is also passed to CResManager.setSID.
            CResManager.setSID(str);

            //включаем в мир
            setGameStatus(CGame.GAME_STATUS_PLAY);
        }
    }

    public static void parseCmdSetActiveWorld(final CBinCmd cmd) {
        // Later object commands act on this world; the name is not checked against Worlds.
        CurrentWorldKey = cmd.parseString();
    }

    /**
     * Before a world is shown, the game world's active player is stopped and its position sent
     * over TCP, so the server's copy agrees with it. While the loading screen is on top, the world
     * gets onShow but is not pushed.
     */
    public static void parseCmdShowWorld(final CBinCmd cmd) {
        final String WorldKey = cmd.parseString();
        final CWorld w = getWorld(WorldKey);
        if (w != null) {
            if ((CGame.getWorld(CGame.WORLD_GAME) != null) && (CGame.getWorld(CGame.WORLD_GAME).GetActiveObj() != null)) {
                //останавливаем игрока, иначе возможно будет несоответствие, когда он выйдет из меню
                CGame.getWorld(CGame.WORLD_GAME).GetActiveObj().Stop();
                CMain.Game.SendMovePlayer(CListen.CONNECT_TCP_BINARY);
            }
            cmd.hasData();

            w.onShow();

            if (curScreen == getWorld(CGame.WORLD_LOADING)) {
                //ничего не делаем - не показываем
            } else {
                curScreen = curScreen.popupScreen(w);
            }
        } else {
            CMyLog.log("ERROR", " show world " + WorldKey + " false. World not create");
        }

    }

    /**
     * Closes the world only when it is the current top; a world lower in the stack stays.
     */
    public static void parseCmdCloseWorld(final CBinCmd cmd) {
        final String WorldKey = cmd.parseString();
        final CWorld w = getWorld(WorldKey);
        if (w != null) {
            //убираем экран
            if (curScreen == w) { //убираем, если это на переднем экране
                // null from hidePopup (the only screen) keeps it.
                final CScreen s = w.hidePopup();
                if (s != null) curScreen = s;
            }
        }
    }

    /**
     * Layout: id, type, x, y, speed x/y, then for local ids (below CPort.CONST_OPT_LIMIT_LOCAL_ID)
     * an align plus one skipped number, or for server ids acceleration x/y, then one skipped
     * number and a version. An object already using the id is replaced.
     */
    public static void parseCmdAddObj(final CBinCmd cmd) {
        final int id = cmd.parseNum(); //id
        final int type = cmd.parseNum();


        final int x = cmd.parseNumScale();
        final int y = cmd.parseNumScale();
        final int Ux = cmd.parseNumScale();
        final int Uy = cmd.parseNumScale();
        int Ax = 0;
        int Ay = 0;
        int Align = -1; //меняем на обычные заданные координаты

        //локальный объект, координаты вычисляем исходя из размеров экрана
        if (id < CPort.CONST_OPT_LIMIT_LOCAL_ID) {
            Align = cmd.parseNum();

            cmd.parseNum();
        }
        //obj на сервере
        else {
            Ax = cmd.parseNumScale();
            Ay = cmd.parseNumScale();
        }

        cmd.parseNum();

        int ver = cmd.parseNum();


        //если не задан тип - объект не существует на сцене
        if (type != 0) {
            String WorldKey = CGame.WORLD_GAME;
            if (CurrentWorldKey != null) WorldKey = CGame.CurrentWorldKey;

            getWorld(WorldKey, true);

            if ((getWorld(WorldKey).GetObjById(id) != null)) {
                //заменяем на новое
                getWorld(WorldKey).RemoveObj(id);
            }
            final CGameObj obj = addObjToWorld(WorldKey, type, id, x, y, ver);
            if (obj != null) {
                // Speeds arrive multiplied by 100 and are divided with integer division, so 250
                // becomes 2.
                obj.setSpeed(Ux / 100, Uy / 100);
                obj.setAx(Ax, false);
                obj.setAy(Ay, false);

            }

            // Local objects keep their align and are repositioned for the current game screen
            // size.
            if (id < CPort.CONST_OPT_LIMIT_LOCAL_ID) {
                obj.saveAlign(Align, x, y);

                obj.resetAlign(CCanvas.SCREEN_GAME_W, CCanvas.SCREEN_GAME_H);
            }
        }
    }

    /**
     * Even ids are TCP pings and odd ids UDP pings; the TCP time is stored only when the command
     * really came over TCP. The id goes back on the same connection: CMD_RE_PING equals CMD_PING,
     * so SendCommand writes it at once with the current clock.
     */
    public static void parseCmdPing(final CBinCmd cmd) {
        final int id = cmd.parseNum(); //пинг, UDP - нечетное, TCP - четное
        int pingTime = cmd.parseNum();
        if (id % 2 == 0) {
            if (cmd.m_Source == CListen.CONNECT_TCP_BINARY) PingTimeTCP = pingTime;
        } else {
            PingTimeUDP = pingTime;
        }

        SendCommand(cmd.m_Source, CGame.CMD_RE_PING, id, null);
    }

    public static void parseCmdDelObj(final CBinCmd cmd) {
        final int id = cmd.parseNum();
        if (getWorld(CGame.CurrentWorldKey) != null) {
            getWorld(CGame.CurrentWorldKey).RemoveObj(id);
        }
    }

    /**
     * Called for ids readCmd does not handle itself. The range command has its four numbers read
     * and dropped; anything else is printed as unknown.
     */
    public static void parseCmdDefault(int cmdId, CBinCmd cmd) {
        switch (cmdId) {
            case CMD_RE_SET_RANGE: {
                //данные пропускаем
                cmd.parseNum();
                cmd.parseNum();
                cmd.parseNum();
                cmd.parseNum();
            }
            break;


            default:
                System.out.println("ERROR - UNKNOWN COMMAND " + cmdId);
                break;
        }
    }

    public static void resortObj(final String worldKey) {
        getWorld(worldKey);
    }

    //===========================================
    public static CGameObj createObj(CWorld w, int id, int kind, int x, int y, int ver) {
        CGameObj obj = new CGameObj();
        obj.setId(id);
        obj.setKind(kind);
        obj.setWorld(w);
        obj.setPos(x, y);
        w.AddObjToWorld(obj);
        final CTemplate template = CResManager.GetTemplateObj(kind, true);
        obj.create(template);
        return obj;
    }

    /**
     * Creates the world if it is missing. If an object with the id already exists, it is returned
     * unchanged, with the type and position arguments ignored.
     */
    public static CGameObj addObjToWorld(String worldKey, int type, int id, int x, int y, int ver) {
        CWorld w = getWorld(worldKey);
        if (w == null) {
            w = new CWorld(worldKey);
            Worlds.put(worldKey, w);
        }

        CGameObj obj = w.GetObjById(id);
        if (obj == null) {
            obj = createObj(w,id, type, x, y, ver);
        }
        return obj;
    }

    /**
     * Only when DEBUG_LOG_SAY is on. While the player id is below 1000, lines are held. Afterwards
     * each call sends its line and then one held line through a recursive call, so held lines a
     * and b follow as history:a and then history:b.
     */
    public static void SendLog(final String sLog) {
        if (CPort.DEBUG_LOG_SAY) {
            if (getWorld(CGame.WORLD_GAME).getPlayerId() < 1000) {
                //кладем в стек
                heldLogs.addElement(sLog);
            } else {
                if (CMain.netListener != null)
                {
                    final CBinCmd cmd = new CBinCmd();
                    cmd.create(sLog.length() + 50);
                    cmd.writeNum(CGame.CMD_SAY);
                    cmd.writeString(sLog);
                    cmd.setSize();
                    CMain.netListener.WriteNow(CListen.CONNECT_TCP_BINARY, cmd);
                }

                //отправляем все остальные еще
                if (heldLogs.size() > 0) {
                    String s = heldLogs.elementAt(0);
                    heldLogs.removeElementAt(0);
                    SendLog("history:" + s);
                }
            }
        }
    }

    /**
     * Sends device statistics at most once every 15 s, and only while needSendStat is on and a
     * listener exists. The text starts with stat and lists key=value lines for fps, ip, object
     * count, free memory in KB, platform and cell properties; an unset property shows as null.
     */
    public static void SendStat() {
        if (CMain.netListener != null) {
            if (needSendStat) {
                if (System.currentTimeMillis() >= timeSendStat) {
                    timeSendStat = System.currentTimeMillis() + 15000; //каждые 15 секунд
                    CBinCmd cmd = new CBinCmd();
                    String stat = "stat\n";
                    stat += "fps=" + CMain.FPS + "\n";
                    stat += "ip=" + CPort.strLocalIp + "\n";
                    int obj_n = 0;
                    if (getWorld(CGame.WORLD_GAME) != null) obj_n = getWorld(CGame.WORLD_GAME).getObjCount();
                    stat += "obj_n=" + obj_n + "\n";

                    stat += "free_mem=" + (Runtime.getRuntime().freeMemory() / 1024) + "\n";
                    String s = System.getProperty("microedition.platform");
                    stat += "platform=" + s + "\n";
                    // The platform string decides which set of system properties is read for the
                    // cell fields.
                    if ((s != null) && (((s.indexOf("Nokia")) > -1) || (s.indexOf("NOKIA") > -1))) {
                        s = System.getProperty("cellid");
                        if ((s == null) || (s.equals(""))) s = System.getProperty("com.nokia.mid.cellid");
                        stat += "cellid=" + s + "\n";
                        s = System.getProperty("com.nokia.mid.networkid");
                        stat += "mnc=" + s + "\n";
                        s = System.getProperty("com.nokia.mid.countrycode");
                        stat += "mcc=" + s + "\n";
                    } else {
                        s = System.getProperty("com.sonyericsson.net.cellid");
                        stat += "cellid=" + s + "\n";
                        s = System.getProperty("com.sonyericsson.net.mcc");
                        stat += "mcc=" + s + "\n";
                        s = System.getProperty("com.sonyericsson.net.mnc");
                        stat += "mnc=" + s + "\n";
                        s = System.getProperty("com.sonyericsson.net.lac");
                        stat += "lac=" + s + "\n";
                    }
                    cmd.create(stat.length() + 20);
                    cmd.writeNum(CGame.CMD_SAY);
                    cmd.writeString(stat);
                    cmd.setSize();
                    CMain.netListener.WriteNow(CListen.CONNECT_TCP_BINARY, cmd);
                    SendStatCount++;
                }
            }
        }
    }

    /**
     * Builds the chat or text-reply packet and sends it through Write. Any other id gives a packet
     * with no command written.
     */
    public static void SendCommand(final byte conType, final int id_com, final String param) {
        final CBinCmd cmd = new CBinCmd();
        cmd.create();
        switch (id_com) {
            //общая чат команда
            case CMD_CHAT: {
                cmd.writeNum(CMD_CHAT);
                cmd.writeStringUtf(param);
                break;
            }
            case CMD_RE_REQUEST_TEXT: {
                cmd.writeNum(CMD_RE_REQUEST_TEXT);
                cmd.writeNum(TextRequestIdent);
                cmd.writeStringUtf(param);
                break;
            }
        }

        cmd.setSize();
        CMain.netListener.Write(conType, cmd);
    }


    /**
     * Aims from the player at obj. For example, player at (100,50) and obj at (130,40) send an
     * offset of (30,-10). With a player id of 0 or less, the packet is sized and sent with no
     * fields.
     */
    public static void SendFirecurMove(int cmd_fire, CGameObj obj) {
        final CBinCmd cmd = new CBinCmd();
        cmd.create();

        final CGameObj player = getWorld(WORLD_GAME).GetActiveObj();
        if (player != null) {
            int x = player.getPosX();
            int y = player.getPosY();
            x = obj.getPosX() - x;
            y = obj.getPosY() - y;

            if (getWorld(WORLD_GAME).getPlayerId() > 0) {
                cmd.writeNum(CMD_FIRE);
                cmd.writeNum(cmd_fire);

                cmd.writeNumScale(player.getPosX());
                cmd.writeNumScale(player.getPosY());

                cmd.writeNumScale(x);
                cmd.writeNumScale(y);
                cmd.writeString("");
            }

            cmd.setSize();
            CMain.netListener.WriteNow(CListen.CONNECT_TCP_BINARY, cmd);
        }
    }


    //отправка команд, отличных от строковых
    public static void SendCommand(byte conType, final int id_com, final int param, final String dopParam) {
        final CBinCmd cmd = new CBinCmd();
        cmd.create();
        switch (id_com) {
            //авторизация
            case CMD_AUTH: {
                // Auth carries user id, password, game width, height and density (scaled), locale,
                // the device id from MainActivity and the device maker and model.
                cmd.writeNum(CMD_AUTH);
                cmd.writeNum(m_UserDataStorage.getUserId());
                cmd.writeStringUtf(m_UserDataStorage.getPassword());
                cmd.writeNumScale(CCanvas.SCREEN_GAME_W);
                cmd.writeNumScale(CCanvas.SCREEN_GAME_H);
                cmd.writeNumScale(CCanvas.SCREEN_D);
                cmd.writeString(CMain.m_Locale);
                cmd.writeString(MainActivity.Instance.getImei());
                cmd.writeString(Build.MANUFACTURER + " " + Build.MODEL);
                break;
            }

            //выстрел
            case CMD_FIRE: {
                CGameObj player = getWorld(WORLD_GAME).GetActiveObj();

                int x = 0;
                int y = 0;
                int ux = 0;
                int uy = 0;

                if (player != null) {
                    x = player.getPosX();
                    y = player.getPosY();
                    ux = player.getAimX();
                    uy = player.getAimY();
                }


                if (getWorld(WORLD_GAME).getPlayerId() > 0) {
                    cmd.writeNum(CMD_FIRE);
                    cmd.writeNum(param);
                    cmd.writeNumScale(x);
                    cmd.writeNumScale(y);
                    cmd.writeNumScale(ux);
                    cmd.writeNumScale(uy);
                    cmd.writeString(dopParam);
                }

                cmd.setSize();
                CMain.netListener.WriteNow(conType, cmd);

                return;
            }

            case CMD_SET_STATUS: {
                if (CPort.SHOW_DEBUG_ALL && CPort.SHOW_DEBUG_WORLD)
                    System.out.println("Set status " + param + " - i`m send");
                cmd.writeNum(CMD_SET_STATUS);
                cmd.writeNum(param);
                break;
            }

            case CMD_CHANGE_STATE: {
                // Unpacks the value built by OnChangeState. For example, 2053 gives 2053/256 = 8,
                // times 8 = 64, as the state, and 2053 % 2048 = 5 as the object.
                int state_id = param / (256);
                int obj_id = param % (2048);
                state_id = (state_id * 8);

                cmd.writeNum(CMD_CHANGE_STATE);
                cmd.writeNum(state_id);
                cmd.writeNum(obj_id);
                cmd.setSize();
                CMain.netListener.WriteNow(conType, cmd);

                return;
            }


            //размеры экрана
            case CMD_RE_CHANGE_SCREEN: {
                cmd.writeNum(CMD_RE_CHANGE_SCREEN);
                cmd.writeNum(CCanvas.SCREEN_GAME_W);
                cmd.writeNum(CCanvas.SCREEN_GAME_H);
                break;
            }
            case CMD_PING: {
                // UDP pings start with the player id and a savePos mark, like other UDP packets.
                if (conType == CListen.CONNECT_UDP) {
                    cmd.writeNum(getWorld(WORLD_GAME).getPlayerId());
                    cmd.savePos();
                }

                cmd.writeNum(CMD_PING);
                cmd.writeNum(param);
                cmd.writeNum(getCurTime());
                cmd.setSize();
                CMain.netListener.WriteNow(conType, cmd);
                return;
            }
        }
        cmd.setSize();
        CMain.netListener.Write(conType, cmd);
    }

    /**
     * Packs state_type*2048 + type, which the CMD_CHANGE_STATE case above unpacks.
     */
    public static void OnChangeState(int state_type, int type) {
        SendCommand(CListen.CONNECT_TCP_BINARY, CMD_CHANGE_STATE, state_type * 2048 + type, null);
    }

    /**
     * Earliest times for the next TCP/UDP position send; 0 allows a send right away.
     */
    private static long TimeSendPosUDP = 0; //когда отсылали данные последний раз
    private static long TimeSendPosTCP = 0; //когда отсылали данные последний раз


    private static long TimeSendStop = 0; //когда отсылали данные на остановку
    /**
     * Start of the current standstill; after 5 s of standing, templates are unloaded once and the
     * count restarts.
     */
    private static long TimeSendStopAndSaveAll = 0; //когда отсылали команду остановки и сохранения изображений (5 сек когда встал он и надо сохранить)

    /**
     * Minimum gaps in ms: 500 for TCP moves, 200 for UDP moves, and 10000 between repeated stop
     * reports.
     */
    private static final int TIME_DELAY_SEND_MOVE_TCP = 500;
    private static final int TIME_DELAY_SEND_MOVE_UDP = 200;

    private static final int TIME_DELAY_SEND_STOP_TCP = 10000;

    private static int lastPosX = 0;
    private static int lastPosY = 0;

    /**
     * Reports the player's movement. Standing still sends a stop over TCP at most every 10 s and
     * unloads templates after 5 s; moving resets both timers. A changed position is sent over TCP
     * at most every 500 ms and over UDP at most every 200 ms.
     */
    public static void sendMove(CGameObj player) {
        if (player == null) return;
        //стоим на месте
        if ((player.getSpeedX() == 0) && (player.getSpeedY() == 0)) {
            if (TimeSendStopAndSaveAll == 0) TimeSendStopAndSaveAll = System.currentTimeMillis();
            if (System.currentTimeMillis() > TimeSendStopAndSaveAll + 5000) {
                CResManager.unloadTemplate(); //сохраняем данные (память освобождается)
                TimeSendStopAndSaveAll = 0;
            }
            if (System.currentTimeMillis() > TimeSendStop) {
                ///шлем данные на остановку
                CMain.Game.SendMovePlayer(CListen.CONNECT_TCP_BINARY);
                TimeSendStop = System.currentTimeMillis() + TIME_DELAY_SEND_STOP_TCP;
            }
        } else {
            TimeSendStop = 0;
            TimeSendStopAndSaveAll = 0;
        }

        if ((player.getPosX() != lastPosX) || (player.getPosY() != lastPosY)) {
            boolean bNeedSend = false;
            if (System.currentTimeMillis() > TimeSendPosTCP) {
                CMain.Game.SendMovePlayer(CListen.CONNECT_TCP_BINARY);

                TimeSendPosTCP = System.currentTimeMillis() + TIME_DELAY_SEND_MOVE_TCP;
                bNeedSend = true;
            }

            if (System.currentTimeMillis() > TimeSendPosUDP) {
                if (CListen.bUseUdp) {
                    CMain.Game.SendMovePlayer(CListen.CONNECT_UDP);
                }
                // The UDP timer moves forward even when UDP is off, so the TCP send alone decides
                // the pace then.
                TimeSendPosUDP = System.currentTimeMillis() + TIME_DELAY_SEND_MOVE_UDP;
                bNeedSend = true;
            }

            // The last position is stored only after a send, so a change caught between send
            // windows is sent on a later call.
            if (bNeedSend) {
                lastPosX = player.getPosX();
                lastPosY = player.getPosY();
            }
        }
    }


    public static void closeGame() {
    }

    public static void getSnapShot(String url) {
        // The URL is stored for CameraShot before the main activity is asked to show the photo
        // dialog.
        CameraShot.sendPhotoUrl = url;
        MainActivity.Instance.returnHandler().sendEmptyMessage(MainActivity.SHOW_DIALOG_LOAD_PHOTO);
    }



    public static void showObjLoading(boolean show) {

        MainActivity.progressBarSetVisible(show);
    }

    //отработка показа
    public static void paintLoadingObj() {
        if (LoadingObj != null) {
            LoadingObj.update();
            if ((!curScreen.Name.equals(CGame.WORLD_LOADING)) && ((curScreen.BottomScreen == null) || (!curScreen.BottomScreen.Name.equals(CGame.WORLD_LOADING)))) {
                if (LoadingObj.m_Create) {
                    LoadingObj.setPos(CCanvas.SCREEN_GAME_W / 2, CCanvas.SCREEN_GAME_H / 2);
                    if (LoadingObjShowByPlayer) {
                        LoadingObj.paint();
                    }

                }
            }
        }
    }

    //надо ли показывать чат
    public static void checkChat(final String worldName) {
        if (curScreen != null) {
            if (CGameChat.Instance.worldHasChat(worldName)) {
                CGameChat.Instance.setVisible(true);
            } else {
                CGameChat.Instance.setVisible(false);
            }
        }
    }


}
