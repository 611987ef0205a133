/*
 * Stand-in for the unserved library Grant (com.anthonycr.grant): what to do once the asked
 * permissions are granted, or when one of them is denied.
 */
package com.anthonycr.grant;

public abstract class PermissionsResultAction {

    public abstract void onGranted();

    public abstract void onDenied(String permission);
}
