/*
 * Builds the chat screen from the chat layout and ties the chat WebView, profile, menu, user-list
 * and status-bar controllers together, mostly by forwarding calls. Messages, avatars and smileys
 * reach the page as JavaScript strings through runJS, with every string argument passed through
 * escapeJs. The whole layout shows only when two flags agree: showChat records whether the chat is
 * wanted and setToggleUI whether the interface may show. A vertical swipe on the say/actions
 * container or on its write and actions buttons slides the container between a hidden negative
 * bottom margin and 0.
 */
package com.garvinor.free.chat.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvinor.free.chat.R;
import com.garvinor.free.chat.cr.CCanvas;
import com.garvinor.free.chat.cr.CControl;
import com.garvinor.free.chat.cr.CPort;
import com.garvinor.free.chat.cr.MainActivity;

import java.util.List;

@SuppressLint("SetJavaScriptEnabled")
public class ChatViewController {
    /**
     * Root of the inflated chat layout; getChatView returns this, not the WebView.
     */
    private View chatLayout_;
    private RelativeLayout chatMessagesRL_;
    private ChatMessagesView chatView_;
    private ProfileViewController profileVC_;
    private MenuViewController menuVC_;
    private StatusBarViewController statusBarVC_;
    private LinearLayout chatMenu_;
    private Button userListBtn_;
    private Button messageCounterBtn;
    private LinearLayout sayActionsContainer_;
    
    private UserListViewController userListVC_;
    /**
     * Set by openUserList and closeUserList; while true, reloadUserList leaves the list view
     * alone.
     */
    private boolean userListOpened;
    
    /**
     * UIVisible is what showChat last asked for and UIToggled is what setToggleUI last allowed;
     * isUIVisible needs both.
     */
    private boolean UIVisible = false;
    private boolean UIToggled = false;
    
    /**
     * Left offset of the chat area. The closed value stays 0 on phones and is set in the tablet
     * branch; the opened value is filled lazily by getChatPos.
     */
    private int chatPosProfileClosed = 0;
    private int chatPosProfileOpened = 0;
    
    private boolean tabletLayout;
    
    private Runnable setVisible_;
    private Runnable setInvisible_;
    
    enum DragDirection {
        DRAG_DIRECTION_UNKNOWN,
             DRAG_DIRECTION_UP,
             DRAG_DIRECTION_DOWN
    }
    
    /**
     * Raw screen Y of the last ACTION_DOWN, the origin for every move's dy.
     */
    private float startY;
    /**
     * Shared by all instances and computed once by getBottomMarginFor; 0 means not yet computed.
     */
    static int closedBottomMargin = 0;
    DragDirection dragDirection;
    private boolean dragging;
    /**
     * Whether the container rests at margin 0 (open) or at -closedBottomMargin (closed).
     */
    private boolean containerOpened = false;
    /**
     * Raw pixels of vertical travel before a move counts as a drag, and also the distance below
     * which an active drag snaps back.
     */
    private static final int MIN_DRAG_DIST = 50;
    
    public ChatViewController(Context ctx) {
        chatLayout_ = LayoutInflater.from(ctx).inflate(R.layout.chat, null);
        
        chatMessagesRL_ = (RelativeLayout)chatLayout_.findViewById(R.id.chatMessagesRL);
        chatView_ = (ChatMessagesView)chatLayout_.findViewById(R.id.chatView);
        chatView_.setVC(this);
        
        ChatJSInterface jsInterface = new ChatJSInterface(this);
        // Page scripts reach jsInterface under the name "crInterface".
        chatView_.addJavascriptInterface(jsInterface, "crInterface");
        
        // The write and actions buttons also route touches to onMyTouch, so a swipe that starts on
        // them drags the container.
        Button writeBtn = (Button)chatLayout_.findViewById(R.id.chatWrite);
        
        writeBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // dragging is reset only at the next ACTION_DOWN, so the click that ends a swipe
                // is dropped.
                if (!dragging)
                    CControl.GetText("", 0);
            }
        });
        writeBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent event) {
                return ChatViewController.this.onMyTouch(event);
            }
        });
        
        // chat setup {
        userListBtn_ = (Button)chatLayout_.findViewById(R.id.userListButton);

        userListBtn_.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                openUserList();
            }
        });
        
        Button actionsBtn = (Button)chatLayout_.findViewById(R.id.chatActions);
        actionsBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (!dragging)            
                    CGameChat.openActionsPage(null, -1);
            }
        });          
        actionsBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent event) {
                return ChatViewController.this.onMyTouch(event);
            }
        });
        
        Button roomInfoBtn = (Button)chatLayout_.findViewById(R.id.roomInfoBtn);
        roomInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                MainActivity.main.getChat().openRoomInfo();
            }
        });              
        Button openMenuBtn = (Button)chatLayout_.findViewById(R.id.openMenuButton);
        openMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CGameChat.Instance.setMenuOpened(true, true);
            }
        });
        
        messageCounterBtn = (Button)chatLayout_.findViewById(R.id.openMenuCounter);
        messageCounterBtn.setVisibility(View.GONE);
        
        // The phone profile panel spans the screen width, the tablet one is 375 units scaled by
        // the DPI ratio, and both are 180 units tall.
        profileVC_ = new ProfileViewController(ctx);
        if (!MainActivity.Instance.isTablet())
            profileVC_.setSize(CCanvas.SCREEN_REAL_W, (int)(MainActivity.getDeviceDPIToMediumRatio() * 180));
        else 
            profileVC_.setSize((int)(MainActivity.getDeviceDPIToMediumRatio() * 375), (int)(MainActivity.getDeviceDPIToMediumRatio() * 180));
        ((RelativeLayout)chatLayout_).addView(profileVC_.getView());
        
        // Both runnables act on the root layout; setVisible_ also invalidates the parent and the
        // layout so the change is redrawn.
        setVisible_ = new Runnable() {
            @Override public void run() {
                getChatView().setVisibility(View.VISIBLE);
                if (getChatView().getParent() != null)
                    ((ViewGroup)getChatView().getParent()).invalidate();
                
                getChatView().invalidate();
            }
        };
        
        setInvisible_ = new Runnable() {
            @Override public void run() {
                getChatView().setVisibility(View.GONE);
            }
        };
        // The chat starts hidden and appears only once showChat and setToggleUI have both been
        // called with true.
        setInvisible_.run();
        
        menuVC_ = new MenuViewController(ctx);
        // The menu covers the full screen on phones and a 300-unit-wide column on tablets.
        if (!MainActivity.Instance.isTablet())
            menuVC_.setSize(CCanvas.SCREEN_REAL_W, CCanvas.SCREEN_REAL_H);
        else
            menuVC_.setSize((int)(300.0 * MainActivity.getDeviceDPIToMediumRatio()), CCanvas.SCREEN_REAL_H);
        ((RelativeLayout)chatLayout_).addView(menuVC_.getView());
        
        statusBarVC_ = new StatusBarViewController(chatLayout_.findViewById(R.id.statusBar));
        
        chatMenu_ = (LinearLayout)chatLayout_.findViewById(R.id.chatMenu);
        
        tabletLayout = MainActivity.Instance.isTablet();
        
        userListVC_ = new UserListViewController(ctx, this);
        ((RelativeLayout)chatLayout_).addView(userListVC_.getView());
        userListOpened= false;
        
        // On tablets the chat menu moves into the status bar at index 1, and the message area gets
        // the same width. With a DPI ratio of 2 the width is 1200, the menu's left margin is 20,
        // and the message area's left margin is 76 + 20 = 96, which also becomes
        // chatPosProfileClosed.
        if (tabletLayout) {
            int usedWidth = (int)Math.floor(600.0 * MainActivity.getDeviceDPIToMediumRatio());
            LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(usedWidth, LinearLayout.LayoutParams.MATCH_PARENT, 0);
            llParams.leftMargin = (int)(10.0 * MainActivity.getDeviceDPIToMediumRatio());
            
            ViewGroup viewGroup = ((ViewGroup)chatMenu_.getParent());
            // The menu must leave its old parent first, since addView refuses a view that already
            // has one.
            viewGroup.removeView(chatMenu_);
            ((LinearLayout)statusBarVC_.getView()).addView(chatMenu_, 1, llParams);          
            
            // The page's top dummy is hidden because the menu now sits in the status bar;
            // ChatWebClient holds this back until the page has loaded.
            chatView_.toggleTopMenu(false);
            
            RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams)chatMessagesRL_.getLayoutParams();
            rlParams.width = usedWidth;
            rlParams.leftMargin = (int)Math.floor(38 * MainActivity.getDeviceDPIToMediumRatio()) + llParams.leftMargin;
            
            chatPosProfileClosed = rlParams.leftMargin;
            
            chatMessagesRL_.setLayoutParams(rlParams);
        }
        
        // chat setup }
        
        // say & actions sliding menu
        sayActionsContainer_ = (LinearLayout)chatLayout_.findViewById(R.id.sayActionsContrainer);
        sayActionsContainer_.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return ChatViewController.this.onMyTouch(event);
            }
        });
        
        // The container starts closed, at -closedBottomMargin.
        setMarginBottom(sayActionsContainer_, getBottomMarginFor(containerOpened));
    }
    
    public void setChatLocation(String url) {
        chatView_.loadUrl(url);
    }
    
    public View getChatView() {
        return chatLayout_;
    }
    
    public View getChatMessagesView() {
        return chatMessagesRL_;
    }
    
    /**
     * Both measured heights read 0 until the first measure pass.
     */
    public int getChatMenuHeight() {
        return chatMenu_.getMeasuredHeight();
    }
    
    public int getChatHeight() {
        return chatView_.getMeasuredHeight();
    }
    
    /**
     * Caches the profile view's measured width on the first call where it is nonzero; before
     * layout it reads 0 and is tried again on the next call.
     */
    public int getChatPos(boolean isProfileOpened) {
        if (chatPosProfileOpened == 0)
            chatPosProfileOpened = profileVC_.getView().getMeasuredWidth();
        return isProfileOpened ? chatPosProfileOpened : chatPosProfileClosed;
    }

    public View getProfileView() {
        return profileVC_.getView();
    }    

    public View getMenuView() {
        return menuVC_.getView();
    }
    
    public void addMessage(String from, String name, String message, int direct) {
        // Each string is escaped and wrapped in single quotes, while direct is inserted as a bare
        // number.
        runJS("c.addMessage('" + escapeJs(from) + "', '" + escapeJs(name) + "', '" + escapeJs(message) + "', " + direct + ")");
    }
    
    private static String escapeJs(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
                    || " .,-_+/=:;!?()".indexOf(ch) >= 0) {
                sb.append(ch);
            }
            else {
                String hex = Integer.toHexString(ch);
                sb.append("\\u");
                // Pads short hex to four digits; a char never needs more than four.
                for (int k = hex.length(); k < 4; k++)
                    sb.append('0');
                sb.append(hex);
            }
        }
        return sb.toString();
    }
    
    public void showChatMenu(boolean v) {
        // On tablets the menu lives in the status bar and stays shown.
        if (!tabletLayout)
            chatMenu_.setVisibility(v ? View.VISIBLE : View.INVISIBLE);
    }
    
    public void setChatHeight(int h) {
        chatView_.setChatHeight(h);
    }
    
    public void setRoomName(String name) {
        TextView roomLabel = (TextView)chatLayout_.findViewById(R.id.roomLabel);
        roomLabel.setText(name);
    }
    
    public void setToggleUI(boolean visible) {
        // While CPort.bHideInterface is set, the call is ignored and UIToggled keeps its old
        // value.
        if (!CPort.bHideInterface) {
            UIToggled = visible;
            if (visible) {
                if (UIVisible)
                    showChat(true);
            }
            else {
                // hidden without touching UIVisible: the wish holds when the interface comes back
                MainActivity.Instance.runOnUiThread(setInvisible_);
                // Hiding also closes the menu and profile panels, animated, if MainActivity
                // reports them as shown.
                if (MainActivity.Instance.checkView(MainActivity.MENU_VIEW))
                    CGameChat.Instance.setMenuOpened(false, true);
                if (MainActivity.Instance.checkView(MainActivity.PROFILE_VIEW))
                    CGameChat.Instance.setProfileOpened(false, true);
            }
        }
    }
    
    /**
     * The wish is stored even while the interface is toggled off, and setToggleUI(true) applies it
     * later.
     */
    public void showChat(boolean v) {
        UIVisible = v;
        if (UIToggled) {
            if (UIVisible)
                MainActivity.Instance.runOnUiThread(setVisible_);
            else 
                MainActivity.Instance.runOnUiThread(setInvisible_);
        }
    }
    
    public boolean isUIVisible() {
        return UIToggled && UIVisible;
    }
    
    /**
     * loadUrl is called on the main thread: directly when already there, otherwise posted through
     * runOnUiThread, so calls from other threads run later.
     */
    public void runJS(String js) {
        if (Looper.myLooper() == Looper.getMainLooper())
            chatView_.loadUrl("javascript:" + js);
        else {
            MainActivity.Instance.runOnUiThread(new Runnable() {
                @Override public void run() {
                    chatView_.loadUrl("javascript:" + js);
                }
            });
        }
    }
    
    public void openUserList() {
        userListVC_.showList();
        userListOpened = true;
    }
    
    public void closeUserList() {
        userListVC_.closeList();
        userListOpened = false;
    }
    
    public boolean isUserListOpened() {
        return userListOpened;
    }
    
    public void reloadUserList() {
        // Runs on the UI thread. The count button always updates from CGameChat.getUserList, but
        // the list view reloads only while it is closed.
        MainActivity.Instance.runOnUiThread(new Runnable() {
            @Override public void run() {
                setRoomUsersCnt(CGameChat.getUserList().size());
                if (!userListOpened)
                    userListVC_.reloadUserList();
            }
        });
    }
    
    private void setRoomUsersCnt(int cnt) {
        userListBtn_.setText("" + cnt);
    }
    
    public void setAvatarForUser(String user, String base64) {
        runJS("c.userAddAva('" + escapeJs(user) + "', '" + escapeJs(base64) + "')");
        reloadUserList();
    }
    
    public void resetSmiles() {
        // A null array leaves the page's smileys untouched; otherwise the page's list is cleared
        // and each smiley is re-added in array order.
        SmileView items[] = CGameChat.getSmiles();
        if (items != null) {
            runJS("c.clearSmileys()");
            for (SmileView s : items) 
                runJS("c.userAddSmiley( '" + escapeJs(s.getAbbr()) + "', '" + escapeJs(s.getBase64()) + "' )");
        }
    }
    
    public void setProfileOpened(boolean o, boolean animated) {
        profileVC_.setOpened(o, animated);
    }
    
    public void setMenuOpened(boolean o, boolean animated) {
        menuVC_.setOpened(o, animated);
    }
    
    public int getProfileX() {
        return profileVC_.getX();
    }
    
    public int getMenuX() {
        return menuVC_.getX();
    }
    
    public void fillUserProfile(String nick, String userIdOrNull, int userNOrMinus1) {
        profileVC_.fillUserProfile(nick, userIdOrNull, userNOrMinus1);
    }
    
    public List getMenuList() {
        return menuVC_.getList();
    }
    
    public void reloadMenu() {
        menuVC_.reload();
    }
    
    public void setStatusBarResources(int money, int green, int red) {
        statusBarVC_.setResources(money, green, red);
    }
    
    public void setStatusBarResourcesVisible(boolean v) {
        statusBarVC_.setResourcesVisible(v);
    }
    
    public void setStatusBarEnergy(int widthPercent, int color) {
        statusBarVC_.setEnergyBar(widthPercent, color);
    }
    
    public void setEnergyBarVisible(boolean v) {
        statusBarVC_.setEnergyBarVisible(v);
    }
    
    /**
     * Returns false for down and up so the touched button still gets its press and click; only
     * moves during a drag are consumed. Other actions such as cancel return false and leave the
     * drag state alone.
     */
    private boolean onMyTouch(MotionEvent event) {
        return
            event.getAction() == MotionEvent.ACTION_DOWN ? onMyTouchStart(event) :
            event.getAction() == MotionEvent.ACTION_MOVE ? onMyTouchMove(event) :
            event.getAction() == MotionEvent.ACTION_UP ? onMyTouchEnd(event) : false;
    }
    
    private boolean onMyTouchStart(MotionEvent event) {
        startY = event.getRawY();
        dragging = false;
        return false;
    }
    
    /**
     * The first move with |dy| >= 50 starts a drag and picks its direction from dy's sign, with
     * positive meaning down. During a drag the margin follows the finger as resting margin - dy,
     * clamped at the target end. Example at ratio 2, closed at -132: dragging up with dy -80 gives
     * -52, and dy -200 gives 68, clamped to 0.
     */
    private boolean onMyTouchMove(MotionEvent event) {
        boolean result = false;
        float cury = event.getRawY();
        float dy = cury - startY;
        
        if (dragging && dragDirection != DragDirection.DRAG_DIRECTION_UNKNOWN) {
            result = true;
            
            // Coming back within 50 px snaps to the resting margin and clears the direction; the
            // next long enough move picks a direction again.
            if (Math.abs(dy) < MIN_DRAG_DIST) {
                dragCancel();
                dragDirection = DragDirection.DRAG_DIRECTION_UNKNOWN;
            }
            else {
                int newPos = (int)(getBottomMarginFor(containerOpened) - dy);
                if (dragDirection == DragDirection.DRAG_DIRECTION_UP) {
                    int max = getBottomMarginFor(true);
                    if (newPos > max)
                        newPos = max;
                }
                else {
                    int min = getBottomMarginFor(false);
                    if (newPos < min)
                        newPos = min;
                }
                setMarginBottom(sayActionsContainer_, newPos);
            }
        }
        else if (Math.abs(dy) >= MIN_DRAG_DIST) {
            result = true;
            dragging = true;
            if (dy > 0)
                dragDirection = DragDirection.DRAG_DIRECTION_DOWN;
            else if (dy < 0)
                dragDirection = DragDirection.DRAG_DIRECTION_UP;
        }
        
        return result;
    }
    
    /**
     * Only a drag toward the other state flips containerOpened, handing that state's margin to
     * ViewOffsetYAnimator; any other drag snaps back. Returns false so the up event still reaches
     * the view.
     */
    private boolean onMyTouchEnd(MotionEvent event) {
        if (dragging) {
            if (containerOpened && dragDirection == DragDirection.DRAG_DIRECTION_DOWN) {
                ViewOffsetYAnimator yanim = new ViewOffsetYAnimator(sayActionsContainer_, getBottomMarginFor(false));
                yanim.start();
                containerOpened = false;
            }
            else if (!containerOpened && dragDirection == DragDirection.DRAG_DIRECTION_UP) {
                ViewOffsetYAnimator yanim = new ViewOffsetYAnimator(sayActionsContainer_, getBottomMarginFor(true));
                yanim.start();
                containerOpened = true;
            }
            else
                dragCancel();
        }
        return false;
    }
    
    private void dragCancel() {
        setMarginBottom(sayActionsContainer_, getBottomMarginFor(containerOpened));
    }
    
    private static void setMarginBottom(View v, int bottomMargin) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)v.getLayoutParams();
        params.bottomMargin = bottomMargin;
        v.setLayoutParams(params);
    }
    
    /**
     * Opened is 0 and closed is minus floor(66 × DPI ratio), for example -132 at ratio 2.
     */
    private int getBottomMarginFor(boolean opened) {
        if (closedBottomMargin == 0)
            closedBottomMargin = (int)Math.floor(66 * MainActivity.getDeviceDPIToMediumRatio());
        return opened ? 0 : -closedBottomMargin;
    }
    
    public void setMenuCounter(int id, int cnt) {
        // The counter button shows the value menuVC_.setMenuCounter returns, and is hidden when
        // that value is 0.
        cnt = menuVC_.setMenuCounter(id, cnt);
        if (cnt == 0)
            messageCounterBtn.setVisibility(View.GONE);
        else {
            messageCounterBtn.setText("" + cnt);
            messageCounterBtn.setVisibility(View.VISIBLE);
        }
        messageCounterBtn.invalidate();
    }
}
