/*
 * Shows friend groups and their friends as an expandable tree under a header row that opens the
 * group list. Data comes from the server as the first group's friends followed by every group, or
 * from a cached JSON array when allowed. Tapping a friend, or its group-message button, opens a
 * chat; without a session id the friend is parked as the root view's tag and the chat is started
 * for a result, so onActivityResult can write the new id back.
 */
package com.yx.flybox.fragment;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalvatia.activity.framework.AfPageable;
import com.zalvatia.activity.framework.AfView;
import com.zalvatia.adapter.AfListAdapter;
import com.zalvatia.annotation.mark.MarkCache;
import com.zalvatia.annotation.view.BindClick;
import com.zalvatia.annotation.view.BindLayout;
import com.zalvatia.annotation.view.BindView;
import com.zalvatia.bean.Page;
import com.zalvatia.caches.AfPrivateCaches;
import com.zalvatia.caches.AfSharedPreference;
import com.zalvatia.feature.AfIntent;
import com.zalvatia.helper.java.AfTimeSpan;
import com.zalvatia.util.java.AfStringUtil;
import com.zalvatia.view.AfRefreshAbsListView;
import com.zalvatia.view.AfTreeListView;
import com.zalvatia.view.multichoice.AfMultiChoiceItem;
import com.zalvatia.view.treeview.AfTreeNode;
import com.zalvatia.view.treeview.AfTreeViewItem;
import com.google.gson.Gson;
import com.yx.flybox.R;
import com.yx.flybox.activity.GroupsForMeActivity;
import com.yx.flybox.activity.InstantChattingActivity;
import com.yx.flybox.adapter.FriendTreeViewAdapter;
import com.yx.flybox.annotation.BindItemLayout;
import com.yx.flybox.api.imhttp.FriendApi;
import com.yx.flybox.api.imhttp.FriendGroupApi;
import com.yx.flybox.constant.TargetTypes;
import com.yx.flybox.framework.pager.AbListViewFragment;
import com.yx.flybox.model.Friend;
import com.yx.flybox.model.FriendGroup;
import com.yx.flybox.model.Session;
import com.yx.flybox.module.FriendTreeViewItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 联系人——好友
 */
@MarkCache
@BindLayout(R.layout.fragment_contacts_firends)
@BindItemLayout(R.layout.listitem_firend)
public class ContactsFirendsFragment extends AbListViewFragment<Friend> {

    /**
     * Request code pairing the chat started for a new session with its result.
     */
    private static final int REQUEST_SESSION = 300;

    @Override
    protected AfRefreshAbsListView<ListView> newAfListView(AfPageable mPageable) {
        // Wraps the layout's ListView in a tree view and adds the group row as header, so list
        // position 0 is that header.
        AfTreeListView mTreeListView = new AfTreeListView((ListView) findListView(mPageable));
        mTreeListView.addHeaderView(new AfView(findViewById(R.id.firend_group_lyt)).breakaway());
        return mTreeListView;
    }

    @Override
    protected List<Friend> onTaskLoad(boolean refresh) {
        // Only fragments with a cache class read the cache; otherwise null is returned.
        if (mCacheClazz != null) {
            AfSharedPreference sharedt = new AfSharedPreference(getContext(), KEY_CACHELIST);
            AfPrivateCaches caches = AfPrivateCaches.getInstance(KEY_CACHELIST);
            // A missing timestamp defaults to the epoch, so on refresh the cache counts as expired
            // unless mCacheSpan exceeds the time since 1970.
            Date cachedate = caches.getDate(KEY_CACHETIME, new Date(0));
            // The cache is used whenever refresh is false, whatever its age, and on refresh only
            // while it is no older than mCacheSpan.
            if (!refresh || !AfTimeSpan.FromDate(cachedate, new Date()).GreaterThan(mCacheSpan)) {
                String json = sharedt.getString(KEY_CACHELIST, null);
                try {
                    Gson gson = new Gson();
                    List<Friend> list = new ArrayList<>();
                    // A missing entry makes json null, which the JSONArray constructor rejects, so
                    // control lands in the catch and returns null.
                    JSONArray jsonArray = new JSONArray(json);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonob = new JSONObject(jsonArray.getString(i));
                        // 没有 groupId 的是好友分组，否则是好友
                        Object groupId = jsonob.opt("groupId");
                        if (groupId == null) {
                            list.add(gson.fromJson(jsonob.toString(), FriendGroup.class));
                        } else {
                            list.add(gson.fromJson(jsonob.toString(), Friend.class));
                        }
                    }
                    return list;
                } catch (Throwable e) {
                    // Any parse failure discards the whole cached list rather than returning part
                    // of it.
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    protected AfListAdapter<Friend> newAdapter(Context context, List<Friend> ltdata) {
        return new FriendTreeViewAdapter(context, ltdata) {

            @Override
            public boolean beginMultiChoice(int p) {
                return false;
            }

            @Override
            protected AfTreeViewItem<Friend> getTreeViewItem(Friend model) {
                return new FriendTreeViewItem() {
                    @BindView(R.id.friend_call)
                    protected View mBtCall;
                    @BindView(R.id.friend_group_msg)
                    protected View mBtGroupMsg;

                    @BindClick({R.id.friend_call, R.id.friend_group_msg})
                    @Override
                    public void onClick(View v) {
                        super.onClick(v);
                        // The tag check skips buttons not yet bound to a friend.
                        if (v == mBtGroupMsg && v.getTag() instanceof Friend) {
                            Friend friend = (Friend) v.getTag();
                            Session session = new Session();
                            session.id = friend.sessionId;
                            session.target = friend.id;
                            // Group-message chats use targetType friendGroup with the friend's id
                            // as target.
                            session.targetType = TargetTypes.friendGroup;
                            if (TextUtils.isEmpty(friend.sessionId)) {
                                mRootView.setTag(friend);
                                startActivityForResult(InstantChattingActivity.class, REQUEST_SESSION, "EXTRA_DATA", session, "EXTRA_TITLE", friend.name);
                            } else
                                startActivity(InstantChattingActivity.class, "EXTRA_DATA", session, "EXTRA_TITLE", friend.name);
                        } else if (v == mBtCall && v.getTag() instanceof Friend) {
                            Friend friend = (Friend) v.getTag();
                            phoneCall(friend.tel);
                        }
                    }

                    @Override
                    protected boolean onBinding(Friend model, int index, int level, boolean isExpanded, AfMultiChoiceItem.SelectStatus status) {
                        // Tagging both buttons with the row model lets onClick recover which
                        // friend was tapped, since views are rebound per row.
                        mBtCall.setTag(model);
                        mBtGroupMsg.setTag(model);
                        return super.onBinding(model, index, level, isExpanded, status);
                    }
                };
            }

            @Override
            public void onItemClick(int index) {
                AfTreeNode<Friend> node = mNodeShow.get(index);
                // Group nodes keep the tree adapter's default click handling; friend nodes open a
                // one-to-one chat with targetType friend.
                if (node.value instanceof FriendGroup) {
                    super.onItemClick(index);
                } else {
                    Session session = new Session();
                    session.target = node.value.id;
                    session.id = node.value.sessionId;
                    session.targetType = TargetTypes.friend;
                    // An empty session id means no session exists yet, so the friend is kept as
                    // tag and the chat's result is awaited.
                    if (AfStringUtil.isEmpty(node.value.sessionId)) {
                        mRootView.setTag(node.value);
                        startActivityForResult(InstantChattingActivity.class, REQUEST_SESSION, "EXTRA_DATA", session, "EXTRA_TITLE", node.value.name);
                    } else {
                        startActivity(InstantChattingActivity.class, "EXTRA_DATA", session, "EXTRA_TITLE", node.value.name);
                    }
                }
            }
        };
    }

    @Override
    protected void onActivityResult(AfIntent data, int requestcode, int resultcode) {
        super.onActivityResult(data, requestcode, resultcode);
        // The friend saved as the tag before the chat opened receives the new session id, so
        // later taps use startActivity directly.
        if (resultcode == Activity.RESULT_OK && requestcode == REQUEST_SESSION
                && mRootView.getTag() instanceof Friend) {
            Friend friend = (Friend) mRootView.getTag();
            // A result without EXTRA_RESULT leaves sessionId empty, so the next tap on that friend
            // again starts the chat for a result.
            friend.sessionId = data.getString("EXTRA_RESULT", "");
        }
    }

    @Override
    protected List<Friend> onTaskListByPage(Page page, int pagetag) throws Exception {
        // page and pagetag are ignored; the whole tree loads in one call.
        List<Friend> friends = new ArrayList<>();
        friends.addAll(FriendGroupApi.myGroups());
        if (friends.size() > 0) {
            FriendGroup group = (FriendGroup) friends.get(0);
            // Inserting at index 0 puts the first group's friends before all groups, e.g. groups
            // A, B with friends f1, f2 give f1, f2, A, B.
            friends.addAll(0, FriendApi.myFriends(group));
            // Marks that first group's children as already fetched.
            group.loaded = true;
        }
        return friends;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);
        // Position 0 is the header added in newAfListView, so it opens the groups list; super
        // handles the click first.
        if (position == 0) {
            startActivity(GroupsForMeActivity.class);
        }
    }
}
