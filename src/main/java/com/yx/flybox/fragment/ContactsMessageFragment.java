/*
 * Shows the recent chat sessions as a list, where each row gives a summary of the last message,
 * its time, an avatar, an unread badge and a name. Rows come from the web socket manager:
 * onTaskLoad reads the recent sessions, depending on the cache time, and onTaskListByPage returns
 * the manager's task session list. notify asks the manager to update the adapter and shows the
 * list once it has rows, and onQueryChanged goes through that same path. When a row has no name,
 * the name is fetched in the background and written into the model, so later bindings of that row
 * skip the fetch.
 */
package com.yx.flybox.fragment;

import android.view.View;
import android.widget.TextView;

import com.zalvatia.annotation.mark.MarkCache;
import com.zalvatia.application.AfApplication;
import com.zalvatia.bean.Page;
import com.zalvatia.caches.AfPrivateCaches;
import com.zalvatia.helper.java.AfTimeSpan;
import com.zalvatia.thread.AfData2Task;
import com.zalvatia.util.java.AfDateFormat;
import com.androidquery.AQuery;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yx.flybox.R;
import com.yx.flybox.activity.InstantChattingActivity;
import com.yx.flybox.annotation.BindItemLayout;
import com.yx.flybox.annotation.BindTitle;
import com.yx.flybox.api.UrlApi;
import com.yx.flybox.api.socket.ContactsApi;
import com.yx.flybox.application.FlyBoxService;
import com.yx.flybox.constant.MessageJsonType;
import com.yx.flybox.constant.TargetTypes;
import com.yx.flybox.framework.pager.AbListViewFragment;
import com.yx.flybox.model.Friend;
import com.yx.flybox.model.GroupInfo;
import com.yx.flybox.model.Message;
import com.yx.flybox.model.MessageSendFile;
import com.yx.flybox.model.MessageSystem;
import com.yx.flybox.model.RecentlySession;
import com.yx.flybox.model.Session;

import java.util.Date;
import java.util.List;

@MarkCache
@BindItemLayout(R.layout.listitem_message)
@BindTitle(R.string.fragment_index_message)
public class ContactsMessageFragment extends AbListViewFragment<RecentlySession> {

    @Override
    public void onQueryChanged() {
        super.onQueryChanged();
        // The empty Message only triggers the adapter refresh, because notify ignores its
        // argument.
        notify(new Message());
    }

    @Override
    public void onItemBinding(AQuery $, RecentlySession model, int index) {
        // A null lastContent becomes an empty summary, so the startsWith checks below never throw.
        if (model.lastContent == null) {
            model.lastContent = "";
        }

        // 消息
        if (model.lastContent.startsWith("@FILE:")) {
            $.id(R.id.message_discription).text("[文件]");
        } else if (model.lastContent.startsWith("@IMG:")) {
            $.id(R.id.message_discription).text("[图片]");
        } else if (model.lastContent.startsWith("⊙")) {
            // A parsed send-file message shows its file type remark in brackets and a system
            // message shows its text. Any other parsed type shows the raw content only in debug
            // builds, and an empty summary otherwise.
            Message convert = MessageJsonType.convert(model.lastContent);
            if (convert instanceof MessageSendFile) {
                MessageSendFile file = (MessageSendFile) convert;
                $.id(R.id.message_discription).text("[" + file.getFileType().remark + "]");
            } else if (convert instanceof MessageSystem) {
                MessageSystem system = (MessageSystem) convert;
                $.id(R.id.message_discription).text(system.getMessage());
            } else if (AfApplication.getApp().isDebug()) {
                //Basic基本
                $.id(R.id.message_discription).text(model.lastContent);
            } else {
                $.id(R.id.message_discription).text("");
            }
        } else {
            //Basic基本
            $.id(R.id.message_discription).text(model.lastContent);
        }
        $.id(R.id.message_corner).text(AfDateFormat.formatTime(model.time));
        // Group sessions use the group logo URL and every other target type uses the user logo
        // URL.
        if (model.targetType == TargetTypes.group) {
            //组
            ImageLoader.getInstance().displayImage(UrlApi.groupLogo(model.target), $.id(R.id.message_avatar).getImageView());
        }else {
            //个人
            ImageLoader.getInstance().displayImage(UrlApi.userLogo(model.target), $.id(R.id.message_avatar).getImageView());
        }
        //消息数量
        if (model.newMessageCount > 0) {
            // The badge is capped at 99+. For example, 42 shows 42 and 150 shows 99+; a count of 0
            // or less hides the badge.
            if (model.newMessageCount < 100) {
                $.id(R.id.message_newmsg).visible().text(String.valueOf(model.newMessageCount));
            } else {
                $.id(R.id.message_newmsg).visible().text("99+");
            }
        } else {
            $.id(R.id.message_newmsg).gone();
        }
        //名称
        if (model.name != null) {
            $.id(R.id.message_title).text(model.name).tag(model.name);
        } else {
            // Until the name arrives, the title shows the target and is tagged with it, so the
            // callback can tell whether this view still belongs to the same row after the list
            // recycles it.
            TextView text = $.id(R.id.message_title).text(model.target).tag(model.target).getTextView();
            postDataTask(text, model, new AfData2Task.AbData2TaskHandler<TextView, RecentlySession>() {

                Friend friend;
                GroupInfo group;

                @Override
                public void onTaskBackground(TextView text, RecentlySession model) throws Exception {
                    // Any targetType other than TargetTypes.group is taken to be a single user.
                    if (model.targetType == TargetTypes.group) {
                        group = ContactsApi.requestGroupInfo(model.target);
                        model.name = group.name;
                    } else {
                        friend = ContactsApi.requestFriendInfo(model.target);
                        model.name = friend.name;
                    }
                }

                @Override
                public boolean onTaskHandle(TextView text, RecentlySession model, AfData2Task task) {
                    // The tag is compared with model.target by reference, so the text is only set
                    // when this binding tagged the view with that same string object.
                    if (isFinish() && text.getTag() == model.target) {
                        if (model.targetType == TargetTypes.group) {
                            text.setText(group.name);
                        } else {
                            text.setText(friend.name);
                        }
                        putCache();
                    }
                    return false;
                }
            });
        }
    }

    @Override
    protected void onItemClick(RecentlySession model, int position) {
        super.onItemClick(model, position);
        Session session = new Session();
        session.id = model.sessionId;
        session.target = model.target;
        session.targetType = model.targetType;
        // Clearing the unread count and refreshing the adapter hides the badge before the chat
        // opens.
        model.newMessageCount = 0;
        mAdapter.notifyDataSetChanged();
        // The chat receives a Session built from the row's id, target and type. The title is the
        // row name, which is still null if the background name fetch has not finished.
        startActivity(InstantChattingActivity.class, "EXTRA_DATA", session, "EXTRA_TITLE", model.name);
    }

    @Override
    protected List<RecentlySession> onTaskLoad(boolean cachable) {
        AfPrivateCaches caches = AfPrivateCaches.getInstance(KEY_CACHELIST);
        // With no stored cache time the epoch is used, which makes the span as large as possible.
        Date caheTime = caches.getDate(KEY_CACHETIME, new Date(0));
        AfTimeSpan span = AfTimeSpan.FromDate(caheTime, new Date());
        // The sessions are loaded when caching is not requested, or when the time since the stored
        // cache time is not greater than mCacheSpan. Otherwise null is returned, and null is also
        // returned when the call throws.
        if (!cachable || !span.GreaterThan(mCacheSpan)) {
            try {
                return FlyBoxService.getWebSocketManager().getRecentlySessions();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected List<RecentlySession> onTaskListByPage(Page page, int tag) throws Exception {
        // The result of onTaskLoad is discarded and the list returned comes from
        // getTaskRecentlySessions.
        onTaskLoad(true);
        return FlyBoxService.getWebSocketManager().getTaskRecentlySessions();
    }

    /**
     * 接收并处理消息
     */
    public boolean notify(Object object) {
        // Nothing happens before the adapter exists, and false is returned in every case.
        if (mAdapter != null) {
            FlyBoxService.getWebSocketManager().updateAdapter(mAdapter);
            // setData is called again only when the adapter now has rows while the list view is
            // not visible.
            if (!mAdapter.isEmpty() && mListView.getVisibility() != View.VISIBLE) {
                setData(mAdapter);
            }
        }
        return false;
    }
}
