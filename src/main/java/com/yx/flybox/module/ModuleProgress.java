package com.yx.flybox.module;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvatia.activity.framework.AfPageable;
import com.zalvatia.layoutbind.AfModuleProgress;
import com.yx.flybox.R;

/**
 * Loading view of a list page: a spinner and a text, added (hidden) to the page's frame
 * (listview_frame or group_setting_frame) so the frame selector can show it.
 */
public class ModuleProgress extends AfModuleProgress {

    public ModuleProgress(AfPageable pageable) {
        // Uses the same attach as ModuleNodata, so both views go hidden into the same frame. Of
        // the two, the one added later draws on top.
        super(ModuleNodata.attach(pageable, build(pageable.getContext())));
    }

    private static View build(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(context.getResources().getColor(R.color.colorBackgroudDark));
        // swallows taps so the list below is not reached while loading
        layout.setClickable(true);

        // Added before the text, so in the vertical layout the spinner sits above it.
        layout.addView(new ProgressBar(context), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // the first text view: setDescription replaces its text
        TextView text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        text.setTextColor(context.getResources().getColor(R.color.colorTextContent));
        text.setText("正在加载...");
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = context.getResources().getDimensionPixelSize(R.dimen.padding_common);
        layout.addView(text, lp);
        return layout;
    }
}
