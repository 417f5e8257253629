// Stand-in for the runtime-permission helper library com.nabinbhandari.android.permissions, which no registry here serves.
package com.nabinbhandari.android.permissions;

import android.content.Context;

import java.util.ArrayList;

/**
 * What the caller does with the answer of Permissions.check.
 */
public abstract class PermissionHandler {

    public abstract void onGranted();

    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
    }
}
