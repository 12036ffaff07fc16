/*
 * Central chat state shared by the game and the web-based chat view. Incoming chat lines are
 * parsed here: colon-prefixed commands update the nick, user list, default recipient and smiles,
 * while ordinary lines become typed messages for ChatViewController. The constructor must run
 * first, because it sets the static Instance used by the static helpers and by ChatJSInterface.
 * The user list lives in the static AvatarList. PopulateUsersTask builds it in the background, and
 * syncObj guards it during checkAvatars and the rebuild. Profile, menu and status-bar calls mostly
 * forward to the controller, with some view changes posted to the UI thread.
 */
package com.garvinor.free.chat.chat;

import android.os.AsyncTask;
import android.view.View;

import com.garvinor.free.chat.cr.CControl;
import com.garvinor.free.chat.cr.CPort;
import com.garvinor.free.chat.cr.CRApplication;
import com.garvinor.free.chat.cr.CResManager;
import com.garvinor.free.chat.cr.MainActivity;
import com.garvinor.free.chat.gl.Texture2D;
import com.garvinor.free.chat.world.CGameObj;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Vector;

public class CGameChat {
    public static CGameChat Instance = null;
    private ChatViewController chatVC;

    public static CGameObj ParentGameObj;
    public static Texture2D imgFon;
    public static Texture2D imgFonSelectmsg;
    public static CGameObj objButtonSay;
    public static CGameObj objButtonMenu;
    public static CGameObj objButtonExpand;
    public static CGameObj objButtonSelectUser;
    public static byte ChatType = CGameChat.TYPE_SIMPLE;

    public static int AvaPosX;
    public static final int DX = 5;
    public static final int DY = 3;
    public static int AvaPosY;
    public static int AvaTextPosX;
    public static int AvaTextPosY;
    /**
     * Current users, replaced wholesale by PopulateUsersTask; lookups here match by nick or by
     * user id.
     */
    static Vector<CChatUserAvatar> AvatarList = new Vector<CChatUserAvatar>();

    public static int AvatarListH = 70;
    public static int AvatarListW = 90;
    public static int AvatarSelectColor = 0x1E384C;
    public static int AvatarSelfColor = 0x3C3C3C;


    public static String AvatarUrl = "a=profile&objid=";
    public static boolean bUseUserList = false;



    public boolean bInit;
    public static int MsgListCount = 0;
    public static int MsgListSelect = -1;
    public static int MsgListSelectTouch = -1;

    public static String MyNick = null;
    /**
     * When set to 1, lines arriving under my own nick are not added again through addMy.
     */
    public int m_sendSelf = 0;
    public int N = 0;
    public int total_h = 0;
    /**
     * Resolved lazily from AvatarList by matching MyNick; cleared on :setnick so the next
     * getMyUserId looks it up again.
     */
    private String MyUserId = null;

    public static String toDefault = "All";


    private static SmileView[] SmileViews;
    /**
     * The last smile string parsed; parseSmile skips all work when it receives the same one.
     */
    private static String Smile;

    /**
     * Number of smiles found ready by the latest scan in checkSmiles, compared against
     * smilesCount_ set by parseSmile.
     */
    private static int smilesLoaded_;
    private static int smilesCount_;

    /**
     * Latest user-list build; a new :UINFO cancels one that has not finished.
     */
    private PopulateUsersTask userListTask = null;

    private String[] chatWorlds_;

    private String roomLink_;

    /**
     * Stays null while no avatar's nick equals MyNick, so each call retries the search until a
     * match is cached.
     */
    public String getMyUserId() {
        if (MyUserId == null) {
            for (CChatUserAvatar ava : AvatarList) {
                if (ava.getNick().equals(MyNick)) {
                    MyUserId = ava.getUserId();
                    break;
                }
            }
        }

        return MyUserId;
    }



    public final static byte TYPE_IRC = 1;
    public final static byte TYPE_SIMPLE = 2;

    /**
     * Empty text is dropped; own messages are shown as type 1.
     */
    public void addMy(String nick, String text) {
    	if (text.length() == 0) return;
        chatVC.addMessage(getMyUserId(), nick, text, 1);
    }

    public void updateChatHeight(){
        if (chatVC != null){
            chatVC.runJS("updChatSize(true)");
        }
    }



    public String getCurTime() {
        long tim = System.currentTimeMillis();
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        return df.format(tim);

    }

    /**
     * Command arguments start one character after the command word: ":setnick Bob" gives
     * substring(9) = "Bob". Other colon lines are ignored. Plain lines from others become type 0,
     * or type 2 when the nick is "*". They become type 3 when the text opens with MyNick and a
     * comma, which overrides 2. User id "0" is used when no avatar matches the nick.
     */
    public void addMsg(String nick, String text) {
        if (text == null) return;
        if (text.startsWith(":")) {
            if (text.startsWith(":setnick")) {
                MyNick = text.substring(9);

                MyUserId = null;
                // MyUserId was just cleared, so the profile is refilled with the new nick and a
                // null id.
                resetProfile();
            } else if (text.startsWith(":UINFO")) {
                if (userListTask != null && userListTask.getStatus() != AsyncTask.Status.FINISHED)
                    userListTask.cancel(true);
                // An AsyncTask runs only once, so each list update needs a new task.
                userListTask = new PopulateUsersTask();
                userListTask.execute(text.substring(7));
            } else if (text.startsWith(":todef")) {
                toDefault = text.substring(7);
                if (objButtonSelectUser != null)
                    objButtonSelectUser.changeText(toDefault);
                return;
            } else if (text.startsWith(":setsmiles")){
                String s = text.substring(11);
                parseSmile(s);
                CControl.updateTextBox(SmileViews);
            }
        } else {

            if (!nick.equals(MyNick)) {
	            if (nick.startsWith(":")) {
	                nick = nick.substring(1);
	            }

                String userId = "0";
                for (CChatUserAvatar ava : AvatarList) {
                    if (ava.getNick().equals(nick)) {
                        userId = ava.getUserId();
                        break;
                    }
                }

                int messageType = 0;
                if (nick.equals("*")) {
                    messageType = 2;
                }
                if (text.startsWith(MyNick + ",")) {
                    messageType = 3;
                }

                chatVC.addMessage(userId, nick, text, messageType);
	        } else {
	            if (m_sendSelf != 1)
	                addMy(MyNick, text);
	            }
		}
    }

    private static final Object syncObj = new Object();

    /**
     * Lets each avatar test whether its layer images have finished loading. The lock keeps
     * PopulateUsersTask from swapping the list mid-scan.
     */
    public static void checkAvatars() {
        synchronized (syncObj) {
            for (CChatUserAvatar ava : AvatarList) {
                ava.checkAvailability();
            }
        }
    }

    /**
     * Returns false when no smiles are defined and true once every smile is ready. While some are
     * loading, it recounts from zero on each call. The call that first sees all ready tells the
     * view to reset its smiles. Later calls return true without rescanning, because smilesLoaded_
     * stays at the count.
     */
    public static boolean checkSmiles(){
    	boolean ok = false;
    	if (smilesCount_ == 0)
    		return false;
    	if(smilesLoaded_ < smilesCount_) {
	    	smilesLoaded_ = 0;
	    	for (SmileView s : SmileViews) {
	    		if(null != s && s.isSmileReady()){
	    			smilesLoaded_ ++;
	    		}
	    	}
	    	if(smilesLoaded_ >= smilesCount_) {
                Instance.chatVC.resetSmiles();
                ok = true;
	    	}

    	}else
    		ok = true;
    	return ok;
    }

    /**
     * Null until parseSmile has defined at least one smile.
     */
    public static SmileView[] getSmiles(){
    	if (smilesCount_ == 0)
    		return null;
    	return SmileViews;
    }

    /**
     * Prefills the input box. A nick of three or more characters other than mine gives "nick, ",
     * the same form addMsg checks to flag lines addressed to me. Otherwise the box starts empty.
     */
    public void Write(String nick) {
        if (nick != null && nick.length() > 2) {
            if (MyNick != null && nick.equals(MyNick)) {
                CControl.GetText("", 10);
            } else
                CControl.GetText(nick+", ", 10);
        } else
            CControl.GetText("", 10);
    }
    static View profileView = null;

    static View menuView = null;

    public CGameChat()
    {
        Instance = this;
        chatVC = new ChatViewController(MainActivity.Instance);
    	smilesCount_ = 0;
    }

    /**
     * Skips work when s equals the last parsed string. The first space-separated token is dropped,
     * and the second is split on "||" into name and number pairs. An odd trailing part is ignored,
     * so 5 parts give 2 smiles. Resetting smilesLoaded_ makes checkSmiles rescan the new set.
     */
    public static void parseSmile(String s){
    	if (null == s || null == Smile ||!s.equals(Smile)) {
    		Smile = s;
    		String[] parts = CPort.split(s, " ");
    		parts = CPort.split(parts[1], "||");
    		smilesCount_ = parts.length / 2;
    		SmileViews = new SmileView[smilesCount_];
            smilesLoaded_ = 0;
    		int pairedParts = smilesCount_*2;
    		for (int i = 0; i < pairedParts; i+=2) {
                // A leading "|" on the number part is moved onto the end of the name: "ab" and
                // "|7" become "ab|" and "7".
                if (parts[i+1].startsWith("|")) {
                    parts[i] = parts[i]+"|";
                    parts[i+1] = parts[i+1].substring(1);
                }
    			SmileViews[i/2] = new SmileView(parts[i],
                                                CPort.parseInt(parts[i+1]));
    		}
    	}
    }

    public void setChatLocation(String url) {
        chatVC.setChatLocation(url);
    }


    public void setChatWorlds(String[] worlds) {
        chatWorlds_ = worlds;
    }

    public void setRoomLink (String url) {
        roomLink_ = url;
    }

    public void openRoomInfo () {
        if (roomLink_ != null) CControl.getMainBrowser().GotoAddress(roomLink_);
    }

    /**
     * Exact, case-sensitive match against the list from setChatWorlds; false before it is set.
     */
    public boolean worldHasChat(String worldName) {
        if (chatWorlds_ != null) {
            for (String name: chatWorlds_) {
                if (name.equals(worldName)) return true;
            }
        }
        return false;
    }

    public void setVisible(Boolean vis) {
        if (vis) {
            chatVC.showChat(true);
        } else {
            chatVC.showChat(false);
        }
    }

    public void setRoomName(String name) {
        chatVC.setRoomName(name);
    }

    public static Vector<CChatUserAvatar> getUserList() {
        return AvatarList;
    }

    /**
     * Adds or removes the chat view on the calling thread; only the controller toggle is posted.
     */
    public void toggleUI(final boolean toggle) {
        if (toggle) {
            MainActivity.Instance.addView(chatVC.getChatView());
        } else {
            MainActivity.Instance.removeView(chatVC.getChatView());
        }
        // Showing, hiding and closing the open panels change views: on the UI thread.
        MainActivity.Instance.runOnUiThread (
            new Runnable()
            {
                public void run()
                {
                    chatVC.setToggleUI(toggle);
                }
            });
    }

    /**
     * Called from CChatUserAvatar.onReady with a Base64 PNG; the user list is reloaded so the new
     * picture appears.
     */
    public void setAvatarForUser(String uid, String b64) {
        chatVC.setAvatarForUser(uid, b64);
        chatVC.reloadUserList();
    }

    /**
     * Both panel views are created by the controller once and kept in static fields for reuse.
     */
    public View getProfileView() {
        if (profileView == null) {
            profileView = chatVC.getProfileView();
        }

        return profileView;
    }

    public int getProfileX() {
        return chatVC.getProfileX();
    }

    public View getMenuView() {
        if (menuView == null) {
            menuView = chatVC.getMenuView();
        }
        return menuView;
    }

    public int getMenuX() {
        return chatVC.getMenuX();
    }

    public View getChatMessagesView() {
        return chatVC.getChatMessagesView();
    }

    public int getChatLeftPos(boolean profileOpened) {
        return chatVC.getChatPos(profileOpened);
    }

    /**
     * A given user id takes precedence, and the nick is then not consulted. If no avatar matches,
     * nothing opens. The profile is filled on the calling thread, and only the open call is posted
     * to the UI thread.
     */
    public void tryOpenProfileFor(String userIdOrNull, String nickOrNull) {
        boolean found = false;
        CChatUserAvatar ava = null;
        if (userIdOrNull != null) {
            for (CChatUserAvatar a : AvatarList) {
                if (a.getUserId().equals(userIdOrNull)) {
                    ava = a;
                    found = true;
                    break;
                }
            }
        } else if (nickOrNull != null){
            for (CChatUserAvatar a : AvatarList) {
                if (a.getNick().equals(nickOrNull)) {
                    ava = a;
                    found = true;
                    break;
                }
            }
        }

        if (found) {
            fillUserProfile(ava.getNick(), ava.getUserId(), -1);
            MainActivity.Instance.runOnUiThread (
                new Runnable()
                {
                    public void run()
                    {
                        setProfileOpened(true, true);
                    }
                });
        }
    }

    public void fillUserProfile(String nick, String userIdOrNull, int userNOrMinus1) {
        chatVC.fillUserProfile(nick, userIdOrNull, userNOrMinus1);
    }

    /**
     * Each open pushes the automatic close deadline 10 seconds ahead. On tablets, the messages
     * view moves to the position matching the panel state.
     */
    public void setProfileOpened(boolean opened, boolean animated) {
        chatVC.setProfileOpened(opened, animated);
        MainActivity.Instance.setViewOpened(MainActivity.PROFILE_VIEW, opened);
        if (opened) {
            //close profile after 10 sec
            MainActivity.main.setProfileCloseTime(System.currentTimeMillis() + 10000);
        }
        if (CRApplication.isTablet) {
            MainActivity.setViewX(getChatMessagesView(), getChatLeftPos(opened), true);
        }
    }

    public void setMenuOpened(boolean opened, boolean animated) {
        chatVC.setMenuOpened(opened, animated);
        MainActivity.Instance.setViewOpened(MainActivity.MENU_VIEW, opened);
    }

    public void setMenuCounter(final int id, final int count) {
        MainActivity.Instance.runOnUiThread (
            new Runnable()
            {
                public void run()
                {
                    chatVC.setMenuCounter(id, count);
                }
            });

    }

    /**
     * Chooses the target in order: the user id as an objid parameter, then a positive number
     * appended directly, then my own id. For example, null and 42 give PROFILE_LINK + "42".
     * Nothing opens when the link is unset or no choice applies.
     */
    public static void openProfilePage(String userIdOrNull, int userNOrNull) {
        if (CPort.PROFILE_LINK != null) {
            String url = null;
            if (userIdOrNull != null) {
                url = CPort.PROFILE_LINK + "&objid=" + userIdOrNull;
            } else if (userNOrNull > 0){
                url = CPort.PROFILE_LINK + userNOrNull;
            } else if (Instance.getMyUserId() != null) {
                url = CPort.PROFILE_LINK + "&objid=" +Instance.getMyUserId();
            }
            if (url != null)
                CControl.getMainBrowser().GotoAddress(url);
        }
    }

    /**
     * Same choice order as openProfilePage, using the actions link.
     */
    public static void openActionsPage(String userIdOrNull, int userNOrNull) {
        if (CPort.ACTIONS_LINK != null) {
            String url = null;
            if (userIdOrNull != null) {
                url = CPort.ACTIONS_LINK + "&objid=" + userIdOrNull;
            } else if (userNOrNull > 0){
                url = CPort.ACTIONS_LINK + userNOrNull;
            } else if (Instance.getMyUserId() != null) {
                url = CPort.ACTIONS_LINK + "&objid=" +Instance.getMyUserId();
            }
            if (url != null)
                CControl.getMainBrowser().GotoAddress(url);
        }
    }

    /**
     * Uses the same choice order as openProfilePage, then returns a full http address; null when
     * none of them gives one.
     */
    public static String urlForShortProfile(String userIdOrNull, int userNOrNull){
        if (CPort.SHORT_PROFILE_LINK == null) return null;
        String url = null;
        if (userIdOrNull != null) {
            url = CPort.SHORT_PROFILE_LINK + "&objid=" + userIdOrNull;
        } else if (userNOrNull > 0){
            url = CPort.SHORT_PROFILE_LINK + userNOrNull;
        } else if (Instance.getMyUserId() != null) {
            url = CPort.SHORT_PROFILE_LINK + "&objid=" +Instance.getMyUserId();
        }
        if (url == null) return null;
        // The query first passes through CResManager.getCorrectUrl as an HTTP page, then follows
        // the server name and script path.
        return "http://" + CPort.SERVER_NAME_INDEX + CPort.SCRIPT_NAME_INDEX + CResManager.getCorrectUrl(url,
                CResManager.HTTP_PAGE);
    }

    public List getMenuList() {
        return chatVC.getMenuList();
    }

    public void reloadMenu() {
        chatVC.reloadMenu();
    }

    /**
     * Restores the profile panel to my own nick and cached id.
     */
    public void resetProfile() {
        fillUserProfile(MyNick, MyUserId, -1);
    }

    public boolean isUIVisible() {return chatVC.isUIVisible();}

    public void setStatusBarResources(int money, int green, int red) {
        chatVC.setStatusBarResources(money, green, red);
    }

    public void setStatusBarResourcesVisible(boolean visible) {
        chatVC.setStatusBarResourcesVisible(visible);
    }

    public void setStatusBarEnergy(int widthPercent, int color) {
        chatVC.setStatusBarEnergy(widthPercent, color);
    }

    public void setEnergyBarVisible(boolean visible) {
        chatVC.setEnergyBarVisible(visible);
    }

    public boolean isUserListOpened() {
        return chatVC.isUserListOpened();
    }

    public void closeUserList() {
        chatVC.closeUserList();
    }

    /**
     * Builds a fresh user list off the UI thread from "&"-separated records. Each record holds
     * ";"-separated fields: user id, nick, then one image spec per remaining field.
     */
    private class PopulateUsersTask extends AsyncTask<String, Long, Vector<CChatUserAvatar>> {
        @Override
        protected Vector<CChatUserAvatar> doInBackground(String... inputString) {
            Vector<CChatUserAvatar> newList = new Vector<CChatUserAvatar>();

            boolean found = false;
            CChatUserAvatar ava = null;

            String[] usersStr = CPort.split(inputString[0], "&");
            if (usersStr !=null) {
                int newSize = usersStr.length;
                for (int i =0; i < newSize; i++) {
                    // A cancelled task returns null and so never replaces the list.
                    if (isCancelled()) return null;

                    found = false;
                    String[] fields = CPort.split(usersStr[i], ";");

                    // Records with fewer than two fields are skipped.
                    if (fields.length >= 2) {
                        synchronized (syncObj) {
                            // Only this lookup holds the lock; avatars are built outside it.
                            for (CChatUserAvatar a : AvatarList) {
                                if (a.getNick().equals(fields[0])) {
                                    ava = a;
                                    found = true;
                                    break;
                                }
                            }
                        }

                        // A malformed image spec throws while the avatar is built, which drops
                        // only that user.
                        if (!found) {
                            try {
                                ava = new CChatUserAvatar(fields[0], fields[1],
                                        fields.length - 2);
                                for (int j = 2; j < fields.length; j++)
                                    ava.addImage(fields[j]);
                            }catch(ArrayIndexOutOfBoundsException er){
                                continue;
                            }
                        }

                        newList.add(ava);

                    }

                }

                return newList;

            }
            return null;
        }

        @Override
        protected void onPostExecute (Vector<CChatUserAvatar> v) {
            if (v != null) {
                synchronized (syncObj) {
                    AvatarList.removeAllElements();
                    AvatarList.addAll(v);
                }

                chatVC.reloadUserList();

            }

        }
    }
}
