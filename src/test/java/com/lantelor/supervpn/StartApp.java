package com.lantelor.supervpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.lantelor.supervpn.view.UpdateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zentevio.free.fast.vpn.R;

/**
 * Not part of the test run: the host's part of the README's start. Robolectric creates SuperApplication
 * from the manifest, which syncs with the server of the server_url setting; this waits until the app has
 * registered and opened its update screen, creates that screen from the started intent and prints its text.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences config = app.getSharedPreferences("mainconfig", Context.MODE_PRIVATE);
        for (int i = 0; i < 1000 && (shadowOf(app).peekNextStartedActivity() == null
                || config.getBoolean("need_send_node_2", true)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent intent = shadowOf(app).getNextStartedActivity();
        UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        System.out.println("Update screen shows: " + ((TextView) screen.findViewById(R.id.updateText)).getText());
    }
}
