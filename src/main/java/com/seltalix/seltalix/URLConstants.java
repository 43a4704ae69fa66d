/*
 * Holds the server base address and the relative paths appended to it for version checks and APK
 * downloads.
 */
package com.seltalix.seltalix;

public class URLConstants {

    public static String VERSION_URL = "ssl/userservice/getMobileVersionConfigInfo";
    public static String UPDATE_URL = "gorummynextgen/apk/GoRummy.apk";

    public static String getBaseUrl() {
        return  "https://cardgame.example/mobile/";
    }

}
