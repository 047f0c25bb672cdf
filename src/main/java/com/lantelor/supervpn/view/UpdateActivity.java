/*
 * Shows the stored update's message over an animated wave view and, when the button is pressed,
 * downloads the update's APK and hands it to the system installer. The click handler checks
 * network and storage permissions and asks for any missing ones through Dexter, starting the
 * download only once external-storage write access is granted. DownApk shows a horizontal progress
 * dialog, streams the file in the background into a folder chosen by Android version, and
 * publishes percentages. Its UI-thread progress callback launches the install intent when 100
 * arrives, at most once per task.
 */
package com.lantelor.supervpn.view;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lantelor.server.model.Update;
import com.lantelor.supervpn.SuperApplication;
import com.lantelor.supervpn.model.HistoryUtils;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import me.itangqi.waveloadingview.WaveLoadingView;

import zentevio.free.fast.vpn.R;

public class UpdateActivity extends AppCompatActivity {

    WaveLoadingView mWaveLoadingView;

    TextView updateText;
    Button download;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        // The same Update supplies the text shown here and the link the click listener downloads
        // later, so getUpdate() must return non-null.
        Update update = HistoryUtils.getUpdate();

        updateText = this.findViewById(R.id.updateText);
        download = this.findViewById(R.id.btn_dl);

        updateText.setText(update.getMessage());

        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Either permission missing triggers the request; with both already granted the
                // else branch downloads straight away.
                if (ContextCompat.checkSelfPermission(SuperApplication.applicationContext, Manifest.permission.INTERNET)
                        != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(SuperApplication.applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                    Dexter.withActivity(UpdateActivity.this).withPermissions(
                            Manifest.permission.INTERNET,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.REQUEST_INSTALL_PACKAGES).
                            withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                            // Only storage write access decides whether to download; if it is
                            // denied nothing happens and the button can be pressed again.
                            if (ContextCompat.checkSelfPermission(SuperApplication.applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    == PackageManager.PERMISSION_GRANTED) {
                                new DownApk().execute(update.getApkLink());
                            }
                        }

                        // No rationale is shown and the token is left untouched.
                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {

                        }
                    }).check();
                } else {
                    new DownApk().execute(update.getApkLink());
                }
            }
        });

        // Decorative only: the wave stays at a fixed 30 percent with a 10-second animation and is
        // not tied to the download's progress.
        mWaveLoadingView = this.findViewById(R.id.waveLoadingView);
        mWaveLoadingView.setShapeType(WaveLoadingView.ShapeType.SQUARE);
        mWaveLoadingView.setCenterTitleColor(Color.GRAY);
        mWaveLoadingView.setBottomTitleSize(18);
        mWaveLoadingView.setProgressValue(30);
        mWaveLoadingView.setBorderWidth(0);
        mWaveLoadingView.setAmplitudeRatio(60);
        mWaveLoadingView.setTopTitleStrokeWidth(6);
        mWaveLoadingView.setAnimDuration(10000);
        mWaveLoadingView.startAnimation();
    }

    /**
     * Takes the APK URL as its single argument, reports whole percentages as progress and returns
     * no result; each button press creates a new instance.
     */
    private class DownApk extends AsyncTask<String, Integer, Void> {

        ProgressDialog progressDialog;
        /**
         * Written in doInBackground and read on the UI thread by onProgressUpdate to build the
         * install Uri.
         */
        String apkPath;
        /**
         * Per-task guard so repeated 100 updates start the installer only once.
         */
        private boolean installed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Built before the background work starts, so onProgressUpdate always finds a dialog;
            // max 100 matches the percentages published.
            progressDialog = new ProgressDialog(UpdateActivity.this);
            progressDialog.setTitle(getResources().getString(R.string.update));
            progressDialog.setMessage(getResources().getString(R.string.PleaseWaitToLoad));
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... strings) {
            // From Android 7 the installer reads the package through the FileProvider, so it stays in the
            // app's own files, where no other app can replace it; older installers read it from a file path.
            File apkDir = new File((Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Environment.getExternalStorageDirectory() : getFilesDir()) + "/android/ins/");
            // The result of mkdirs is not used; the exists() check below decides whether the
            // download runs.
            if (!apkDir.exists()) {
                apkDir.mkdirs();
            }
            URL url;

            try {
                url = new URL(strings[0]);
                apkPath = "";
                try {
                    if (apkDir.exists()) {
                        HttpURLConnection conn = (HttpURLConnection)
                                url.openConnection();
                        InputStream in = conn.getInputStream();
                        String path = url.getPath();
                        // The file name is the URL path's last segment, e.g. path
                        // "/files/app-v2.apk" gives "app-v2.apk"; getPath excludes any query
                        // string.
                        String fileName = path.substring(path.lastIndexOf('/') + 1);
                        apkPath = apkDir + "/" + fileName;
                        FileOutputStream out = new FileOutputStream(apkPath);
                        byte[] b = new byte[1024];
                        long downloadSize = 0;
                        // HttpURLConnection reports -1 here when the server sends no content
                        // length.
                        int total_size = conn.getContentLength();
                        int numread, curr;
                        while ((numread = in.read(b)) != -1) {
                            downloadSize += numread;
                            // The long multiplication keeps large files from overflowing int: with
                            // 2,000,000 bytes expected and 1,000,000 read this gives 50, and
                            // exactly 100 only once every byte has arrived.
                            curr = (int) ((downloadSize * 100) / total_size);
                            out.write(b, 0, numread);
                            // Published after every chunk, so the dialog often receives the same
                            // percentage several times.
                            publishProgress(curr);
                        }
                        in.close();
                        out.flush();
                        out.close();
                        // With no content length the loop's progress never reaches 100: the whole file is here now.
                        if (total_size < 0) {
                            publishProgress(100);
                        }
                    } else {
                        // The folder could not be created: the dialog is closed and nothing is
                        // downloaded or installed.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Log.e("Error", "Not found: " + apkDir);
                    }
                } catch (Exception e) {
                    // Any network or file failure ends up here; onPostExecute still closes the
                    // dialog.
                    e.printStackTrace();
                }
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
            //install apk
            if (values[0] == 100) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (installed) return;
                installed = true;
                // Before Android 7 the installer is given a plain file Uri into external storage.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(apkPath)),
                            "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The authority must match the FileProvider declared for the app, and that
                    // provider must expose the folder under getFilesDir() used above.
                    Uri contentUri = FileProvider.getUriForFile(
                            SuperApplication.applicationContext,
                            "zentevio.free.fast.vpn.provider",
                            new File(apkPath));
                    // Every activity that can handle a VIEW intent is granted access to the
                    // content Uri, on top of the read grant carried by the intent's own flags.
                    List<ResolveInfo> resInfoList = SuperApplication.applicationContext.
                            getPackageManager().queryIntentActivities(intent,
                            PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        SuperApplication.applicationContext.grantUriPermission(packageName, contentUri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    }
                    intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is
                    // set above.
                    SuperApplication.applicationContext.startActivity(intent);
                }
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Closes the dialog on paths where 100 never arrived, such as a failed or interrupted
            // download.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

}
