/*
 * Edits the logged-in user's nickname and avatar. Tapping the nickname row opens a text prompt
 * whose trimmed, non-empty value is saved through doSubmit. Tapping the avatar row picks one
 * image, copies it to a temporary cache file, crops that file in place to a square, uploads it
 * with UploadAvatarTask and then refreshes the shown avatar. The two request codes chain these
 * steps through onActivityResult, and the one temporary file is shared by the copy, crop and
 * upload steps.
 */
package com.yx.flybox.activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvatia.activity.framework.AfPageable;
import com.zalvatia.annotation.view.BindClick;
import com.zalvatia.annotation.view.BindLayout;
import com.zalvatia.annotation.view.BindView;
import com.zalvatia.caches.AfImageCaches;
import com.zalvatia.feature.AfIntent;
import com.zalvatia.network.AfImageService;
import com.zalvatia.thread.AfDataTask;
import com.zalvatia.thread.AfHandlerTask;
import com.zalvatia.util.java.AfFileUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yx.flybox.R;
import com.yx.flybox.annotation.BindTitle;
import com.yx.flybox.api.UrlApi;
import com.yx.flybox.api.UserApi;
import com.yx.flybox.api.imhttp.ImageApi;
import com.yx.flybox.framework.pager.AbLoginedActivity;
import com.yx.flybox.model.entity.Account;

import java.io.File;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

@BindLayout(R.layout.activity_user_information)
@BindTitle(R.string.activity_user_information)
public class UserInformationActivity extends AbLoginedActivity
         implements View.OnClickListener {

    /**
     * Pixel size asked of the crop activity; the equal values match the 1:1 aspect ratio.
     */
    private static final int OUTPUT_X = 350;
    private static final int OUTPUT_Y = 350;
    public static final int REQUEST_PHOTO_LOCAL = 10;
    public static final int REQUEST_PHOTO_CUT = 20;

    @BindView(R.id.user_info_avatar)
    private ImageView mIvAvatar;
    @BindView(R.id.user_info_nickname)
    private TextView mTvNickname;
    /**
     * Single working file for the avatar: the selected image is copied here, the crop writes back
     * to it and the upload reads it.
     */
    private File mHeadImgPath;

    public UserInformationActivity(){
        // Built from the image cache directory with the fixed name temp.jpg, so a new pick
        // overwrites the previous one.
        mHeadImgPath = new File(AfImageCaches.getInstance().getCachePath(), "temp.jpg");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState, AfIntent intent) throws Exception {
        super.onCreate(savedInstanceState, intent);
        mTvNickname.setText(mLoginUser.user.name);
        ImageLoader.getInstance().displayImage(UrlApi.userLogo(mLoginUser.user.id), mIvAvatar);
    }

    @BindClick({R.id.user_info_avatar_lyt, R.id.user_info_nickname_lyt})
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.user_info_avatar_lyt){
            doSelectAvatar(v);
        }
        else if(v.getId() == R.id.user_info_nickname_lyt){
            doInputNickname(v);
        }
    }

    private void doInputNickname(final View v) {
        doInputText("输入新昵称", mLoginUser.user.name, new AfPageable.InputTextListener() {
            @Override
            public void onInputTextComfirm(EditText etInput) {
                String newname = etInput.getText().toString().trim();
                if(!TextUtils.isEmpty(newname)) {
                    doSubmit(v.getId(), newname);
                }
            }
        });
    }

    private void doSelectAvatar(View v) {
        // Requests single-image mode from the picker; its result is handled under
        // REQUEST_PHOTO_LOCAL.
        startActivityForResult(MultiImageSelectorActivity.class, REQUEST_PHOTO_LOCAL, MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_SINGLE);
    }

    @Override
    protected void onActivityResult(AfIntent intent, int requestcode, int resultcode) throws Exception {
        if (resultcode == RESULT_OK) {
            switch (requestcode) {
                case REQUEST_PHOTO_LOCAL:
                    List<String> resultList = intent.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
                    // Only the first path is used; a null or empty result does nothing.
                    if ((resultList != null) && (resultList.size() > 0)) {
                        AfFileUtil.copyFile(resultList.get(0),mHeadImgPath.getAbsolutePath() );
                        Uri uri = Uri.fromFile(mHeadImgPath);
                        // Standard crop action on the copied file; output points back at the same
                        // file and return-data is off, so the cropped image is written to disk
                        // rather than returned in the result.
                        intent = new AfIntent("com.android.camera.action.CROP");
                        intent.setDataAndType(uri, "image/*");
                        intent.putExtra("crop", "true");
                        intent.putExtra("aspectX", 1);
                        intent.putExtra("aspectY", 1);
                        intent.putExtra("outputX", OUTPUT_X);
                        intent.putExtra("outputY", OUTPUT_Y);
                        intent.putExtra("scale", true);
                        intent.putExtra("output", uri);
                        intent.putExtra("return-data", false);
                        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                        intent.putExtra("noFaceDetection", true);
                        startActivityForResult(intent, REQUEST_PHOTO_CUT);
                    }
                    break;
                // The crop result itself is not read; the upload task takes the file the crop
                // wrote, and the case falls through into the empty default.
                case REQUEST_PHOTO_CUT:
                    postTask(new UploadAvatarTask());
                default:
                    break;
            }
        }
        super.onActivityResult(intent, requestcode, resultcode);
    }


    /**
     * The view id picks the action: the avatar id refreshes the shown avatar without a save
     * request, while the nickname id sets the new name and falls through into the default branch
     * that saves the account in the background.
     */
    private void doSubmit(final int id, final String value){
        Account account = new Account();
        account.Id = mLoginUser.user.id;
        switch (id) { //根据viewID 设置不同的值
            case R.id.user_info_avatar_lyt:
                // Drops the cached logo for this user before rebinding, so the image is fetched
                // again from the same URL instead of showing the old cached one.
                AfImageCaches.getInstance().remove(UrlApi.userLogo(account.Id));
                AfImageService.bindImage(UrlApi.userLogo(account.Id), mIvAvatar);
                break;
            case R.id.user_info_nickname_lyt:
                account.NickName = value;
            default:
                showProgressDialog("正在提交");
                postDataTask(account, new AfDataTask.OnTaskHandlerListener<Account>() {
                    @Override
                    public void onTaskBackground(Account account) throws Exception {
                        UserApi.saveAccount(account);
                    }
                    @Override
                    public boolean onTaskHandle(Account account, AfDataTask task) {
                        hideProgressDialog();
                        // On success the nickname label and the in-memory login record are both
                        // updated, so the next prompt starts from the new name.
                        if(task.isFinish()){
                            switch (id) {
                                case R.id.user_info_nickname_lyt:
                                    mTvNickname.setText(value);
                                    mLoginUser.user.name = value;
                                    break;
                            }
                        }
                        else {
                            makeToastLong(task.makeErrorToast("修改失败"));
                        }
                        return false;
                    }
                });
                break;
        }
    }


    /**
     * Uploads the cropped file with a progress dialog around it; on success it hands over to
     * doSubmit with the avatar id to refresh the display, otherwise it shows an error toast.
     */
    class UploadAvatarTask extends AfHandlerTask {
        private String mAvatarUrl;
        @Override
        protected boolean onPrepare() {
            showProgressDialog("正在上传头像");
            return super.onPrepare();
        }
        @Override
        protected boolean onHandle() {
            hideProgressDialog();
            if(isFinish()){
                doSubmit(R.id.user_info_avatar_lyt, mAvatarUrl);
            }
            else{
                makeToastLong(makeErrorToast("上传头像失败"));
            }
            return false;
        }
        @Override
        protected void onWorking() throws Exception {
            mAvatarUrl = ImageApi.uploadAvatar(mHeadImgPath.getAbsolutePath());
        }

    }

}
