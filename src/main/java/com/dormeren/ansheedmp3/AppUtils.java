package com.dormeren.ansheedmp3;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * The app's name and colour, and its activities by index (used in share texts and analytics strings).
 */
public final class AppUtils {

    private AppUtils() {
    }

    /** The theme's primary colour. */
    public static int getThemeColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
    }

    /** The application's label; the colour plays no part in it. */
    public static String getAppName(Context context, int themeColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The index of the named activity among the app's activities, or -1 when it has none of that name. */
    public static int getActivityIndex(Context context, String className) {
        ActivityInfo[] activities = getActivities(context);
        for (int i = 0; i < activities.length; i++) {
            if (activities[i].name.equals(className)) {
                return i;
            }
        }
        return -1;
    }

    /** The label of the activity at that index, or "" for an unknown index. */
    public static String getActivityName(Context context, int index) {
        ActivityInfo[] activities = getActivities(context);
        if (index < 0 || index >= activities.length) {
            return "";
        }
        return activities[index].loadLabel(context.getPackageManager()).toString();
    }

    private static ActivityInfo[] getActivities(Context context) {
        try {
            ActivityInfo[] activities = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            return activities != null ? activities : new ActivityInfo[0];
        } catch (PackageManager.NameNotFoundException e) {
            return new ActivityInfo[0];
        }
    }
}
