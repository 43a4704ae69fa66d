/*
 * Shows a full-screen splash, then, if the network is up, posts the installed version name to the
 * server and compares it with the version the server returns. A mismatch opens a forced update
 * dialog whose download task saves the APK to the public Downloads folder and hands it to the
 * package installer. A match, or any failed or unexpected reply, goes straight to MainActivity.
 * The tasks share activity fields: pref is set before the check runs, currentVersion after it, and
 * downloadedFilePath by the file search that the installer launch depends on. Error dialogs end
 * the whole process.
 */
package com.seltalix.seltalix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.seltalix.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLProtocolException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SplashActivity extends AppCompatActivity {
    private String TAG = "SplashActivity";

    AlertDialog.Builder builder;

    /**
     * The public Downloads directory, resolved when the activity is built; it is both where the
     * APK is written and the folder searchDownloadedFile lists.
     */
    File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    /**
     * Assigned only by searchDownloadedFile and read only by the installer intent, so the search
     * must run first.
     */
    private String downloadedFilePath;

    /**
     * Preference key under which the server version is saved once the installer has been launched.
     */
    private static final String VERSION = "Version";
    SharedPreferences pref;
    /**
     * Server-reported version, set by the version check and later written to preferences by the
     * download task.
     */
    String currentVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_splash);

        startService(new Intent(this, MyFirebaseInstanceIDService.class));

        getSupportActionBar().hide();


        WebView webView = findViewById(R.id.splash);
        WebSettings webSettings = webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // SplashBrowser keeps any link followed inside this WebView in the same view.
        webView.setWebViewClient(new SplashBrowser());

        // Without a connection the check is skipped and the error dialog's Ok exits the process,
        // so MainActivity is never opened.
        if (NetworkAvaibality.isNetworkAvailable(SplashActivity.this)) {

            // The installed version name becomes the request body; execute takes no parameters
            // because the value travels through the constructor.
            new versionAsync(getInstalledApplicationVersion()).execute();

        } else {
            showErrorDialog("Please turn on Internet connection");
        }

    }

    // Back is ignored on the splash screen
    @Override
    public void onBackPressed() {


    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Posts the version on a worker thread and decides on the UI thread between the update dialog
     * and MainActivity.
     */
    class versionAsync extends AsyncTask<String, String, String> {
        /**
         * response is kept as a field, and onPostExecute reads it rather than its parameter.
         */
        String versionid, response;

        public versionAsync(String versionid) {

            this.versionid = versionid;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Loaded here on the UI thread; the download task writes to pref later, so it relies
            // on this step having run.
            pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        }

        @Override
        protected String doInBackground(String... strings) {
            Log.i(TAG, URLConstants.getBaseUrl() + URLConstants.VERSION_URL);
            response = WebServices.webResponse(versionid, URLConstants.getBaseUrl() + URLConstants.VERSION_URL);

            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            if (response != null) {
                try {
                    Log.d(TAG, "Response from server" + response);

                    // Only a top-level JSON object is parsed further; a reply such as "[]" yields
                    // a JSONArray and goes to MainActivity.
                    if (new JSONTokener(response).nextValue() instanceof JSONObject) {
                        JSONObject jObject = new JSONObject(response);
                        if (jObject.getBoolean("success")) {
                            JSONArray array = jObject.getJSONArray("tMobileVersionInfoList");
                            // Only the first list entry counts; an empty list makes
                            // getJSONObject(0) throw, which the catch turns into opening
                            // MainActivity.
                            JSONObject object = array.getJSONObject(0);
                            currentVersion = object.getString("mobileVersionID").trim();
                            Log.d(TAG, "CurrentVersion" + currentVersion);
                            // Plain string inequality, so any difference triggers an update:
                            // server "2.1" against installed "2.0" does, and so would "2.0"
                            // against "2.1".
                            if (!currentVersion.equals(getInstalledApplicationVersion())) {
                                // No activity is started here; the user stays on the splash until
                                // the download finishes.
                                updategorummy();
                            } else {
                                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                                finish();
                            }


                        } else {
                            String errorCode = jObject.getString("errorCode");
                            System.out.println("errorCode.." + errorCode);
                            startActivity(new Intent(SplashActivity.this, MainActivity.class));
                            finish();
                        }

                    } else {
                        startActivity(new Intent(SplashActivity.this, MainActivity.class));
                        finish();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    finish();
                }

            } else {
                Log.d(TAG, "Response from server" + response);
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                finish();
            }

            super.onPostExecute(s);
        }
    }

    /**
     * The dialog cannot be cancelled and has only an OK button, and Back is ignored, so the only
     * way forward is the download.
     */
    public void updategorummy() {
        builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage("An Update is available. Download and Install it to play further")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        new DownloadFile_AsyncTask().execute();
                    }
                });

        builder.show();
    }

    /**
     * Shows a blocking progress dialog, streams the APK to Downloads, then launches the installer;
     * failures are reported through showErrorDialog.
     */
    class DownloadFile_AsyncTask extends AsyncTask<Void, Integer, String> {
        ProgressDialog dialog;
        String response;



        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(SplashActivity.this);
            dialog.setMessage("Downloading the latest version");
            dialog.setCancelable(false);
            dialog.show();


        }

        @Override
        protected String doInBackground(Void... params) {
            // Removing an earlier copy first means the file found after the download is the one
            // just written.
            File path = new File(file, "GoRummy.apk");
            if (path.exists())
                path.delete();

            InputStream is = null;
            OutputStream os = null;

            try {
                URL url = new URL(URLConstants.getBaseUrl() + URLConstants.UPDATE_URL);

                //Open a connection to that URL.
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(true);

                // connect
                urlConnection.connect();

                is = new BufferedInputStream(url.openStream(), 8192);
                os = new FileOutputStream(path);

                // Copies in 1024-byte chunks; read returns -1 at end of stream, and count limits
                // each write, so a final read of 300 bytes writes just 300.
                byte data[] = new byte[1024];

                int count = 0;
                while ((count = is.read(data)) != -1) {
                    os.write(data, 0, count);
                }

                os.flush();


                // Besides confirming the file, this sets downloadedFilePath, which the intent
                // below needs.
                boolean fileexists = searchDownloadedFile();
                if (fileexists) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // A file URI with the APK MIME type routes the intent to the package
                    // installer.
                    intent.setDataAndType(Uri.fromFile(new File(downloadedFilePath)), "application/vnd.android.package-archive");
                    // Starting an activity from outside an activity's task flow requires
                    // FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    // The server version is stored when the installer opens, not after
                    // installation is confirmed.
                    pref.edit()
                            .putString(VERSION, currentVersion)
                            .apply();

                    SplashActivity.this.finish();

                } else {
                    // doInBackground runs on a worker thread, so Toasts and dialogs are posted to
                    // the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(SplashActivity.this, "Download failed.", Toast.LENGTH_LONG).show();
                        }
                    });

                }
            } catch (SSLProtocolException sslEx) {
                // SSL protocol errors are caught ahead of the generic handler so they get a
                // connection message.
                runOnUiThread(new Runnable() {
                    public void run() {

                        showErrorDialog("Couldn't connect to server.Please try again");

                    }
                });
            } catch (Exception e) {

                e.printStackTrace();
                Log.e(TAG, String.valueOf(e.getMessage()));
                // String.valueOf turns a null message into "null"; ENOSPC in the text marks a
                // device that ran out of space while writing.
                if (String.valueOf(e.getMessage()).contains("ENOSPC")) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showErrorDialog("Download failed due to insufficient Space");
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showErrorDialog("Download failed. Please try again");
                        }
                    });
                }
            } finally {

                // Null checks cover failures that happen before either stream was opened.
                try {
                    if (os != null)
                        os.close();
                    if (is != null)
                        is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs on the UI thread after doInBackground returns, closing the progress dialog.
            if (dialog != null)
                dialog.dismiss();

        }
    }

    /**
     * Ok calls System.exit(0), ending the process rather than just this activity.
     */
    void showErrorDialog(String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton("Ok",
                new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        System.exit(0);
                    }
                });

        alertDialog.show();
    }


    /**
     * Returns false when Downloads cannot be listed, since listFiles then gives null.
     */
    boolean searchDownloadedFile() {
        boolean fileExists = false;
        File files[] = file.listFiles();
        if (files != null) {
            // The loop variable shadows the field, so inside the loop file is each directory
            // entry.
            for (File file : files) {
                if (file.getName().equals("GoRummy.apk")) {
                    fileExists = true;
                    downloadedFilePath = file.getAbsolutePath();
                    Log.e(TAG, "Filepath" + downloadedFilePath);
                }
            }
        }
        return fileExists;
    }


    /**
     * Get the installed application version
     *
     * @return The version name installed on the device, or null if it can't be found
     */
    String getInstalledApplicationVersion() {

        // Stays null if the package lookup fails.
        String versionName = null;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(
                    this.getPackageName(), 0);
            versionName = pInfo.versionName;
            Log.d(TAG, "versionName" + versionName.trim());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * Returning true after loadUrl keeps navigation inside the WebView instead of opening another
     * app.
     */
    private class SplashBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

}
