/*
 * Splash screen that shows the welcome layout, then after 2000 ms opens MainActivity and finishes
 * itself.
 */
package com.luck.rent.passenger;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

public class WelcomeActivity extends DbBaseActivity {
    private Button btnLogin;
    private ImageView imvWel, imvDesc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        int flag = intent.getFlags();
        // When the launch only brought an existing task to the front, it finishes at once without
        // showing the splash.
        if((flag & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0){
            finish();
        }else{
            setContentView(R.layout.activity_welcome);
            imvWel = (ImageView) findViewById(R.id.imv_wel_image);
            Timer time = new Timer();
            TimerTask timeTask = new TimerTask() {
                @Override
                public void run() {
                    Intent intent = new Intent(WelcomeActivity.this,
                            MainActivity.class);
                    startActivity(intent);
                    finish();
                    // Cancelling both the task and the timer ends the timer thread after its
                    // single run.
                    cancel();
                    time.cancel();
                }
            };
            time.schedule(timeTask, 2000);
        }
    }
}
