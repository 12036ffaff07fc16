/*
 * Holds one menu entry: a title, a url, a message count starting at 0, a menu id and an icon
 * loaded from CResManager by resource id. getIcon returns null until the image reports ready and
 * has a bitmap at index 0, so callers must accept null.
 */
package com.garvinor.free.chat.chat;

import android.graphics.Bitmap;

import com.garvinor.free.chat.cr.CResManager;
import com.garvinor.free.chat.world.CGameImg;

public class MenuItem {
    private CGameImg icon_;
    private String title;
    private String url;
    private int messageCount;
    private int idMenu;
    
    /**
     * The menu id is not set here and stays 0 until setMenuId is called.
     */
    public MenuItem(int iconId, String title, String url) {
        setIconId(iconId);
        setTitle(title);
        setUrl(url);
        setMessageCount(0);
    }

    public void setIconId(int id) {
        icon_ = CResManager.GetImage(id);
        icon_.setCreateTexture(false);
    }
    
    public Bitmap getIcon() {
        if (icon_.isReady() && icon_.getBitmap(0) != null)
            return icon_.getBitmap(0);
        else
            return null;
    }
    
    public String getTitle() {
        return title;
    }
    
    public void setTitle(String t) {
        title = t;
    }
    
    public String getUrl() {
        return url;
    }
    
    public void setUrl(String u) {
        url = u;
    }
    
    public void setMessageCount(int n) {
        messageCount = n;
    }
    
    public int getMessageCount() {
        return messageCount;
    }
    
    public void setMenuId(int id) {
        idMenu = id;
    }
    
    public int getMenuId() {
        return idMenu;
    }
}
