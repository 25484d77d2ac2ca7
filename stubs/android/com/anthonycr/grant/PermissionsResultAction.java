// Stand-in for Grant's PermissionsResultAction (no registry serves that library): the callback
// handed to PermissionsManager.
package com.anthonycr.grant;

public abstract class PermissionsResultAction {
    public abstract void onGranted();

    public abstract void onDenied(String permission);
}
