/*
 * Holds a window-manager view with its layout parameters and a dismiss callback. updateLayout
 * pushes the current parameters to the window manager and does nothing while either the manager or
 * the view is null.
 */
package com.BrisaNia.ScannerDriverLib;

import android.view.View;
import android.view.WindowManager;

public final class ScannerOverlay {

    private static final String TAG = "ScannerOverlay";

    private OverlayCallback listener;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private View view;

    public ScannerOverlay() {
    }

    public void updateLayout() {
        if (this.windowManager == null || this.view == null) {
            return;
        }
        try {
            this.windowManager.updateViewLayout(this.view, this.layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setListener(OverlayCallback listener) {
        this.listener = listener;
    }

    /**
     * Receives the overlay instance that is being dismissed.
     */
    public interface OverlayCallback {
        void onDismiss(ScannerOverlay overlay);
    }
}
