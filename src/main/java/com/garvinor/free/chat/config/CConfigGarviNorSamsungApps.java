/*
 * A configuration sharing the other GarviNor variants' CPort hosts, script paths, version and logo
 * colours. Its getters differ from the Google Play variant in the partner id.
 */
package com.garvinor.free.chat.config;

import com.garvinor.free.chat.cr.CPort;

public class CConfigGarviNorSamsungApps extends CConfig {
    /**
     * Like every CConfig subclass constructor, this rewrites shared CPort statics. The values from
     * whichever configuration is built last are the ones network code sees.
     */
    public CConfigGarviNorSamsungApps(){
        CPort.SERVER_NAME_START = "start-host.example";
        CPort.SCRIPT_NAME_START = "/ms/online3/start4.php?";

        CPort.SERVER_NAME_INDEX = "game-host.example";
        CPort.PROJECT_NAME = "online2";

        CPort.SERVER_NAME_INDEX         = "game-host.example";
        CPort.SCRIPT_NAME_INDEX 		= "/services/indexNew.php?";

        CPort.SERVER_NAME_RES 			= "game-host.example";
        CPort.SCRIPT_NAME_RES 			= "/services/resNew.php?";

        CPort.SERVER_NAME_IMAGE 		= "game-host.example";
        CPort.SCRIPT_NAME_IMAGE 		= "/services/";

        CPort.Version = "5.1";
    }

    @Override
    public String getProjectName() {
        return "Online2";
    }

    @Override
    public String getPartnerId() {
        return "28";
    }

    @Override
    public String getRefferId() {
        return "";
    }

    @Override
    public boolean isPW() {
        return true;
    }

    @Override
    public boolean isKolob() {
        return false;
    }

@Override
public int getLogoFonColor() {// Цвет фона логотипа
    return 0xFFFFFF;
}

    @Override
    public int getLogoTextColor() { //Цвет текста логотипа
        return 0xFFFFFF;
    }

    @Override
    public int getLogoProgressColor() { //Цвет прогресс бара на логотипе
        return 0xFF0000;
    }

    /**
     * These "2" colours are not part of CConfig, so code holding only a CConfig reference cannot
     * call them.
     */
    public int getLogoFonColor2() {
        return 0xFFFFFF;
    }
    public int getLogoTextColor2() {
        return 0x000000;
    }
    public int getLogoProgressColor2() {
        return 0x0000BB;
    }

    @Override
    public boolean needPaintProgress() {
        return false;
    }

    @Override
    public boolean isSuppGooglePlayPurchase(){
        // Reports no Google Play purchase support, unlike CConfigGarviNorGP.
        return false;
    }
}
