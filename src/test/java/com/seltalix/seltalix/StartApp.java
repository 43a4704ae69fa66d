/*
 * Runs one full splash start by hand against a server built from system properties. If a dialog
 * appears, it clicks OK and runs the download, then prints the dialog text, the downloaded file
 * with its size, and the activity started.
 */
package com.seltalix.seltalix;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;

import gameserver.GameServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

// The start: launches SplashActivity in Robolectric against the stand-in game server, which offers
// the version -Dserver.version and serves the file -Dserver.apk, and prints what a user would see.
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String apk = System.getProperty("server.apk");
        // A missing server.apk makes the server answer the download with 404, and a missing
        // server.version makes it answer the version check with success false.
        GameServer server = new GameServer(System.getProperty("server.version"), apk == null ? null : new File(apk));
        try {
            SplashActivity splash = SplashActivityTest.startSplash();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // With no dialog, the splash went straight on, so only the started activity is
            // printed.
            if (dialog != null) {
                System.out.println("Dialog: " + shadowOf(dialog).getMessage() + " [OK]");
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                SplashActivityTest.finishTasks();
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "GoRummy.apk");
                // File.length is 0 when the download never wrote the file.
                System.out.println("Downloaded: " + file + " (" + file.length() + " bytes)");
            }
            System.out.println("Started: " + shadowOf(splash).getNextStartedActivity());
        } finally {
            // The server is stopped even when a step throws, so port 443 is freed.
            server.stop();
        }
    }
}
