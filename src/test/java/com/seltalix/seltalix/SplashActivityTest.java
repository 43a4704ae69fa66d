/*
 * Robolectric tests drive SplashActivity against a local GameServer that offers a given version
 * and APK. They check each branch: no network, failed or matching version check, an update
 * download that succeeds or fails, and the hand-off to MainActivity. finishTasks must follow each
 * step that starts background work, because the AsyncTasks and their onPostExecute run only when
 * it is called. Helpers here are also used by StartApp.
 */
package com.seltalix.seltalix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.seltalix.R;

import gameserver.GameServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Tests that need a server set this field. Tests that leave it null run with nothing
     * listening, so every request fails.
     */
    GameServer server;

    @After
    public void stopServer() {
        // Stopping frees port 443 for the next test. The null check covers tests with no server,
        // or ones that stopped theirs already.
        if (server != null) server.stop();
    }

    // Runs the splash's AsyncTasks to their end, then their onPostExecute on the main looper
    static void finishTasks() throws Exception {
        // Lets work already posted to the main looper run first, so any task it starts is queued
        // before the marker below.
        shadowOf(Looper.getMainLooper()).idle();
        FutureTask<Void> done = new FutureTask<>(() -> null);
        // The serial executor runs tasks in order, so once this empty marker task has run, every
        // earlier task is done.
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get();
        // onPostExecute is posted to the main looper, so the looper must idle once more to deliver
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SplashActivity startSplash() throws Exception {
        // setupActivity runs create, start and resume, which is what starts the version check.
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        finishTasks();
        return splash;
    }

    static void assertOpensMain(SplashActivity splash) {
        // getNextStartedActivity removes the intent it returns, so each assertion sees only what
        // the splash started since the last check.
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void sameVersionOpensMainWithTokenServiceStarted() throws Exception {
        // The server offers "1.0", which this test treats as the version already installed.
        server = new GameServer("1.0", null);
        SplashActivity splash = startSplash();
        assertEquals(MyFirebaseInstanceIDService.class.getName(), shadowOf(splash).getNextStartedService().getComponent().getClassName());
        assertFalse(splash.getSupportActionBar().isShowing());
        assertOpensMain(splash);
    }

    static SplashActivity startSplashOffline() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With no active network, NetworkAvaibality.isNetworkAvailable returns false.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        return startSplash();
    }

    @Test
    public void noNetworkShowsDialog() throws Exception {
        SplashActivity splash = startSplashOffline();
        assertEquals("Please turn on Internet connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void backIsIgnored() throws Exception {
        SplashActivity splash = startSplashOffline();
        splash.onBackPressed();
        // Back stays ignored while the offline dialog is up, so the splash does not finish.
        assertFalse(splash.isFinishing());
    }

    @Test
    public void failedOrMissingVersionCheckOpensMain() throws Exception {
        // With no server the request gives null, and the splash still opens main.
        assertOpensMain(startSplash());
        // A null version makes the server answer success false.
        server = new GameServer(null, null);
        assertOpensMain(startSplash());
        // Starting offline means the splash opens nothing by itself, so any main intent found
        // afterwards comes from the hand-built check below.
        SplashActivity splash = startSplashOffline();
        SplashActivity.versionAsync check = splash.new versionAsync("1.0");
        check.response = "{\"success\":true,\"tMobileVersionInfoList\":[]}";
        // An empty version list is fed straight to onPostExecute, and that too must open main.
        check.onPostExecute(null);
        assertOpensMain(splash);
    }

    @Test
    public void otherVersionDownloadsAndInstallsUpdate() throws Exception {
        File apk = File.createTempFile("update", ".apk");
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        // The server offers "2.0" and serves the three bytes as the APK.
        server = new GameServer("2.0", apk);
        SplashActivity splash = startSplash();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("An Update is available. Download and Install it to play further", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Clicking OK starts the download task, and finishTasks runs it to the end.
        finishTasks();

        File downloaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "GoRummy.apk");
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(downloaded.toPath()));
        Intent installer = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(downloaded.getAbsolutePath(), installer.getData().getPath());
        // After installing, the offered version is saved under the "Version" preference.
        assertEquals("2.0", PreferenceManager.getDefaultSharedPreferences(splash).getString("Version", null));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void missingApkShowsDownloadFailed() throws Exception {
        // With no APK the server answers 404, so the download fails.
        server = new GameServer("2.0", null);
        SplashActivity splash = startSplash();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        finishTasks();
        assertEquals("Download failed. Please try again", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(splash).getNextStartedActivity());
        // After a failed download the splash stays open, so the user can try again.
        assertFalse(splash.isFinishing());
    }

    @Test
    public void startedTokenServiceLogsToken() throws Exception {
        SplashActivity splash = startSplash();
        Intent service = shadowOf(splash).getNextStartedService();
        // Starting the service calls onStartCommand, which calls onTokenRefresh.
        Robolectric.buildService(MyFirebaseInstanceIDService.class, service).create().startCommand(0, 1);
        String token = com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken();
        // getInstance always returns the same object, so this token matches the one the service
        // logged.
        assertEquals("Refreshed token: " + token, ShadowLog.getLogsForTag("MyFirebaseIIDService").get(0).msg);
    }

    @Test
    public void mainShowsMobileSite() throws Exception {
        Intent main = shadowOf(startSplash()).getNextStartedActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Checks that main loaded the base URL into its WebView.
        assertEquals(URLConstants.getBaseUrl(), shadowOf((WebView) activity.findViewById(R.id.main)).getLastLoadedUrl());
    }

    @Test
    public void webServicesPostAndGetFromServerAndNullWithout() throws Exception {
        File apk = File.createTempFile("update", ".apk");
        Files.write(apk.toPath(), "apk".getBytes());
        server = new GameServer("3.1", apk);
        String versionUrl = URLConstants.getBaseUrl() + URLConstants.VERSION_URL, updateUrl = URLConstants.getBaseUrl() + URLConstants.UPDATE_URL;
        // The server sends its version no matter what version is posted.
        assertEquals("{\"success\":true,\"tMobileVersionInfoList\":[{\"mobileVersionID\":\"3.1\"}]}", WebServices.webResponse("1.0", versionUrl));
        assertEquals("apk", WebServices.getData(updateUrl));
        server.stop();
        server = null;
        // Once the server is stopped the connection fails, and both calls return null.
        assertNull(WebServices.webResponse("1.0", versionUrl));
        assertNull(WebServices.getData(updateUrl));
    }
}
