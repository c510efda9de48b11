/*
 * Activity that shows the activity_transparent layout and prints the action and key code of every
 * key event before normal dispatch.
 */
package com.BrisaNia.ScannerDriverLib;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

public class TransparentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transparent);
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {


        System.out.println(this + " onKey. Action = " + event.getAction() + ",  keyCode = " + event.getKeyCode());


        // Returns the default dispatch result, so the logging does not change how keys are
        // handled.
        return super.dispatchKeyEvent(event);
    }
}
