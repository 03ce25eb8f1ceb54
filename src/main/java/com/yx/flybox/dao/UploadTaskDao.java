/*
 * Passes the name UploadTask0 to the base DAO, keys every delete, lookup and update on taskID, and
 * escapes each value before it enters a where clause.
 */
package com.yx.flybox.dao;

import android.content.Context;

import com.zalvatia.bean.Page;
import com.zalvatia.dao.AfEntityDao;
import com.yx.flybox.model.entity.UploadTask;

import java.util.List;

public class UploadTaskDao extends AfEntityDao<UploadTask> {
    public UploadTaskDao(Context context) {
        super(context, "UploadTask0");
    }

    /**
     * Newest first by time, limited by the given page.
     */
    public List<UploadTask> findByUserId(String userID, Page page) {
        return this.getLimit(String.format("where userID='%s'", escape(userID))
                , "order by time desc"
                , page.MaxResult, page.FirstResult);
    }

    public void delete(UploadTask model) {
        delWhere(String.format("where taskID='%s'", escape(model.taskID)));
    }

    public void deleteById(String taskID) {
        delWhere(String.format("where taskID='%s'", escape(taskID)));
    }

    public UploadTask findById(String id) {
        // Requests one row from the start and unwraps it via getEntity.
        return getEntity(getModelsWhere("*", String.format("where taskID='%s'", escape(id)), 1, 0));
    }

    public void update(UploadTask model) {
        update(model, String.format("where taskID='%s'", escape(model.taskID)));
    }

    /**
     * 转义单引号，使值可安全放入SQL单引号字面量中
     */
    private static String escape(Object value) {
        // Example: a'b becomes a''b; a null value is formatted as the text null.
        return value == null ? null : String.valueOf(value).replace("'", "''");
    }
}
