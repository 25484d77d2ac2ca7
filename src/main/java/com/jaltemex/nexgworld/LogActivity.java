/*
 * Shows every stored log entry from MyDatabaseHelper in one selectable text view, locked to
 * portrait orientation.
 */
package com.jaltemex.nexgworld;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jaltemex.common.LogHistory;
import com.jaltemex.common.MyDatabaseHelper;

import java.util.List;

public class LogActivity extends AppCompatActivity {
    TextView textView;
@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        textView = findViewById(R.id.main_tunnel);
        textView.setTextIsSelectable(true);
        MyDatabaseHelper myDatabaseHelper=MyDatabaseHelper.getInstance(getApplicationContext());
         List<LogHistory> mList = myDatabaseHelper.getAllLog();
        for (LogHistory lh : mList) {
            // Each entry becomes one line of time, type and text; type 0 prints as Info and any
            // other value as Error, e.g. "12:00 Info:connected".
            textView.append(lh.getTime()+" "+  ((lh.getType() == 0) ? "Info":"Error") + ":" + lh.getText() +"\r\n");
        }
    }
}
