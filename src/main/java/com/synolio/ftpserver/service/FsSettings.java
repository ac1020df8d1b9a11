/*
 * Reads and writes the FTP server's user name, password, port and root folder in the private
 * "ftp_settings" preferences, with a default for each until a value is set. Each setter uses
 * commit, which writes synchronously, so FsService's next start reads the new value.
 */
package com.synolio.ftpserver.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

/**
 * The FTP server's account, port and root folder, kept in SharedPreferences.
 */
public class FsSettings {
    private static final String PREFS = "ftp_settings";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getUserName(Context context) {
        return prefs(context).getString("username", "user");
    }

    public static void setUserName(Context context, String userName) {
        prefs(context).edit().putString("username", userName).commit();
    }

    public static String getPassWord(Context context) {
        return prefs(context).getString("password", "1234");
    }

    public static void setPassWord(Context context, String password) {
        prefs(context).edit().putString("password", password).commit();
    }

    public static int getPortNumber(Context context) {
        // The port is stored as text and parsed on every read. The default is 2121, and a stored
        // value that is not a number makes parseInt throw NumberFormatException.
        return Integer.parseInt(prefs(context).getString("port", "2121"));
    }

    public static void setPortNumber(Context context, String port) {
        prefs(context).edit().putString("port", port).commit();
    }

    /**
     * The folder that clients see as "/", the external storage root until another is set.
     */
    public static File getChrootDir(Context context) {
        // The default path is built on each read while no root is stored, so it follows the
        // current external storage path.
        return new File(prefs(context).getString("chroot",
                Environment.getExternalStorageDirectory().getAbsolutePath()));
    }

    public static void setChrootDir(Context context, String path) {
        prefs(context).edit().putString("chroot", path).commit();
    }
}
