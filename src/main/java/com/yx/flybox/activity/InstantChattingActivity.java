/*
 * Runs one chat screen for a single session: it loads the history, shows each message as a row,
 * sends text, images and files, and tracks upload and download progress inside the rows.
 * LoadMessageTask fetches and sorts the history off the UI thread, then installs the adapter.
 * onItemBinding redraws each row from the current message fields. The send tasks add a pending row
 * first and then confirm it or remove it. Incoming socket messages enter through notify, and
 * upload and download listeners change the message objects and refresh the adapter. mAdapter stays
 * null until the first list is installed, so later steps check it or create it.
 */
package com.yx.flybox.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.zalvatia.activity.albumn.AfAlbumActivity;
import com.zalvatia.activity.framework.AfActivity;
import com.zalvatia.annotation.inject.InjectExtra;
import com.zalvatia.annotation.view.BindClick;
import com.zalvatia.annotation.view.BindLayout;
import com.zalvatia.annotation.view.BindView;
import com.zalvatia.application.AfApplication;
import com.zalvatia.application.AfExceptionHandler;
import com.zalvatia.feature.AfIntent;
import com.zalvatia.model.Photo;
import com.zalvatia.network.AfImageService;
import com.zalvatia.thread.AfDataTask;
import com.zalvatia.thread.AfHandlerTask;
import com.zalvatia.thread.AfTask;
import com.zalvatia.util.android.AfSkipActivity;
import com.zalvatia.util.java.AfDateFormat;
import com.zalvatia.util.java.AfFileUtil;
import com.zalvatia.util.java.AfStringUtil;
import com.androidquery.AQuery;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yx.flybox.R;
import com.yx.flybox.api.UrlApi;
import com.yx.flybox.api.socket.MessageApi;
import com.yx.flybox.api.socket.SessionApi;
import com.yx.flybox.application.FlyBoxService;
import com.yx.flybox.application.WebSocketManager;
import com.yx.flybox.constant.MessageJsonType;
import com.yx.flybox.constant.TargetTypes;
import com.yx.flybox.framework.adapter.AbListAdapter;
import com.yx.flybox.framework.pager.AbLoginedActivity;
import com.yx.flybox.model.Message;
import com.yx.flybox.model.MessageReceive;
import com.yx.flybox.model.MessageResponse;
import com.yx.flybox.model.MessageSendFile;
import com.yx.flybox.model.MessageSystem;
import com.yx.flybox.model.Session;
import com.yx.flybox.model.SessionMessage;
import com.yx.flybox.model.entity.UploadTask;
import com.yx.flybox.upload.UploadManager;
import com.yx.flybox.upload.UploadViewerListener;
import com.yx.flybox.util.AndroidBug5497Workaround;
import com.lansalix.filedownloader.download.DownLoadListener;
import com.lansalix.filedownloader.download.DownLoadManager;
import com.lansalix.filedownloader.download.dbcontrol.bean.SQLDownLoadInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;
import me.nereo.multi_image_selector.utils.FileUtils;

/**
 * The activity is its own row binder, click handler and scroll listener, so the row views, the
 * input buttons and the list scrolling all lead back into methods of this class.
 */
@BindLayout(R.layout.activity_instantchatting)
public class InstantChattingActivity extends AbLoginedActivity
        implements AbListAdapter.OnItemBindingListener<Message>, View.OnClickListener, AbsListView.OnScrollListener {

    /**
     * The request codes are distinct so onActivityResult can tell which child screen returned:
     * group settings, the image picker, the file picker or the system camera.
     */
    private static final int REQUEST_GROUP_SETTING = 10;
    private static final int REQUEST_IMAGE = 20;
    private static final int REQUEST_FILE = 30;
    private static final int REQUEST_CAMERA = 40;

    /**
     * The list of chat rows, bound from the layout by the framework annotation before onCreate
     * runs.
     */
    @BindView
    private ListView mListView = null;

    /**
     * The session being viewed, injected from the launching intent. Its id may be empty on entry,
     * in which case LoadMessageTask fills it from the server before loading messages.
     */
    @InjectExtra("EXTRA_DATA")
    private Session mSession = null;

    /**
     * The upload, socket and download managers are read from FlyBoxService when the activity
     * object is built, so they exist before onCreate uses them.
     */
    private UploadManager mUploadManager = FlyBoxService.getUploadManager();
    private WebSocketManager mSocketManager = FlyBoxService.getWebSocketManager();
    private DownLoadManager mDownLoadManager = FlyBoxService.getDownLoadManager();

    /**
     * Created by setMessages, either after the history loads or on the first addMessage if that
     * comes earlier.
     */
    private AbListAdapter<Message> mAdapter;
    /**
     * The file the camera writes into; it is kept between doSystemCamera and onActivityResult so
     * the photo can be sent or the empty file deleted.
     */
    private File mTmpCameraFile;
    /**
     * One past the index of the last visible row, as last reported by onScroll; scrollToBottom
     * compares it with the list size to choose between a jump and a smooth scroll.
     */
    private int mBottomItem;

    @Override
    protected void onCreate(Bundle savedInstanceState, AfIntent intent) throws Exception {
        super.onCreate(savedInstanceState, intent);
        // AndroidBug5497Workaround is applied to this activity before any views are used.
        AndroidBug5497Workaround.assistActivity(this);
        // Marks the session read, then queues the history load; rows appear only when
        // LoadMessageTask's handler installs the adapter.
        mSocketManager.readMessage(mSession);
        postTask(new LoadMessageTask());
        mListView.setOnScrollListener(InstantChattingActivity.this);
        // Touching the list closes the attachment panel and the keyboard; returning false leaves
        // the touch unconsumed, so the list still scrolls and items still get clicks.
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideMoreLayout();
                setSoftInputEnable($(R.id.instchat_et_input).getEditText(), false);
                return false;
            }
        });
        // Only group sessions get the title-bar action, which opens GroupSettingActivity with the
        // group target and waits for REQUEST_GROUP_SETTING.
        if (mSession.targetType == TargetTypes.group) {
            mTitlebar.setCustomFunction("设置");
            mTitlebar.setOnCustomListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(GroupSettingActivity.class, REQUEST_GROUP_SETTING, "EXTRA_DATA", mSession.target);
                }
            });
        }
        // The attachment panel starts hidden whatever the layout declares.
        hideMoreLayout();
    }

    @Override
    protected void onActivityResult(final AfIntent intent, int requestcode, int resultcode) throws Exception {
        super.onActivityResult(intent, requestcode, resultcode);
        // The camera case is handled apart from the RESULT_OK block below, because a cancelled
        // capture still leaves the empty temp file from doSystemCamera to remove. REQUEST_CAMERA
        // matches none of the later branches.
        if (requestcode == REQUEST_CAMERA) {
            if (resultcode == Activity.RESULT_OK) {
                if (mTmpCameraFile != null) {
                    postDataTask(mTmpCameraFile.getAbsolutePath(), new SendImageTask(mTmpCameraFile.getAbsolutePath()));
                }
            } else {
                // The loop runs until the file is gone; the field is cleared only after a
                // successful delete.
                while (mTmpCameraFile != null && mTmpCameraFile.exists()) {
                    boolean success = mTmpCameraFile.delete();
                    if (success) {
                        mTmpCameraFile = null;
                    }
                }
            }
        }
        if (resultcode == Activity.RESULT_OK) {
            if (requestcode == REQUEST_GROUP_SETTING) {
                String result = intent.getString("EXTRA_RESULT", null);
                if (result != null) {
                    // When the settings screen returns this session's own target, the result is
                    // passed up and the chat closes. Any other value becomes the new title, and
                    // the result is reported as "target,value"; for example target g1 and value
                    // Team gives "g1,Team".
                    if (TextUtils.equals(result, mSession.target)) {
                        setResultOk("EXTRA_RESULT", result);
                        this.getActivity().finish();
                    } else {
                        mTitlebar.setTitle(intent.getString("EXTRA_RESULT", mTitlebar.getTitle()));
                        setResultOk("EXTRA_RESULT", mSession.target + "," + result);
                    }
                }
            } else if (requestcode == REQUEST_IMAGE) {
                // Each chosen path gets its own SendImageTask, whose constructor adds a pending
                // row at once; the picker is limited to 3 images in onClick.
                List<String> list = intent.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
                for (String item : list) {
                    postDataTask(item, new SendImageTask(item));
                }
            } else if (requestcode == REQUEST_FILE) {
                // Files come back as a list under EXTRA_RESULT, and each one starts its own
                // SendFileTask.
                List<String> list = intent.getList("EXTRA_RESULT", String.class);
                for (String item : list) {
                    postDataTask(item, new SendFileTask(item));
                }
            }
        }
    }

    private void showMoreLayout() {
        $(R.id.instchat_more_lyt).visible();
        // Opening the attachment panel also hides the soft keyboard, so the two never share the
        // screen.
        setSoftInputEnable($(R.id.instchat_et_input).getEditText(), false);
    }

    private void hideMoreLayout() {
        $(R.id.instchat_more_lyt).gone();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // super.onDestroy runs first, then endChat is posted as a background task so the
        // server-side session end does not block the UI thread.
        postTask(new AfTask() {
            @Override
            protected void onWorking() throws Exception {
                SessionApi.endChat(mSession);
            }
        });
        // If the main activity is null or recycled, the application's startForeground is called.
        AfActivity activity = AfApplication.getApp().getMainActivity();
        if (activity == null || activity.isRecycled()) {
            AfApplication.getApp().startForeground();
        }
    }

    @Override
    public void onItemBinding(AQuery $, Message model, int index) {
        // The time header is set for every row, and then exactly one of the three bodies is bound:
        // system notice, own message (sender equals the logged-in user id) or other party.
        onItemBindSendTime($, model, index);
        if (model instanceof MessageSystem) {
            onItemBindSysmsg($, (MessageSystem) model);
        } else if (mLoginUser.user.id.equals(model.from)) {
            onItemBindSelf($, model, index);
        } else {
            onItemBindTarget($, model, index);
        }
    }

    private void onItemBindSendTime(AQuery $, Message model, int index) {
        // A header is shown on the first row and wherever the gap to the previous row is more than
        // 5 minutes (300000 ms). For example, rows at 10:00 and 10:06 differ by 360000 ms and show
        // the header; rows exactly 5 minutes apart do not.
        if (index > 0) {
            Message preitem = mAdapter.getItemAt(index - 1);
            if (model.time.getTime() - preitem.time.getTime() > 5 * 60 * 1000) {
                $.id(R.id.chatting_tv_sendtime).visible().text(AfDateFormat.formatTime(model.time));
            } else {
                $.id(R.id.chatting_tv_sendtime).gone();
            }
        } else {
            $.id(R.id.chatting_tv_sendtime).visible().text(AfDateFormat.formatTime(model.time));
        }
    }

    private void onItemBindSysmsg(AQuery $, MessageSystem model) {
        // Both sides, the nickname and even the time header just set are hidden, so a system row
        // shows only its notice text.
        $.id(R.id.chatting_left).gone();
        $.id(R.id.chatting_right).gone();
        $.id(R.id.chatting_tv_nickname).gone();
        $.id(R.id.chatting_tv_sendtime).gone();
        $.id(R.id.chatting_tv_sysmsg).visible().text(model.getMessage());
    }

    private void onItemBindTarget(AQuery $, Message model, int index) {
        // Each variant shows its own views and hides the others explicitly, so nothing from an
        // earlier binding of the same view stays visible.
        $.id(R.id.chatting_left).visible();
        $.id(R.id.chatting_right).gone();
        $.id(R.id.chatting_tv_sysmsg).gone();
        $.id(R.id.chatting_receive_progress).gone();
        ImageLoader.getInstance().displayImage(UrlApi.userLogo(model.from),
                $.id(R.id.chatting_liv_avatar).getImageView());

        if (model instanceof MessageSendFile) {
            MessageSendFile sendFile = (MessageSendFile) model;
            // A file from the other party is hidden entirely until uploaded equals the file size;
            // this early return also skips the nickname logic below.
            if (sendFile.uploaded != sendFile.file.size) {
                $.id(R.id.chatting_left).gone();
                $.id(R.id.chatting_tv_sendtime).gone();
                $.id(R.id.chatting_tv_nickname).gone();
                $.id(R.id.chatting_tv_sysmsg).gone();
                return;
            }
            // Non-image files get a file card with a download state; images get a thumbnail from
            // the server.
            if (sendFile.getFileType() != MessageSendFile.FileType.Img) {
                onItemBindTargetFile($, model, sendFile.file.name, UrlApi.sendFile(sendFile));
            } else {
                onItemBindTargetImg($, index, UrlApi.sendImageThumb(sendFile));
            }
        } else {
            $.id(R.id.chatting_liv_img).gone();
            $.id(R.id.chatting_lrv_file).gone();
            $.id(R.id.chatting_ltv_txt).visible().text(model.content);
        }
        // Nicknames are shown only outside one-to-one friend sessions, where the sender is
        // otherwise obvious.
        if (mSession.targetType != TargetTypes.friend) {
            $.id(R.id.chatting_tv_nickname).visible().text(model.title);
        } else {
            $.id(R.id.chatting_tv_nickname).gone();
        }
    }

    private void onItemBindTargetImg(AQuery $, int index, String url) {
        $.id(R.id.chatting_ltv_txt).gone();
        $.id(R.id.chatting_lrv_file).gone();
        // The row index is stored as a tag under the view id, and onClick reads it back to find
        // where to open the album.
        AfImageService.bindImage(url, $.id(R.id.chatting_liv_img).visible()
                .clicked(this).tag(R.id.chatting_liv_img, index).getImageView(), R.mipmap.image_default);
    }

    private void onItemBindTargetFile(AQuery $, Message model, String name, String path) {
        // A file counts as present if the download manager's target path exists or if the
        // message's file URL happens to be a local path that exists.
        boolean exists = mDownLoadManager.getDownloadedPath(model.id, baseName(name)).exists() || new File(path).exists();
        // A live status in model.downloadinfo, written by DownloadListener, takes priority;
        // otherwise one of two fixed labels reflects the existence check above.
        String downloadinfo = TextUtils.isEmpty(model.downloadinfo)
                ? exists ? "已下载" : "未下载" : model.downloadinfo;

        $.id(R.id.chatting_liv_img).gone();
        $.id(R.id.chatting_ltv_txt).gone();
        // The message itself is the click tag, so doViewFile gets the whole model.
        $.id(R.id.chatting_lrv_file).visible().clicked(this).tag(model);

        $.id(R.id.chatting_ltv_file_name).text(name);
        $.id(R.id.chatting_ltv_file_assistant).text(downloadinfo);
        // The progress bar appears only while a download has reported partial progress. After
        // onError or onSuccess both counters are reset to 0, so 0 < 0 fails and the bar stays
        // hidden. For example, 512 of 2048 bytes gives 25.
        if (!TextUtils.isEmpty(model.downloadinfo) && model.received < model.receivetotal ) {
            $.id(R.id.chatting_receive_progress).visible().getProgressBar()
                    .setProgress((int) (model.received * 100 / model.receivetotal));
        }

        // The icon comes from the extension. report.PDF gives pdf and a lookup of mipmap
        // icon_file_pdf in this package. getIdentifier returns 0 when no such resource exists, and
        // the generic icon is used then. A name whose only dot is first, such as .bashrc, also
        // gets the generic icon.
        if (name.indexOf('.') > 0) {
            String ex = name.substring(name.lastIndexOf('.') + 1);
            String s = getContext().getPackageName() + ":mipmap/icon_file_" + ex.toLowerCase();
            int id = getResources().getIdentifier(s, null, null);
            if (id > 0) {
                $.id(R.id.chatting_liv_file_icon).image(id);
            } else {
                $.id(R.id.chatting_liv_file_icon).image(R.mipmap.icon_file);
            }
        } else {
            $.id(R.id.chatting_liv_file_icon).image(R.mipmap.icon_file);
        }
    }

    private void onItemBindSelf(AQuery $, Message model, int index) {
        $.id(R.id.chatting_tv_nickname).gone();
        $.id(R.id.chatting_left).gone();
        $.id(R.id.chatting_right).visible();
        $.id(R.id.chatting_tv_sysmsg).gone();
        $.id(R.id.chatting_sendding_progress).gone();
        // The sending indicator follows model.sendding, which the send tasks set before the
        // request and clear on success.
        $.id(R.id.chatting_sendding).visibility(model.sendding ? View.VISIBLE : View.GONE);
        ImageLoader.getInstance().displayImage(UrlApi.userLogo(model.from),
                $.id(R.id.chatting_riv_avatar).getImageView());

        if (model instanceof MessageSendFile) {
            MessageSendFile sendFile = (MessageSendFile) model;
            // A finished server file is drawn as a file or an image. A partial one hides the right
            // side, because its progress is shown through the placeholder rows that parserMessage
            // puts in its place.
            if (sendFile.uploaded == sendFile.file.size) {
                if (sendFile.getFileType() != MessageSendFile.FileType.Img) {
                    // With no download progress recorded, the file is drawn as complete. For
                    // example, a 1000-byte file with received 0 shows no bar and just its size.
                    long sendiing = model.received == 0 ? sendFile.file.size : model.received;
                    onItemBindSelfFile($, model, sendFile.file.name, sendiing, sendFile.file.size);
                } else {
                    onItemBindSelfImg($, index, UrlApi.sendImageThumb(sendFile), sendFile.file.size, sendFile.file.size);
                }
            } else {
                $.id(R.id.chatting_right).gone();
            }

        } else if (model instanceof MessageReceiveSendImg) {
            MessageReceiveSendImg img = (MessageReceiveSendImg) model;
            onItemBindSelfImg($, index, img.path, img.sended, img.length);

        } else if (model instanceof MessageReceiveSendFile) {
            MessageReceiveSendFile file = (MessageReceiveSendFile) model;
            onItemBindSelfFile($, model, file.name, file.sended, file.length);

        } else {
            $.id(R.id.chatting_riv_img).gone();
            $.id(R.id.chatting_rrv_file).gone();
            $.id(R.id.chatting_rtv_txt).visible().text(model.content);
        }
    }

    private void onItemBindSelfImg(AQuery $, int index, String url, long progress, long length) {
        $.id(R.id.chatting_rtv_txt).gone();
        $.id(R.id.chatting_rrv_file).gone();
        // The bar appears only before the upload finishes; for example, sended 300 of length 1200
        // sets it to 25.
        if (progress < length) {
            $.id(R.id.chatting_sendding_progress).visible()
                    .getProgressBar().setProgress((int) (progress * 100 / length));
        }
        AfImageService.bindImage(url, $.id(R.id.chatting_riv_img).visible()
                .clicked(this).tag(R.id.chatting_riv_img, index).getImageView(), R.mipmap.image_default);
    }

    private void onItemBindSelfFile(AQuery $, Message model, String name, long progress, long length) {
        $.id(R.id.chatting_riv_img).gone();
        $.id(R.id.chatting_rtv_txt).gone();
        $.id(R.id.chatting_rrv_file).visible().clicked(this).tag(model);
        $.id(R.id.chatting_rtv_file_name).text(name);

        // While the transfer is incomplete, the label shows the done and total sizes formatted by
        // AfFileUtil, with the bar at their percentage; once progress reaches the length, only the
        // total size is shown.
        if (progress < length) {
            String fileSize = AfFileUtil.getFileSize(length);
            String download = AfFileUtil.getFileSize(progress);
            $.id(R.id.chatting_sendding_progress).visible()
                    .getProgressBar().setProgress((int) (progress * 100 / length));
            $.id(R.id.chatting_rtv_file_assistant).text(String.format("%s / %s", download, fileSize));
        } else {
            $.id(R.id.chatting_rtv_file_assistant).text(AfFileUtil.getFileSize(length));
        }

        if (name.indexOf('.') > 0) {
            String ex = name.substring(name.lastIndexOf('.') + 1);
            String s = getContext().getPackageName() + ":mipmap/icon_file_" + ex.toLowerCase();
            int id = getResources().getIdentifier(s, null, null);
            if (id > 0) {
                $.id(R.id.chatting_riv_file_icon).image(id);
            } else {
                $.id(R.id.chatting_riv_file_icon).image(R.mipmap.icon_file);
            }
        } else {
            $.id(R.id.chatting_riv_file_icon).image(R.mipmap.icon_file);
        }
    }

    @BindClick({R.id.instchat_bt_more, R.id.instchat_bt_send, R.id.instchat_more_photo, R.id.instchat_more_docment, R.id
            .instchat_more_picture})
    @Override
    public void onClick(View v) {
        // The compose and panel buttons are bound through @BindClick, while the file card and
        // image views in each row register this listener themselves during binding.
        if (v.getId() == R.id.instchat_bt_send) {
            doSendMessage();

        } else if (v.getId() == R.id.instchat_bt_more) {
            showMoreLayout();

        } else if (v.getId() == R.id.chatting_rrv_file || v.getId() == R.id.chatting_lrv_file) {
            doViewFile((Message) v.getTag());

        } else if (v.getId() == R.id.chatting_riv_img || v.getId() == R.id.chatting_liv_img) {
            // The image views carry their row index as a keyed tag, so the tag is read with the
            // view's own id.
            doViewImages((int) v.getTag(v.getId()));

        } else if (v.getId() == R.id.instchat_more_docment) {
            hideMoreLayout();
            startActivityForResult(SelectFileActivity.class, REQUEST_FILE);

        } else if (v.getId() == R.id.instchat_more_picture) {
            hideMoreLayout();
            // The multi-image picker is opened with a selection limit of 3.
            startActivityForResult(MultiImageSelectorActivity.class, REQUEST_IMAGE,
                    MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 3);

        } else if (v.getId() == R.id.instchat_more_photo) {
            doSystemCamera();
        }
    }

    private void doSystemCamera() {
        hideMoreLayout();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Capture starts only if some app can handle the intent; otherwise a no-camera toast is
        // shown.
        if (captureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            try {
                // If creating the temp file throws, the field keeps its previous value, and the
                // existence check below decides whether capture goes ahead.
                mTmpCameraFile = FileUtils.createTmpFile(getActivity());
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (mTmpCameraFile != null && mTmpCameraFile.exists()) {
                // The camera writes the full photo to the temp file, and onActivityResult sends
                // that path.
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTmpCameraFile));
                startActivityForResult(captureIntent, REQUEST_CAMERA);
            } else {
                Toast.makeText(getActivity(), "图片错误", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), R.string.msg_no_camera, Toast.LENGTH_SHORT).show();
        }
    }

    private void doViewImages(int index) {
        // Builds a photo list from every image in the adapter, in list order, and turns the
        // clicked row index into a position within that list.
        List<Photo> photos = new ArrayList<>();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            // When the loop reaches the clicked row, index becomes the number of photos collected
            // before it. For example, clicking row 7 with three images above it gives index 3.
            if (index == i) {
                index = photos.size();
            }
            Message message = mAdapter.getItemAt(i);
            // Text-tagged images have the form "@IMG:name|path". The sender sees the local file if
            // it still exists; anyone else, or a missing file, uses the thumb URL built from the
            // path.
            if (message.content != null && message.content.startsWith("@IMG:")) {
                String[] tags = message.content.substring("@IMG:".length()).split("\\|");
                Photo photo = new Photo();
                boolean own = TextUtils.equals(message.from, mLoginUser.user.id);
                photo.Url = own && new File(tags[1]).exists() ? tags[1] : UrlApi.thumb(tags[1]);
                photo.Describe = tags[0];
                photos.add(photo);
            } else if (message instanceof MessageSendFile) {
                MessageSendFile sendFile = (MessageSendFile) message;
                // Server-side image file messages are added only once some bytes have been
                // uploaded.
                if (sendFile.getFileType() == MessageSendFile.FileType.Img && sendFile.uploaded > 0) {
                    Photo photo = new Photo();
                    photo.Url = UrlApi.sendFile(sendFile);
                    photo.Describe = sendFile.file.name;
                    photos.add(photo);
                }
            } else if (message instanceof MessageReceiveSendImg) {
                MessageReceiveSendImg sendImg = (MessageReceiveSendImg) message;
                Photo photo = new Photo();
                photo.Url = sendImg.path;
                photo.Describe = sendImg.name;
                photos.add(photo);
            }
        }
        if (photos.size() > 0) {
            // If the clicked row produced no photo, the resulting index may run past the list, and
            // the album then opens at the first image.
            index = index >= photos.size() ? 0 : index;
            AfIntent intent = new AfIntent(InstantChattingActivity.this, AlbumViewActivity.class);
            intent.put(AfAlbumActivity.EXTRA_INDEX, index);
            intent.putList(AfAlbumActivity.EXTRA_LIST, photos);
            startActivity(intent);
        }
    }

    /**
     * First finds a display name and a URL or path for the message type. It then opens a
     * downloaded copy if one exists, opens the sender's local file if the sender is this user, and
     * otherwise queues a download.
     */
    private void doViewFile(Message message) {
        String name = null;
        String url = null;
        if (message instanceof MessageSendFile) {
            MessageSendFile sendFile = (MessageSendFile) message;
            name = sendFile.file.name;
            url = UrlApi.sendFile(sendFile);
            // For the sender's own file, the original local path from the upload task replaces the
            // server URL when that file still exists.
            if (sendFile.isFromSelf()) {
                UploadTask task = mUploadManager.getTask(message.id);
                if (task != null && new File(task.filePath).exists()) {
                    url = task.filePath;
                }
            }

        } else if (message instanceof MessageReceiveSendFile) {
            MessageReceiveSendFile sendFile = (MessageReceiveSendFile) message;
            UploadTask task = mUploadManager.getTask(sendFile.taskId);
            if (task != null) {
                // Tapping an unfinished upload pauses it if it is running and resumes it
                // otherwise, then returns without opening anything.
                if (!task.isUploaded()) {
                    if (task.isOnUploading) {
                        mUploadManager.stopTask(task.taskID);
                        makeToastLong("暂停发送");
                    } else {
                        mUploadManager.startTask(task.taskID);
                        makeToastLong("开发发送");
                    }
                    return;
                }
                name = task.fileName;
                url = task.filePath;
            } else {
                name = sendFile.name;
                url = sendFile.path;
            }

        } else if (message.content != null && message.content.startsWith("@IMG:")) {
            // "@IMG:" and "@FILE:" content both hold "name|path", as written by the send tasks;
            // index 0 is the name and index 1 the path or URL.
            String[] files = message.content.substring("@IMG:".length()).split("\\|");
            name = files[0];
            url = files[1];

        } else if (message.content != null && message.content.startsWith("@FILE:")) {
            String[] files = message.content.substring("@FILE:".length()).split("\\|");
            name = files[0];
            url = files[1];

        } else {
            makeToastLong("未识别的文件格式");
            return;
        }
        // Only the last path segment is used as the name, so the downloaded-file path does not
        // depend on directories in the stored name.
        name = baseName(name);
        boolean own = TextUtils.equals(message.from, mLoginUser.user.id);
        File file = mDownLoadManager.getDownloadedPath(message.id, name);
        if (!file.exists()) {
            file = new File(url);
            // Another user's file is always downloaded, even if the URL string happens to name a
            // local file. The listener's onSuccess calls doViewFile again, which then finds the
            // downloaded copy and opens it.
            if (!own || !file.exists()) {
                mDownLoadManager.addTask(message.id, url, name);
                mDownLoadManager.setSingleTaskListener(message.id, new DownloadListener(message));
                makeToastLong("文件正在下载中...");
                return;
            }
        }
        try {
            // Opening fails when no app handles the file type, and the exception's tip is shown
            // with a fallback text.
            AfSkipActivity.openFile(this, file);
        } catch (Exception e) {
            makeToastLong(AfExceptionHandler.tip(e, "未安装能打开此文件的APP"));
        }
    }

    private static String baseName(String name) {
        // Returns the last path segment, for example c.txt for /a/b/c.txt; null stays null.
        return name == null ? null : new File(name).getName();
    }

    private void doSendMessage() {
        // Input is trimmed, so whitespace-only text counts as empty and produces a toast instead
        // of a send.
        String text = $(R.id.instchat_et_input).getText().toString().trim();
        if (text.length() == 0) {
            makeToastLong("请输入要发送的内容");
        } else {
            postDataTask(text, new SendMessageTask());
        }
    }

    @NonNull
    private AbListAdapter<Message> newAdapter(List<Message> messages) {
        return new AbListAdapter<>(getContext(), messages, this, R.layout.listitem_chatting);
    }

    /**
     * Replaces the adapter as a whole; the list passed in becomes the adapter's data.
     */
    private void setMessages(List<Message> messages) {
        mAdapter = newAdapter(messages);
        mListView.setAdapter(mAdapter);
    }

    private void addMessage(Message message) {
        // A message added before the history has loaded creates a one-item adapter.
        if (mAdapter == null) {
            List<Message> messages = new ArrayList<>();
            messages.add(message);
            setMessages(messages);
        } else {
            mAdapter.add(message);
        }
        scrollToBottom();
    }

    private void scrollToBottom() {
        ListView list = mListView;
        int bottom = list.getCount() - 1;
        // If more than 5 rows lie below the visible area, the list jumps to the end; a smaller gap
        // scrolls smoothly. For example, 30 rows with mBottomItem 20 gives 29 - 20 = 9, a jump,
        // while mBottomItem 26 gives 3, a smooth scroll. If mBottomItem is past the last index,
        // nothing moves.
        if (bottom - mBottomItem > 5) {
            list.setSelection(bottom);
        } else if (bottom >= mBottomItem) {
            list.smoothScrollToPosition(bottom);
        }

        list.getMaxScrollAmount();
        list.setOnScrollListener(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Stores one past the last visible position, for example 10 + 8 = 18.
        mBottomItem = firstVisibleItem + visibleItemCount;
    }

    /**
     * Returns true only when the message belongs to this chat: friend messages are matched by
     * sender, friend-group and group messages by recipient. A false return leaves the message for
     * the caller to handle.
     */
    public boolean notify(MessageReceive receive) {
        if ((receive.fromType == TargetTypes.friend && TextUtils.equals(receive.from, mSession.target))) {
            onReceive(receive);
            return true;
        } else if ((receive.fromType == TargetTypes.friendGroup || receive.fromType == TargetTypes.group) && TextUtils.equals(receive.to, mSession.target)) {
            onReceive(receive);
            return true;
        }
        return false;
    }

    private void onReceive(Message receive) {
        // content starting with "⊙" carries a JSON-typed message
        if (receive.content.startsWith("⊙")) {
            Message message = MessageJsonType.convert(receive.content);
            if (message != null) {
                // Message.copy is called on the converted message, and the result replaces receive
                // before it is added as a row.
                receive = message.copy(receive);
            }
        }
        addMessage(receive);
    }

    /**
     * onWorking runs in the background and fills messages; onHandle then runs with the result and
     * touches the views.
     */
    private class LoadMessageTask extends AfHandlerTask {
        private SessionMessage messages;

        @Override
        protected boolean onHandle() {
            if (isFinish()) {
                // parserMessage must run before setMessages because it swaps some list entries for
                // placeholder rows.
                parserMessage(messages.msgs);
                setMessages(messages.msgs);
                if (!TextUtils.isEmpty(mSession.title)) {
                    setTitle(mSession.title);
                }
            } else {
                makeToastLong(makeErrorToast("获取聊天记录失败"));
            }
            // A false return ends the handler for this task.
            return false;
        }

        private void parserMessage(List<Message> msgs) {
            // Goes over the loaded list by index so entries can be replaced in place.
            for (int i = 0, len = messages.msgs.size(); i < len; i++) {
                Message message = messages.msgs.get(i);
                if (message instanceof MessageSendFile) {
                    MessageSendFile sendFile = (MessageSendFile) message;
                    if (sendFile.getFileType() != MessageSendFile.FileType.Img) {
                        if (sendFile.uploaded == sendFile.file.size) {
                            boolean dwonloaded = mDownLoadManager.getDownloadedPath(sendFile.id, baseName(sendFile.file.name)).exists();
                            // The task info is looked up only when no downloaded copy exists; an
                            // existing download task gets this screen's listener again so its row
                            // shows live progress.
                            if ((dwonloaded ? null : mDownLoadManager.getTaskInfo(sendFile.id)) != null) {
                                mDownLoadManager.setSingleTaskListener(message.id, new DownloadListener(message));
                            }
                        } else if (TextUtils.equals(message.from, mLoginUser.user.id)) {
                            UploadTask task = mUploadManager.getTask(message.id);
                            if (task != null && !task.isUploaded()) {
                                MessageReceiveSendFile sendFiles = new MessageReceiveSendFile();
                                sendFiles.fromType = mSession.targetType;
                                sendFiles.from = message.from;
                                sendFiles.id = message.id;
                                sendFiles.length = task.fileSize;
                                sendFiles.sended = task.upFileSize;
                                sendFiles.name = task.fileName;
                                sendFiles.path = task.filePath;
                                sendFiles.taskId = task.taskID;
                                sendFiles.time = message.time;
                                messages.msgs.set(i, sendFiles);

                                mSocketManager.setSendFileListener(task, mUploadListener);
                            }
                        }
                    }
                }
            }
        }

        @Override
        protected void onWorking() throws Exception {
            // A session without an id is first resolved on the server; the new id is also reported
            // as this activity's result.
            if (AfStringUtil.isEmpty(mSession.id)) {
                Session session = SessionApi.getSessionInfo(mSession);
                mSession.id = session.id;
                mSession.title = session.title;
                setResultOk("EXTRA_RESULT", session.id);
            }
            // The server is told the chat has started before the history is requested.
            SessionApi.startChat(mSession);
            messages = MessageApi.getMessages(mSession);
            if (messages.msgs != null && messages.msgs.size() > 0) {
                // The list is copied into an ArrayList so later set calls work, here and in
                // parserMessage.
                messages.msgs = new ArrayList<>(messages.msgs);
                for (int i = 0, len = messages.msgs.size(); i < len; i++) {
                    Message message = messages.msgs.get(i);
                    // The marker character is stripped before conversion here; a converted message
                    // that differs from the original takes over its fields through copy and
                    // replaces it in the list.
                    if (message.content.startsWith("⊙")) {
                        Message msg = MessageJsonType.convert(message.content.substring(1));
                        if (msg != null && msg != message) {
                            msg.copy(message);
                            messages.msgs.set(i, msg);
                        }
                    }
                }

                try {
                    // Sorted oldest first by time, which the 5-minute header logic and
                    // scroll-to-bottom rely on; a sort failure is only logged, and the list keeps
                    // its fetched order.
                    Collections.sort(messages.msgs, new Comparator<Message>() {
                        @Override
                        public int compare(Message lhs, Message rhs) {
                            return lhs.time.compareTo(rhs.time);
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // No history, or none sent: an empty list, which the messages that follow join.
                messages.msgs = new ArrayList<>();
            }
        }
    }

    /**
     * Shared by the send tasks and parserMessage to show upload progress on the user's own pending
     * rows.
     */
    private UploadViewerListener mUploadListener = new UploadViewerListener() {
        @Override
        public void onProgress(UploadTask task, long progress, long length) {
            if (mAdapter != null) {
                // Only the first own pending row whose taskId equals the task's id is updated, and
                // the adapter is refreshed once for it.
                for (Message receive : mAdapter) {
                    if (TextUtils.equals(receive.from, mLoginUser.user.id) && receive instanceof MessageReceiveSend) {
                        MessageReceiveSend sendFile = (MessageReceiveSend) receive;
                        if (TextUtils.equals(sendFile.taskId, task.taskID)) {
                            sendFile.sended = progress;
                            sendFile.length = length;
                            mAdapter.notifyDataSetChanged();
                            return;
                        }
                    }
                }
            }
        }

        @Override
        public void onChanged(UploadTask task) {
            // A state change is shown as a progress update using the task's current byte counts.
            onProgress(task, task.upFileSize, task.fileSize);
        }
    };

    private class SendMessageTask extends AfDataTask.AbDataTaskHandler<String> {

        public MessageResponse response;
        public MessageReceive message;

        @Override
        public boolean onPrepare(String msg) {
            // onPrepare adds the pending row on the calling side before the background send, so
            // the text appears at once and the input is cleared.
            message = new MessageReceive();
            message.fromType = mSession.targetType;
            message.to = mSession.target;
            message.title = mLoginUser.user.name;
            message.from = mLoginUser.user.id;
            message.time = new Date();
            message.content = msg;
            message.sendding = true;
            addMessage(message);
            $(R.id.instchat_et_input).text("");
            return super.onPrepare(msg);
        }

        @Override
        public void onTaskBackground(String msg) throws Exception {
            // Friend sessions use the friend endpoint; every other target type goes through the
            // group endpoint.
            if (mSession.targetType == TargetTypes.friend) {
                response = MessageApi.sendFriendMsg(mSession.target, mSession.targetType, mSession.id, msg);
            } else {
                response = MessageApi.sendGroupMsg(mSession.target, mSession.targetType, mSession.id, msg);
            }
        }

        @Override
        public boolean onTaskHandle(String msg, AfDataTask task) {
            if (isFinish()) {
                // On success, the server id replaces the empty local id, the pending flag is
                // cleared, and the recent-sessions list is updated with this message.
                message.id = response.id;
                message.sendding = false;
                mAdapter.notifyDataSetChanged();
                mSocketManager.newRecentlySessions(message, true);
            } else {
                makeToastLong(makeErrorToast("发送失败"));
                // On failure, the pending row is found by identity, searching from the end where
                // it was added, then removed, and the text is put back into the input.
                for (int i = mAdapter.getCount() - 1; i >= 0; i--) {
                    if (mAdapter.getItemAt(i) == message) {
                        mAdapter.remove(i);
                        break;
                    }
                }
                $(R.id.instchat_et_input).text(message.content);
            }
            return false;
        }
    }

    private class SendImageTask extends AfDataTask.AbDataTaskHandler<String> {

        public MessageResponse response;
        private MessageReceiveSendImg message = new MessageReceiveSendImg();

        public SendImageTask(String img) {
            message.fromType = mSession.targetType;
            message.to = mSession.target;
            message.title = mLoginUser.user.name;
            message.from = mLoginUser.user.id;
            message.time = new Date();
            message.sendding = true;
            message.path = img;
            message.name = new File(img).getName();
            message.content = "@IMG:" + message.name + "|" + img;
            addMessage(message);
        }

        @Override
        public void onTaskBackground(String img) throws Exception {
            // Passing message lets the socket manager tie the upload to this row; the listener is
            // registered after sendImg returns.
            response = mSocketManager.sendImg(mSession, img, message);
            mSocketManager.setSendFileListener(mUploadListener);
        }

        @Override
        public boolean onTaskHandle(String s, AfDataTask task) {
            if (isFinish()) {
                message.id = response.id;
                message.sendding = false;
                mAdapter.notifyDataSetChanged();
                mSocketManager.newRecentlySessions(message, true);
            } else {
                makeToastLong(makeErrorToast("发送失败"));
                for (int i = mAdapter.getCount() - 1; i >= 0; i--) {
                    if (mAdapter.getItemAt(i) == message) {
                        mAdapter.remove(i);
                        break;
                    }
                }
            }
            return false;
        }
    }

    private class SendFileTask extends AfDataTask.AbDataTaskHandler<String> {

        public MessageResponse response;
        private MessageReceiveSendFile message = new MessageReceiveSendFile();

        public SendFileTask(String file) {
            message.fromType = mSession.targetType;
            message.to = mSession.target;
            message.from = mLoginUser.user.id;
            message.title = mLoginUser.user.name;
            message.time = new Date();
            message.path = file;
            message.name = new File(file).getName();
            message.content = "@FILE:" + message.name + "|" + file;
            message.sendding = true;
            addMessage(message);
            showProgressDialog("正在发送...");
        }

        @Override
        public void onTaskBackground(String file) throws Exception {
            response = mSocketManager.sendFile(mSession, file, message);
            mSocketManager.setSendFileListener(mUploadListener);
        }

        @Override
        public boolean onTaskHandle(String s, AfDataTask task) {
            // The dialog is hidden first so it closes on both success and failure.
            hideProgressDialog();
            if (isFinish()) {
                message.id = response.id;
                message.sendding = false;
                mAdapter.notifyDataSetChanged();
                mSocketManager.newRecentlySessions(message, true);
            } else {
                makeToastLong(makeErrorToast("发送失败"));
                for (int i = mAdapter.getCount() - 1; i >= 0; i--) {
                    if (mAdapter.getItemAt(i) == message) {
                        mAdapter.remove(i);
                        break;
                    }
                }
            }
            return false;
        }
    }

    public class MessageReceiveSendFile extends MessageReceiveSend {
    }

    public class MessageReceiveSendImg extends MessageReceiveSend {
    }

    /**
     * The common base for local pending sends: length is the total bytes, sended the bytes
     * uploaded so far, and taskId links the row to an UploadTask for mUploadListener and
     * doViewFile.
     */
    private abstract class MessageReceiveSend extends MessageReceive {
        public long length;
        public long sended;
        public String name;
        public String path;
        public String taskId;
    }

    /**
     * Keeps the message whose download it reports; each callback writes the status text and byte
     * counts that onItemBindTargetFile reads, then refreshes the list.
     */
    private class DownloadListener implements DownLoadListener {
        private final Message message;

        public DownloadListener(Message message) {
            this.message = message;
        }

        @Override
        public void onStart(SQLDownLoadInfo sqlDownLoadInfo) {
            message.downloadinfo = "开始下载";
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onProgress(SQLDownLoadInfo sqlDownLoadInfo, boolean isSupportBreakpoint) {
            String fileSize = AfFileUtil.getFileSize(sqlDownLoadInfo.getFileSize());
            String download = AfFileUtil.getFileSize(sqlDownLoadInfo.getDownloadSize());
            message.downloadinfo = String.format("%s / %s", download, fileSize);
            message.received = sqlDownLoadInfo.getDownloadSize();
            message.receivetotal = sqlDownLoadInfo.getFileSize();
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onStop(SQLDownLoadInfo sqlDownLoadInfo, boolean isSupportBreakpoint) {
            message.downloadinfo = "下载暂停";
            message.received = sqlDownLoadInfo.getDownloadSize();
            message.receivetotal = sqlDownLoadInfo.getFileSize();
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onError(SQLDownLoadInfo sqlDownLoadInfo, Exception e) {
            message.downloadinfo = AfExceptionHandler.tip(e, "下载失败");
            // Clearing both counters hides the progress bar, since the bar needs received below
            // receivetotal.
            message.received = 0;
            message.receivetotal = 0;
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onSuccess(SQLDownLoadInfo sqlDownLoadInfo) {
            message.downloadinfo = "下载完成";
            message.received = 0;
            message.receivetotal = 0;
            mAdapter.notifyDataSetChanged();
            // The finished file is opened at once; doViewFile now finds the downloaded copy.
            doViewFile(message);
        }
    }
}
