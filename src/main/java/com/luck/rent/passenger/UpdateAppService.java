/*
 * Downloads an APK from the URL passed in the start intent and shows its progress in a
 * notification. onCreate prepares the target file, a HandlerThread-backed DownAppHand and the
 * progress notification. onHandleIntent runs the download on the IntentService worker thread,
 * which sends DOWN_PROGRESS messages to DownAppHand. At 100 percent the handler checks that the
 * archive has this app's package name and signatures, then shows a completion notification and
 * starts the installer, or deletes the file. onHandleIntent waits for those messages before
 * returning, because onDestroy quits the handler's looper.
 */
package com.luck.rent.passenger;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

public class UpdateAppService extends IntentService {

    private String TAG = getClass().getSimpleName();

    /**
     * Intent extra key for the download URL string, which onHandleIntent reads into apkUrl.
     */
    public static String KEY_APKURL = UpdateAppService.class.getName() + "key_apk_url";

    /**
     * 下载APP的
     */
    private String apkUrl = "";
    private final static String savePath = "/sdcard/download/";
    private final static String apkFileName = "快巴.apk";

    /**
     * Set once in onCreate; FileOutputStream truncates it, so each download overwrites the
     * previous file.
     */
    private File apkFile;
    /** 下载应用的Handler */
    private DownAppHand mHandler;

    /**
     * Message code for progress updates; arg1 carries the percent, from 0 to 100.
     */
    private final static int DOWN_PROGRESS = 0xDF;
    /**
     * The progress and completion notifications share this id, so each notify replaces the one
     * shown, and onDestroy cancels whichever is up.
     */
    private final static int NOTIFY_ID = 0;

    private NotificationManager mNotificationManager;
    Notification mNotification;
    /**
     * Built only in the progress branch of setUpNotification; DownAppHand changes it in place and
     * re-posts mNotification.
     */
    RemoteViews remoteViews;
    private Context mContext = this;

    public UpdateAppService() {
        super("UpdateAppService");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the looper drops any messages still queued, which is why onHandleIntent waits
        // on the latch before returning.
        mHandler.getLooper().quit();
        mNotificationManager.cancel(NOTIFY_ID);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // If the process dies during onHandleIntent, the start intent is redelivered and the
        // download starts again from zero.
        setIntentRedelivery(true);
        File apkRootDir = new File(savePath);
        if (!apkRootDir.exists()) {
            apkRootDir.mkdirs();
        }
        apkFile = new File(savePath, apkFileName);

        HandlerThread thread = new HandlerThread("updateAppService");
        thread.start();
        mHandler = new DownAppHand(thread.getLooper());
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A null status builds the ongoing progress notification with a 0 percent bar; it is first
        // posted in onHandleIntent.
        setUpNotification(null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        apkUrl = intent.getStringExtra(KEY_APKURL);
        mNotificationManager.notify(NOTIFY_ID, mNotification);
        Toast.makeText(this, "正在下载，请稍后...", Toast.LENGTH_SHORT).show();
        downLoadAPK();
        // 下载在本线程做完；等 mHandler 的线程处理完进度与校验消息，服务才结束
        final CountDownLatch handled = new CountDownLatch(1);
        // Messages and posts on one handler run in order, so this runnable runs after every
        // progress message sent during the download, including the 100 one that triggers
        // verification and install.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handled.countDown();
            }
        });
        try {
            handled.await();
        } catch (InterruptedException e) {
            Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
        }
    }

    private void setUpNotification(String status) {
        int smallIcon = R.mipmap.ic_launcher;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        long when = System.currentTimeMillis();

        // Only the exact status "finish" selects the completion branch; null or any other value
        // builds the progress view.
        if (!TextUtils.isEmpty(status) && status.equals("finish")) {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.parse("file://" + apkFile.toString()),
                    "application/vnd.android.package-archive");
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The completion notification can be dismissed, and tapping it opens the package
            // installer view for apkFile.
            builder.setAutoCancel(true);
            builder.setOngoing(false);
            builder.setWhen(when);
            builder.setSmallIcon(smallIcon);
            builder.setContentTitle("下载完成");
            builder.setContentText(apkFileName + " 已下载完毕");
            builder.setContentIntent(pendingIntent);
            mNotification = builder.build();
        } else {
            // The progress branch uses a custom layout whose bar starts at 0 of 100; tapping it
            // brings MainActivity to the front.
            remoteViews = new RemoteViews(getPackageName(), R.layout.download_notification_layout);
            remoteViews.setProgressBar(R.id.progressbar, 100, 0, false);
            remoteViews.setTextViewText(R.id.name, "正在下载快巴 ...");

            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContent(remoteViews);
            builder.setWhen(when);
            builder.setAutoCancel(false);
            builder.setOngoing(true);
            builder.setSmallIcon(smallIcon);
            builder.setTicker("开始下载");
            builder.setContentIntent(pendingIntent);

            mNotification = builder.build();
        }
    }


    /**
     * 下载手机新版本
     */
    private void downLoadAPK() {

        // A first 0 percent message resets the bar before the connection opens.
        Message msg = mHandler.obtainMessage();
        msg.what = DOWN_PROGRESS;
        msg.arg1 = 0;
        mHandler.sendMessage(msg);

        try {
            URL url = new URL(apkUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            // getContentLength returns -1 when the server sends no length; any value below 1 is
            // treated as a failure, since the percent divides by it.
            int contentLength = conn.getContentLength();
            if (contentLength < 1) {

                Toast.makeText(UpdateAppService.this,
                        "更新包下载失败, 请稍后再试！", Toast.LENGTH_LONG).show();
            } else {
                conn.connect();
                try (InputStream is = conn.getInputStream();
                     FileOutputStream fos = new FileOutputStream(apkFile)) {
                    int lastProgress = 0;
                    int downLoadCount = 0;
                    byte rates[] = new byte[1024];
                    for (;;) {
                        int len = is.read(rates);
                        if (len <= 0)
                            break;
                        downLoadCount += len;

                        // Worked example: with contentLength 10000, after 1024 bytes the percent
                        // is 10.24, truncated to 10.
                        int newProgress = (int) ((float) downLoadCount / contentLength * 100);
                        // Updates go out only after at least 3 more points, so with lastProgress
                        // 10 the next message is at 13 or above, except that 100 is always sent;
                        // only 100 leads to verification and install.
                        if (newProgress == 100 || newProgress >= lastProgress + 3) {
                            lastProgress = newProgress;

                            msg = mHandler.obtainMessage();
                            msg.what = DOWN_PROGRESS;
                            msg.arg1 = newProgress;
                            mHandler.sendMessage(msg);
                        }

                        fos.write(rates, 0, len);
                    }
                } finally {
                    // Runs after the try-with-resources has closed both streams, whether the copy
                    // ended normally or threw.
                    conn.disconnect();
                }
            }
        } catch (MalformedURLException e) {
            Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
        } catch (IOException e) {
            // Any connection or read failure ends the download with a toast; no 100 message is
            // sent, so nothing is verified or installed.
            Toast.makeText(UpdateAppService.this,
                    "更新包下载失败, 请稍后再试！", Toast.LENGTH_LONG).show();
            Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
        }

    }

    /**
     * 安装APK文件
     */
    private void installApk() {
        // The installer starts only for an archive that passes the package name and signature
        // check.
        if (!isApkSignedLikeThisApp()) {
            return;
        }
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse("file://" + apkFile.toString()), "application/vnd.android.package-archive");
        mContext.startActivity(intent);
    }

    /**
     * 校验下载的APK与当前应用包名、签名一致
     */
    private boolean isApkSignedLikeThisApp() {
        try {
            PackageManager pm = getPackageManager();
            // getPackageArchiveInfo returns null when the file cannot be parsed as a package,
            // which counts as a mismatch.
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(),
                    PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] archiveSignatures = archive.signatures;
            Signature[] ownSignatures = own.signatures;
            // An empty or missing signature array never matches; otherwise both arrays must have
            // equal signatures in the same order.
            return archiveSignatures != null && archiveSignatures.length > 0
                    && Arrays.equals(archiveSignatures, ownSignatures);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * 下载软件的Handler
     */
    private final class DownAppHand extends Handler {
        public DownAppHand(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                case DOWN_PROGRESS:
                    int progress = msg.arg1;
                    if (progress == 100) {
                        // On a mismatch the file is deleted and the notification removed, so
                        // neither the completion notification nor the installer appears.
                        if (!isApkSignedLikeThisApp()) {
                            apkFile.delete();
                            mNotificationManager.cancel(NOTIFY_ID);
                            break;
                        }
                        setUpNotification("finish");
                        mNotificationManager.notify(NOTIFY_ID, mNotification);
                        installApk();
                    } else {
                        // Only the shared RemoteViews changes; re-posting mNotification under the
                        // same id refreshes the bar and the percent text.
                        remoteViews.setProgressBar(R.id.progressbar, 100, progress, false);
                        remoteViews.setTextViewText(R.id.name, progress + "%");
                        mNotificationManager.notify(NOTIFY_ID, mNotification);
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
