/*
 * Bridges the chat WebView's JavaScript to the app. Its calls report the chat height, show or hide
 * the chat menu, write log lines, and open a profile when a nick or message is tapped.
 */
package com.garvinor.free.chat.chat;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.garvinor.free.chat.cr.MainActivity;

public class ChatJSInterface {
    private ChatViewController chatVC_;

    public ChatJSInterface(ChatViewController vc) {
        chatVC_ = vc;
    }

    @JavascriptInterface
    public void chat_height(int h) {
        chatVC_.setChatHeight(h);
    }

    /**
     * Bridge calls arrive off the UI thread, so the menu change is posted to it.
     */
    @JavascriptInterface
    public void menuShow(boolean show) {
        MainActivity.Instance.runOnUiThread (
            new Runnable()
            {
                public void run()
                {
                    chatVC_.showChatMenu(show);
                }
            });
    }

    @JavascriptInterface
    public void log(String echo) {
        Log.i("CHAT2", echo);
    }

    @JavascriptInterface
    public void error(String msg) {
        Log.e("CHAT2", msg);
    }

    @JavascriptInterface
    public void addressClicked(String nick) {
        CGameChat.Instance.tryOpenProfileFor(null, nick);
    }

    @JavascriptInterface
    public void messageClicked(String uid) {
        CGameChat.Instance.tryOpenProfileFor(uid, null);
    }
}
