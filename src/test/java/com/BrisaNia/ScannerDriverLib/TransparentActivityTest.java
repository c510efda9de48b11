/*
 * Checks that TransparentActivity sets up a single FrameLayout as its content and that a BACK key
 * press, with no view taking it, finishes the activity.
 */
package com.BrisaNia.ScannerDriverLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransparentActivityTest {

    @Test
    public void showsItsLayoutAndPassesKeyEventsOn() {
        TransparentActivity activity = Robolectric.buildActivity(TransparentActivity.class).setup().get();

        // android.R.id.content holds the views from the activity's setContentView call.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof FrameLayout);

        // The activity has no view that takes keys, so default dispatch leaves BACK unhandled
        // by views and finishes the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Finishing happens on key-up, so both halves of the press are sent.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
