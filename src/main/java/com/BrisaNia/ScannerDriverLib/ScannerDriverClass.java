/*
 * Connects a scanner session from the service bridge to a native library. Scans arrive through
 * barcodeScanned, are counted, and are passed to the native OnBarcodeScanned callback along with
 * the handle given to the constructor. The constructor starts a five-second license poll, opens
 * the scanner session by intent name and starts scanning. The native library is loaded later, when
 * show() posts run() to the UI thread, and no scan reaches native code until that load succeeds.
 * While the polled license status is 0, every fifth scan also stops scanning and shows a bottom
 * dialog with image frames from an Images folder or a text notice, and scanning restarts when its
 * twelve-second countdown ends. clearObjectsReference tears everything down, and after it the
 * methods that use the activity cannot be called.
 */
package com.BrisaNia.ScannerDriverLib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Keep;
import android.support.annotation.RequiresApi;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seldaren.servicebridge.AppContext;
import com.seldaren.servicebridge.ScannerSession;
import com.seldaren.servicebridge.ServiceLookup;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParser;

@Keep
public class ScannerDriverClass implements BarcodeListener, ScannerOverlay.OverlayCallback, Runnable
{
    private static final String TAG = "ScannerDriverClass";
    /**
     * Scanner session opened by LoadPlugin. It is null when the service was not found, when the
     * session could not be opened, or after clearObjectsReference; then Open, Close and the
     * license poll do nothing.
     */
    private ScannerSession m_MobileComputer;
    private static final String AppDir = "SeldarenScannerService";
    /**
     * Last license status read by LicenseCheckTask on the timer thread. A value of 0, which is
     * also set when the read throws, makes every fifth scan show the banner.
     */
    int m_LicenseStatus = 0;
    /**
     * Counts scans up to 5 and is reset on the fifth, so the license check in barcodeScanned
     * happens once per five scans.
     */
    int m_ScanCounter = 0;
    /**
     * Cached working directory, filled on first use by getLaunchDirectory or checkLaunchDirectory
     * and not recomputed afterwards.
     */
    String m_launchDir = null;
    Activity m_Activity;
    /**
     * Native object handle passed back to OnBarcodeScanned. A value of 0 means no receiver, and
     * clearObjectsReference sets it to 0 to stop delivery.
     */
    long m_CallObject;
    /**
     * Stays empty unless the native library fails to load in run().
     */
    private String m_LastError = "";
    private AlertDialog m_AlertDialog;
    private ScannerOverlay m_Overlay;
    private Timer m_CheckLicenseTimer;
    private CountDownTimer m_bannerUpdateTimer;

    /**
     * Set only after System.loadLibrary succeeds in run(). Native methods cannot be called before
     * that, so trace and refreshData check this first.
     */
    boolean m_IsAllLoaded;
    private View m_DecorView;
    private Handler mainThreadHandler;
    private MessageView m_DialogView;
    private BannerView m_BannerView;
    private String m_Message = "";
    private Timer m_ShowBannerTimer;
    private BannerTask m_ShowBannerTimerTask;

    private static native void NativeTrace(String msg);
    private static native void OnBarcodeScanned(long object_dvr, String barcodeData);


    /**
     * Конструктор
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    public ScannerDriverClass(Activity activity, long object_dvr)
    {
        // Order matters: the activity context goes to AppContext before LoadPlugin looks the
        // service up, and Open runs last because it needs the session that LoadPlugin creates. The
        // native library is not loaded here; show() must be called before scans reach native code.
        System.out.println(this + " ctor.begin");

        System.out.println(this + " ctor "
                + ((activity == null) ? "activity is null" : "activity is not null"));

        m_Activity = activity;
        m_CallObject = object_dvr;


        m_IsAllLoaded = false;

        m_LastError = ""; // пока что не было ошибок

        m_LicenseStatus = 0;
        m_ScanCounter = 0;

        m_CheckLicenseTimer = new Timer();
        // First license read happens after 5 s and then every 5 s on the Timer's own thread; until
        // the first read the status stays 0.
        m_CheckLicenseTimer.schedule(new LicenseCheckTask(), 5000, 5000);


        AppContext.setContext(activity);

        try {
            // A failure here is only printed; the session then stays null and IsMainDriverLoaded
            // returns false.
            LoadPlugin("seldaren.com.service.barcodeScanner");
        } catch (Exception e) {
            e.printStackTrace();
        }



        Open();

        System.out.println(this + " ctor.end");
    }


    private void trace(String message)
    {
        // Before the native library is loaded the message is dropped, since calling NativeTrace
        // would fail to link.
        if(!m_IsAllLoaded)
            return;
        // передача сообщения в метод библиотеки динамической
        NativeTrace(message);
    }

    /**
     * @param barcodedata
     * Событие вызывается по факту скнирования штрихкода
     */
    private void refreshData(String barcodedata)
    {
        // Each guard turns delivery into a no-op: the first before the library is loaded in run(),
        // the second after clearObjectsReference has zeroed the handle.
        if(!m_IsAllLoaded)
            return;

        if(m_CallObject == 0)
            return;

        System.out.println(this + " refreshData.begin");

        try {
            // Exceptions coming back from the native call are printed and swallowed so the scan
            // path keeps running.
            OnBarcodeScanned(m_CallObject, barcodedata);
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.out.println(this + " refreshData.end");
    }

    /**
     * @param barcodedata
     * Обработка события по факту сканирования
     */
    @Override
    public void barcodeScanned(String barcodedata) {

        // Trace with status 0: scans 1 to 4 are delivered and scanning is reopened. On scan 5 the
        // counter returns to 0, the banner is shown and the code is delivered, but scanning is not
        // reopened here, because showBanner closes it and its countdown reopens it. With a nonzero
        // status the fifth scan takes the normal path.
        m_ScanCounter++;
        if(m_ScanCounter >= 5) {
            m_ScanCounter=0;
            if(m_LicenseStatus==0) {
                showBanner();
                refreshData(barcodedata); // передача штрихкода в нативную библиотеку
                return;
            }
        }

        refreshData(barcodedata); // передача штрихкода в нативную библиотеку


        // Called after each normal scan so the dispatcher keeps scanning with this listener
        // attached.
        Open(); // переоткрываем сессию сканирования

    }

    /**
     * Posts run() to the UI thread, which loads the native library. Until that runs and succeeds,
     * scans are counted but not passed on.
     */
    public void show()
    {
        System.out.println(this + " show.begin");
        m_Activity.runOnUiThread(this);
        System.out.println(this + " show.end");
    }


    /**
     * Загрузка нативной библиотеки
     */
    @Override
    public void run()
    {
        System.out.println(this + " run.begin");

        try
        {
            // On failure m_IsAllLoaded stays false and the reason is kept for getErrorDescr.
            System.loadLibrary("SeldarenBarcodeScanner");
            m_IsAllLoaded = true;
        }
        catch (UnsatisfiedLinkError error)
        {
            m_LastError = "Error loading library SeldarenBarcodeScanner";
            error.printStackTrace();
        }


        System.out.println(this + ".run() END");
    }

    /**
     * Открытие сессии сканирования
     */
    public void Open()
    {
        System.out.println(this + " Open.begin");

        // Without a session this does nothing, so it only has an effect after LoadPlugin has
        // opened one.
        if (m_MobileComputer != null)
        {
            m_MobileComputer.getDispatcher().startScan();
            m_MobileComputer.getDispatcher().addListener(this);
        }

        System.out.println(this + " Open.end");

    }

    /**
     * закрытие сессии сканирования
     */
    public void Close()
    {
        System.out.println(this + " Close.begin");

        // Stops scanning and detaches this listener; showBanner calls this so no scans arrive
        // while the dialog is up.
        if (m_MobileComputer != null)
        {
            m_MobileComputer.getDispatcher().stopScan();
            m_MobileComputer.getDispatcher().removeListener(this);
        }

        System.out.println(this + " Close.end");
    }

    /**
     * @return Возвращает true если драйвер основной загружен
     */
    public boolean IsMainDriverLoaded() {
        // True only while a session from LoadPlugin is held. It is false when lookup or opening
        // failed, or after clearObjectsReference.
        return m_MobileComputer != null;
    }


    /**
     * Обнуляет каллбек и ссылки на объекты
     */
    public void clearObjectsReference()
    {
        System.out.println(this + " clearObjectsReference.begin");
        // The handle is cleared first so no scan reaches native code during teardown. Close runs
        // before the session is closed because it needs the session's dispatcher, and the activity
        // reference is dropped last.
        m_CallObject = 0;

        if(m_CheckLicenseTimer != null)
        {
            m_CheckLicenseTimer.cancel();
            m_CheckLicenseTimer=null;
        }

        Close();
        if (m_MobileComputer != null)
            m_MobileComputer.close();
        m_MobileComputer = null;
        m_Activity = null;

        System.out.println(this + " clearObjectsReference.end");

    }

    /**
     * @return
     * Возвращает строку ошибки
     */
    public String getErrorDescr() { return m_LastError;}

    /**
     * @param intentName
     * Ищет подходящие приложения с прашиваемым интэнтом
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void LoadPlugin(String intentName)
    {
        // Looks the service up by intent name and opens a session only when it is found. Each
        // outcome is only logged, so callers see the result through m_MobileComputer being null or
        // not.
        System.out.println(this + " LoadPlugin.begin, intentName = " + intentName);


        // подключаем библиотеку работы с мобильным устройством
        boolean isFound = ServiceLookup.resolveService(intentName);

        if(isFound)
        {
            System.out.println(this + " LoadPlugin.FindPlugins is OK");
            m_MobileComputer = ScannerSession.openSession(intentName);

            if (m_MobileComputer != null)
                System.out.println(this + " LoadPlugin m_MobileComputer is OK");
            else
                System.out.println(this + " LoadPlugin m_MobileComputer is not OK");

        }
        else
        {
            System.out.println(this + " LoadPlugin.FindPlugins is not OK");
        }

        System.out.println(this + " LoadPlugin.end");


    }


    /**
     *  Показ сообщения в отдельном потоке
     */
    private void showMessage()
    {
        // The Toast is built and shown inside runOnUiThread, using whatever m_Message holds at
        // that moment.
        m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Toast.makeText(m_Activity.getApplicationContext(), m_Message, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * собственно показ сообщения в диалоге
     */
    private void showBanner()
    {
        // Builds a non-cancelable dialog at the bottom centre of the screen, picks its content,
        // starts a 12-second countdown and stops scanning until that countdown ends. It needs
        // m_Activity, so it cannot run after clearObjectsReference.
        int width, height;

        m_AlertDialog = new AlertDialog.Builder(m_Activity).create();
        m_AlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        m_AlertDialog.getWindow().getAttributes().gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL; // низ экрана по центру

        // Images are read from the Images subfolder of the working directory, for example
        // <appdir>/Images.
        String imgDir =  ScannerDriverClass.pathCombine(this.getAppDirPath(), "Images");


        System.out.println(this + " imgDir = " +imgDir);


        Bitmap bmps[] = null;

        DisplayMetrics displaymetrics = new DisplayMetrics();
        // The screen width sizes the banner so that it spans the display.
        m_Activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        height = displaymetrics.heightPixels;
        width = displaymetrics.widthPixels;

        System.out.println("width = " + width + ", height = " + height);

        if(directoryExists(imgDir)) { // папка есть

            File root = new File(imgDir);

            // The suffix test is case-sensitive and has no dot, so a.png and a.gif match while
            // A.PNG does not.
            FileFilter imageFileFilter = new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.getName().endsWith("gif") || file.getName().endsWith("png") || file.getName().endsWith("jpg");

                }
            };

            ArrayList<String> bmpsList = new ArrayList<String>();
            File[] files = root.listFiles(imageFileFilter);
            // listFiles returns null on an I/O error; the list then stays empty and the text
            // notice is used.
            if (files != null) {
                for (File file : files) {
                    bmpsList.add(file.getName());
                }
            }

            // Frames play in file-name order, for example 01.png, 02.jpg, 10.gif. Without
            // zero-padding, 10.gif sorts before 2.png because the comparison is by string.
            Collections.sort(bmpsList);

            bmps = new Bitmap[bmpsList.size()];

            int i = 0;
            for(String s :bmpsList)
            {

                try {
                    File imgFile = new  File(ScannerDriverClass.pathCombine(imgDir, s));
                    // decodeFile returns null for a file it cannot decode; that slot stays null
                    // and showFrame skips it.
                    bmps[i] = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    System.out.println(this + " bmps i = " + i + ",  imgFile = " + imgFile.getAbsolutePath());

                } catch (Exception e) {
                    e.printStackTrace();
                }


                i++;
            }

        }
        else {
            System.out.println(this + " imgDir = " + imgDir + " was not found");
        }


        // At least one matching image file gives the animated banner; a missing folder or no
        // matching files gives the text notice.
        if(bmps != null && bmps.length > 0) {


            m_BannerView = new BannerView(m_Activity);

            m_BannerView.setOrientation(LinearLayout.VERTICAL);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            m_BannerView.setLayoutParams(params);
            m_BannerView.setFrames(bmps);
            // Each frame stays for 2000 ms. This must be set before startUpdate, because its Timer
            // rejects a period of 0.
            m_BannerView.setFrameTime(2000);

            m_AlertDialog.setView(m_BannerView);

            m_BannerView.startUpdate(); // запустим

        }
        else
        {
            m_DialogView = new MessageView(m_Activity);
            m_AlertDialog.setView(m_DialogView);
         }
        // Not cancelable, so the back key cannot close it; only the countdown dismisses it.
        m_AlertDialog.setCancelable(false);
        m_AlertDialog.show();



        // Runs 12000 ms in 1000 ms steps. onTick shows the whole seconds left; for example, 9400
        // ms shows 9.
        CountDownTimer timer = new CountDownTimer(12000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if(m_AlertDialog != null && m_DialogView != null)
                {
                    // Updates the wait line of the text notice when one exists.
                    m_DialogView.setWaitText("...Подождите (" + millisUntilFinished / 1000 + ")...");
                }
            }

            @Override
            public void onFinish() {
                if(m_AlertDialog != null) {
                    m_AlertDialog.dismiss();
                    m_AlertDialog = null;
                }

                // Scanning resumes only here, after the dialog is gone.
                Open();
            }
        };

        timer.start();

        // Scanning stops while the dialog shows; the countdown above reopens it.
        Close();

    }


    /**
     * @param helper
     * Вызывается при закрытии диалог
     */
    @Override // при явном закрытии
    public void onDismiss(ScannerOverlay helper) {
        // Overlay callback: detaches this object from the overlay and resumes scanning.
        System.out.println(this + " ToastHelper.onDismiss");
        if(m_Overlay != null)
            m_Overlay.setListener(null);

        Open();
    }


    /**
     * @return
     * Путь к каталогу для работы. Здесь размещаются: лог ошибок, лицензионный файл, рисунки и так далее
     */
    public String getAppDirPath()
    {
        // Working directory used for the Images folder and the log file.
        return getLaunchDirectory();
    }

    /**
     * @return
     * Возвращает путь к каталогу запуска. Если при запуске вернулось null, то ищем директорию запуска
     */
    private String getLaunchDirectory()
    {
        // Resolution runs once. checkLaunchDirectory is tried only while nothing is cached, and
        // when it finds an existing folder it sets m_launchDir itself, so this block is skipped.
        // Otherwise a folder is created, and the code moves to the next location only when a step
        // throws: external storage, then the data directory, then the download cache, then the
        // activity's files directory without the AppDir suffix.
        if(m_launchDir == null && !checkLaunchDirectory())
        {
            String launchDirectory = "";
            try {
                launchDirectory = ScannerDriverClass.pathCombine(Environment.getExternalStorageDirectory().getAbsolutePath(), AppDir);
                ScannerDriverClass.createDirectory(launchDirectory); // гарантированно создадим каталог

            } catch (Exception e) {
                try {
                    launchDirectory = ScannerDriverClass.pathCombine(Environment.getDataDirectory().getAbsolutePath(), AppDir);
                    ScannerDriverClass.createDirectory(launchDirectory); // гарантированно создадим каталог

                } catch (Exception e1) {
                    try {
                        launchDirectory = ScannerDriverClass.pathCombine(Environment.getDownloadCacheDirectory().getAbsolutePath(), AppDir);
                        ScannerDriverClass.createDirectory(launchDirectory); // гарантированно создадим каталог
                    } catch (Exception e2) {
                        launchDirectory = m_Activity.getFilesDir().getAbsolutePath();
                        ScannerDriverClass.createDirectory(launchDirectory); // гарантированно создадим каталог
                    }
                }

            }

            m_launchDir=launchDirectory;
        }

        return  m_launchDir;
    }

    /**
     * Probes existing folders in this order, each with AppDir appended: external storage, download
     * cache, data directory, then the activity's files directory. The first that exists is cached
     * in m_launchDir and true is returned; otherwise nothing is cached and false is returned. It
     * never creates a folder.
     */
    private boolean checkLaunchDirectory()
    {
        String launchDirectory;

        launchDirectory = ScannerDriverClass.pathCombine(Environment.getExternalStorageDirectory().getAbsolutePath(), AppDir);

        System.out.println(this + " checkLaunchDirectory launchDirectory = " +launchDirectory);
        if( !directoryExists(launchDirectory)) {
            launchDirectory = ScannerDriverClass.pathCombine(Environment.getDownloadCacheDirectory().getAbsolutePath(), AppDir);
        }
        if( !directoryExists(launchDirectory)) {
            System.out.println(this + " checkLaunchDirectory launchDirectory = " +launchDirectory + " is not exists");
            launchDirectory = ScannerDriverClass.pathCombine(Environment.getDataDirectory().getAbsolutePath(), AppDir);
            System.out.println(this + " checkLaunchDirectory launchDirectory = " +launchDirectory);
        }

        if( !directoryExists(launchDirectory)) {
            System.out.println(this + " checkLaunchDirectory launchDirectory = " +launchDirectory + " is not exists");
            launchDirectory = ScannerDriverClass.pathCombine(m_Activity.getFilesDir().getAbsolutePath(), AppDir);
            System.out.println(this + " checkLaunchDirectory launchDirectory = " +launchDirectory);
        }


        if( !directoryExists(launchDirectory))
        {
            System.out.println(this + " checkLaunchDirectory launchDirectory = " +launchDirectory + " is not exists");
            return false;
    }
        System.out.println(this + " checkLaunchDirectory m_launchDir = " +launchDirectory);

        m_launchDir=launchDirectory;

        return true; // есть!
    }

    // Функции, используемые как вспомогательные

    /**
     * @param path1 - строка пути к папке
     * @param path2 - строка пути к файлу
     * @return Функция, которая как в C#/VB.net соединяет пути. Функция присоединяет путь 2 к пути 1.
     */
    public static String pathCombine(String path1, String path2)
    {
        // Uses File(parent, child), which inserts a single separator; for example ("/sdcard",
        // "Images") gives "/sdcard/Images".
        File file1 = new File(path1);
        File file2 = new File(file1, path2);
        return file2.getPath();
    }

    /**
     * @param dir - строка пути
     * @return Функция возвращает true, если передана строка пути, по которой существует папка.
     */
    public static boolean directoryExists(String dir)
    {
        boolean ret = false;
        File folder = new File(dir);
        // A path that exists as a regular file returns false.
        if (folder.exists() && folder.isDirectory())
        {
            ret = true;
        }
        return ret;
    }

    /**
     * @param dir - строка пути к папке
     * Функция создаёт папку, если папки не существует
     */
    public static void createDirectory(String dir)
    {
        File file = new File(dir);
        // Creates the folder and any missing parents when the path does not exist; an existing
        // file at that path is left as it is.
        if (!file.exists() && !file.isDirectory())
        {
            file.mkdirs(); // создаём
        }
    }


    /**
     *
     * @param data - строка для записи в лог
     *
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void WriteToLog(String data)
    {
        // Appends one line per call to a log file in the working directory, opening and closing
        // the writer each time. Write errors are only printed. System.lineSeparator needs API 19,
        // which matches the annotation.
        File sdcard = new File(this.getAppDirPath());

        File file = new File(sdcard,"OneCScannerDriverLog.txt");

        try {

            FileWriter fWriter = new FileWriter(file, true);

            fWriter.append(data);
            fWriter.append(System.lineSeparator());
            fWriter.flush();
            fWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }



    }


    /**
     * Runs on the Timer thread every 5 s. With no session the status keeps its last value, and a
     * read that throws resets it to 0, so the banner appears again.
     */
    class LicenseCheckTask extends TimerTask {

        @Override
        public void run() {

            if(m_MobileComputer != null) {

                try {
                    m_LicenseStatus =  m_MobileComputer.getLicenseStatus();
                }
                catch (Exception e)
                {
                    m_LicenseStatus = 0;
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows a 10-second countdown dialog on the UI thread. owner must be set before the task runs.
     * A new dialog is built only when none is showing and the activity has window focus, so runs
     * that fall while a dialog is open do nothing.
     */
    class BannerTask extends TimerTask {

        AlertDialog dialog;
        ScannerDriverClass owner;
        MessageView messageView;



        @Override
        public void run() {
            owner.m_Activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    System.out.println(this + " Show toast begin");
                    if(dialog == null)
                    {
                        if(owner.m_Activity.hasWindowFocus())
                        {

                            AlertDialog.Builder builder = new AlertDialog.Builder(owner.m_Activity);


                            messageView = owner.new MessageView(owner.m_Activity);

                            dialog = builder.create();
                            dialog.setView(messageView);
                            dialog.setCancelable(false);
                            dialog.show();


                            // Runs 10000 ms in 1000 ms steps. On finish the dialog is cleared, so
                            // a later run can show a new one.
                            CountDownTimer timer = new CountDownTimer(10000, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    if(dialog != null && messageView != null)
                                    {
                                        messageView.setWaitText("...Подождите (" + millisUntilFinished / 1000 + ")...");
                                    }
                                }

                                @Override
                                public void onFinish() {
                                    if(dialog != null) {

                                        dialog.dismiss();
                                        dialog = null;
                                    }

                                }
                            };

                            timer.start();
                        }
                    }
                    System.out.println(this + " Show toast end");
                }
            });

        }
    }


    // класс сообщения о состоянии драйвера
    class MessageView extends LinearLayout {



        /**
         * Views built by buildLayout; waitView is the only one changed later, through setWaitText.
         */
        TextView titleView;

        TextView infoView;
        TextView licenseView;
        TextView waitView;

        MessageView(Context context)
        {
            super(context);

            buildLayout();

        }


        /**
         * Stacks these views top to bottom with 10 px margins: the title, a 2 px full-width black
         * separator, the demo-mode notice, the license instructions and the centred wait line.
         */
        private void buildLayout()
        {

            this.setOrientation(LinearLayout.VERTICAL);

            this.setPadding(10,10,10,10);

            titleView = new TextView(this.getContext());

            titleView.setText("Акме");
            titleView.setTextColor(Color.BLUE);
            titleView.setTextSize(16);

            View line = new View(this.getContext());
            line.setBackgroundColor(Color.BLACK);

            infoView = new TextView(this.getContext());
            infoView.setText("Драйвер сканера ТСД работает в демо-режиме!");
            infoView.setTextSize(16);

            licenseView = new TextView(this.getContext());
            licenseView.setText("Не найден файл защиты лицензии. Для полноценной работы необходимо купить и активировать лицензию.\r\nПосле приобретения активируйте лицензию через приложение \"Акме: Управление сканером\" или получите файл защиты лицензии у вашего поставщика и скопируйте на устройство в папку SeldarenScannerService.");
            licenseView.setTextSize(14);

            waitView = new TextView(this.getContext());
            waitView.setText("...Подождите...");
            waitView.setTextSize(12);
            waitView.setGravity(Gravity.CENTER_HORIZONTAL);

            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            lparams.setMargins(10,10,10,10);


            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 2);




            this.addView(titleView, lparams);
            this.addView(line, lineParams);
            this.addView(infoView, lparams);
            this.addView(licenseView, lparams);
            this.addView(waitView, lparams);


        }

        /**
         * Called on each countdown second to replace the wait line.
         */
        public void setWaitText(String s)
        {
            waitView.setText(s);

        }




    }

    /**
     * Builds a drawable from compiled binary XML bytes by creating android.content.res.XmlBlock
     * through reflection and taking its parser. From API 24 the platform's Drawable.createFromXml
     * parses it. Earlier versions skip to the first start tag and go through VectorDrawableCompat.
     * Any failure is logged and null is returned.
     */
    public static Drawable getVectorDrawable(Context context, byte[] bindata)  {
        try {


            Class<?> xmlBlock = Class.forName("android.content.res.XmlBlock");
            Constructor<?> cons = xmlBlock.getConstructor(byte[].class);
            Method method = xmlBlock.getDeclaredMethod("newParser");
            cons.setAccessible(true);
            method.setAccessible(true);
            XmlPullParser xml = (XmlPullParser) method.invoke(cons.newInstance(bindata));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                return Drawable.createFromXml(context.getResources(), xml);

            final AttributeSet attributes = Xml.asAttributeSet(xml);

            while (xml.next() != XmlPullParser.START_TAG) {
                // пропускаем всё до первого открывающего тега
            }

            return VectorDrawableCompat.createFromXmlInner(context.getResources(), xml, attributes, null);

        } catch (Exception e) {
            Log.e(TAG, "Vector creation failed", e);
        }
        return null;
    }


    // баннер с покадровой сменой картинок
    class BannerView extends LinearLayout {

        /**
         * frameIndex is advanced on the Timer thread, while frameView is changed only on the UI
         * thread through showFrame.
         */
        private ImageView frameView;
        private Bitmap[] frames=null;
        private int frameTime = 0;
        private Timer timer;
        private int frameIndex = 0;
        BannerView(Context context) {
            super(context);

            SetupView();
        }

        /**
         * Sizes both this layout and its single ImageView to the screen width. FIT_CENTER with
         * adjusted view bounds keeps each frame's aspect ratio and derives the height from it.
         */
        private void SetupView()
        {
            int width, height;
            DisplayMetrics displaymetrics = new DisplayMetrics();
            m_Activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            height = displaymetrics.heightPixels;
            width = displaymetrics.widthPixels;

            System.out.println(this + " screen width = " + width + " height = " + height);


            frameView = new ImageView(m_Activity.getApplicationContext());

            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            frameView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            frameView.setAdjustViewBounds(true);
            this.setOrientation(LinearLayout.VERTICAL);
            ViewGroup.LayoutParams lparams = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);

            this.setLayoutParams(lparams);

            this.addView(frameView, params);
        }
        /**
         * Restarts at frame 0 and shows it immediately, so a single image needs no timer.
         */
        public void setFrames(Bitmap[] frames)
        {
            this.frames = frames;
            frameIndex = 0;

            showFrame(frameIndex);
        }
        public void setFrameTime(int frameTime)
        {
            this.frameTime = frameTime;
        }

        /**
         * A timer starts only for two or more frames. Its first tick fires at once and then
         * repeats every frameTime ms, which must be positive.
         */
        public void startUpdate()
        {
            System.out.println(this + " StartUpdate begin");
            if(frames != null && frames.length > 1)
            {
                timer = new Timer();

                timer.schedule(new FrameTask(), 0, frameTime);

                System.out.println(this + " StartUpdate, m_Bitmaps.length = " + frames.length + ", m_FrameTime = " + frameTime);

            }

            System.out.println(this + " StartUpdate end");
        }



        /**
         * Shows the current frame, then advances with wrap-around; with 3 frames the order is 0,
         * 1, 2, 0 and so on. The first tick repeats frame 0, which setFrames already showed.
         */
        class FrameTask extends TimerTask {

            @Override
            public void run() {
                if(frames == null)
                    return;

                showFrame(frameIndex);

                if(frameIndex+1 >= frames.length)
                    frameIndex = 0;
                else
                    frameIndex++;


            }
        }
        /**
         * Cancels the frame timer and clears it, so a second call does nothing.
         */
        public void stopUpdate()
        {
            System.out.println(this + " StopUpdate begin");

            if(timer != null)
            {
                timer.cancel();
                timer = null;
            }
            System.out.println(this + " StopUpdate end");

        }


        /**
         * Ignores a null array, an index out of range, or a frame that failed to decode. The image
         * change is posted to the UI thread because FrameTask calls this from the Timer thread,
         * and the overlay is asked to relayout when one is set.
         */
        private void showFrame(int index)
        {
            try{
                if(frames == null)

                    return;

                if(index < 0 || index >= frames.length)
                    return;

                if(frames[index] == null)
                    return;

                System.out.println(this + " ShowFrame index = " + index);

                m_Activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        frameView.setImageBitmap(frames[index]);
                        frameView.invalidate();
                        if(m_Overlay != null)
                            m_Overlay.updateLayout();

                    }
                });




            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        /**
         * Stops the frame timer when the banner leaves the window, for example when the dialog is
         * dismissed, so ticks do not go on.
         */
        @Override
        protected void onDetachedFromWindow() {
            try {
                stopUpdate();
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onDetachedFromWindow();
        }
    }



}
