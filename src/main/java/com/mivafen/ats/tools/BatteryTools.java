/*
 * Reports the charging state and charge level from the sticky ACTION_BATTERY_CHANGED broadcast,
 * read afresh on each call with no receiver kept.
 */
package com.mivafen.ats.tools;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Reads the battery from the sticky ACTION_BATTERY_CHANGED broadcast.
 */
public class BatteryTools {

    /**
     * @return "charging", "full", "unplugged" or "unknown"
     */
    public static String getBatteryState(Context context) {
        Intent battery = getBatteryIntent(context);
        // A missing intent or status extra becomes -1, which falls to "unknown".
        int status = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                return "charging";
            case BatteryManager.BATTERY_STATUS_FULL:
                return "full";
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
            // Discharging and not charging both count as unplugged.
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                return "unplugged";
            default:
                return "unknown";
        }
    }

    /**
     * @return the level in percent, or -1 when the battery is not known
     */
    public static int getBatteryCapacity(Context context) {
        Intent battery = getBatteryIntent(context);
        if (battery == null) return -1;
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // A missing level or a non-positive scale gives -1, which also avoids dividing by zero.
        if (level < 0 || scale <= 0) return -1;
        // Integer division truncates; level 57 on scale 200 gives 5700 / 200 = 28.
        return level * 100 / scale;
    }

    private static Intent getBatteryIntent(Context context) {
        // With a null receiver, registerReceiver registers nothing and just returns the last
        // sticky intent, or null.
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }
}
