/*
 * Looks up the installed versionCode of a package through PackageManager; a package that is not
 * installed gives 0 instead of an exception.
 */
package com.solvenex.dandelion.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInfoUtils {

    /** 已安装应用的 versionCode */
    public static int getAppVersionCode(String packageName, Context context) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
