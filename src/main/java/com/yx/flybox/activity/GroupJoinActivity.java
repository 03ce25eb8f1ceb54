/*
 * Lists the groups the server returns for the logged-in user in a selectable list and lets the
 * user join one. The list loads once with no paging, and each row shows the name with its member
 * count, an optional description and an avatar. The title-bar button takes the first selected
 * group and runs GroupApi.join in a background task. On success it returns that group under
 * EXTRA_RESULT and closes the screen; otherwise it shows an error toast.
 */
package com.yx.flybox.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvatia.activity.AfListViewActivity;
import com.zalvatia.activity.framework.AfPageable;
import com.zalvatia.activity.framework.AfView;
import com.zalvatia.adapter.AfListAdapter;
import com.zalvatia.annotation.view.BindView;
import com.zalvatia.bean.Page;
import com.zalvatia.feature.AfDensity;
import com.zalvatia.feature.AfIntent;
import com.zalvatia.network.AfImageService;
import com.zalvatia.thread.AfDataTask;
import com.zalvatia.util.java.AfCollections;
import com.zalvatia.util.java.AfStringUtil;
import com.zalvatia.view.AfMultiListView;
import com.zalvatia.view.AfRefreshAbsListView;
import com.zalvatia.view.multichoice.AfMultiChoiceAdapter;
import com.zalvatia.view.multichoice.AfMultiChoiceItem;
import com.yx.flybox.R;
import com.yx.flybox.annotation.BindTitle;
import com.yx.flybox.api.UrlApi;
import com.yx.flybox.api.imhttp.GroupApi;
import com.yx.flybox.framework.pager.AbListViewActivity;
import com.yx.flybox.model.Group;

import java.util.List;

/**
 * 申请加入群聊 界面
 */
@BindTitle(R.string.activity_group_jonin)
public class GroupJoinActivity extends AbListViewActivity<Group> {

    /**
     * Assigned in newAdapter and read by the title-bar click handler, so the button relies on the
     * list adapter having been built first.
     */
    private AfMultiChoiceAdapter<Group> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState, AfIntent intent) throws Exception {
        super.onCreate(savedInstanceState, intent);
        mTitlebar.setCustomFunction("加入");
        mTitlebar.setOnCustomListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only groups.get(0) is joined, and the adapter is put in single selection with
                // setSingle(true); an empty selection only shows a prompt toast.
                List<Group> groups = mAdapter.peekSelectedItems();
                if (AfCollections.isEmpty(groups)) {
                    makeToastLong("请选择要加入的讨论组");
                } else {
                    postDataTask(groups.get(0), new AfDataTask.AbDataTaskHandler<Group>() {
                        @Override
                        public void onTaskBackground(Group group) throws Exception {
                            GroupApi.join(group.id);
                        }

                        @Override
                        public boolean onTaskHandle(Group group, AfDataTask task) {
                            // isFinish() picks the path: on success the joined group goes back to
                            // the caller as EXTRA_RESULT and the screen closes, otherwise
                            // makeErrorToast builds the toast with the join-failed text as its
                            // fallback.
                            if (isFinish()) {
                                setResultOk("EXTRA_RESULT", group);
                                getActivity().finish();
                            } else {
                                makeToastLong(makeErrorToast("加入失败"));
                            }
                            return false;
                        }
                    });
                }
            }
        });
    }

    @Override
    protected AfRefreshAbsListView<? extends AbsListView> newAfListView(AfPageable pageable) {
        // The cast requires findListView to return a ListView for this layout, or a
        // ClassCastException is thrown here.
        return new AfMultiListView((ListView) findListView(pageable));
    }

    @Override
    protected List<Group> onTaskListByPage(Page page, int task) throws Exception {
        // The page argument is ignored: every call returns the full group list queried by the
        // current user's id, which is why setMoreShow returns false and no more pages are offered.
        return GroupApi.query(mLoginUser.user.id);
    }

    @Override
    protected boolean setMoreShow(AfListViewActivity<Group>.AbListViewTask task, List<Group> ltdata) {
        return false;
    }

    @Override
    protected AfListAdapter<Group> newAdapter(Context context, List<Group> ltdata) {
        // The initializer block starts multi-choice mode and turns on single selection as soon as
        // the adapter is created, before any row is bound.
        mAdapter = new AfMultiChoiceAdapter<Group>(context, ltdata) {
            {
                beginMultiChoice();
                setSingle(true);
            }

            @Override
            protected AfMultiChoiceItem<Group> getMultiChoiceItem(Group data) {
                return new AfMultiChoiceItem<Group>(R.layout.listitem_group) {

                    @BindView(R.id.group_title)
                    TextView mTvTitle;
                    @BindView(R.id.group_avatar)
                    ImageView mIvAvatar;
                    @BindView(R.id.group_discription)
                    TextView mTvDiscription;

                    @Override
                    public void onHandle(AfView view) {
                        super.onHandle(view);
                        //设置 样式
                        mSelectDisplay = View.VISIBLE;
                        // The cast assumes the check box sits inside a LinearLayout in
                        // listitem_group; another parent type would throw ClassCastException. The
                        // box is sized 15 dp square, gets the common padding as its right margin,
                        // and has a transparent button drawable so the selector_list_select
                        // background is what is drawn.
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mMultiChoiceCheckBox.getLayoutParams();
                        params.width = AfDensity.dip2px(GroupJoinActivity.this.getActivity(), 15);
                        params.height = AfDensity.dip2px(GroupJoinActivity.this.getActivity(), 15);
                        params.rightMargin = (int) GroupJoinActivity.this.getResources().getDimension(R.dimen.padding_common);
                        mMultiChoiceCheckBox.setLayoutParams(params);
                        mMultiChoiceCheckBox.setButtonDrawable(R.color.transparent);
                        mMultiChoiceCheckBox.setBackgroundResource(R.drawable.selector_list_select);
                    }

                    @Override
                    protected boolean onBinding(Group model, int index, SelectStatus status) {
                        // For example name "Design" with memberCount 12 shows "Design (12人)". The
                        // avatar below uses model.ico when it is non-empty, otherwise the logo URL
                        // built from the group id, with image_avatar as the placeholder.
                        mTvTitle.setText(model.name + " (" + model.memberCount + "人)");
                        // An empty description sets the view to GONE so it takes no space, and
                        // rows that have one set it back to VISIBLE, because row views can be
                        // reused for other groups.
                        if (AfStringUtil.isNotEmpty(model.desc)) {
                            mTvDiscription.setText(model.desc);
                            mTvDiscription.setVisibility(View.VISIBLE);
                        } else {
                            mTvDiscription.setVisibility(View.GONE);
                        }
                        //头像
                        AfImageService.bindImage(TextUtils.isEmpty(model.ico) ? UrlApi.groupLogo(model.id) : model.ico, mIvAvatar, R.mipmap.image_avatar);
                        return false;
                    }
                };
            }

            @Override
            public boolean closeMultiChoice() {
                // Returns false without calling the adapter's own version, so the choice mode
                // begun in the initializer is not closed through this call.
                return false;
            }
        };
        return mAdapter;
    }
}
