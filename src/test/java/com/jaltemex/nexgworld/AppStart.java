/*
 * Prints what the first screens show rather than checking it. It starts the tunnel and auth
 * servers from the stubs package and stores the auth server's URL under auth_url in the
 * userDetails preferences. Then it runs FlashActivity's one-second delay, builds MainActivity from
 * the intent the splash started, and waits until the country list is saved. Finally it prints
 * every visible text in the window, then each row of the country picker with its texts on one
 * line.
 */
package com.jaltemex.nexgworld;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.AuthServer;
import stubs.TunnelServer;

/**
 * Starts the app in its host: Robolectric launches FlashActivity with the stand-in servers of
 * stubs/ running, follows it to MainActivity and prints what the screen and the country picker
 * show. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        TunnelServer tunnel = new TunnelServer(0, 1400);
        AuthServer auth = new AuthServer(0, tunnel.getPort(), new File("stubs/data"));
        SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("userDetails", Context.MODE_PRIVATE);
        // commit writes the URL synchronously, before any activity is built to read it.
        settings.edit().putString("auth_url", auth.getUrl()).commit();

        FlashActivity flash = Robolectric.buildActivity(FlashActivity.class).setup().get();
        // Advances the paused main looper by one second, the delay after which ScreensTest shows
        // the splash starting MainActivity.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // getNextStartedActivity removes the intent from the queue, so it can be taken only once.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(flash).getNextStartedActivity()).setup().get();
        TestHost.idleUntil("the country list", () -> settings.contains("country_list"));
        System.out.println("=== MainActivity (" + main.getTitle() + ")");
        for (String line : texts(main.getWindow().getDecorView(), new ArrayList<>())) {
            System.out.println(line);
        }

        // The dl view opens the country picker as an AlertDialog, which Robolectric records as the
        // latest dialog.
        main.findViewById(R.id.dl).performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("=== " + shadowOf(picker).getTitle());
        ListView list = picker.findViewById(R.id.mylistview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as the convert view makes the adapter build a fresh row; that row's
            // texts are joined with four spaces.
            System.out.println(String.join("    ", texts(list.getAdapter().getView(i, null, list), new ArrayList<>())));
        }
        auth.stop();
        tunnel.close();
    }

    /**
     * Walks the tree depth first. A visible TextView adds its text, or its hint in brackets when
     * empty, such as "[Pin]"; an empty TextView with no hint adds nothing. Visibility is checked
     * only on the TextView itself, so a visible one inside a GONE group is still collected.
     * Buttons are TextViews, so their labels are included.
     */
    private static List<String> texts(View view, List<String> lines) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            TextView text = (TextView) view;
            if (text.length() > 0 || text.getHint() != null) {
                lines.add(text.length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), lines);
            }
        }
        return lines;
    }
}
