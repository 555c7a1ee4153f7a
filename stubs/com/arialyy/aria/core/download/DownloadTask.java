/*
 * Part of the small replacement for the old Aria download API (see Aria): one download over
 * HttpURLConnection on a thread of its own. A file partly there already goes on from its end with a
 * Range request; each step is told to the listeners on the main thread.
 */
package com.arialyy.aria.core.download;

import android.os.Handler;
import android.os.Looper;

import com.arialyy.aria.core.Aria;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.function.Consumer;

/**
 * Downloads one URL to the set path on its own thread, posting each step to every listener on the
 * main looper. A partial file is resumed with a Range header; without a 206 reply it reports no
 * breakpoint support and rewrites from zero. cancel() sets a flag checked between reads,
 * suppressing completion and failure reports.
 */
public class DownloadTask implements Runnable {

    private final String url;
    private final List<Aria.DownloadSchedulerListener> listeners;
    private final DownloadEntity entity = new DownloadEntity();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile long fileSize;
    private volatile long currentProgress;
    private volatile boolean cancelled;

    public DownloadTask(String url, List<Aria.DownloadSchedulerListener> listeners) {
        this.url = url;
        this.listeners = listeners;
    }

    public DownloadTask setDownloadPath(String path) {
        entity.downloadPath = path;
        return this;
    }

    public void start() {
        new Thread(this, "aria-download").start();
    }

    public DownloadEntity getDownloadEntity() {
        return entity;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getCurrentProgress() {
        return currentProgress;
    }

    public void cancel() {
        cancelled = true;
        post(l -> l.onTaskCancel(this));
    }

    @Override
    public void run() {
        File file = new File(entity.downloadPath);
        long have = file.length();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (have > 0) {
                connection.setRequestProperty("Range", "bytes=" + have + "-");
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            boolean resumed = have > 0 && code == HttpURLConnection.HTTP_PARTIAL;
            if (have > 0 && !resumed) {
                post(l -> l.onNoSupportBreakPoint(this));
                have = 0;
            }
            fileSize = have + connection.getContentLengthLong();
            currentProgress = have;
            post(resumed ? l -> l.onTaskResume(this) : l -> l.onTaskStart(this));
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file, resumed)) {
                byte[] buffer = new byte[8192];
                int c;
                while (!cancelled && (c = in.read(buffer)) > 0) {
                    out.write(buffer, 0, c);
                    currentProgress += c;
                    post(l -> l.onTaskRunning(this));
                }
            }
            if (!cancelled) {
                post(l -> l.onTaskComplete(this));
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (!cancelled) {
                post(l -> l.onTaskFail(this));
            }
        }
    }

    private void post(final Consumer<Aria.DownloadSchedulerListener> callback) {
        main.post(() -> {
            for (Aria.DownloadSchedulerListener listener : listeners) {
                callback.accept(listener);
            }
        });
    }
}
