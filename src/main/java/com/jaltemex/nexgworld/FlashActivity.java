/*
 * Splash screen that shows a progress spinner for one second, then hides it, opens MainActivity
 * and finishes itself so Back does not return to the splash.
 */
package com.jaltemex.nexgworld;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

public class FlashActivity extends AppCompatActivity {
    /**
     * Delay in milliseconds before moving on to MainActivity.
     */
    private final int SPLASH_DISPLAY_DURATION = 1000;
    private ProgressBar spinner;
    @Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_flash);
    spinner = findViewById(R.id.progressBar1);
    new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
            // If the activity is already finishing when the delay ends, MainActivity is not
            // launched.
            if (isFinishing()) {
                return;
            }
            try {
                System.out.println("Flash Activity can not call second  time 2 ");
                Thread.sleep(0);

                spinner.setVisibility(View.GONE);
                System.out.println("Flash Activity can not call second  time 5 ");
                Intent mainActivityIntent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(mainActivityIntent);
                finish();

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }, SPLASH_DISPLAY_DURATION);
}

}
