/*
 * Stand-in for the unserved library Grant (com.anthonycr.grant): checks permissions with
 * ContextCompat, asks for the missing ones with ActivityCompat, and calls the action's onGranted
 * or onDenied, at once when nothing is missing, otherwise when the activity passes the answer on
 * through notifyPermissionsChange.
 */
package com.anthonycr.grant;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PermissionsManager {

    private static final int REQUEST_PERMISSIONS = 0x4752;
    private static PermissionsManager instance;

    /** Actions still waiting, each with the permissions that it waits for. */
    private final Map<PermissionsResultAction, List<String>> pending = new HashMap<>();

    public static synchronized PermissionsManager getInstance() {
        if (instance == null) {
            instance = new PermissionsManager();
        }
        return instance;
    }

    public synchronized void requestPermissionsIfNecessaryForResult(
            Activity activity, String[] permissions, PermissionsResultAction action) {
        List<String> missing = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }
        if (missing.isEmpty()) {
            action.onGranted();
            return;
        }
        pending.put(action, missing);
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
    }

    /** The answer to a permission request, as onRequestPermissionsResult receives it. */
    public void notifyPermissionsChange(String[] permissions, int[] results) {
        Map<PermissionsResultAction, String> done = new LinkedHashMap<>();
        synchronized (this) {
            Iterator<Map.Entry<PermissionsResultAction, List<String>>> it = pending.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<PermissionsResultAction, List<String>> entry = it.next();
                List<String> waiting = entry.getValue();
                String denied = null;
                for (int i = 0; i < permissions.length && i < results.length && denied == null; i++) {
                    if (waiting.remove(permissions[i]) && results[i] != PackageManager.PERMISSION_GRANTED) {
                        denied = permissions[i];
                    }
                }
                if (denied != null || waiting.isEmpty()) {
                    it.remove();
                    done.put(entry.getKey(), denied);
                }
            }
        }
        // Called outside the loop: an action may ask again.
        for (Map.Entry<PermissionsResultAction, String> entry : done.entrySet()) {
            if (entry.getValue() == null) {
                entry.getKey().onGranted();
            } else {
                entry.getKey().onDenied(entry.getValue());
            }
        }
    }
}
