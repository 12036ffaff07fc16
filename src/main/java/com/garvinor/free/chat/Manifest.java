/*
 * Holds the app's custom permission name as one string constant.
 */
package com.garvinor.free.chat;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.garvinor.free.chat.permission.C2D_MESSAGE";
    }
}
