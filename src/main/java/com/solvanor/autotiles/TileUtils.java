/*
 * Keeps per-tile usage counts in SharedPreferences, switches numbered tile service components on
 * or off through the PackageManager, and declares immutable holders for a tile's definition, its
 * two state groups and a pair of ints. The counters work together: sumStatCount adds one under the
 * key that getStatCount reads, and both build that key as TOGGLED_PREFIX plus the tile id when the
 * stat type is 1.
 */
package com.solvanor.autotiles;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class TileUtils {
    public static final TileUtils INSTANCE = new TileUtils();
    private static String TAG = "Tiles";
    static String TOGGLED_PREFIX = "stats_toggled_";
    /**
     * The only stat type that maps to a preference key; getToggleStatType exposes it to callers.
     */
    private static int TOGGLE_STAT_TYPE = 1;

    private TileUtils() {
    }

    public static int getToggleStatType() {
        return TOGGLE_STAT_TYPE;
    }

    public static int getStatCount(int tileId, int statType, SharedPreferences preferences) {
        Intrinsics.checkNotNullParameter(preferences, "preferences");
        Log.d(TAG, "getStatCount() tileId=" + tileId + ", statType=" + statType);
        String prefKey = "";
        // Example: tileId 3 with statType 1 gives the key stats_toggled_3; any other type leaves
        // the key empty, and the method returns 0 without reading.
        if (statType == TOGGLE_STAT_TYPE) {
            prefKey = TOGGLED_PREFIX + String.valueOf(tileId);
        }
        boolean hasKey = prefKey.length() > 0;
        if (hasKey) {
            // A tile that has never been counted reads as 0.
            return preferences.getInt(prefKey, 0);
        } else {
            return 0;
        }
    }

    public static void sumStatCount(int tileId, int statType, SharedPreferences preferences) {
        Intrinsics.checkNotNullParameter(preferences, "preferences");
        Log.d(TAG, "sumStatCount() tileId=" + tileId + ", statType=" + statType);
        String prefKey = "";
        SharedPreferences.Editor edit = preferences.edit();
        if (statType == TOGGLE_STAT_TYPE) {
            prefKey = TOGGLED_PREFIX + String.valueOf(tileId);
        }
        int i = 0;
        boolean hasKey = prefKey.length() > 0;
        if (hasKey) {
            i = preferences.getInt(prefKey, 0);
        }
        // If stats_toggled_3 holds 4, this stores 5; apply() updates the in-memory preferences at
        // once and writes to disk in the background.
        edit.putInt(prefKey, i + 1).apply();
    }

    /**
     * Index 2 names "com.solvanor.autotiles.services.Tile2". Class.forName throws before the
     * PackageManager is touched if that class is absent.
     */
    public static void setTileServiceEnabledSetting(final Context context, final int index, final int enabledState) throws ClassNotFoundException {
        Intrinsics.checkNotNullParameter(context, "context");
        String serviceName = "com.solvanor.autotiles.services.Tile" + index;
        Log.d(TAG, "setTileServiceEnabledSetting() iniciando con service=" + serviceName + ", index=" + index + " y newState=" + enabledState);
        // DONT_KILL_APP keeps the app process alive when the component state changes; enabledState
        // is passed through unchanged.
        context.getPackageManager()
                .setComponentEnabledSetting(new ComponentName(context.getApplicationContext(), Class.forName(serviceName)), enabledState, PackageManager.DONT_KILL_APP);
    }

    /**
     * Label, icon name and action list for one state of a tile; the list is kept by reference, so
     * later changes to it show through.
     */
    public static final class TileGroup {
        public final String label;
        public final ArrayList<ActionRegistry.TileAction> actions;
        public final String iconName;

        public TileGroup(String label, String icon, ArrayList<ActionRegistry.TileAction> actions) {
            Intrinsics.checkNotNullParameter(label, "label");
            Intrinsics.checkNotNullParameter(icon, "icon");
            Intrinsics.checkNotNullParameter(actions, "actions");
            this.label = label;
            this.iconName = icon;
            this.actions = actions;
        }
    }

    public static final class TileDefinition {
        public final boolean toggleable;
        public final int id;
        public final String name;
        public final TileGroup activeState;
        public final TileGroup inactiveState;

        /**
         * Arguments take the inactive group before the active one, the reverse of the field order;
         * a null name or group is rejected.
         */
        public TileDefinition(int id, String name, boolean toggleable, TileGroup inactiveState, TileGroup activeState) {
            Intrinsics.checkNotNullParameter(name, "name");
            Intrinsics.checkNotNullParameter(inactiveState, "inactiveState");
            Intrinsics.checkNotNullParameter(activeState, "activeState");
            this.id = id;
            this.name = name;
            this.toggleable = toggleable;
            this.inactiveState = inactiveState;
            this.activeState = activeState;
        }
    }

    /**
     * Immutable holder for two ints.
     */
    public static final class IntPair {
        public final int first;
        public final int second;

        public IntPair(int first, int second) {
            this.first = first;
            this.second = second;
        }
    }
}
