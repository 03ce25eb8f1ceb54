/*
 * Shows the user's friends under their friend groups as a tree with check boxes, used to pick
 * people for a group. EXTRA_DATA only chooses the button text: 新建 by default, 添加 when it is false.
 * The button does no work on the selection itself. It passes the selected friends to the handler
 * stored with the static setTaskHandler, and the screen closes only when that task's handling
 * returns true.
 */
package com.yx.flybox.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.zalvatia.activity.AfListViewActivity;
import com.zalvatia.activity.framework.AfPageable;
import com.zalvatia.activity.framework.AfView;
import com.zalvatia.adapter.AfListAdapter;
import com.zalvatia.annotation.inject.InjectExtra;
import com.zalvatia.application.AfApplication;
import com.zalvatia.bean.Page;
import com.zalvatia.feature.AfIntent;
import com.zalvatia.thread.AfDataTask;
import com.zalvatia.util.java.AfCollections;
import com.zalvatia.view.AfRefreshAbsListView;
import com.zalvatia.view.AfTreeListView;
import com.zalvatia.view.treeview.AfTreeNode;
import com.zalvatia.view.treeview.AfTreeViewItem;
import com.androidquery.AQuery;
import com.yx.flybox.R;
import com.yx.flybox.adapter.FriendTreeViewAdapter;
import com.yx.flybox.annotation.BindTitle;
import com.yx.flybox.api.imhttp.FriendApi;
import com.yx.flybox.api.imhttp.FriendGroupApi;
import com.yx.flybox.framework.pager.AbListViewActivity;
import com.yx.flybox.model.Friend;
import com.yx.flybox.model.FriendGroup;
import com.yx.flybox.module.FriendTreeViewItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 新建讨论组界面
 */
@BindTitle(R.string.activity_group_new)
public class GroupNewActivity extends AbListViewActivity<Friend> {


    /**
     * Defaults to true when the extra is absent; it affects only the title-bar button label.
     */
    @InjectExtra("EXTRA_DATA")
    boolean isNew = true;
    private FriendTreeViewAdapter mAdapter;
    /**
     * Static, so one handler is shared by every instance; GroupSettingActivity sets it just after
     * starting this screen, and it is read only when the button is clicked.
     */
    private static AfDataTask.OnTaskHandlerListener<List<Friend>> mTaskHandler;

    public static void setTaskHandler(AfDataTask.OnTaskHandlerListener<List<Friend>> handler) {
        mTaskHandler = handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState, AfIntent intent) throws Exception {
        super.onCreate(savedInstanceState, intent);
        if (isNew) {
            mTitlebar.setCustomFunction("新建");
        } else {
            mTitlebar.setCustomFunction("添加");
        }
        mTitlebar.setOnCustomListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AfCollections.isEmpty(mAdapter.peekSelectedItems())) {
                    makeToastLong("请选择邀请人员");
                } else {
                    // The task carries the selected friends and the stored handler; this screen
                    // finishes only when super.onHandle() returns true. GroupInviteTask, for
                    // example, returns true only on success, so a failed invite leaves the picker
                    // open.
                    postTask(new AfDataTask<List<Friend>>(mAdapter.peekSelectedItems(), mTaskHandler) {
                        @Override
                        protected boolean onHandle() {
                            if (super.onHandle()) {
                                getActivity().finish();
                                return true;
                            }
                            return false;
                        }
                    });
                }
            }
        });
    }

    @Override
    protected List<Friend> onTaskListByPage(Page page, int task) throws Exception {
        // The page argument is ignored and the whole tree is built in one pass. Each group's
        // friends are appended before the group entry itself, and the group is marked loaded once
        // its friends are fetched; groups A{a1,a2} and B{b1} give [a1, a2, A, b1, B]. FriendGroup
        // entries can go into this List<Friend> because FriendGroup is a Friend subtype.
        List<Friend> list = new ArrayList<>();
        List<FriendGroup> friendGroups = FriendGroupApi.myGroups();
        for (FriendGroup g : friendGroups) {
            list.addAll(FriendApi.myFriends(g));
            list.add(g);
            g.loaded = true;
        }
        return list;
    }

    @Override
    protected AfRefreshAbsListView<ListView> newAfListView(AfPageable pageable) {
        ListView listView = (ListView) findListView(pageable);
        // A divider height of 0 removes the ListView's line between tree rows.
        listView.setDividerHeight(0);
        return new AfTreeListView(listView);
    }

    @Override
    protected boolean setMoreShow(AfListViewActivity<Friend>.AbListViewTask task, List<Friend> ltdata) {
        // The whole tree comes from one load, so no "load more" is offered.
        return false;
    }

    @Override
    protected AfListAdapter<Friend> newAdapter(Context context, List<Friend> ltdata) {
        mAdapter = new FriendTreeViewAdapter(context, ltdata, true) {
            {
                // Multi-choice mode starts when the adapter is built, so check boxes are in use
                // from the first display.
                beginMultiChoice();
            }

            @Override
            public void onItemClick(int position) {
                // mNodeShow holds the rows currently shown, so position maps straight to a node;
                // group rows always reach the default click handling, while friend rows reach it
                // only in multi-choice mode.
                AfTreeNode<Friend> node = mNodeShow.get(position);
                if (node.value instanceof FriendGroup || isMultiChoiceMode()) {
                    super.onItemClick(position);
                }
            }

            @Override
            public boolean closeMultiChoice() {
                // Returns false without calling super, so the picker's choice mode is not closed
                // through this call.
                return false;
            }

            @Override
            protected AfTreeViewItem<Friend> getTreeViewItem(Friend data) {
                return new FriendTreeViewItem() {
                    // Starts bound to the application context and is rebound to the row view in
                    // onHandle; $(id) only finds row views after that rebinding.
                    protected AQuery $ = new AQuery(AfApplication.getApp());

                    protected AQuery $(int id) {
                        return $.id(id);
                    }

                    @Override
                    public void onHandle(AfView view) {
                        super.onHandle(view);
                        $ = new AQuery(view.getView());
                        $(R.id.friend_call).gone();
                        $(R.id.friend_group_msg).gone();
                        mSelectDisplay = View.VISIBLE;
                        // Replaces the inherited check box with the row's friend_select box, made
                        // visible, and routes its clicks to this item.
                        mMultiChoiceCheckBox = $(R.id.friend_select).visible().getCheckBox();
                        mMultiChoiceCheckBox.setOnClickListener(this);
                    }
                };
            }
        };
        return mAdapter;
    }
}
