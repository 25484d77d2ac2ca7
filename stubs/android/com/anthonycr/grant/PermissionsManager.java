// Stand-in for Grant's PermissionsManager (no registry serves that library): asks the user for
// the permissions of the app's manifest that are not granted yet.
package com.anthonycr.grant;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class PermissionsManager {
    private static final PermissionsManager INSTANCE = new PermissionsManager();

    public static PermissionsManager getInstance() {
        return INSTANCE;
    }

    public void requestAllManifestPermissionsIfNecessary(Activity activity, PermissionsResultAction action) {
        List<String> missing = new ArrayList<>();
        try {
            String[] requested = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            for (String permission : requested == null ? new String[0] : requested) {
                if (Build.VERSION.SDK_INT >= 23 && activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            action.onDenied(activity.getPackageName());
            return;
        }
        if (missing.isEmpty()) {
            action.onGranted();
        } else {
            // With permissions missing, this stub asks but never calls the action; Grant keeps the
            // action and reports the user's answer to it.
            activity.requestPermissions(missing.toArray(new String[0]), 1);
        }
    }
}
