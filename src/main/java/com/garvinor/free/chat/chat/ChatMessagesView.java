/*
 * A transparent, JavaScript-enabled WebView that shows chat messages and decides, once per
 * gesture, whether the touches are its own. A gesture is taken only if its ACTION_DOWN lands at or
 * above chatHeight_. A taken gesture's events go to the WebView and to
 * MainActivity.Instance.onTouch, while refused events return false so views beneath can handle
 * them. ChatViewController supplies that height through setChatHeight and registers itself through
 * setVC, and on each layout change the view pushes sizes to the page through it.
 */
package com.garvinor.free.chat.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.garvinor.free.chat.cr.CGame;
import com.garvinor.free.chat.cr.MainActivity;
import com.garvinor.free.chat.world.CWorld;

@SuppressLint("SetJavaScriptEnabled")
public class ChatMessagesView extends WebView {
    /**
     * Y limit in view pixels. It starts at 0, so until set a down is taken only at y <= 0.
     */
    private int chatHeight_;
    private boolean touchCaptured_;
    private ChatWebClient wc_;
    private ChatViewController vc_;
    
    public ChatMessagesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        chatHeight_ = 0;
        touchCaptured_ = false;
        
        setClickable(true);
        
        WebSettings chatViewSettings = getSettings();
        chatViewSettings.setJavaScriptEnabled(true);
        chatViewSettings.setSupportZoom(false);
        chatViewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        
        setBackgroundColor(Color.TRANSPARENT);
        setVerticalScrollBarEnabled(false);
        wc_ = new ChatWebClient(this);
        setWebViewClient(wc_);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean res = false;
        // While the world screen is dragging, every event is refused whatever the capture state.
        if (CGame.curScreen instanceof CWorld && ((CWorld)CGame.curScreen).isDragging())
            res = false;
        else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float y = event.getY();
            if (y > chatHeight_) {
                touchCaptured_ = false;
                res = false;
            }
            else {
                touchCaptured_ = true;
                super.dispatchTouchEvent(event);
                MainActivity.Instance.onTouch(this, event);
                res = true;
            }
        }
        else if (touchCaptured_) {
            super.dispatchTouchEvent(event);
            MainActivity.Instance.onTouch(this, event);
            res = true;
        }
        return res;
    }
    
    public void setChatHeight(int h) {
        chatHeight_ = h;
    }
    
    public void setVC(ChatViewController vc) {
        vc_ = vc;
    }
    
    public void toggleTopMenu(boolean vis) {
        wc_.setTopMenuVisible(vis);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // vc_ must already be set through setVC by the time a changed layout arrives.
        if (changed) {
            int chatMenuH = vc_.getChatMenuHeight();
            int chatH = vc_.getChatHeight();
            vc_.runJS("setExternalSizes(" + MainActivity.getDeviceDPIToMediumRatio() + ", " + chatMenuH + ", " + chatH + ")");
        }
    }
}
