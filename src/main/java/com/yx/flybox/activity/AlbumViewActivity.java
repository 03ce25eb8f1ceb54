/*
 * Shows a photo album in a swipeable pager and adds a title-bar popup menu that can share the
 * current photo or copy it into the external DCIM/screenshots folder. The overrides hand the
 * AfAlbumActivity base its layout and the title, size, detail and pager views. onMenuItemClick
 * takes the current index from mViewPager, looks up that Photo in mAdapter, and maps its Url to a
 * local cached file through AfImageCaches. That path is then either copied out or passed to
 * shareMsg, which builds a send intent and opens a chooser.
 */
package com.yx.flybox.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zalvatia.activity.albumn.AfAlbumActivity;
import com.zalvatia.activity.framework.AfViewable;
import com.zalvatia.annotation.view.BindClick;
import com.zalvatia.application.AfExceptionHandler;
import com.zalvatia.caches.AfImageCaches;
import com.zalvatia.feature.AfIntent;
import com.zalvatia.model.Photo;
import com.zalvatia.util.android.AfStatusBarCompat;
import com.zalvatia.util.java.AfDateGuid;
import com.zalvatia.util.java.AfFileUtil;
import com.zalvatia.widget.popupmenu.OnMenuItemClickListener;
import com.zalvatia.widget.popupmenu.PopupMenu;
import com.yx.flybox.R;

import java.io.File;

public class AlbumViewActivity extends AfAlbumActivity implements OnMenuItemClickListener {
	/**
	 * Menu item ids that onMenuItemClick compares against to pick the action.
	 */
	private static final int ID_SHARE = 10;
	private static final int ID_ALBUM = 11;

	@BindClick( R.id.titlebar_goback)
	public void onGoBackClick(View v) {
		finish();
	}
	@BindClick( R.id.titlebar_menu)
	public void onMenuClick(View v) {
		// The menu is built again on every tap; both items sit in group 1 with order 1.
		PopupMenu popuMenu = new PopupMenu(this, v);
		popuMenu.getMenu().add(1, ID_SHARE, 1, "分享");
        popuMenu.getMenu().add(1, ID_ALBUM, 1, "移动到相册");
		popuMenu.setOnMenuItemClickListener(this);
		popuMenu.show();
	}

	@Override
	protected void onCreate(Bundle bundle, AfIntent intent) throws Exception {
		super.onCreate(bundle, intent);
		AfStatusBarCompat.compatPadding(findViewById(com.yx.flybox.R.id.albumview_titlebar), false);
	}

	@Override
	protected int getAlbumLayoutId() {
		return com.yx.flybox.R.layout.activity_albumview;
	}

	@Override
	protected TextView getTextViewName(AfViewable viewable) {
		return (TextView) viewable.findViewByID(com.yx.flybox.R.id.albumview_title);
	}

	@Override
	protected TextView getTextViewSize(AfViewable viewable) {
		return (TextView) viewable.findViewByID(com.yx.flybox.R.id.albumview_size);
	}

	@Override
	protected TextView getTextViewDetail(AfViewable viewable) {
		return (TextView) viewable.findViewByID(com.yx.flybox.R.id.albumview_detail);
	}

	@Override
	protected ViewPager getViewPager(AfViewable viewable) {
		return (ViewPager) viewable.findViewByID(com.yx.flybox.R.id.albumview_viewpager);
	}

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == ID_ALBUM) {
            // The copy only runs when external storage is mounted; otherwise a short toast is
            // shown.
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                int index = mViewPager.getCurrentItem();
                Photo photo = mAdapter.getItemAt(index);
                // The cached local file for the photo's Url is the copy source.
                String path = AfImageCaches.getInstance().mapPath(photo.Url);
                String extDir = Environment.getExternalStorageDirectory()
                        .getPath();
                File targetDir = new File(extDir + "/DCIM/screenshots");
                if (!targetDir.exists())
                    targetDir.mkdirs();// 创建
                try {
                    String newFileName = photo.Describe;
                    // Describe is kept as the file name only if it has a dot after its first
                    // character: "cat.jpg" is kept, while "cat" or ".jpg" is replaced by a
                    // generated id without its first 6 characters, plus ".jpg".
                    if (newFileName == null || newFileName.length() == 0 || newFileName.indexOf('.') < 1) {
                        newFileName = AfDateGuid.NewID().substring(6) + ".jpg";
                    }
                    File target = new File(targetDir, newFileName);
                    AfFileUtil.copyFile(path, target.toString());
                    makeToastLong("移动成功，您可以到相册中查看了哦");
                } catch (Throwable e) {
                    makeToastLong("移动失败", e);
                }
            } else {
                makeToastShort("没有找到SD卡噢");
            }
        } else if (item.getItemId() == ID_SHARE) {
            int index = mViewPager.getCurrentItem();
            Photo photo = mAdapter.getItemAt(index);
            String path = AfImageCaches.getInstance().mapPath(photo.Url);
            shareMsg(this, "分享", "", "", path);
        }
        // Returns false for both actions and for unknown ids.
        return false;
    }
    /**
     * A null or empty imgPath sends plain text. A path to an existing file sends it as image/png
     * through EXTRA_STREAM. A path with no file behind it leaves the type unset.
     */
    public static void shareMsg(Context context, String activityTitle, String msgTitle, String msgText, String imgPath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (imgPath == null || imgPath.equals("")) {
            intent.setType("text/plain"); // 纯文本
        }else{
            File f = new File(imgPath);
            if (f != null && f.exists() && f.isFile()) {
                intent.setType("image/png");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
            }
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
        intent.putExtra(Intent.EXTRA_TEXT, msgText);
        // NEW_TASK lets this static helper start the chooser from any Context, not only from an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A failure to start the chooser goes to AfExceptionHandler with a message instead of
        // being thrown.
        try {
            context.startActivity(Intent.createChooser(intent, activityTitle));
        } catch (Throwable e) {
            AfExceptionHandler.handle(e, "调用分享失败");
        }
    }
}
