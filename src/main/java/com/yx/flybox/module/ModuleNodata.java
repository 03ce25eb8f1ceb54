package com.yx.flybox.module;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvatia.activity.framework.AfPageable;
import com.zalvatia.layoutbind.AfModuleNodata;
import com.yx.flybox.R;

/**
 * Empty-state view of a list page: a description and a tap-to-reload hint, added (hidden) to the
 * page's frame (listview_frame or group_setting_frame) so the frame selector can show it.
 */
public class ModuleNodata extends AfModuleNodata {

    public ModuleNodata(AfPageable pageable) {
        // attach runs before the base constructor gets the view, so the base class receives it
        // already hidden and inside the frame. attach is static because no instance exists yet at
        // this point.
        super(attach(pageable, build(pageable.getContext())));
    }

    private static View build(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(context.getResources().getColor(R.color.colorBackgroudDark));
        // Clickable, so taps on the empty area are taken by this view and not by the list
        // underneath it in the frame.
        layout.setClickable(true);

        // the first text view: setDescription replaces its text
        TextView description = new TextView(context);
        description.setGravity(Gravity.CENTER);
        description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        description.setTextColor(context.getResources().getColor(R.color.colorTextTitle));
        description.setText("暂无数据");
        layout.addView(description, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView hint = new TextView(context);
        hint.setGravity(Gravity.CENTER);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        hint.setTextColor(context.getResources().getColor(R.color.colorTextContent));
        hint.setText("点击屏幕重新加载");
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The margin puts a gap between the description and the hint.
        lp.topMargin = context.getResources().getDimensionPixelSize(R.dimen.padding_common);
        layout.addView(hint, lp);
        return layout;
    }

    /**
     * Adds the view, gone, to the page's frame. Without a frame the view stays detached and the
     * list remains the only thing shown.
     */
    static View attach(AfPageable pageable, View view) {
        ViewGroup frame = findFrame(pageable);
        // The view is hidden before it is added, so the frame keeps showing the list until the
        // selector picks this view.
        view.setVisibility(View.GONE);
        if (frame != null) {
            frame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return view;
    }

    private static ViewGroup findFrame(AfPageable pageable) {
        // listview_frame is tried first. The first id that resolves to a ViewGroup wins, and a
        // view with that id that is not a group is skipped.
        for (int id : new int[]{R.id.listview_frame, R.id.group_setting_frame}) {
            View frame = pageable.findViewByID(id);
            if (frame instanceof ViewGroup) {
                return (ViewGroup) frame;
            }
        }
        return null;
    }
}
