/*
 * Lists the groups from GroupApi.findGroup as one unpaged list and keeps that list in step with
 * the screens it opens. The titlebar menu opens either the new-group screen or the join screen.
 * The new-group screen hands its chosen friends to a GroupNewTask, which creates the group,
 * invites them and opens the chat. The join screen returns a Group, which is added to the list and
 * opened. Chat and settings screens report back through EXTRA_RESULT: a bare id removes that row,
 * and "id,name" renames it.
 */
package com.yx.flybox.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import com.zalvatia.activity.AfListViewActivity;
import com.zalvatia.annotation.mark.MarkCache;
import com.zalvatia.application.AfApplication;
import com.zalvatia.bean.Page;
import com.zalvatia.feature.AfIntent;
import com.zalvatia.network.AfImageService;
import com.zalvatia.thread.AfDataTask;
import com.zalvatia.util.java.AfCollections;
import com.zalvatia.util.java.AfStringUtil;
import com.zalvatia.widget.popupmenu.OnMenuItemClickListener;
import com.androidquery.AQuery;
import com.yx.flybox.R;
import com.yx.flybox.annotation.BindItemLayout;
import com.yx.flybox.annotation.BindTitle;
import com.yx.flybox.api.UrlApi;
import com.yx.flybox.api.imhttp.GroupApi;
import com.yx.flybox.constant.TargetTypes;
import com.yx.flybox.framework.pager.AbListViewActivity;
import com.yx.flybox.model.Friend;
import com.yx.flybox.model.Group;
import com.yx.flybox.model.Session;
import com.yx.flybox.module.ModuleTitlebar;

import java.util.List;

@MarkCache
@BindItemLayout(R.layout.listitem_group)
@BindTitle(R.string.activity_group_for_me)
public class GroupsForMeActivity extends AbListViewActivity<Group> {
    /**
     * Menu item ids, passed to putMenu and matched in the menu listener.
     */
    private static final int ID_NEW = 1;
    /**
     * Menu id for the join entry; it must differ from ID_NEW because the listener tells the two
     * entries apart only by id.
     */
    private static final int ID_JOIN = 2;
    /**
     * Request codes tell onActivityResult which launched screen a result comes from, so each one
     * must be distinct.
     */
    private static final int REQUEST_GROUP_NEW = 10;
    private static final int REQUEST_GROUP_JOIN = 20;
    private static final int REQUEST_GROUP_CHATING = 30;
    private static final int REQUEST_GROUP_SETTING = 40;

    @Override
    protected void onCreate(Bundle bundle, AfIntent intent) throws Exception {
        super.onCreate(bundle, intent);
        mTitlebar.setFunction(ModuleTitlebar.FUNCTION_MENU);
        mTitlebar.putMenu("新建讨论组", ID_NEW);
        mTitlebar.putMenu("加入讨论组", ID_JOIN);
        mTitlebar.setOnMenuItemListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == ID_NEW) {
                    startActivityForResult(GroupNewActivity.class, REQUEST_GROUP_NEW);
                    // The static setter gives GroupNewActivity a task that belongs to this screen.
                    // The created group is added to the list by that task, so the
                    // REQUEST_GROUP_NEW result needs no work below.
                    GroupNewActivity.setTaskHandler(new GroupNewTask());
                } else if (item.getItemId() == ID_JOIN) {
                    startActivityForResult(GroupJoinActivity.class, REQUEST_GROUP_JOIN);
                }
                return false;
            }
        });
        // Shows the add icon on the titlebar's right image, where the menu opens.
        $(mTitlebar.getRightImgId()).image(R.mipmap.icon_titlebar_add);
    }

    @Override
    protected void onActivityResult(AfIntent intent, int requestcode, int resultcode) throws Exception {
        super.onActivityResult(intent, requestcode, resultcode);
        // Only RESULT_OK results are handled; a cancelled screen leaves the list as it was.
        if (resultcode == Activity.RESULT_OK) {
            if (requestcode == REQUEST_GROUP_NEW) {
                // the new group is added by GroupNewTask
            } else if (requestcode == REQUEST_GROUP_JOIN) {
                Group group = intent.get("EXTRA_RESULT", Group.class);
                if (group != null) {
                    addData(group);
                    // Opens the joined group's chat right away, finding its row with indexOf after
                    // addData has put it in the adapter.
                    onItemClick(group, mAdapter.indexOf(group));
                } else {
                    makeToastLong("讨论组信息丢失");
                }
            } else if (requestcode == REQUEST_GROUP_CHATING || requestcode == REQUEST_GROUP_SETTING) {
                // result is "id" for a removed group or "id,name" for a renamed one
                String result = intent.getString("EXTRA_RESULT", null);
                if (result != null) {
                    String id = result;
                    String name = null;
                    // The string is split at the first comma: "42,Team" gives id "42" and name
                    // "Team", and "42" gives name null, which removes the row. A name that
                    // contains commas stays whole. "42," gives an empty name, which renames the
                    // row rather than removing it.
                    if (result.indexOf(',') >= 0) {
                        int index = result.indexOf(',');
                        id = result.substring(0, index);
                        name = result.substring(index + 1);
                    }
                    // Linear scan by id. The break means only the first matching row changes, and
                    // an unknown id changes nothing.
                    for (int i = 0; i < mAdapter.getCount(); i++) {
                        if (TextUtils.equals(mAdapter.getItemAt(i).id, id)) {
                            if (name != null) {
                                Group group = mAdapter.getItemAt(i);
                                group.name = name;
                                mAdapter.notifyDataSetChanged();
                            } else {
                                // Breaking straight after the remove avoids reading indexes that
                                // have shifted.
                                mAdapter.remove(i);
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onItemBinding(AQuery $, Group model, int position) {
        $.id(R.id.group_title).text(model.name);
        // The description view is hidden when desc is null or empty, so rows without one take no
        // extra space.
        if (AfStringUtil.isNotEmpty(model.desc)) {
            $.id(R.id.group_discription).visible().text(model.desc);
        } else {
            $.id(R.id.group_discription).gone();
        }
        // Uses the group's own icon URL when set and otherwise the URL built by UrlApi.groupLogo
        // from the id. image_avatar is the placeholder.
        AfImageService.bindImage(TextUtils.isEmpty(model.ico) ? UrlApi.groupLogo(model.id) : model.ico,
                $.id(R.id.group_avatar).getImageView(), R.mipmap.image_avatar);
    }

    @Override
    protected void onItemClick(Group model, int position) {
        super.onItemClick(model, position);
        // The chat screen gets a group-type Session for this id as EXTRA_DATA and the group name
        // as EXTRA_TITLE. Its removal or rename result comes back under REQUEST_GROUP_CHATING.
        Session session = new Session();
        session.target = model.id;
        session.targetType = TargetTypes.group;
        mAdapter.notifyDataSetChanged();
        startActivityForResult(InstantChattingActivity.class, REQUEST_GROUP_CHATING, "EXTRA_DATA", session, "EXTRA_TITLE", model.name);
    }

    @Override
    protected List<Group> onTaskListByPage(Page page, int actiontype) throws Exception {
        // Page and action type are ignored; the full group list is fetched on every load.
        return GroupApi.findGroup();
    }

    @Override
    protected boolean setMoreShow(AfListViewActivity<Group>.AbListViewTask task, List<Group> ltdata) {
        // Returning false hides the load-more footer, since one call already returns every group.
        return false;
    }

    /**
     * Handler for the friends chosen on the new-group screen, called through its prepare,
     * background and handle steps. mGroup outlives a single run, so if creation succeeded but
     * inviting failed, a second run reuses the group and only invites again.
     */
    private class GroupNewTask extends AfDataTask.AbDataTaskHandler<List<Friend>> {
        private Group mGroup;

        @Override
        public boolean onPrepare(List<Friend> data) {
            boolean value;
            // A null or empty selection shows an error and returns false without opening the
            // progress dialog.
            if (AfCollections.isEmpty(data)) {
                makeErrorToast("请选择成员");
                value = false;
            } else {
                // The dialog goes on whichever activity is current, normally the picker screen;
                // onTaskHandle hides it the same way.
                AfApplication.getApp().getCurActivity().showProgressDialog("正在添加...");
                value = super.onPrepare(data);
            }
            return value;
        }

        @Override
        public void onTaskBackground(List<Friend> data) throws Exception {
            if (mGroup == null) {
                // The group name is the user's name followed by the friends' names, joined by
                // commas. A name already present as a substring is skipped, and the loop stops
                // once the text is longer than 12 characters. For example, "Li" with Wang, Zhao
                // and Sun gives "Li,Wang" (7), then "Li,Wang,Zhao" (12, not over), then
                // "Li,Wang,Zhao,Sun" (16), and stops. The check comes after appending, so the name
                // can be longer than 12.
                StringBuilder builder = new StringBuilder(mLoginUser.user.name);
                for (Friend friend : data) {
                    if (builder.indexOf(friend.name) == -1) {
                        builder.append(",").append(friend.name);
                    }
                    if (builder.length() > 12) {
                        break;
                    }
                }
                mGroup = GroupApi.create(builder.toString());
            }
            // The invite runs on every pass, including a retry that reuses an existing mGroup.
            GroupApi.invite(mGroup.id, data);
        }

        @Override
        public boolean onTaskHandle(List<Friend> data, AfDataTask task) {
            boolean value = false;
            // The dialog is hidden before either outcome, so it never stays open after the task
            // ends.
            AfApplication.getApp().getCurActivity().hideProgressDialog();
            if (task.isFinish()) {
                makeToastLong("创建并邀请成功");
                addData(mGroup);
                // Position 0 is passed as it stands, unlike the join path, which looks up the row
                // with indexOf.
                onItemClick(mGroup, 0);
                value = true;
            } else {
                // Shows the task's own error text, with "创建失败" as the fallback.
                makeToastLong(task.makeErrorToast("创建失败"));
            }
            return value;
        }
    }
}
