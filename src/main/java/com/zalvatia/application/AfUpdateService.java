package com.zalvatia.application;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvatia.activity.framework.AfActivity;
import com.zalvatia.thread.AfHandlerTask;

/**
 * Checks for a newer version of the app. AfApplication calls checkUpdate() when the main activity
 * first appears; the app says where the version comes from in infoFromService. A newer version is
 * offered in a dialog on the current activity, and accepting it opens the download address.
 */
public abstract class AfUpdateService {

    protected Context mContext;

    public AfUpdateService(Context context) {
        mContext = context;
    }

    /** The newest version known to the server, given the running one (on a worker thread). */
    public abstract ServiceVersionInfo infoFromService(String oldversion) throws Exception;

    /** Asks infoFromService in the background and offers the update if it is newer. */
    public void checkUpdate() {
        // The running version is read on this thread; the server query runs in the task.
        AfApplication.postTask(new CheckUpdateTask(AfApplication.getVersion()));
    }

    /** True when the server's version is greater than the running one and can be downloaded. */
    protected boolean isNewVersion(ServiceVersionInfo info, String current) {
        // Both a version and an address are required; an equal or older version is never offered.
        return info != null && !TextUtils.isEmpty(info.serviceVersion)
                && !TextUtils.isEmpty(info.downloadUrl)
                && compareVersion(info.serviceVersion, current) > 0;
    }

    /** Offers the update on the current activity. */
    protected void onNewVersion(final ServiceVersionInfo info) {
        AfActivity activity = AfApplication.getApp().getCurActivity();
        // With no live activity to show the dialog on, the offer is dropped for this check.
        if (activity == null || activity.isRecycled()) {
            return;
        }
        // Shows "" instead of null when there is no description.
        String message = TextUtils.isEmpty(info.updateDscribe) ? "" : info.updateDscribe;
        activity.doShowDialog("发现新版本 " + info.serviceVersion, message,
                "以后再说", null, "立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onDownload(info);
                    }
                });
    }

    /** Opens the download address (the system hands it to a browser or a download app). */
    protected void onDownload(ServiceVersionInfo info) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // mContext need not be an activity, hence NEW_TASK.
            mContext.startActivity(intent);
        } catch (Exception e) {
            AfExceptionHandler.handle(e, "AfUpdateService.onDownload");
        }
    }

    /** Compares dotted versions number by number ("1.10" > "1.9"); other text by equality. */
    static int compareVersion(String a, String b) {
        // An empty running version is older than any non-empty one; two empty versions are equal.
        if (b == null || b.length() == 0) {
            return a == null || a.length() == 0 ? 0 : 1;
        }
        // Splits on non-digits: "v1.10-beta" gives ["", "1", "10"], and the leading empty part
        // reads as 0.
        String[] pa = a.trim().split("[^0-9]+");
        String[] pb = b.trim().split("[^0-9]+");
        try {
            for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
                // Missing or empty parts count as 0, so "1.2" equals "1.2.0".
                long va = i < pa.length && pa[i].length() > 0 ? Long.parseLong(pa[i]) : 0;
                long vb = i < pb.length && pb[i].length() > 0 ? Long.parseLong(pb[i]) : 0;
                if (va != vb) {
                    return va > vb ? 1 : -1;
                }
            }
            return 0;
        } catch (NumberFormatException e) {
            // A part too large for a long: identical text compares equal, and anything else counts
            // as newer.
            return a.equals(b) ? 0 : 1;
        }
    }

    private class CheckUpdateTask extends AfHandlerTask {

        private final String mCurrent;
        private ServiceVersionInfo mInfo;

        CheckUpdateTask(String current) {
            mCurrent = current;
        }

        @Override
        protected void onWorking() throws Exception {
            // Runs on a worker thread.
            mInfo = infoFromService(mCurrent);
        }

        @Override
        protected boolean onHandle() {
            // Only a finished query that reports a newer version leads to an offer.
            if (isFinish() && isNewVersion(mInfo, mCurrent)) {
                onNewVersion(mInfo);
                return true;
            }
            return false;
        }
    }

    /** What the server says about the newest version. */
    public static class ServiceVersionInfo {
        public String updateDscribe;
        public String serviceVersion;
        public String downloadUrl;
    }
}
