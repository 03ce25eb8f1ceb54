package com.yx.flybox.module;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvatia.activity.framework.AfView;
import com.zalvatia.network.AfImageService;
import com.zalvatia.view.multichoice.AfMultiChoiceItem;
import com.zalvatia.view.treeview.AfTreeViewItem;
import com.yx.flybox.R;
import com.yx.flybox.api.UrlApi;
import com.yx.flybox.constant.OnlineState;
import com.yx.flybox.model.Friend;
import com.yx.flybox.model.FriendGroup;

/**
 * Row of the friends tree (layout listitem_firend), indented by depth. A friend group shows an
 * expand arrow, its name with the member count, and the group-chat button (friend_group_msg); a
 * friend shows avatar, name, online state and the call button (friend_call) when it has a phone.
 * The buttons show only outside multi-choice mode; their clicks are handled by subclasses.
 * Groups cannot be selected: their checkbox stays hidden.
 */
public class FriendTreeViewItem extends AfTreeViewItem<Friend> {

    private static final int INDENT_DP = 16;

    private ImageView mIvIndicator;
    private ImageView mIvAvatar;
    private TextView mTvName;
    private TextView mTvDiscription;
    private View mVwCall;
    private View mVwGroupMsg;

    public FriendTreeViewItem() {
        super(R.layout.listitem_firend);
    }

    @Override
    public void onHandle(AfView view) {
        super.onHandle(view);
        mIvIndicator = (ImageView) view.findViewById(R.id.friend_indicator);
        mIvAvatar = (ImageView) view.findViewById(R.id.friend_avatar);
        mTvName = (TextView) view.findViewById(R.id.friend_name);
        mTvDiscription = (TextView) view.findViewById(R.id.friend_discription);
        mVwCall = view.findViewById(R.id.friend_call);
        mVwGroupMsg = view.findViewById(R.id.friend_group_msg);
    }

    @Override
    protected boolean onBinding(Friend model, int index, int level, boolean isExpanded, AfMultiChoiceItem.SelectStatus status) {
        // depth shown as a left margin before the arrow
        ViewGroup.LayoutParams lp = mIvIndicator.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            float density = mIvIndicator.getResources().getDisplayMetrics().density;
            ((ViewGroup.MarginLayoutParams) lp).leftMargin = (int) (level * INDENT_DP * density);
            mIvIndicator.setLayoutParams(lp);
        }
        // The call and group-chat buttons show only outside multi-choice mode.
        boolean actions = status == AfMultiChoiceItem.SelectStatus.NONE;
        if (model instanceof FriendGroup) {
            FriendGroup group = (FriendGroup) model;
            mIvIndicator.setVisibility(View.VISIBLE);
            mIvIndicator.setRotation(isExpanded ? 90 : 0);
            mIvAvatar.setVisibility(View.GONE);
            // memberCount is text. A null or empty value shows the name without "(n)".
            String count = TextUtils.isEmpty(group.memberCount) ? "" : " (" + group.memberCount + ")";
            mTvName.setText(group.name + count);
            mTvDiscription.setVisibility(View.GONE);
            mVwCall.setVisibility(View.GONE);
            mVwGroupMsg.setVisibility(actions ? View.VISIBLE : View.GONE);
            if (mMultiChoiceCheckBox != null) {
                // A group never shows as checked.
                mMultiChoiceCheckBox.setChecked(false);
                // In multi-choice mode INVISIBLE keeps the checkbox's space, so group names line
                // up with friend rows.
                mMultiChoiceCheckBox.setVisibility(actions ? View.GONE : View.INVISIBLE);
            }
            return true;
        }
        // INVISIBLE keeps the arrow's space, so friend names line up under group names.
        mIvIndicator.setVisibility(View.INVISIBLE);
        mIvAvatar.setVisibility(View.VISIBLE);
        // Without its own icon a friend gets the logo by user id. image_avatar is shown until the
        // image loads.
        String avatar = TextUtils.isEmpty(model.ico) ? UrlApi.userLogo(model.id) : UrlApi.getIco(model.ico);
        AfImageService.bindImage(avatar, mIvAvatar, R.mipmap.image_avatar);
        mTvName.setText(model.name);
        // Only a state equal to OnlineState.online shows online. Any other value, null included,
        // shows offline.
        boolean online = String.valueOf(OnlineState.online).equals(model.state);
        mTvDiscription.setVisibility(View.VISIBLE);
        mTvDiscription.setText(online ? "[在线]" : "[离线]");
        mVwGroupMsg.setVisibility(View.GONE);
        mVwCall.setVisibility(actions && !TextUtils.isEmpty(model.tel) ? View.VISIBLE : View.GONE);
        return false;
    }
}
