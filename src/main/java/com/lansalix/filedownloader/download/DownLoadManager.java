/*
 * Turns task ids into running downloads: addTask and reDownload write the record through TaskStore
 * and then call startTask, which puts a Worker into the running map and hands it to the thread
 * pool. The worker streams the response into the part file, saving sizes to the store and posting
 * events through fire. Each event carries a copy of the record, so main-thread listeners see the
 * values of that moment. Stopping and deleting set volatile flags that the worker checks between
 * reads. Store lookups, saves and paths use the userID current at each call, so changeUser affects
 * later calls only.
 */
package com.lansalix.filedownloader.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lansalix.filedownloader.download.dbcontrol.bean.SQLDownLoadInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads files over HTTP on worker threads, one worker per running task. Tasks are stored in
 * SQLite per user; a stopped task resumes with a Range request when breakpoints are supported.
 * A file is written to "<final path>.part" and renamed when complete, so the final path exists
 * only for finished downloads. Listeners are called on the main thread.
 */
public class DownLoadManager {

    /**
     * Connect and read timeouts in milliseconds; a read that stalls longer throws, which ends the
     * task with its sizes saved and an error event.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 20000;
    /**
     * Minimum milliseconds between saved sizes and progress events inside the read loop, so a fast
     * download writes the row and posts roughly three times a second.
     */
    private static final long NOTIFY_INTERVAL = 300;

    private final Context context;
    private final TaskStore store;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor;
    /**
     * Maps a task id to its latest worker. It is a plain HashMap, so every access synchronizes on
     * the map itself; a worker removes its own entry when it exits, and deleteTask removes it at
     * once.
     */
    private final Map<String, Worker> running = new HashMap<String, Worker>();
    /**
     * Concurrent because listeners are set from any thread and read on the main thread; an entry
     * is dropped after its success is delivered and when its task is deleted.
     */
    private final Map<String, DownLoadListener> singleListeners = new ConcurrentHashMap<String, DownLoadListener>();
    private volatile DownLoadListener allListener;
    /**
     * Read when a worker begins its request; when false the offset is 0, so a resumed task starts
     * over and its part file is overwritten.
     */
    private volatile boolean supportBreakpoint = false;
    private volatile String userID = "luffy";

    public DownLoadManager(Context context) {
        Context app = context.getApplicationContext();
        // Holds the application context when there is one, so the manager does not keep an
        // Activity alive.
        this.context = app != null ? app : context;
        this.store = new TaskStore(this.context);
        // A cached pool makes a thread for each worker that finds none idle, so all started tasks
        // run at once; threads are daemons named download-1, download-2 and so on.
        this.executor = Executors.newCachedThreadPool(new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "download-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public void setSupportBreakpoint(boolean supportBreakpoint) {
        this.supportBreakpoint = supportBreakpoint;
    }

    /**
     * Switches to another user's tasks and download folder; tasks of the previous user are stopped.
     */
    public void changeUser(String userId) {
        // Null or the current user changes nothing. Old workers are only flagged, and they keep
        // writing to their own user's rows because the store keys updates by the userID in each
        // record.
        if (userId != null && !userId.equals(userID)) {
            stopAllTask();
            userID = userId;
        }
    }

    public String getUserID() {
        return userID;
    }

    /**
     * Where the finished download of a task is (or will be) stored: <download dir>/<user>/<task>/<name>.
     */
    public File getDownloadedPath(String taskId, String fileName) {
        // getExternalFilesDir returns null when external storage is not available, so the internal
        // files directory is used instead.
        File base = context.getExternalFilesDir("download");
        if (base == null) {
            base = new File(context.getFilesDir(), "download");
        }
        // Every segment goes through safeName, so an id such as "../x" becomes "x" and stays
        // inside the user folder.
        return new File(new File(new File(base, safeName(userID)), safeName(taskId)), safeName(fileName));
    }

    /**
     * Stores a new task and starts it. A known unfinished task is resumed; a finished one whose file
     * is still there only reports success again; one whose file is gone is downloaded anew.
     */
    public void addTask(String taskId, String url, String fileName) {
        // A task with a live worker is left alone; a stopped worker that has not exited yet does
        // not count, because startTask makes the new worker wait for it.
        synchronized (running) {
            Worker worker = running.get(taskId);
            if (worker != null && !worker.stopped) {
                return;
            }
        }
        boolean[] finished = new boolean[1];
        SQLDownLoadInfo info = store.find(userID, taskId, finished);
        // Finished with its file present: nothing is saved or started, and success is posted
        // again, which also drops the task's single listener.
        if (info != null && finished[0] && new File(info.getFilePath()).exists()) {
            final SQLDownLoadInfo done = info;
            post(new Runnable() {
                @Override
                public void run() {
                    deliverSuccess(done);
                }
            });
            return;
        }
        // With no record, or a finished one whose file is gone, a fresh record is used, so both
        // sizes start at 0. An unfinished record keeps its sizes and only takes the new url and
        // name.
        if (info == null || finished[0]) {
            info = new SQLDownLoadInfo();
            info.setTaskID(taskId);
            info.setUserID(userID);
        }
        info.setUrl(url);
        info.setFileName(fileName);
        info.setFilePath(getDownloadedPath(taskId, fileName).getAbsolutePath());
        // Saving also refreshes the created time, which moves the task to the end of getAllTask.
        store.save(info, false);
        startTask(taskId);
    }

    public void setSingleTaskListener(String taskId, DownLoadListener listener) {
        if (listener == null) {
            singleListeners.remove(taskId);
        } else {
            singleListeners.put(taskId, listener);
        }
    }

    public void setAllTaskListener(DownLoadListener listener) {
        this.allListener = listener;
    }

    /**
     * The current user's unfinished task, or null.
     */
    public TaskInfo getTaskInfo(String taskId) {
        boolean[] finished = new boolean[1];
        SQLDownLoadInfo info = store.find(userID, taskId, finished);
        if (info == null || finished[0]) {
            return null;
        }
        return toTaskInfo(info);
    }

    /**
     * A new list of snapshots of the current user's unfinished tasks.
     */
    public List<TaskInfo> getAllTask() {
        List<TaskInfo> tasks = new ArrayList<TaskInfo>();
        for (SQLDownLoadInfo info : store.findUnfinished(userID)) {
            tasks.add(toTaskInfo(info));
        }
        return tasks;
    }

    public void startTask(String taskId) {
        boolean[] finished = new boolean[1];
        SQLDownLoadInfo info = store.find(userID, taskId, finished);
        if (info == null || finished[0]) {
            return;
        }
        synchronized (running) {
            Worker previous = running.get(taskId);
            if (previous != null && !previous.stopped) {
                return;
            }
            // A stopped predecessor may still be inside its read loop, so it is passed in and the
            // new worker waits on its latch before touching the part file.
            Worker worker = new Worker(info, previous);
            running.put(taskId, worker);
            executor.execute(worker);
        }
    }

    public void stopTask(String taskId) {
        synchronized (running) {
            Worker worker = running.get(taskId);
            if (worker != null) {
                // Sets only a flag: the worker notices it before its next read and leaves through
                // the stop path, so the entry stays until then.
                worker.stopped = true;
            }
        }
    }

    public void stopAllTask() {
        synchronized (running) {
            for (Worker worker : running.values()) {
                worker.stopped = true;
            }
        }
    }

    /**
     * Stops the task and removes its record and partial file.
     */
    public void deleteTask(String taskId) {
        synchronized (running) {
            Worker worker = running.remove(taskId);
            if (worker != null) {
                // deleted makes the worker skip the rename, store writes and events once download
                // returns.
                worker.deleted = true;
                worker.stopped = true;
            }
        }
        // Read before the row is deleted so the part file's path is still known; a finished file
        // at the final path is left on disk.
        SQLDownLoadInfo info = store.find(userID, taskId, null);
        store.delete(userID, taskId);
        singleListeners.remove(taskId);
        if (info != null) {
            partFile(info).delete();
        }
    }

    /**
     * Downloads a task again from the start, using the url stored with its record.
     */
    public void reDownload(TaskInfo task) {
        // Looked up without the finished flag, so finished records can be downloaded again as
        // well.
        SQLDownLoadInfo info = store.find(userID, task.getTaskID(), null);
        if (info == null) {
            return;
        }
        // Stopping first makes the startTask below create a worker that waits for the old one to
        // exit.
        stopTask(info.getTaskID());
        new File(info.getFilePath()).delete();
        partFile(info).delete();
        // Only the downloaded size is reset, and the next response replaces the total. Saving with
        // false marks the record unfinished again.
        info.setDownloadSize(0);
        store.save(info, false);
        startTask(info.getTaskID());
    }

    private TaskInfo toTaskInfo(SQLDownLoadInfo info) {
        TaskInfo task = new TaskInfo();
        task.setTaskID(info.getTaskID());
        task.setFileName(info.getFileName());
        task.setFileSize(info.getFileSize());
        task.setDownFileSize(info.getDownloadSize());
        // A live worker's in-memory sizes are newer than the row, which is written only every
        // NOTIFY_INTERVAL, so they replace the stored ones.
        synchronized (running) {
            Worker worker = running.get(info.getTaskID());
            if (worker != null && !worker.stopped) {
                task.setOnDownloading(true);
                task.setFileSize(worker.info.getFileSize());
                task.setDownFileSize(worker.info.getDownloadSize());
            }
        }
        return task;
    }

    private static File partFile(SQLDownLoadInfo info) {
        return new File(info.getFilePath() + ".part");
    }

    private static String safeName(String name) {
        // Keeps only the last path segment, e.g. "a/b.zip" gives "b.zip"; null, empty, "." and
        // ".." become "_".
        String s = name == null ? "" : new File(name).getName();
        return s.length() == 0 || s.equals(".") || s.equals("..") ? "_" : s;
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private void deliverSuccess(SQLDownLoadInfo info) {
        DownLoadListener all = allListener;
        // Removed rather than read, so a single listener hears success once and is then dropped;
        // the all-task listener stays and is called first.
        DownLoadListener single = singleListeners.remove(info.getTaskID());
        if (all != null) {
            all.onSuccess(info);
        }
        if (single != null) {
            single.onSuccess(info);
        }
    }

    /** Kinds of callbacks posted by workers. */
    private enum Event { START, PROGRESS, STOP, SUCCESS, ERROR }

    private void fire(final Event event, SQLDownLoadInfo current, final Exception error) {
        // Copied on the worker thread at the moment of the event, because the worker keeps
        // changing info before the runnable runs on the main thread.
        final SQLDownLoadInfo info = current.copy();
        post(new Runnable() {
            @Override
            public void run() {
                if (event == Event.SUCCESS) {
                    deliverSuccess(info);
                    return;
                }
                DownLoadListener all = allListener;
                DownLoadListener single = singleListeners.get(info.getTaskID());
                // Listeners are read when the runnable runs, not when the event fired; the
                // all-task listener goes before the single one, null ones are skipped, and ERROR
                // takes the default branch.
                for (DownLoadListener listener : new DownLoadListener[]{all, single}) {
                    if (listener == null) {
                        continue;
                    }
                    switch (event) {
                        case START:
                            listener.onStart(info);
                            break;
                        case PROGRESS:
                            listener.onProgress(info, false);
                            break;
                        case STOP:
                            listener.onStop(info, true);
                            break;
                        default:
                            listener.onError(info, error);
                            break;
                    }
                }
            }
        });
    }

    /**
     * Downloads one task. It waits for the task's previous worker to exit, so two workers never
     * write the same file.
     */
    private class Worker implements Runnable {
        /**
         * Loaded by startTask and changed only by this worker's thread while it runs.
         */
        final SQLDownLoadInfo info;
        final Worker previous;
        /**
         * Counted down in finally on every outcome, so a successor waits until this worker is done
         * with the part file.
         */
        final CountDownLatch exited = new CountDownLatch(1);
        volatile boolean stopped;
        volatile boolean deleted;

        Worker(SQLDownLoadInfo info, Worker previous) {
            this.info = info;
            this.previous = previous;
        }

        @Override
        public void run() {
            try {
                if (previous != null) {
                    // An interrupt while waiting is caught below and reported as an error.
                    previous.exited.await();
                }
                fire(Event.START, info, null);
                boolean complete = download();
                // The row is already gone, so nothing is renamed, saved or reported.
                if (deleted) {
                    return;
                }
                if (complete) {
                    File target = new File(info.getFilePath());
                    // The old target is removed first because renameTo may fail when the
                    // destination exists.
                    target.delete();
                    if (!partFile(info).renameTo(target)) {
                        throw new IOException("cannot move the download to " + target);
                    }
                    // Marked finished only after the rename, so a finished row means the file is
                    // at its final path.
                    store.setFinished(info);
                    fire(Event.SUCCESS, info, null);
                } else {
                    store.updateSizes(info);
                    fire(Event.STOP, info, null);
                }
            } catch (Exception e) {
                // Errors of a deleted task are dropped; other errors save the sizes and are
                // reported, and the part file stays for a resume.
                if (!deleted) {
                    store.updateSizes(info);
                    fire(Event.ERROR, info, e);
                }
            } finally {
                synchronized (running) {
                    // Removes only its own entry, since a newer worker may already be mapped to
                    // this id.
                    if (running.get(info.getTaskID()) == this) {
                        running.remove(info.getTaskID());
                    }
                }
                exited.countDown();
            }
        }

        /** True when the whole file is in the part file, false when stopped first. */
        private boolean download() throws Exception {
            File part = partFile(info);
            File dir = part.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            // The resume offset is the part file's length, e.g. 5000 bytes sends "Range:
            // bytes=5000-"; with no breakpoint support or no part file it is 0.
            long offset = supportBreakpoint && part.exists() ? part.length() : 0;
            HttpURLConnection conn = (HttpURLConnection) new URL(info.getUrl()).openConnection();
            try {
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setReadTimeout(READ_TIMEOUT);
                // Asks for the raw body, so Content-Length and the counted bytes match the bytes
                // written to the file.
                conn.setRequestProperty("Accept-Encoding", "identity");
                if (offset > 0) {
                    conn.setRequestProperty("Range", "bytes=" + offset + "-");
                }
                int code = conn.getResponseCode();
                // A 416 for a range starting exactly at the known total means the part file
                // already holds everything, e.g. total 8000 and part 8000, so it counts as
                // complete without reading a body.
                if (code == 416 && offset > 0 && offset == info.getFileSize()) {
                    info.setDownloadSize(offset);
                    return true;
                }
                if (code == HttpURLConnection.HTTP_PARTIAL && offset > 0) {
                    long total = totalFromContentRange(conn.getHeaderField("Content-Range"));
                    long length = contentLength(conn);
                    // For a 206 the total comes from Content-Range, else offset plus
                    // Content-Length, else 0 for unknown; e.g. offset 5000 with Content-Length
                    // 5000 gives 10000.
                    info.setFileSize(total > 0 ? total : length >= 0 ? offset + length : 0);
                } else if (code == HttpURLConnection.HTTP_OK) {
                    // A 200 means the whole body follows even if a Range was sent, so counting
                    // restarts at 0 and the part file is truncated below.
                    offset = 0;
                    long length = contentLength(conn);
                    info.setFileSize(length >= 0 ? length : 0);
                } else {
                    // Any other status fails the task, including a 206 to a request sent without a
                    // Range.
                    throw new IOException("HTTP " + code + " " + conn.getResponseMessage());
                }
                info.setDownloadSize(offset);
                store.updateSizes(info);
                fire(Event.PROGRESS, info, null);

                InputStream in = conn.getInputStream();
                // Appends only when resuming; an offset of 0 truncates the part file.
                OutputStream out = new FileOutputStream(part, offset > 0);
                try {
                    byte[] buffer = new byte[64 * 1024];
                    long last = System.currentTimeMillis();
                    int n;
                    // stopped is checked only between reads, so a blocked read can delay a stop by
                    // up to READ_TIMEOUT.
                    while (!stopped && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        info.setDownloadSize(info.getDownloadSize() + n);
                        long now = System.currentTimeMillis();
                        if (now - last >= NOTIFY_INTERVAL) {
                            last = now;
                            store.updateSizes(info);
                            fire(Event.PROGRESS, info, null);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (stopped) {
                    return false;
                }
                // With an unknown total, whatever arrived is taken as the file. A known total that
                // was not reached means the connection dropped, and the part file is left for a
                // later resume.
                if (info.getFileSize() <= 0) {
                    info.setFileSize(info.getDownloadSize());
                } else if (info.getDownloadSize() < info.getFileSize()) {
                    throw new IOException("connection closed at " + info.getDownloadSize()
                            + " of " + info.getFileSize() + " bytes");
                }
                // A last progress event, so listeners see the final count even when the throttle
                // skipped it.
                fire(Event.PROGRESS, info, null);
                return true;
            } finally {
                conn.disconnect();
            }
        }
    }

    /** The Content-Length as a long, or -1. */
    private static long contentLength(HttpURLConnection conn) {
        String value = conn.getHeaderField("Content-Length");
        try {
            // A missing or malformed header gives -1, which callers treat as unknown.
            return value == null ? -1 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The total from "bytes a-b/total", or -1. */
    private static long totalFromContentRange(String range) {
        if (range == null) {
            return -1;
        }
        int slash = range.lastIndexOf('/');
        try {
            return slash < 0 ? -1 : Long.parseLong(range.substring(slash + 1).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
