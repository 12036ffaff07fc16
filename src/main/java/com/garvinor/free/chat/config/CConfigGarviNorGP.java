/*
 * A configuration whose constructor fills CPort's static hosts, script paths, project name and
 * version. Its getters return fixed answers: Google Play purchases supported, PW on, Kolob off,
 * progress painting off.
 */
package com.garvinor.free.chat.config;

import com.garvinor.free.chat.cr.CPort;

public class CConfigGarviNorGP extends CConfig{
    /**
     * These writes go to shared statics, so the CConfig subclass constructed last decides the
     * CPort values. Of the two SERVER_NAME_INDEX assignments, the second is the one that stays.
     */
    public CConfigGarviNorGP(){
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
        return "23";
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
     * These "2" colour getters are not declared in CConfig. Callers reach them only through this
     * concrete type, not through MYConfig's declared type.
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
        return true;
    }
}
