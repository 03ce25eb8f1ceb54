/*
 * Shows friends and friend groups as an expandable tree built from two rules: groups with no
 * parent are roots, and an item sits under a group when its parentId (subgroups) or groupId
 * (friends) matches that group's id. Groups load their friends lazily: the first click on an
 * unloaded group, outside multi-choice mode, fetches them in a background task, prepends them to
 * the node's children and expands the node on success.
 */
package com.yx.flybox.adapter;

import android.content.Context;

import com.zalvatia.activity.framework.AfActivity;
import com.zalvatia.thread.AfData3Task;
import com.zalvatia.util.java.AfStringUtil;
import com.zalvatia.view.treeview.AfTreeEstablishable;
import com.zalvatia.view.treeview.AfTreeEstablisher;
import com.zalvatia.view.treeview.AfTreeNode;
import com.zalvatia.view.treeview.AfTreeViewAdapter;
import com.zalvatia.view.treeview.AfTreeViewItem;
import com.yx.flybox.api.imhttp.FriendApi;
import com.yx.flybox.model.Friend;
import com.yx.flybox.model.FriendGroup;
import com.yx.flybox.module.FriendTreeViewItem;

import java.util.ArrayList;
import java.util.List;

public class FriendTreeViewAdapter extends AfTreeViewAdapter<Friend> {

    public FriendTreeViewAdapter(Context context, List<Friend> ltdata, boolean defExpand) {
        super(context, ltdata, new AfTreeEstablisher<Friend>(
                new AfTreeEstablishable<Friend>() {
                    @Override
                    public boolean isTopNode(Friend data) {
                        // Plain friends are never roots, however their groupId is set.
                        return data instanceof FriendGroup && ((FriendGroup) data).parentId == null;
                    }

                    @Override
                    public boolean isChildOf(Friend current, Friend top) {
                        if (top instanceof FriendGroup) {
                            if (current instanceof FriendGroup) {
                                return AfStringUtil.equals(((FriendGroup) current).parentId, ((FriendGroup) top).id);
                            } else {
                                return AfStringUtil.equals(current.groupId, ((FriendGroup) top).id);
                            }
                        }
                        // A plain friend never has children.
                        return false;
                    }
                }), defExpand
        );
        // Without default expansion, the first shown node is opened, so a non-empty tree starts
        // with that node expanded.
        if (! defExpand && mNodeShow.size() > 0 && ! mNodeShow.get(0).isExpanded) {
            expandNode(mNodeShow.get(0));
        }
    }

    public FriendTreeViewAdapter(Context context, List<Friend> ltdata) {
        this(context, ltdata, false);
    }

    @Override
    protected AfTreeViewItem<Friend> getTreeViewItem(Friend data) {
        return new FriendTreeViewItem();
    }

    @Override
    public void onItemClick(int index) {
        AfTreeNode<Friend> node = mNodeShow.get(index);
        if (node.value instanceof FriendGroup) {
            FriendGroup group = (FriendGroup) node.value;
            // Loaded groups, and any group while multi-choice mode is on, fall through to the base
            // click handling.
            if (! group.loaded && ! isMultiChoiceMode()) {
                Context context = mInflater.getContext();
                // The task is posted through the hosting activity; if the inflater's context is
                // not an AfActivity, the click is silently dropped.
                if (context instanceof AfActivity) {
                    AfActivity activity = (AfActivity) context;
                    activity.postDataTask(activity, group, node, new AfData3Task.AbData3TaskHandler<AfActivity, FriendGroup, AfTreeNode<Friend>>() {
                        @Override
                        public void onTaskBackground(AfActivity activity, FriendGroup group, AfTreeNode<Friend> node) throws Exception {
                            List<Friend> friends = FriendApi.myFriends(group);
                            // Set only after the fetch returns, so a failed request leaves the
                            // group unloaded and the next click retries.
                            group.loaded = true;
                            if (node.children == null) {
                                node.children = new ArrayList<>();
                            }
                            List<AfTreeNode<Friend>> children = new ArrayList<>();
                            for (Friend friend : friends) {
                                children.add(new AfTreeNode<Friend>(node, friend, false));
                            }
                            if (children.size() > 0) {
                                // Fetched friends are inserted at index 0, ahead of any subgroup
                                // nodes already present; an empty result adds nothing, but the
                                // group stays marked loaded.
                                node.children.addAll(0, children);
                            }
                        }

                        @Override
                        public boolean onTaskHandle(AfActivity activity, FriendGroup group, AfTreeNode<Friend> node, AfData3Task task) {
                            if (isFail()) {
                                activity.makeToastLong(makeErrorToast("加载失败"));
                            } else {
                                // Expansion runs in the result callback, after the children have
                                // been attached.
                                expandNode(node);
                            }
                            return false;
                        }
                    });
                }
            } else {
                super.onItemClick(index);
            }
        } else {
            super.onItemClick(index);
        }
    }

}
