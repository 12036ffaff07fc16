/*
 * A configuration with the same CPort hosts, script paths, project name and version as the Google
 * Play one. It differs only in its partner id and in reporting no Google Play purchase support.
 */
package com.garvinor.free.chat.config;

import com.garvinor.free.chat.cr.CPort;

public class CConfigGarviNorMegafon extends CConfig {
    /**
     * Constructing this overwrites the CPort statics that were set when CConfig.MYConfig was
     * built. Its values take effect only if it is created after that.
     */
    public CConfigGarviNorMegafon(){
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
        return "7";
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
     * These extra colour getters are absent from CConfig and are reachable only through a
     * reference typed as this class.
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
    public boolean needPaintProgress(){
        return false;
    }

    @Override
    public boolean isSuppGooglePlayPurchase(){
        return false;
    }
}
