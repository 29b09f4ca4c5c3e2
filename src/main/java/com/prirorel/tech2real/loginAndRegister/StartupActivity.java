/*
 * Every way of leaving goes through close, which cancels the pending timer before setting the
 * result, so the splash finishes once with one code. The login button is made visible and
 * clickable only when no user is logged in.
 */
package com.prirorel.tech2real.loginAndRegister;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.prirorel.tech2real.ui.activity.base.MainActivity;
import com.prirorel.tech2real.ui.helper.UserMangerHelper;

import prirorel.tech2real.R;

/**
 * Splash shown by MainActivity on every start. It closes itself with RESULT_OK after 1.5 s; Back
 * returns MainActivity.RESULT_EXIT_APP (999), and the login button, shown when nobody is logged
 * in, returns MainActivity.RESULT_RELOGIN (1000).
 */
public class StartupActivity extends Activity {

    private Handler handler = new Handler();

    private Runnable closeTask = new Runnable() {
        @Override
        public void run() {
            close(RESULT_OK);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);

        View loginButton = findViewById(R.id.startup_login);
        if (!UserMangerHelper.isLoggedIn()) {
            loginButton.setVisibility(View.VISIBLE);
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close(MainActivity.RESULT_RELOGIN);
                }
            });
        }
        // Posted on the main thread's handler. If nothing else closes the screen first, this fires
        // after 1500 ms and finishes it with RESULT_OK.
        handler.postDelayed(closeTask, 1500);
    }

    @Override
    public void onBackPressed() {
        close(MainActivity.RESULT_EXIT_APP);
    }

    private void close(int resultCode) {
        // Stops the delayed close from firing after Back or the login button has already finished
        // with another code.
        handler.removeCallbacks(closeTask);
        setResult(resultCode);
        finish();
    }
}
