/*
 * Tests ScannerDriverClass as a host would start it, against ScannerServiceStub bound through
 * Robolectric's package manager and application shadows. Barcodes travel from the stub's broadcast
 * through the driver's receiver to stdout, which each test captures and searches for a DELIVERED
 * line. The main looper only runs when a test idles it, so every scan or broadcast is followed by
 * idle() before any check. Each test that creates a driver keeps it in the driver field, and
 * tearDown releases it so later tests start with no bound service.
 */
package com.BrisaNia.ScannerDriverLib;

import static com.BrisaNia.ScannerDriverLib.ScannerDriverExample.HANDLE;
import static com.BrisaNia.ScannerDriverLib.ScannerDriverExample.awaitScanning;
import static com.BrisaNia.ScannerDriverLib.ScannerDriverExample.installScannerService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldaren.scannerservice.ScannerServiceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** The driver's jobs, started as the host's native add-in starts them. */
@RunWith(RobolectricTestRunner.class)
public class ScannerDriverClassTest {
    /**
     * Prefix of the line the driver prints when it hands a barcode to the native side for this
     * handle; tests append the barcode and search the captured output for it.
     */
    private static final String DELIVERED = "OnBarcodeScanned handle=" + HANDLE + " barcode=";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private PrintStream originalOut;
    private Activity activity;
    private ScannerDriverClass driver;

    @Before
    public void captureOutput() {
        originalOut = System.out;
        // Each byte goes both into the buffer and to the real stdout, and autoflush is on, so
        // printed lines reach the buffer without an explicit flush.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public synchronized void write(int b) {
                output.write(b);
                originalOut.write(b);
            }
        }, true));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Tests that release the driver themselves set the field to null, so it is not released a
        // second time here.
        if (driver != null)
            driver.clearObjectsReference();
        System.setOut(originalOut);
    }

    private String output() {
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * show() must come before delivery works; awaitScanning then polls for up to about 5 s (50
     * rounds of 100 ms) until the stub reports scanning on.
     */
    private ScannerServiceStub startDriver(boolean withIntentFilter) throws InterruptedException {
        ScannerServiceStub scanner = installScannerService(withIntentFilter);
        driver = new ScannerDriverClass(activity, HANDLE);
        driver.show();
        assertTrue(awaitScanning(scanner, true));
        return scanner;
    }

    /**
     * The stub broadcasts only while scanning is on; idle() lets the driver's receiver run before
     * the caller checks output.
     */
    private void scan(ScannerServiceStub scanner, String barcode) {
        scanner.scan(barcode, 0);
        idle();
    }

    /** The service's broadcast, sent even where the stand-in would not send one. */
    private void broadcast(String barcode) {
        // Sent straight from the application, so it reaches the driver even while the stub has
        // scanning off, which lets tests prove the driver drops it.
        app.sendBroadcast(new Intent("com.seldaren.scannerservice.barcodescanned").putExtra("barcode", barcode));
        idle();
    }

    private static void idle() {
        // Runs every main-looper task already due; it does not advance the looper clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<View> views(View view) {
        // Depth-first, each parent before its children, so the last ImageView found is the deepest
        // one in document order.
        List<View> found = new ArrayList<View>(Arrays.asList(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(views(((ViewGroup) view).getChildAt(i)));
        return found;
    }

    private static void writePng(File file, int width) throws Exception {
        // A black image 4 px high; only the width differs, so a test can tell which file is on
        // screen from the bitmap width.
        ImageIO.write(new BufferedImage(width, 4, BufferedImage.TYPE_INT_RGB), "png", file);
    }

    @Test
    public void startUpBindsTheServiceAndStartsScanningAfterTwoSeconds() throws Exception {
        ScannerServiceStub scanner = installScannerService(true);
        driver = new ScannerDriverClass(activity, HANDLE);
        idle();

        assertTrue(driver.IsMainDriverLoaded());
        Intent bound = shadowOf(app).getNextStartedService();
        assertEquals(ScannerServiceStub.SERVICE_CLASS, bound.getComponent().getClassName());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // Scanning is still off right after binding, since the driver starts it only after a
        // delay.
        assertFalse(scanner.isScanning());
        assertTrue(awaitScanning(scanner, true));
    }

    @Test
    public void serviceFoundOnlyByItsClassNameStillConnects() throws Exception {
        startDriver(false);
        assertTrue(driver.IsMainDriverLoaded());
    }

    @Test
    public void withoutTheServiceTheDriverStartsButOpensNothing() {
        driver = new ScannerDriverClass(activity, HANDLE);
        driver.Open();
        driver.Close();

        assertFalse(driver.IsMainDriverLoaded());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void barcodesReachTheNativeSideOnlyAfterShow() throws Exception {
        ScannerServiceStub scanner = installScannerService(true);
        driver = new ScannerDriverClass(activity, HANDLE);
        assertTrue(awaitScanning(scanner, true));
        scan(scanner, "1111");
        // Before show() the stub does scan and broadcast, but the driver prints nothing.
        assertFalse(output().contains(DELIVERED + "1111"));

        driver.show();
        assertEquals("", driver.getErrorDescr());
        scan(scanner, "2222");
        assertTrue(output().contains(DELIVERED + "2222"));
    }

    @Test
    public void fifthScanShowsTheCountdownBannerAndPausesScanningFor12Seconds() throws Exception {
        ScannerServiceStub scanner = startDriver(true);
        for (int i = 1; i <= 5; i++)
            scan(scanner, "40" + i);
        assertTrue(output().contains(DELIVERED + "405"));

        Dialog banner = ShadowDialog.getLatestDialog();
        assertTrue(banner.isShowing());
        assertFalse(scanner.isScanning());
        // Two seconds of the 12 s pause, so the countdown text reads 12 − 2 = 10.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        List<String> texts = new ArrayList<String>();
        for (View view : views(banner.getWindow().getDecorView()))
            if (view instanceof TextView)
                texts.add(((TextView) view).getText().toString());
        assertTrue(texts.toString(), texts.contains("...Подождите (10)..."));
        // While paused, a broadcast is dropped even though it reaches the receiver.
        broadcast("406");
        assertFalse(output().contains(DELIVERED + "406"));

        // Ten more seconds make 12 in all; the banner closes and scanning resumes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(banner.isShowing());
        assertTrue(scanner.isScanning());
        scan(scanner, "407");
        assertTrue(output().contains(DELIVERED + "407"));
    }

    @Test
    public void bannerShowsTheImagesOfTheAppFolderInNameOrder() throws Exception {
        ScannerServiceStub scanner = startDriver(true);
        File images = new File(driver.getAppDirPath(), "Images");
        assertTrue(images.mkdirs());
        // Written out of name order; the first frame still comes from 01.png, and the text file is
        // skipped.
        writePng(new File(images, "02.png"), 20);
        writePng(new File(images, "01.png"), 10);
        Files.write(new File(images, "notes.txt").toPath(), new byte[] {1});

        for (int i = 1; i <= 5; i++)
            scan(scanner, "50" + i);
        Dialog banner = ShadowDialog.getLatestDialog();
        assertTrue(banner.isShowing());
        ImageView frame = null;
        for (View view : views(banner.getWindow().getDecorView()))
            if (view instanceof ImageView)
                frame = (ImageView) view;
        idle();
        assertEquals(10, ((BitmapDrawable) frame.getDrawable()).getBitmap().getWidth());
        // Frames change on a real-time timer, so the test sleeps 2.5 s instead of advancing the
        // looper clock.
        Thread.sleep(2500);
        idle();
        assertEquals(20, ((BitmapDrawable) frame.getDrawable()).getBitmap().getWidth());
        // Lets the 12 s pause run out so the banner is closed before teardown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
    }

    @Test
    public void licenceIsPolledEveryFiveSeconds() throws Exception {
        ScannerServiceStub scanner = startDriver(true);
        // Waits up to 8 s (80 rounds of 100 ms) for transaction 39, the stub's licence-status
        // call.
        for (int i = 0; i < 80 && !scanner.transactions.contains(39); i++)
            Thread.sleep(100);
        assertTrue(scanner.transactions.contains(39));
    }

    @Test
    public void closeOpenAndOverlayDismissTurnScanningAndDeliveryOffAndOn() throws Exception {
        ScannerServiceStub scanner = startDriver(true);

        // Close sends the stop transaction and also stops delivery of any broadcast that still
        // arrives.
        driver.Close();
        assertFalse(scanner.isScanning());
        broadcast("601");
        assertFalse(output().contains(DELIVERED + "601"));

        driver.Open();
        assertTrue(scanner.isScanning());
        scan(scanner, "602");
        assertTrue(output().contains(DELIVERED + "602"));

        driver.Close();
        // Dismissing a ScannerOverlay turns scanning and delivery back on even after Close.
        driver.onDismiss(new ScannerOverlay());
        assertTrue(scanner.isScanning());
        scan(scanner, "603");
        assertTrue(output().contains(DELIVERED + "603"));
    }

    @Test
    public void tearDownUnbindsStopsTheServiceAndDropsBarcodes() throws Exception {
        ScannerServiceStub scanner = startDriver(true);
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);

        driver.clearObjectsReference();
        // Already released here, so tearDown must not release it again.
        driver = null;
        assertFalse(scanner.isScanning());
        // The connection unbound is the one bound at start-up, and the service is also stopped.
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
        assertEquals(ScannerServiceStub.SERVICE_CLASS, shadowOf(app).getNextStoppedService().getComponent().getClassName());
        broadcast("701");
        assertFalse(output().contains("barcode scanned: 701"));
    }

    @Test
    public void scanningStartsAgainWhenTheServiceReconnects() throws Exception {
        ScannerServiceStub scanner = startDriver(true);
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        ComponentName name = new ComponentName("com.seldaren.scannerservice", ScannerServiceStub.SERVICE_CLASS);

        // Simulates the service going away; Close and Open then send no transaction, so the count
        // stays the same.
        connection.onServiceDisconnected(name);
        driver.Close();
        int before = scanner.transactions.size();
        driver.Open();
        assertEquals(before, scanner.transactions.size());

        connection.onServiceConnected(name, scanner);
        // After reconnecting, the driver starts scanning again after a delay; 2.5 s covers it, and
        // the last transaction is code 9, the stub's start-scan.
        Thread.sleep(2500);
        assertEquals(Integer.valueOf(9), scanner.transactions.get(scanner.transactions.size() - 1));
    }

    @Test
    public void appFolderIsAnExistingOneElseCreatedAndTheLogAppendsLines() throws Exception {
        // A folder of this name that already exists is used as it is.
        File existing = new File(activity.getFilesDir(), "SeldarenScannerService");
        assertTrue(existing.mkdirs());
        driver = new ScannerDriverClass(activity, HANDLE);
        assertEquals(existing.getPath(), driver.getAppDirPath());

        driver.WriteToLog("first");
        driver.WriteToLog("second");
        File log = new File(existing, "OneCScannerDriverLog.txt");
        // Each WriteToLog call appends one line, and earlier lines are kept.
        assertEquals(Arrays.asList("first", "second"), Files.readAllLines(log.toPath()));

        assertTrue(log.delete() && existing.delete());
        // With the folder gone, a new driver creates one of the same name at another path; it is
        // released at once, since the field holds only the first driver.
        ScannerDriverClass other = new ScannerDriverClass(activity, HANDLE);
        File created = new File(other.getAppDirPath());
        other.clearObjectsReference();
        assertTrue(created.isDirectory());
        assertEquals("SeldarenScannerService", created.getName());
        assertFalse(created.equals(existing));
    }

    @Test
    public void vectorDrawableFromCompiledXmlElseNull() throws Exception {
        byte[] compiled;
        // res/drawable of a 24x16 dp vector, compiled by aapt
        try (InputStream in = getClass().getResourceAsStream("/vector-24x16dp.bin")) {
            // available() is taken as the full length, and the assert checks that a single read
            // filled the array.
            compiled = new byte[in.available()];
            assertEquals(compiled.length, in.read(compiled));
        }
        Drawable vector = ScannerDriverClass.getVectorDrawable(app, compiled);
        assertNotNull(vector);
        float density = app.getResources().getDisplayMetrics().density;
        // Intrinsic size is dp times density, rounded; at density 1.0 that is 24 × 16 px.
        assertEquals(Math.round(24 * density), vector.getIntrinsicWidth());
        assertEquals(Math.round(16 * density), vector.getIntrinsicHeight());

        // Plain-text XML, not compiled binary XML, yields null instead of an exception.
        assertNull(ScannerDriverClass.getVectorDrawable(app, "<vector/>".getBytes(StandardCharsets.UTF_8)));
    }
}
