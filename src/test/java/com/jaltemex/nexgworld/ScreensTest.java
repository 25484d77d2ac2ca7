/*
 * Checks two screens. The splash hands over to MainActivity exactly at one second, then finishes.
 * The log screen is opened after rows are written straight into the history table; the row timed
 * at midnight UTC three days back is kept, the row one second older is removed, and the rest are
 * shown newest first with their time and an Info or Error label.
 */
package com.jaltemex.nexgworld;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.jaltemex.common.MyDatabaseHelper;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void start() {
        TestHost.newProcess();
    }

    @Test
    public void splashOpensMainActivityAfterOneSecondAndFinishes() {
        FlashActivity flash = Robolectric.buildActivity(FlashActivity.class).setup().get();
        assertEquals(View.VISIBLE, flash.findViewById(R.id.progressBar1).getVisibility());
        // At 900 ms of looper time nothing has started; the next 100 ms reach the one-second mark.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(flash).getNextStartedActivity());

        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(flash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(View.GONE, flash.findViewById(R.id.progressBar1).getVisibility());
        assertTrue(flash.isFinishing());
    }

    /**
     * Writes a type-0 row directly, with "old" as its display time and a Timestamp formatted in
     * UTC as "yyyy-MM-dd HH:mm:ss", so the test sets the row's age.
     */
    private static void insert(MyDatabaseHelper helper, Calendar timestamp, String text) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        ContentValues values = new ContentValues();
        values.put("time", "old");
        values.put("type", 0);
        values.put("text", text);
        values.put("Timestamp", utc.format(timestamp.getTime()));
        helper.getWritableDatabase().insert("history", null, values);
    }

    @Test
    public void logScreenShowsNewestFirstWithLabelsAfterPurgingEntriesOlderThanThreeDays() {
        // Written before this process's first getInstance, so LogActivity's open purges them.
        MyDatabaseHelper earlier = new MyDatabaseHelper(RuntimeEnvironment.getApplication());
        // Today's midnight UTC moved back three days: the oldest Timestamp that survives the
        // purge.
        Calendar cutoff = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cutoff.set(Calendar.HOUR_OF_DAY, 0);
        cutoff.set(Calendar.MINUTE, 0);
        cutoff.set(Calendar.SECOND, 0);
        cutoff.add(Calendar.DAY_OF_MONTH, -3);
        insert(earlier, cutoff, "kept from three days back");
        // One second before the cutoff, so this row is the one removed.
        cutoff.add(Calendar.SECOND, -1);
        insert(earlier, cutoff, "purged");
        // addLog stamps the current time, so this type-1 row is the newest and carries the Error
        // label.
        earlier.addLog(1, "newest error");
        earlier.close();

        LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        TextView log = activity.findViewById(R.id.main_tunnel);
        // Rows are joined with "\r\n". The first is the error row, with a time matching
        // "dd-<month> HH:mm"; the second is the kept row, showing its stored time "old".
        String[] lines = log.getText().toString().split("\r\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0], lines[0].matches("\\d\\d-\\S+ \\d\\d:\\d\\d  Error:newest error"));
        assertArrayEquals(new String[] {"old Info:kept from three days back"}, new String[] {lines[1]});
        // The log text can be selected for copying.
        assertTrue(log.isTextSelectable());
    }
}
