/*
 * Offers an in-app upgrade. checkUpdate compares UpdateApplication.serverVersion with localVersion
 * and asks the user only when the server's number is higher. Choosing update calls download, which
 * shows a progress dialog and has save fetch UpdateApplication.downloadUrl into a fixed APK file
 * on a new thread. The thread posts the outcome to a main-looper Handler, which dismisses the
 * dialog and then either opens the package installer on the file or shows a failure toast.
 */
package com.renlavan.mylib.upgrade;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本更新：服务器版本比本地新时询问用户，同意后下载APK并打开安装界面
 */
public class UpdateManager {

    private final Context context;
    /**
     * Bound to the main looper so the download thread can hand its result back, because dismissing
     * dialogs, starting activities and showing toasts must happen on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public UpdateManager(Context context) {
        this.context = context;
    }

    /**
     * 服务器版本号大于本地版本号时弹出更新对话框，否则什么也不做
     */
    public void checkUpdate() {
        // Equal versions also return here, so the dialog appears only when the server's number is
        // strictly greater.
        if (UpdateApplication.serverVersion <= UpdateApplication.localVersion) {
            return;
        }
        new AlertDialog.Builder(context).setTitle("软件更新")
                .setMessage("发现新版本，是否立即更新？")
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        download(UpdateApplication.downloadUrl);
                    }
                })
                .setNegativeButton("以后再说", null).show();
    }

    private void download(final String url) {
        final ProgressDialog progress = ProgressDialog.show(context, null, "正在下载新版本…");
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, hence the fallback
        // to the cache directory; with a fixed name, each download overwrites the previous one.
        final File apk = new File(dir != null ? dir : context.getCacheDir(), "mylib_update.apk");
        new Thread() {
            @Override
            public void run() {
                // The network transfer runs on this thread because Android rejects network access
                // on the main thread.
                final boolean ok = save(url, apk);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        if (ok) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                            // Needed because the context need not be an Activity, and starting an
                            // activity from any other context requires a new task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } else {
                            Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }.start();
    }

    /** Downloads url into file; false on any failure or a non-200 reply. */
    private static boolean save(String url, File file) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Timeouts are 15 s to connect and 30 s for each blocking read, not for the whole
            // download.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // A non-200 reply returns before the output file is opened, so an APK left by an
            // earlier download stays in place.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Removes a partly written file so that a truncated APK is not left at that path.
            file.delete();
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
