/*
 * Stores and queries finished download records per user, building SQL where clauses by hand with
 * each value passed through escape.
 */
package com.yx.flybox.dao;

import android.content.Context;

import com.lansalix.filedownloader.download.dbcontrol.bean.SQLDownLoadInfo;
import com.zalvatia.bean.Page;
import com.zalvatia.dao.AfEntityDao;
import com.yx.flybox.model.entity.DownloadedTask;

import java.util.List;

public class DownloadTaskDao extends AfEntityDao<DownloadedTask> {
    public DownloadTaskDao(Context context) {
        super(context);
    }

    /**
     * Newest first by time, passing the page's MaxResult and FirstResult to getLimit.
     */
    public List<DownloadedTask> findByUserId(String userID, Page page) {
        return this.getLimit(String.format("where userID='%s'", escape(userID))
                , "order by time desc"
                , page.MaxResult, page.FirstResult);
    }

    public void delete(DownloadedTask model) {
        // Matches on the record's own id, not its taskID.
        delWhere(String.format("where id='%s'", escape(model.id)));
    }

    public DownloadedTask findByUserIdAndTaskId(String userID, String taskID) {
        return getOneWhere(String.format("where userID='%s' and taskID='%s'", escape(userID), escape(taskID)));
    }

    /**
     * The record of a finished download; stored now when there is none yet.
     */
    public DownloadedTask record(SQLDownLoadInfo model) {
        // An existing record is returned as found, not refreshed from model.
        DownloadedTask done = findByUserIdAndTaskId(model.getUserID(), model.getTaskID());
        if (done == null) {
            done = DownloadedTask.from(model);
            add(done);
        }
        return done;
    }

    /**
     * 转义单引号，使值可安全放入SQL单引号字面量中
     */
    private static String escape(Object value) {
        // Example: a'b becomes a''b; null stays null, which String.format writes as the text null.
        return value == null ? null : String.valueOf(value).replace("'", "''");
    }
}
