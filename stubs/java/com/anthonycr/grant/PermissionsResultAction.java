/*
 * Stand-in for PermissionsResultAction of the com.anthonycr.grant permissions library, which is
 * not served here. Callers subclass it to hear whether the permissions they asked for were
 * granted.
 */
package com.anthonycr.grant;

public abstract class PermissionsResultAction {

    /** Every asked permission is granted. */
    public abstract void onGranted();

    /** The given permission was refused. */
    public abstract void onDenied(String permission);
}
