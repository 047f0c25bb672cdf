/*
 * Robolectric tests of the update screen: each test stores an Update through HistoryUtils, then
 * builds UpdateActivity, which shows it. They check the shown message and the progress view. They
 * also check that a click without granted permissions opens Dexter's permission activity. With
 * permissions granted, a click must download the APK into the app's own files and start one
 * install intent through the provider's content URI.
 */
package com.lantelor.supervpn.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.karumi.dexter.DexterActivity;
import com.lantelor.server.model.Update;
import com.lantelor.supervpn.model.HistoryUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import zentevio.free.fast.vpn.R;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

    /**
     * The activity is expected to read the stored update when it is created, so setUpdate must
     * come before setupActivity.
     */
    static UpdateActivity open(String apkLink) {
        HistoryUtils.setUpdate(new Gson().fromJson("{\"message\":\"Version 2 is faster\",\"apkLink\":\"" + apkLink + "\"}", Update.class));
        return Robolectric.setupActivity(UpdateActivity.class);
    }

    @Test
    public void showsMessageAndWave() {
        UpdateActivity activity = open("http://127.0.0.1/app.apk");
        assertEquals("Version 2 is faster", ((TextView) activity.findViewById(R.id.updateText)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.waveLoadingView).getVisibility());
    }

    @Test
    public void clickWithoutPermissionsAsksDexter() {
        UpdateActivity activity = open("http://127.0.0.1/app.apk");
        activity.findViewById(R.id.btn_dl).performClick();
        // Idling lets the work that the click posted to the main looper run before the started
        // intent is checked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void clickWithPermissionsDownloadsAndInstalls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MockWebServer server = new MockWebServer();
        server.start();
        // A small size, a large one and a chunked one; seeding Random with the size makes each
        // payload reproducible.
        for (int size : new int[] {3000, 300000, 30000}) {
            byte[] apk = new byte[size];
            new Random(size).nextBytes(apk);
            Buffer body = new Buffer().write(apk);
            // The 30000 bytes come chunked, with no content length.
            server.enqueue(size == 30000 ? new MockResponse().setChunkedBody(body, 4096) : new MockResponse().setBody(body));
            // Each pass stores a new update and opens a new activity on its own URL.
            open(server.url("/files/app" + size + ".apk").toString()).findViewById(R.id.btn_dl).performClick();
            Intent install = null;
            // The download finishes off the main thread, so this polls up to 500 times 10 ms,
            // idling the looper each time, until the install intent appears.
            for (int i = 0; i < 500 && install == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
                install = shadowOf(app).getNextStartedActivity();
            }
            assertNotNull(install);
            // The URI keeps the file name from the link's last segment, so app3000.apk for the
            // first pass.
            assertEquals("content://zentevio.free.fast.vpn.provider/files/android/ins/app" + size + ".apk",
                    install.getData().toString());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The installer needs read access to the content URI, so this flag must be set on the
            // intent.
            assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Kept in the app's own files, where no other app can replace it before the install.
            File file = new File(app.getFilesDir(), "android/ins/app" + size + ".apk");
            assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
            shadowOf(Looper.getMainLooper()).idle();
            // Nothing further may start after the install intent, so each download opens exactly
            // one activity.
            assertNull(shadowOf(app).getNextStartedActivity());
        }
        server.shutdown();
    }
}
