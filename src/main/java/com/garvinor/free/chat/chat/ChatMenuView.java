/*
 * An empty LinearLayout subclass; its two-argument constructor lets layout XML inflate it.
 */
package com.garvinor.free.chat.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ChatMenuView extends LinearLayout {
    public ChatMenuView(Context context, AttributeSet attrs){
        super(context, attrs);

    }
}
