// Stand-in for the runtime-permission helper library com.nabinbhandari.android.permissions, which no registry here serves.
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

/**
 * Checks the permissions the app asks for: the handler hears onGranted when all of them are
 * granted, else onDenied with those that are not.
 */
public class Permissions {

    /**
     * Unlike the library, this check never prompts the user or shows a dialog, and the rationale
     * and options are ignored. Denied permissions are reported at once.
     */
    public static void check(Context context, String[] permissions, String rationale, Options options,
                             PermissionHandler handler) {
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                denied.add(permission);
        }
        if (denied.isEmpty()) handler.onGranted();
        else handler.onDenied(context, denied);
    }

    /**
     * Titles of the dialogs the library would show around the system prompt.
     */
    public static class Options {
        String rationaleDialogTitle;
        String settingsDialogTitle;

        public Options setRationaleDialogTitle(String title) {
            rationaleDialogTitle = title;
            return this;
        }

        public Options setSettingsDialogTitle(String title) {
            settingsDialogTitle = title;
            return this;
        }
    }
}
