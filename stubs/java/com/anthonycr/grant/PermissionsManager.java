/*
 * Stand-in for PermissionsManager of the com.anthonycr.grant permissions library, which is not
 * served here. It asks for runtime permissions and answers through a PermissionsResultAction:
 * at once when everything is already granted, otherwise once the hosting activity passes the
 * system's answer on from onRequestPermissionsResult to notifyPermissionsChange.
 */
package com.anthonycr.grant;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionsManager {

    private static final int REQUEST_CODE = 1;
    private static PermissionsManager instance;

    /** The action waiting for the system's answer, and the permissions it asked for. */
    private PermissionsResultAction pendingAction;
    private String[] pendingPermissions;

    public static synchronized PermissionsManager getInstance() {
        if (instance == null) {
            instance = new PermissionsManager();
        }
        return instance;
    }

    public synchronized void requestPermissionsIfNecessaryForResult(Activity activity,
            String[] permissions, PermissionsResultAction action) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            if (action != null) {
                action.onGranted();
            }
            return;
        }
        pendingAction = action;
        pendingPermissions = missing.toArray(new String[0]);
        ActivityCompat.requestPermissions(activity, pendingPermissions, REQUEST_CODE);
    }

    /**
     * Passes the system's answer to the waiting action: onGranted when every permission was
     * granted, else onDenied with the first refused one. An empty answer (the request was
     * interrupted) counts as refused.
     */
    public synchronized void notifyPermissionsChange(String[] permissions, int[] results) {
        PermissionsResultAction action = pendingAction;
        String[] asked = pendingPermissions;
        pendingAction = null;
        pendingPermissions = null;
        if (action == null) {
            return;
        }
        if (permissions == null || results == null || results.length == 0) {
            action.onDenied(asked != null && asked.length > 0 ? asked[0] : null);
            return;
        }
        for (int i = 0; i < results.length && i < permissions.length; i++) {
            if (results[i] != PackageManager.PERMISSION_GRANTED) {
                action.onDenied(permissions[i]);
                return;
            }
        }
        action.onGranted();
    }
}
