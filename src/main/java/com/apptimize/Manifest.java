/*
 * Reads the app's package name and version name from the package manager once, through
 * fromContext().
 */
package com.apptimize;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The host app's identity as its manifest gives it: package name and version.
 */
class Manifest {
    final String packageName;
    final String versionName;

    private Manifest(String packageName, String versionName) {
        this.packageName = packageName;
        this.versionName = versionName;
    }

    static Manifest fromContext(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return new Manifest(info.packageName, info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            return new Manifest(context.getPackageName(), null);
        }
    }
}
