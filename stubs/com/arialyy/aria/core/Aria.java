/*
 * A small working replacement for the old API of the Aria download library that the app calls; no
 * registry serves that API. Aria.download(context) gives that context's receiver: its listeners, and
 * load(url).setDownloadPath(path).start() to download on a thread of its own.
 */
package com.arialyy.aria.core;

import android.content.Context;

import com.arialyy.aria.core.download.DownloadTask;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Aria {

    private static final Map<Context, DownloadReceiver> receivers = new WeakHashMap<>();

    public static synchronized DownloadReceiver download(Context context) {
        return receivers.computeIfAbsent(context, c -> new DownloadReceiver());
    }

    public static class DownloadReceiver {

        private final List<DownloadSchedulerListener> listeners = new CopyOnWriteArrayList<>();

        public DownloadReceiver addSchedulerListener(DownloadSchedulerListener listener) {
            listeners.add(listener);
            return this;
        }

        public DownloadTask load(String url) {
            return new DownloadTask(url, listeners);
        }
    }

    /** The callbacks of a download, each on the main thread. */
    public static class DownloadSchedulerListener {

        public void onTaskStart(DownloadTask task) {
        }

        public void onTaskResume(DownloadTask task) {
        }

        public void onTaskStop(DownloadTask task) {
        }

        public void onTaskCancel(DownloadTask task) {
        }

        public void onTaskFail(DownloadTask task) {
        }

        public void onTaskComplete(DownloadTask task) {
        }

        public void onTaskRunning(DownloadTask task) {
        }

        public void onNoSupportBreakPoint(DownloadTask task) {
        }
    }
}
