package com.yx.flybox.module;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvatia.activity.framework.AfPageable;
import com.zalvatia.widget.popupmenu.OnMenuItemClickListener;
import com.zalvatia.widget.popupmenu.PopupMenu;
import com.yx.flybox.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The title bar of a screen (layout module_titlebar, included into the screen's layout): a go-back
 * button, the title, a text button on the right (custom function) and an image button for the
 * menu / add / ok functions. A page without the bar gets an invalid module whose calls do nothing.
 */
public class ModuleTitlebar implements View.OnClickListener {

    /**
     * Codes for setFunction. Only 1, 10 and 11 show the image button; any other code, 0 included,
     * hides it.
     */
    public static final int FUNCTION_NONE = 0;
    public static final int FUNCTION_MENU = 1;
    public static final int FUNCTION_ADD = 10;
    public static final int FUNCTION_OK = 11;

    private AfPageable mPageable;
    private Context mContext;
    private View mRootView;
    private View mBtGoBack;
    private TextView mTvTitle;
    private TextView mTvRight;
    private ImageView mIvFunction;

    private int mFunction = FUNCTION_NONE;
    /**
     * Parallel lists: title i belongs to id i. putMenu is their only writer, so they always have
     * the same length. Items are never removed.
     */
    private final List<String> mltMenuTitle = new ArrayList<>();
    private final List<Integer> mltMenuId = new ArrayList<>();
    private OnMenuItemClickListener mOnMenuItemListener;
    private View.OnClickListener mOnAddListener;
    private View.OnClickListener mOnOkListener;

    /** The bar inside a page (activity or fragment). */
    public ModuleTitlebar(AfPageable pageable) {
        mPageable = pageable;
        mContext = pageable.getContext();
        // If the page has no module_titlebar view, initView keeps every field null and the module
        // is invalid.
        initView(pageable.findViewByID(R.id.module_titlebar));
    }

    /** The bar inside a view tree (the view itself or one of its descendants). */
    public ModuleTitlebar(View view) {
        mContext = view.getContext();
        // Accepts either the bar itself or any ancestor of it.
        initView(view.getId() == R.id.module_titlebar ? view : view.findViewById(R.id.module_titlebar));
    }

    private void initView(View root) {
        // With no bar, every field stays null and each public method does nothing. getTitle
        // returns an empty string in that case.
        if (root == null) {
            return;
        }
        mRootView = root;
        mBtGoBack = root.findViewById(R.id.titlebar_goback);
        mTvTitle = (TextView) root.findViewById(R.id.titlebar_title);
        mTvRight = (TextView) root.findViewById(R.id.titlebar_right_txt);
        mIvFunction = (ImageView) root.findViewById(R.id.titlebar_menu);
        // Each child may be absent from a layout. A missing child is simply not wired.
        if (mBtGoBack != null) {
            mBtGoBack.setOnClickListener(this);
        }
        if (mIvFunction != null) {
            mIvFunction.setOnClickListener(this);
        }
    }

    /** Whether the page has the bar. */
    public boolean isValid() {
        return mRootView != null;
    }

    public void setTitle(String title) {
        if (mTvTitle != null) {
            mTvTitle.setText(title);
        }
    }

    public void setTitle(int titleId) {
        if (mTvTitle != null) {
            mTvTitle.setText(titleId);
        }
    }

    public String getTitle() {
        return mTvTitle == null ? "" : mTvTitle.getText().toString();
    }

    public void hideLeftButton() {
        if (mBtGoBack != null) {
            mBtGoBack.setVisibility(View.GONE);
        }
    }

    /** Hides the whole bar. */
    public void hide() {
        if (mRootView != null) {
            mRootView.setVisibility(View.GONE);
        }
    }

    /** Shows the right text button with this text. */
    public void setCustomFunction(String text) {
        if (mTvRight != null) {
            mTvRight.setText(text);
            mTvRight.setVisibility(View.VISIBLE);
        }
    }

    /** The right text button's listener; it receives the view with id getRightTxtId(). */
    public void setOnCustomListener(View.OnClickListener listener) {
        if (mTvRight != null) {
            mTvRight.setOnClickListener(listener);
        }
    }

    /**
     * Shows the image button for a function: 1 menu (the putMenu items, see setOnMenuItemListener),
     * 10 add (setOnAddListener), 11 ok (setOnOkListener); any other code hides it.
     */
    public void setFunction(int function) {
        // Stored before the null check. Without an image button an unknown code is kept as given;
        // with one, it is reset to FUNCTION_NONE below.
        mFunction = function;
        if (mIvFunction == null) {
            return;
        }
        switch (function) {
            case FUNCTION_MENU:
                mIvFunction.setImageResource(android.R.drawable.ic_menu_more);
                break;
            case FUNCTION_ADD:
                mIvFunction.setImageResource(R.mipmap.icon_titlebar_add);
                break;
            case FUNCTION_OK:
                mIvFunction.setImageResource(R.mipmap.icon_list_selected);
                break;
            default:
                // Reset, so a click on the now hidden button does nothing.
                mFunction = FUNCTION_NONE;
                mIvFunction.setVisibility(View.GONE);
                return;
        }
        mIvFunction.setVisibility(View.VISIBLE);
    }

    /** Adds an item to the menu function; id is the MenuItem's item id. */
    public void putMenu(String title, int id) {
        mltMenuTitle.add(title);
        mltMenuId.add(id);
    }

    /**
     * The listener is read only when the menu opens, so it may be set before or after putMenu and
     * setFunction.
     */
    public void setOnMenuItemListener(OnMenuItemClickListener listener) {
        mOnMenuItemListener = listener;
    }

    public void setOnAddListener(View.OnClickListener listener) {
        mOnAddListener = listener;
    }

    public void setOnOkListener(View.OnClickListener listener) {
        mOnOkListener = listener;
    }

    public int getTitleTextId() {
        return R.id.titlebar_title;
    }

    /** The id of the right text button (custom function). */
    public int getRightTxtId() {
        return R.id.titlebar_right_txt;
    }

    /** The id of the image button (ImageView) that setFunction shows. */
    public int getRightImgId() {
        return R.id.titlebar_menu;
    }

    public int getBtGoBackId() {
        return R.id.titlebar_goback;
    }

    @Override
    public void onClick(View v) {
        if (v == mBtGoBack) {
            // Prefers the page's activity. The view constructor has no page, so the context is
            // finished only when it is an Activity; otherwise the button does nothing.
            Activity activity = mPageable != null ? mPageable.getActivity()
                    : mContext instanceof Activity ? (Activity) mContext : null;
            if (activity != null) {
                activity.finish();
            }
        } else if (v == mIvFunction) {
            // Add and ok need their listener. Without it, the tap is ignored.
            if (mFunction == FUNCTION_MENU) {
                showMenu(v);
            } else if (mFunction == FUNCTION_ADD && mOnAddListener != null) {
                mOnAddListener.onClick(v);
            } else if (mFunction == FUNCTION_OK && mOnOkListener != null) {
                mOnOkListener.onClick(v);
            }
        }
    }

    private void showMenu(View anchor) {
        // A new popup is built on every tap, so items put after setFunction still appear.
        PopupMenu popup = new PopupMenu(anchor.getContext(), anchor);
        Menu menu = popup.getMenu();
        for (int i = 0; i < mltMenuTitle.size(); i++) {
            // i is also the order argument, so the items appear in the order they were put.
            menu.add(Menu.NONE, mltMenuId.get(i), i, mltMenuTitle.get(i));
        }
        popup.setOnMenuItemClickListener(mOnMenuItemListener);
        popup.show();
    }
}
