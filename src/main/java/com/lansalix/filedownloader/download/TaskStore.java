/*
 * Keeps one row per user and task id in a single SQLite table, so the manager can look tasks up,
 * persist progress and list unfinished work. Every method touching the table is synchronized on
 * the helper, so calls from worker threads and the main thread run one at a time. find and read
 * take columns by position in COLUMNS, so that array's order and read's indexes must change
 * together.
 */
package com.lansalix.filedownloader.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lansalix.filedownloader.download.dbcontrol.bean.SQLDownLoadInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite table of download tasks, one row per (user, task). Finished rows are kept so a task can
 * be downloaded again from its url.
 */
class TaskStore extends SQLiteOpenHelper {

    private static final String TABLE = "download_task";
    /**
     * read and find use these by position, indexes 0 to 7; created is not listed and serves only
     * for sorting.
     */
    private static final String[] COLUMNS = {"task_id", "user_id", "url", "file_name", "file_path",
            "file_size", "download_size", "finished"};

    TaskStore(Context context) {
        // Schema version 1, and one database file holds the rows of every user.
        super(context, "filedownloader.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The (user_id, task_id) key makes the replace in save overwrite the same task's row
        // rather than add a second one.
        db.execSQL("CREATE TABLE " + TABLE + " (task_id TEXT NOT NULL, user_id TEXT NOT NULL, url TEXT,"
                + " file_name TEXT, file_path TEXT, file_size INTEGER NOT NULL DEFAULT 0,"
                + " download_size INTEGER NOT NULL DEFAULT 0, finished INTEGER NOT NULL DEFAULT 0,"
                + " created INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (user_id, task_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Inserts or replaces the whole record, marking it finished or not. */
    synchronized void save(SQLDownLoadInfo info, boolean finished) {
        ContentValues values = new ContentValues();
        values.put("task_id", info.getTaskID());
        values.put("user_id", info.getUserID());
        values.put("url", info.getUrl());
        values.put("file_name", info.getFileName());
        values.put("file_path", info.getFilePath());
        values.put("file_size", info.getFileSize());
        values.put("download_size", info.getDownloadSize());
        values.put("finished", finished ? 1 : 0);
        // Set on every save, so a re-saved task sorts last in findUnfinished.
        values.put("created", System.currentTimeMillis());
        // Replace removes the old row and inserts this one, so every column comes from info.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Updates the sizes of an existing record only (a deleted task stays deleted). */
    synchronized void updateSizes(SQLDownLoadInfo info) {
        ContentValues values = new ContentValues();
        values.put("file_size", info.getFileSize());
        values.put("download_size", info.getDownloadSize());
        // Keyed by the record's own userID, not by the manager's current user.
        getWritableDatabase().update(TABLE, values, "user_id = ? AND task_id = ?",
                new String[]{info.getUserID(), info.getTaskID()});
    }

    synchronized void setFinished(SQLDownLoadInfo info) {
        ContentValues values = new ContentValues();
        values.put("file_size", info.getFileSize());
        values.put("download_size", info.getDownloadSize());
        // Final sizes and the finished mark are written in the same update.
        values.put("finished", 1);
        getWritableDatabase().update(TABLE, values, "user_id = ? AND task_id = ?",
                new String[]{info.getUserID(), info.getTaskID()});
    }

    synchronized void delete(String userId, String taskId) {
        getWritableDatabase().delete(TABLE, "user_id = ? AND task_id = ?", new String[]{userId, taskId});
    }

    /** The record, or null; finished[0] receives its state when the array is given. */
    synchronized SQLDownLoadInfo find(String userId, String taskId, boolean[] finished) {
        Cursor c = getReadableDatabase().query(TABLE, COLUMNS, "user_id = ? AND task_id = ?",
                new String[]{userId, taskId}, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            if (finished != null) {
                // Left as it was when no row matches.
                finished[0] = c.getInt(7) != 0;
            }
            return read(c);
        } finally {
            c.close();
        }
    }

    /** The user's unfinished tasks, oldest first. */
    synchronized List<SQLDownLoadInfo> findUnfinished(String userId) {
        List<SQLDownLoadInfo> list = new ArrayList<SQLDownLoadInfo>();
        Cursor c = getReadableDatabase().query(TABLE, COLUMNS, "user_id = ? AND finished = ?",
                new String[]{userId, "0"}, null, null, "created ASC");
        try {
            while (c.moveToNext()) {
                list.add(read(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * The finished column is not copied here; callers get it through find.
     */
    private static SQLDownLoadInfo read(Cursor c) {
        SQLDownLoadInfo info = new SQLDownLoadInfo();
        info.setTaskID(c.getString(0));
        info.setUserID(c.getString(1));
        info.setUrl(c.getString(2));
        info.setFileName(c.getString(3));
        info.setFilePath(c.getString(4));
        info.setFileSize(c.getLong(5));
        info.setDownloadSize(c.getLong(6));
        return info;
    }
}
