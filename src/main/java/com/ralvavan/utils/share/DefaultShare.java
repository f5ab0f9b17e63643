package com.ralvavan.utils.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Shares a text (with a subject, recipients and an attachment) through the system's send intent:
 * with the first added service whose app is installed, else through the system chooser.
 */
public class DefaultShare {

    private final Activity _activity;
    private final List<ShareServiceFactory.ShareServiceEnum> _services = new ArrayList<ShareServiceFactory.ShareServiceEnum>();

    public DefaultShare(Activity activity) {
        _activity = activity;
    }

    public void addShareService(ShareServiceFactory.ShareServiceEnum service) {
        _services.add(service);
    }

    /**
     * @param recipients   e-mail addresses, or null
     * @param attachment   a file to attach, or null
     * @param chooserTitle the title of the system chooser, or null
     */
    public void post(CharSequence text, String subject, String[] recipients, Uri attachment, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // With an attachment the type is generic, so apps that take any file are offered.
        intent.setType(attachment != null ? "application/octet-stream" : "text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (recipients != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        }
        if (attachment != null) {
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
            // Lets the receiving app read the attachment's content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // Services are tried in the order they were added. The first installed one gets the intent
        // directly, with no chooser.
        for (ShareServiceFactory.ShareServiceEnum service : _services) {
            if (isInstalled(service.getPackageName())) {
                intent.setPackage(service.getPackageName());
                _activity.startActivity(intent);
                return;
            }
        }
        // Reached when no service was added or none is installed. The chooser title may be null.
        _activity.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    private boolean isInstalled(String packageName) {
        try {
            // Flags 0: only whether the package exists is asked.
            _activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
