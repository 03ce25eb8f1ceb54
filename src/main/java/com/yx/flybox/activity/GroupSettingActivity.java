/*
 * Manages one group, identified by the id in EXTRA_DATA. It loads the group info once and shows
 * the members in a grid whose last cell is a placeholder for inviting more people. It also lets
 * the user rename the group, quit it, or replace its avatar. A new avatar goes through three
 * activity results: pick one image, copy it to a temp file and crop it in place, then upload it.
 * Inviting opens GroupNewActivity and hands it a GroupInviteTask through that screen's static
 * handler, and successful changes are reported under EXTRA_RESULT.
 */
package com.yx.flybox.activity;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;

import com.zalvatia.activity.framework.AfActivity;
import com.zalvatia.activity.framework.AfPageable;
import com.zalvatia.adapter.AfListAdapter;
import com.zalvatia.annotation.inject.InjectExtra;
import com.zalvatia.annotation.view.BindClick;
import com.zalvatia.annotation.view.BindLayout;
import com.zalvatia.application.AfApplication;
import com.zalvatia.bean.Page;
import com.zalvatia.caches.AfImageCaches;
import com.zalvatia.feature.AfIntent;
import com.zalvatia.feature.AfJsoner;
import com.zalvatia.layoutbind.AfFrameSelector;
import com.zalvatia.network.AfImageService;
import com.zalvatia.thread.AfDataTask;
import com.zalvatia.thread.AfDispatch;
import com.zalvatia.thread.AfHandlerTask;
import com.zalvatia.util.java.AfFileUtil;
import com.zalvatia.view.AfGridView;
import com.zalvatia.view.AfRefreshAbsListView;
import com.androidquery.AQuery;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yx.flybox.R;
import com.yx.flybox.annotation.BindItemLayout;
import com.yx.flybox.annotation.BindTitle;
import com.yx.flybox.api.UrlApi;
import com.yx.flybox.api.imhttp.GroupApi;
import com.yx.flybox.api.socket.ContactsApi;
import com.yx.flybox.application.FlyBoxApplication;
import com.yx.flybox.application.FlyBoxService;
import com.yx.flybox.framework.pager.AbListViewActivity;
import com.yx.flybox.model.Friend;
import com.yx.flybox.model.Group;
import com.yx.flybox.model.GroupInfo;
import com.yx.flybox.model.GroupMember;
import com.yx.flybox.widget.scrollcompat.GridView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

/**
 * 讨论组设置 界面
 */
@BindItemLayout(R.layout.listitem_group_member)
@BindTitle(R.string.activity_group_setting)
@BindLayout(R.layout.activity_group_setting)
public class GroupSettingActivity extends AbListViewActivity<GroupMember> implements View.OnClickListener {

    /**
     * Request codes must stay distinct because onActivityResult switches on them;
     * REQUEST_SELECT_FRIEND has no case there, since GroupInviteTask handles the invite result.
     */
    private static final int REQUEST_SELECT_FRIEND = 10;
    private static final int REQUEST_PHOTO_LOCAL = 20;
    private static final int REQUEST_PHOTO_CUT = 30;
    /**
     * Crop output width and height in pixels, square to match the 1:1 aspect ratio asked of the
     * crop screen.
     */
    private static final int OUTPUT_X = 350;
    private static final int OUTPUT_Y = 350;
    @InjectExtra("EXTRA_DATA")
    private String mGroupId = null;
    private GroupInfo mGroup = null;
    /**
     * One temp file serves as the copy of the picked image, the crop output and the upload source,
     * so each avatar change overwrites the previous one.
     */
    private File mHeadImgPath = new File(AfImageCaches.getInstance().getCachePath(), "temp.jpg");

    @Override
    protected void onCreate(Bundle savedInstanceState, AfIntent intent) throws Exception {
        super.onCreate(savedInstanceState, intent);
        // Pull-to-refresh is turned off for the member grid.
        mListView.setRefreshable(false);
    }

    @Override
    @BindClick({R.id.group_setting_name_lyt, R.id.group_setting_delete, R.id.group_setting_avatar_lyt})
    public void onClick(View v) {
        if (v.getId() == R.id.group_setting_name_lyt) {
            doRename();
        } else if (v.getId() == R.id.group_setting_delete) {
            doDelete();
        } else if (v.getId() == R.id.group_setting_avatar_lyt) {
            doSelectAvatar();
        }
    }

    private void doDelete() {
        // Quitting needs confirmation. After the background quit call succeeds, the group id is
        // returned as the result, the group is removed from the web-socket manager and the screen
        // closes; on failure an error toast is shown and the screen stays.
        doShowDialog("退出提示", "确认要退出当前讨论组吗？", "取消", null, "退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showProgressDialog("正在退出...");
                postTask(new AfHandlerTask() {
                    @Override
                    protected void onWorking() throws Exception {
                        GroupApi.quit(mGroupId);
                    }

                    @Override
                    protected boolean onHandle() {
                        hideProgressDialog();
                        if (isFinish()) {
                            setResultOk("EXTRA_RESULT", mGroupId);
                            FlyBoxService.getWebSocketManager().deleteGroup(mGroupId);
                            getActivity().finish();
                        } else {
                            makeToastLong(makeErrorToast("退出失败"));
                        }
                        return false;
                    }
                });
            }
        });
    }

    private void doRename() {
        // The prefilled text stays empty until onTaskListByPage has loaded the group info.
        String name = "";
        if (mGroup != null) {
            name = mGroup.name;
        }
        doInputText("输入名称", name, new AfPageable.InputTextListener() {
            @Override
            public void onInputTextComfirm(EditText name) {
                String value = name.getText().toString().trim();
                // A name that is blank after trimming is ignored without any message.
                if (value.length() > 0) {
                    showProgressDialog("正在修改...");
                    postDataTask(value, new AfDataTask.AbDataTaskHandler<String>() {
                        @Override
                        public void onTaskBackground(String name) throws Exception {
                            // Only id and name are filled in on the Group passed to saveInfo.
                            Group saving = new Group();
                            saving.id = mGroupId;
                            saving.name = name;
                            GroupApi.saveInfo(saving);
                        }

                        @Override
                        public boolean onTaskHandle(String name, AfDataTask task) {
                            hideProgressDialog();
                            if (isFinish()) {
                                // On success the label, the cached info and the activity result
                                // all take the new name, so a later rename dialog is prefilled
                                // with it.
                                $(R.id.group_setting_name).text(name);
                                if (mGroup != null) {
                                    mGroup.name = name;
                                }
                                setResultOk("EXTRA_RESULT", name);
                            } else {
                                makeToastLong(makeErrorToast("修改失败"));
                            }
                            return false;
                        }
                    });
                }
            }
        });
    }

    private void doSelectAvatar() {
        startActivityForResult(MultiImageSelectorActivity.class, REQUEST_PHOTO_LOCAL, MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_SINGLE);
    }

    @Override
    protected void onActivityResult(AfIntent intent, int requestCode, int resultCode) throws Exception {
        // Only RESULT_OK is handled, so a cancelled pick or crop does nothing here; super is
        // called for every result.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_PHOTO_LOCAL: {
                    List<String> paths = intent.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
                    if (paths != null && paths.size() > 0) {
                        // The picked image is copied to mHeadImgPath first, and the crop writes
                        // back to the same URI, so the crop replaces the copy and the picked file
                        // itself is not written.
                        AfFileUtil.copyFile(paths.get(0), mHeadImgPath.getAbsolutePath());
                        Uri uri = Uri.fromFile(mHeadImgPath);
                        // Reassigns intent, so in this case super.onActivityResult below receives
                        // the crop intent instead of the picker's result.
                        intent = new AfIntent("com.android.camera.action.CROP");
                        intent.setDataAndType(uri, "image/*");
                        intent.putExtra("crop", "true");
                        // aspectX aspectY 是宽高的比例
                        intent.putExtra("aspectX", 1);
                        intent.putExtra("aspectY", 1);
                        // outputX outputY 是裁剪图片宽高

                        intent.putExtra("outputX", OUTPUT_X);
                        intent.putExtra("outputY", OUTPUT_Y);
                        intent.putExtra("scale", true);
                        //将剪切的图片保存到目标Uri中
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        intent.putExtra("return-data", false);
                        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                        intent.putExtra("noFaceDetection", true);
                        // Its RESULT_OK comes back as REQUEST_PHOTO_CUT, which starts
                        // UploadAvatarTask on the cropped temp file.
                        startActivityForResult(intent, REQUEST_PHOTO_CUT);

                    }
                    break;
                }
                case REQUEST_PHOTO_CUT: {
                    postTask(new UploadAvatarTask());
                    break;
                }
                default:
                    break;
            }
        }
        super.onActivityResult(intent, requestCode, resultCode);
    }

    @Override
    protected List<GroupMember> onTaskListByPage(Page page, int task) throws Exception {
        // Group info is requested only while mGroup is null, so later reloads skip it after one
        // success; a null reply is retried on the next load.
        if (mGroup == null) {
            mGroup = ContactsApi.requestGroupInfo(mGroupId);
            if (mGroup != null) {
                // The label and avatar are set inside AfApplication.dispatch rather than directly
                // in this loading method.
                AfApplication.dispatch(new AfDispatch() {
                    @Override
                    protected void onDispatch() {
                        $(R.id.group_setting_name).text(mGroup.name);
                        ImageLoader.getInstance().displayImage(UrlApi.groupLogo(mGroupId), $(R.id.group_setting_avatar).getImageView());
                    }
                });
            }
        }
        //成员列表，末尾追加一个“添加”占位项
        List<GroupMember> members = new ArrayList<>();
        // A blank GroupMember is appended as the add cell; for example 3 members give 4 cells, and
        // index 3 (getCount() - 1) is the placeholder that onItemBinding and onItemClick treat
        // specially.
        members.addAll(GroupApi.members(mGroupId));
        members.add(new GroupMember());
        return members;
    }

    @Override
    public void setData(AfListAdapter<GroupMember> adapter) {
        super.setData(adapter);
        // After the adapter is set, the selector built in newAfFrameSelector switches to the
        // group_setting_content frame.
        mSelector.selectFrame(R.id.group_setting_content);
    }

    @Override
    protected AfRefreshAbsListView<? extends AbsListView> newAfListView(AfPageable pageable) {
        // The cast requires group_setting_grid in activity_group_setting to be the scroll-compat
        // GridView.
        return new AfGridView((GridView) findViewById(R.id.group_setting_grid));
    }

    @Override
    public void onItemBinding(AQuery $, GroupMember bean, int index) {
        // The placeholder must remain the last item; GroupInviteTask inserts new members before it
        // for this reason.
        if (index == mAdapter.getCount() - 1) {
            $.id(R.id.member_avatar).image(R.mipmap.icon_member_add);
            $.id(R.id.member_title).text("添加").textColor(getResources().getColor(R.color.colorPrimaryDark));
        } else {
            super.onItemBinding($, bean, index);
            $.id(R.id.member_title).text(bean.name).textColor(getResources().getColor(R.color.colorTextContent));

            AfImageService.bindImage(UrlApi.userLogo(bean.id), $.id(R.id.member_avatar).getImageView(), R.mipmap.image_avatar);

        }
    }

    @Override
    protected void onItemClick(GroupMember bean, int index) {
        super.onItemClick(bean, index);
        if (index == mAdapter.getCount() - 1) {
            // EXTRA_DATA false gives the picker its 添加 button. The handler is set after the start
            // call, but the picker reads it only when its button is pressed.
            startActivityForResult(GroupNewActivity.class, REQUEST_SELECT_FRIEND, "EXTRA_TITLE", "邀请成员", "EXTRA_DATA", false);
            GroupNewActivity.setTaskHandler(new GroupInviteTask());
        }
    }

    @Override
    protected AfFrameSelector newAfFrameSelector(AfPageable pageable) {
        // The frame selector works on group_setting_frame, and setData later selects
        // group_setting_content within it.
        return new AfFrameSelector(pageable, R.id.group_setting_frame);
    }

    /**
     * Runs on the friends picked in GroupNewActivity, so its dialogs and results cross from that
     * screen back to this one.
     */
    private class GroupInviteTask extends AfDataTask.AbDataTaskHandler<List<Friend>> {

        private AfActivity getActivity() {
            // While inviting, the current activity is normally the picker, so the progress dialog
            // appears over it; this screen is used when no current activity is recorded.
            AfActivity activity = FlyBoxApplication.getFlyBoxApp().getCurActivity();
            if (activity == null) {
                activity = GroupSettingActivity.this;
            }
            return activity;
        }

        @Override
        public boolean onPrepare(List<Friend> list) {
            getActivity().showProgressDialog("正在邀请...");
            return super.onPrepare(list);
        }

        @Override
        public void onTaskBackground(List<Friend> list) throws Exception {
            GroupApi.invite(mGroupId, list);
        }

        @Override
        public boolean onTaskHandle(List<Friend> list, AfDataTask task) {
            getActivity().hideProgressDialog();
            if (task.isFinish()) {
                // New members are cloned to GroupMember through JSON and inserted at getCount() -
                // 1, ahead of the placeholder; with 4 cells they go in at index 3. Returning true
                // lets GroupNewActivity finish.
                mAdapter.addAll(mAdapter.getCount() - 1, AfJsoner.cloneList(list, GroupMember.class));
                makeToastLong("添加成功");
                return true;
            } else {
                // Returning false on failure keeps the picker open, so the user can try again.
                makeToastLong(task.makeErrorToast("添加失败"));
                return false;
            }
        }
    }

    private class UploadAvatarTask extends AfHandlerTask {

        /**
         * Set by onWorking and read afterwards in onHandle.
         */
        private String mAvatarUrl;

        @Override
        protected boolean onPrepare() {
            showProgressDialog("正在上传头像");
            return super.onPrepare();
        }

        @Override
        protected boolean onHandle() {
            hideProgressDialog();
            if (isFinish()) {
                // The group's name goes back to the chat when the server gave the group info.
                if (mGroup != null) {
                    // The group name is sent back only when the group info has been loaded.
                    setResultOk("EXTRA_RESULT", mGroup.name);
                }
                // 清除缓存 重新加载
                ImageLoader.getInstance().clearMemoryCache();
                // The memory cache is cleared first so a cached copy of the old avatar does not
                // hide the new one.
                ImageLoader.getInstance().displayImage(UrlApi.getIco(mAvatarUrl), $(R.id.group_setting_avatar).getImageView());
            } else {
                makeToastLong(makeErrorToast("上传头像失败"));
            }
            return false;
        }

        /**
         * Uploads the cropped temp file and stores the returned URL for onHandle to display.
         */
        @Override
        protected void onWorking() throws Exception {
            //上传文件
            mAvatarUrl = GroupApi.uploadAvatar(mGroupId, mHeadImgPath.getAbsolutePath());

        }
    }
}
