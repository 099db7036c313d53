/*
 * Holds the app's fixed values as static fields, each with a static getter: numeric codes and
 * counts, key and state strings, four vibration timing arrays, a key string, a byte array, the
 * full package name and limits on tiles and on actions per state. A static block creates INSTANCE
 * and fills the four final arrays, and every other field takes its value from its own initializer.
 * Public fields can also be read, or assigned, directly instead of through their getters.
 */
package com.solvanor.autotiles;

public final class AppConstants {
	private AppConstants() {}
	public static final AppConstants INSTANCE;


	// Vibration rhythms
	static {
		// Static initializers run in textual order, so this block runs before the field
		// initializers written below it, and code placed here would still see 0 or null in fields
		// such as createTileRequestCode. The four final arrays have no initializers, so this is
		// the only place each one can be assigned, exactly once.
		INSTANCE = new AppConstants();
		// Every pattern starts with 0. This one has 4 entries summing to 600, mediumPattern has 4
		// summing to 1200, longPattern has 8 summing to 1800 and complexPattern has 12 summing to
		// 2050.
		shortPattern = new long[] { 0, 250, 100, 250 };
		mediumPattern = new long[] { 0, 500, 200, 500 };
		longPattern = new long[] { 0, 150, 100, 300,
				100, 450, 100, 600 };
		complexPattern = new long[] { 0, 300, 50, 150,
				200, 500, 100, 150, 50, 200,
				250, 100 };
	}
	// Main application values
	public static final int getCreateTileRequestCode() {
		return createTileRequestCode;
	}
	/**
	 * Nothing in this class writes these fields after initialization, so each getter returns the
	 * value written here. The public ones are also read directly, as fields, from Kotlin.
	 */
	private static int createTileRequestCode = 1;
	/**
	 * The values 1 and 80 differ, so code that compares against both getters can tell the two
	 * cases apart, and giving them equal values would merge those cases.
	 */
	public static final int getEditTileRequestCode() {
		return editTileRequestCode;
	}
	private static int editTileRequestCode = 80;
	public static final int getRetryCount() {
		return retryCount;
	}
	private static int retryCount = 2;
	public static final int getBufferSize() {
		return bufferSize;
	}
	private static int bufferSize = 256;
	/**
	 * limit is 257, one more than the 256 of bufferSize.
	 */
	public static final int getLimit() {
		return limit;
	}
	private static int limit = 257;
	public static final int getLevel() {
		return level;
	}
	private static int level = 2;
	public static final long getDelay() {
		return delay;
	}
	private static long delay = 300L;
	public static final String getTourShownAddFirstTile() {
		return tourShownAddFirstTile;
	}
	private static String tourShownAddFirstTile = "tour_shown_add_first_tile";
	public static final String getTourShownCreatorActivity() {
		return tourShownCreatorActivity;
	}
	private static String tourShownCreatorActivity =
			"tour_shown_creator_activity";
	public static final String getTourFirstActionAdded() {
		return tourFirstActionAdded;
	}
	public static String tourFirstActionAdded = "tour_first_action_added";
	public static final String getTourFirstTileAdded() {
		return tourFirstTileAdded;
	}
	private static String tourFirstTileAdded = "tour_first_tile_added";
	public static final String getResultKey() {
		return resultKey;
	}
	public static String resultKey = "result";
	public static final String getPositionKey() {
		return positionKey;
	}
	private static String positionKey = "position";
	public static final String getKeepTileConfigurationKey() {
		return keepTileConfigurationKey;
	}
	private static String keepTileConfigurationKey =
			"keep_tile_configuration";
	public static final String getSystemCheckKey() {
		return systemCheckKey;
	}
	private static String systemCheckKey = "system_check";
	public static final String getTimeKey() {
		return timeKey;
	}
	public static String timeKey = "time";
	public static final String getTileDataKey() {
		return tileDataKey;
	}
	private static String tileDataKey = "tile_data";
	public static final String getItemIdKey() {
		return itemIdKey;
	}
	/**
	 * itemIdKey and itemIdFieldKey hold the same text "item_id", so used as keys they address one
	 * entry, while itemIdLegacyKey differs by the missing underscore.
	 */
	public static String itemIdKey = "item_id";
	public static final String getTileNameKey() {
		return tileNameKey;
	}
	public static String tileNameKey = "tile_name";
	public static final String getAutoCollapseKey() {
		return autoCollapseKey;
	}
	public static String autoCollapseKey = "auto_collapse";
	public static final String getActiveState() {
		return activeState;
	}
	/**
	 * Public, non-final fields like this one can be reassigned from any class, and the getter
	 * returns whatever the field holds at call time.
	 */
	public static String activeState = "active";
	public static final String getInactiveState() {
		return inactiveState;
	}
	public static String inactiveState = "inactive";
	public static final String getStateLabelKey() {
		return stateLabelKey;
	}
	public static String stateLabelKey = "state_label";
	public static final String getStateIconKey() {
		return stateIconKey;
	}
	public static String stateIconKey = "state_icon";
	public static final String getActionsKey() {
		return actionsKey;
	}
	public static String actionsKey = "actions";
	public static final String getItemIdFieldKey() {
		return itemIdFieldKey;
	}
	public static String itemIdFieldKey = "item_id";
	public static final String getActionIdKey() {
		return actionIdKey;
	}
	public static String actionIdKey = "action_id";
	public static final String getConfigKey() {
		return configKey;
	}
	public static String configKey = "config";
	public static final String getLabelKey() {
		return labelKey;
	}
	public static String labelKey = "label";
	public static final String getValueKey() {
		return valueKey;
	}
	public static String valueKey = "value";
	public static final String getMessageKey() {
		return messageKey;
	}
	public static String messageKey = "message";
	public static final String getHoursKey() {
		return hoursKey;
	}
	public static String hoursKey = "hours";
	public static final String getMinutesKey() {
		return minutesKey;
	}
	public static String minutesKey = "minutes";
	public static final String getSecondsKey() {
		return secondsKey;
	}
	public static String secondsKey = "seconds";
	public static final String getClassKey() {
		return classKey;
	}
	public static String classKey = "class";
	public static final String getItemIdLegacyKey() {
		return itemIdLegacyKey;
	}
	public static String itemIdLegacyKey = "itemid";
	public static final String getTileIndexKey() {
		return tileIndexKey;
	}
	public static String tileIndexKey = "tile_index";
	/**
	 * Returns the shared array, not a copy, because final fixes only the reference. A caller that
	 * writes into it changes the pattern for every later reader, and the same holds for the other
	 * pattern getters and the public array fields.
	 */
	public static final long[] getShortPattern() {
		return shortPattern;
	}
	public static final long[] shortPattern;
	public static final long[] getMediumPattern() {
		return mediumPattern;
	}
	public static final long[] mediumPattern;
	public static final long[] getLongPattern() {
		return longPattern;
	}
	public static final long[] longPattern;
	public static final long[] getComplexPattern() {
		return complexPattern;
	}
	public static final long[] complexPattern;
	public static final String getPublicKey() {
		return publicKey;
	}
	private static String publicKey = "BASE64_PUBLIC_KEY_PLACEHOLDER";
	/**
	 * Like the pattern getters, returns the one array held in the field, so a caller's writes are
	 * seen by all later callers.
	 */
	public static final byte[] getPayloadBytes() {
		return payloadBytes;
	}
	// Salt placeholder
	private static final byte[] payloadBytes =
			new byte[] { (byte)0, (byte)0, (byte)0, (byte)0, (byte)0,
			(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0,
			(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0,
			(byte)0, (byte)0, (byte)0 };
	public static final String getFullPackageName() {
		return fullPackageName;
	}
	public static String fullPackageName = "com.solvanor.autotiles.full";
	/**
	 * Limits come in pairs: 2 free tiles against 20 in all, and 3 free actions per state against
	 * 999.
	 */
	public static final int getMaxFreeTiles() {
		return maxFreeTiles;
	}
	public static int maxFreeTiles = 2;
	public static final int getMaxTiles() {
		return maxTiles;
	}
	public static int maxTiles = 20;
	public static final int getMaxFreeActionsPerState() {
		return maxFreeActionsPerState;
	}
	public static int maxFreeActionsPerState = 3;
	public static final int getMaxActionsPerState() {
		return maxActionsPerState;
	}
	private static int maxActionsPerState = 999;
}
