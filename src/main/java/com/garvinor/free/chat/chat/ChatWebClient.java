/*
 * Watches the chat page load and keeps the page's top dummy in step with setTopMenuVisible. Before
 * loading the wish is only stored, and onPageFinished runs document_onload and then applies a
 * stored hide.
 */
package com.garvinor.free.chat.chat;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ChatWebClient extends WebViewClient {
    private ChatMessagesView chatView_;
    private boolean topMenuVisible = true;
    private boolean loaded = false;
    
    public ChatWebClient(ChatMessagesView chatView) {
        chatView_ = chatView;
    }

    public void setTopMenuVisible(boolean topMenuVisible) {
        this.topMenuVisible = topMenuVisible;
        if (loaded)
            toggleTopMenu(topMenuVisible);
    }
    
    @Override
    public void onPageFinished(WebView view, String url) {
        loaded = true;
        // Runs on every finished load, so a reload reapplies the stored hide.
        chatView_.loadUrl("javascript:document_onload()");
        if (!topMenuVisible)
            toggleTopMenu(false);
    }
    
    private void toggleTopMenu(boolean v) {
        chatView_.loadUrl("javascript:c.toggleTopDummy(" + (v ? "true" : "false") + ")");
    }
}
