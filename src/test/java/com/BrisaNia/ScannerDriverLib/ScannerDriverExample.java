package com.BrisaNia.ScannerDriverLib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;

import com.seldaren.scannerservice.ScannerServiceStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;

/**
 * The start: does the host app's part. It makes Android know the scanner service (its stand-in),
 * constructs the driver as the native add-in does, calls show() and scans each barcode.
 * mvn -q test -Dtest=ScannerDriverExample -Dbarcodes=4601234567890,4607001234567
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerDriverExample {
    /**
     * Any fixed value will do. The driver echoes it in each delivery line, so tests build the
     * expected text from it.
     */
    static final long HANDLE = 0x5EED;

    /** The scanner service app as installed: its service, found by action or by class name. */
    static ScannerServiceStub installScannerService(boolean withIntentFilter) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName("com.seldaren.scannerservice", ScannerServiceStub.SERVICE_CLASS);
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        // Only added when absent, so calling this twice in one run is harmless.
        packageManager.addServiceIfNotPresent(name);
        // Without the filter, the service can be found only by its class name.
        if (withIntentFilter)
            packageManager.addIntentFilterForService(name, new IntentFilter(ScannerServiceStub.SERVICE_CLASS));
        ScannerServiceStub scanner = new ScannerServiceStub(app);
        // Binding to this name hands the driver this stub as its binder.
        shadowOf(app).setComponentNameAndServiceForBindService(name, scanner);
        // As on a device: unbinding does not call onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        return scanner;
    }

    /** Runs the main looper until the scanner is on (the driver starts it 2 s after binding). */
    static boolean awaitScanning(ScannerServiceStub scanner, boolean on) throws InterruptedException {
        // Up to 50 rounds of 100 ms, about 5 s. Each round runs the due main-looper tasks and then
        // waits on the real clock.
        for (int i = 0; i < 50 && scanner.isScanning() != on; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return scanner.isScanning() == on;
    }

    @Test
    public void run() throws Exception {
        // Six by default: the fifth opens the banner, and the sixth shows scanning works again
        // after the pause.
        String[] barcodes = System.getProperty("barcodes",
                "4601234567890,4607001234567,4600000000011,4600000000028,4600000000035,4600000000042").split(",");
        ScannerServiceStub scanner = installScannerService(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        ScannerDriverClass driver = new ScannerDriverClass(activity, HANDLE);
        driver.show();
        System.out.println("IsMainDriverLoaded() = " + driver.IsMainDriverLoaded());
        System.out.println("getErrorDescr() = \"" + driver.getErrorDescr() + "\"");
        System.out.println("scanning on: " + awaitScanning(scanner, true));

        for (int i = 0; i < barcodes.length; i++) {
            System.out.println("scan " + (i + 1) + ": " + barcodes[i]
                    + (scanner.scan(barcodes[i], 0) ? "" : " (scanner is off, not sent)"));
            shadowOf(Looper.getMainLooper()).idle();
            // Every fifth scan opens the banner and pauses scanning. Idling 12 s of looper time
            // ends the pause.
            if ((i + 1) % 5 == 0) {
                Dialog banner = ShadowDialog.getLatestDialog();
                System.out.println("demo banner showing: " + (banner != null && banner.isShowing())
                        + ", scanning on: " + scanner.isScanning());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
                System.out.println("banner gone: " + !banner.isShowing() + ", scanning on: " + scanner.isScanning());
            }
        }
        driver.clearObjectsReference();
    }
}
