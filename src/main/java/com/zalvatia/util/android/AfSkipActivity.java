package com.zalvatia.util.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * Opening other apps: the dialer, and a viewer for a file.
 */
public class AfSkipActivity {

    private AfSkipActivity() {
    }

    /** Opens the dialer with the number filled in. */
    public static void call(Context context, String phone) throws Exception {
        // ACTION_DIAL only fills in the number and the user still presses call, so no CALL_PHONE
        // permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        // Starting from a non-Activity context needs a new task, or startActivity throws.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the file in an app that views its type (from the extension). Throws when no app can.
     * The file is shared through the FileProvider "&lt;package&gt;.fileprovider" when the manifest
     * declares one, otherwise as a file:// address.
     */
    public static void openFile(Context context, File file) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String authority = context.getPackageName() + ".fileprovider";
        Uri uri;
        // Checks that the authority is declared before use, because getUriForFile fails on an
        // undeclared one.
        if (context.getPackageManager().resolveContentProvider(authority, 0) != null) {
            uri = FileProvider.getUriForFile(context, authority, file);
            // The viewer can read the content URI only through this grant.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, getMimeType(file));
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static String getMimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            // E.g. "Report.PDF" gives "pdf". MimeTypeMap keys are lower case, and a fixed locale
            // keeps the lower-casing independent of the device language.
            String ext = name.substring(dot + 1).toLowerCase(Locale.ENGLISH);
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (type != null) {
                return type;
            }
        }
        // No extension or an unknown type: any viewer may offer itself.
        return "*/*";
    }
}
