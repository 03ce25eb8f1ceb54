/*
 * Bottom option sheet offering image, video and document choices: onCreate animates the sheet in
 * and dismisses on any touch that reaches the root view, and a tapped option passes its view id to
 * the registered listener before the dialog closes.
 */
package com.yx.flybox.dialog;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.zalvatia.annotation.view.BindClick;
import com.zalvatia.annotation.view.BindLayout;
import com.zalvatia.annotation.view.BindView;
import com.zalvatia.feature.AfBundle;
import com.yx.flybox.R;
import com.yx.flybox.framework.pager.AbDialog;

/**
 * 快捷操作选择窗
 */
@BindLayout(R.layout.dialog_quick_option)
public class QuickOptionDialog extends AbDialog implements View.OnClickListener {

    @BindView(R.id.quick_container)
    private View mLayout;

    private OnQuickOptionformClick mListener;

    @Override
    protected void onCreate(AfBundle bundle) throws Exception {
        super.onCreate(bundle);
        // Returning true consumes the event; touches outside the option buttons, which handle
        // their own clicks, fall through here and close the dialog.
        mRootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                QuickOptionDialog.this.dismiss();
                return true;
            }
        });
        mRootView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in));
        mLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.in_bottom));
    }

    public QuickOptionDialog(Context context) {
        super(context, R.style.AppTheme_Dialog_Quick);
    }

    public void setClickListener(OnQuickOptionformClick listener) {
        this.mListener = listener;
    }

    @BindClick({R.id.quick_image, R.id.quick_video, R.id.quick_docment})
    @Override
    public void onClick(View v) {
        // A missing listener is tolerated; the dialog closes either way.
        if (mListener != null) {
            mListener.onQuickOptionClick(v.getId());
        }
        dismiss();
    }

    public interface OnQuickOptionformClick {
        /**
         * id is one of quick_image, quick_video or quick_docment.
         */
        void onQuickOptionClick(int id);
    }
}
