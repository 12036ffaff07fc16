/*
 * Abstract per-build settings read through MYConfig. Building MYConfig in the static initializer
 * runs the CConfigGarviNorGP constructor, which writes hosts, paths and version into CPort when
 * CConfig first loads.
 */
package com.garvinor.free.chat.config;

public abstract class CConfig {
    public static CConfig MYConfig = new CConfigGarviNorGP();

    public static String SENDER_ID = "YOUR_SENDER_ID";

    abstract public String getProjectName();
    abstract public String getPartnerId();
    abstract public String getRefferId();
    abstract public boolean isSuppGooglePlayPurchase();

    abstract public boolean isPW();
    abstract public boolean isKolob();

    abstract public int getLogoFonColor();
    abstract public int getLogoTextColor();
    abstract public int getLogoProgressColor();
    abstract public boolean needPaintProgress();
}
