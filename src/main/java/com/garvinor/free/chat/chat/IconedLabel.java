/*
 * A LinearLayout holding an image at index 0 followed by a text label, both wrap-content; setIcon
 * and setText each change only their own child.
 */
package com.garvinor.free.chat.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IconedLabel extends LinearLayout {
    private ImageView icon_;
    private TextView label_;

    /**
     * The constructor and setters are package-private, so code outside this package cannot create
     * or change it.
     */
    IconedLabel(Context context) {
        super(context);   
        label_ = new TextView(context);   
        icon_ = new ImageView(context);
        
        addView(icon_, 0, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(label_, 1, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    void setText(String text) {
        label_.setText(text);
    }
    
    void setIcon(Bitmap img) {
        icon_.setImageBitmap(img);
    }
}
