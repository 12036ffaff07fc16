/*
 * A configuration for the online3dev project. Its constructor points CPort at a separate start
 * script and index, resource and image host, sets version 4.0.5 and two touch timing constants.
 * Its getters turn PW off and Kolob on.
 */
package com.garvinor.free.chat.config;

import com.garvinor.free.chat.cr.CPort;

public class CConfigRecreation extends CConfig{
    public CConfigRecreation() {
        CPort.SERVER_NAME_START = "start-host.example";
        CPort.SCRIPT_NAME_START = "/ms/online3dev/start4.php?";

        // This SERVER_NAME_INDEX value is replaced by the assignment below, so index requests use
        // that later host.
        CPort.SERVER_NAME_INDEX = "start-host.example";
        CPort.PROJECT_NAME = "online3dev";

        CPort.SERVER_NAME_INDEX         = "203.0.113.10/rec/";
        CPort.SCRIPT_NAME_INDEX 		= "indexNew.php?";
        CPort.SERVER_NAME_RES = 		"203.0.113.10/rec/";
        CPort.SCRIPT_NAME_RES = 		"/resNew.php?";
        CPort.SERVER_NAME_IMAGE = 		"203.0.113.10/rec/";
        CPort.SCRIPT_NAME_IMAGE = 		"";

        CPort.Version = "4.0.5";

        // Only this configuration sets the touch timing constants; the others leave CPort's own
        // values unchanged.
        CPort.CONST_TIME_TOUCH_FOR_ACTION = 200;
        CPort.CONST_TIME_TOUCH_FOR_GO     = 200;
    }

    @Override
    public String getProjectName() {
        return "online3dev";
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
        return false;
    }

    @Override
    public boolean isKolob() {
        return true;
    }

@Override
public int getLogoFonColor() {
    return 0x000000;
}

    @Override
    public int getLogoTextColor() {
        return 0xFFFFFF;
    }

    @Override
    public int getLogoProgressColor() {
        return 0xFF0000;
    }

    @Override
    public boolean needPaintProgress() {
        return false;
    }

    @Override
    public boolean isSuppGooglePlayPurchase() {
        return false;
    }
}
