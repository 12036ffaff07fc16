/*
 * A configuration with the same CPort settings, flags and logo colours as the other GarviNor
 * variants. Like them it turns PW on and Kolob off, but it reports no Google Play purchase
 * support.
 */
package com.garvinor.free.chat.config;

import com.garvinor.free.chat.cr.CPort;

public class CConfigGarviNorSite extends CConfig {
    /**
     * These assignments replace whatever CPort held before, including values written when
     * CConfig.MYConfig was initialised. The last SERVER_NAME_INDEX write wins.
     */
    public CConfigGarviNorSite(){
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
        return "";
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
     * These "2" colour getters sit outside the CConfig contract and are available only through
     * this concrete type.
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
        return false;
    }
}
