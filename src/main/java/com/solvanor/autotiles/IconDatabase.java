/*
 * Maps icon family names to string resources and, for one family, builds a map from drawable
 * resource name to resource id out of a bundled SQLite file. SQLiteDatabase.openDatabase takes a
 * file path, so loadIconsForFamily first calls ensureDatabaseCopied to place icons.db from the
 * assets into the files directory. It then queries the icons table read-only and resolves each
 * name with getResourceId. Failures are logged and yield an empty or partial map, or an id of 0,
 * instead of an exception.
 */
package com.solvanor.autotiles;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.ArrayMap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import kotlin.io.ByteStreamsKt;
import kotlin.io.ConstantsKt;

public final class IconDatabase {
	public static final IconDatabase INSTANCE;

	/**
	 * Builds a fresh 16-entry map on each call, so a caller may change the returned map without
	 * affecting later calls.
	 */
	public static final ArrayMap<String, Integer> getFamilyIconMap() {
		ArrayMap<String, Integer> familyIconMap = new ArrayMap<String, Integer>();
		familyIconMap.put("action", R.string.icon_family_action);
		familyIconMap.put("alert", R.string.icon_family_alert);
		familyIconMap.put("av", R.string.icon_family_av);
		familyIconMap.put("communication", R.string.icon_family_communication);
		familyIconMap.put("content", R.string.icon_family_content);
		familyIconMap.put("device", R.string.icon_family_device);
		familyIconMap.put("editor", R.string.icon_family_editor);
		familyIconMap.put("file", R.string.icon_family_file);
		familyIconMap.put("hardware", R.string.icon_family_hardware);
		familyIconMap.put("image", R.string.icon_family_image);
		familyIconMap.put("maps", R.string.icon_family_maps);
		familyIconMap.put("navigation", R.string.icon_family_navigation);
		familyIconMap.put("notification", R.string.icon_family_notification);
		familyIconMap.put("places", R.string.icon_family_places);
		familyIconMap.put("social", R.string.icon_family_social);
		familyIconMap.put("toggle", R.string.icon_family_toggle);
		return familyIconMap;
	}

	private IconDatabase() {}

	// "Private" variables
	static {
		INSTANCE = new IconDatabase();
		// databaseName is both the asset name and the file name under getFilesDir(), so the copy
		// and the later open must use this same value.
		databaseName = "icons.db";
		logTag = "Icons";
	}

	static private String databaseName;
	static private String logTag;

	/**
	 * getIdentifier returns 0 when no drawable has that name, and a thrown exception also yields
	 * 0, so callers can treat 0 as no icon.
	 */
	public static final int getResourceId(String resourceName,
			Context context) {
		int result;
		try {
			result = context.getResources().getIdentifier(resourceName,
					"drawable", context.getPackageName());
		} catch (Exception e) {
			Log.wtf(logTag, "getResourceByString(" + resourceName +
					") Imposible");
			e.printStackTrace();
			result = 0;
		}
		return result;
	}

	public static final ArrayMap<String, Integer> loadIconsForFamily(Context context,
			String family) {
		ArrayMap<String,Integer> icons = new ArrayMap<String, Integer>();
		int numberOfResults = 0;
		int numberOfLoaded = 0;
		String dataFilePath = context.getFilesDir().getAbsolutePath() +
				"/" + databaseName;

		// Ensure that database is copied in the data directory
		if (ensureDatabaseCopied(context)) {
			try {
				// Open and read database
				SQLiteDatabase database = SQLiteDatabase.openDatabase(
						dataFilePath, null, SQLiteDatabase.OPEN_READONLY);
				// family is bound as a ? argument, so its text is matched literally. ArrayMap does
				// not keep insertion order, so the sort by resource_name does not carry into the
				// returned map.
				String query =  "SELECT * FROM `icons` WHERE `family`=?" +
						" ORDER BY resource_name ASC";
				Log.d(logTag, "Haciendo query: " + query);
				Cursor results = database.rawQuery(query,
						new String[] { family });
				// Do the loop
				numberOfResults = results.getCount();
				if (numberOfResults > 0) {
					while (results.moveToNext()) {
						String resourceName = results.getString(
								results.getColumnIndex("resource_name"));
						// Keys are resource names, so rows with duplicate names overwrite one
						// entry and numberOfLoaded can exceed icons.size(). A name with no
						// drawable is still stored, with id 0.
						icons.put(resourceName, getResourceId(resourceName,
								context));
						numberOfLoaded++;
					}
				}
				Log.d(logTag, "Se llenaron " + numberOfLoaded +
						" de " + numberOfResults + " iconos para la familia " +
						family + ". El array tiene " + icons.size() +
						" elementos.");
				results.close();
				database.close();
			} catch (Exception e) {
				Log.wtf(logTag, "Imposible abrir base de datos de iconos");
				e.printStackTrace();
			}
		}
		return icons;
	}

	// Copy the database from assets to a position in where we could read it
	public static final boolean ensureDatabaseCopied(Context context) {
		File databaseFile = null;
		String dataFilePath  = context.getFilesDir().getAbsolutePath() + "/" +
				databaseName;
		boolean returnedValue = true;
		// Check if it is copied to storage
		databaseFile = new File(dataFilePath);
		Log.d(logTag, "dataFilePath: " + dataFilePath);
		if (!databaseFile.exists()) {
			Log.i(logTag, "Copiando database porque no existe...");
			// Database is not copied, so copy it from assets
			try {
				InputStream dataStream = context.getAssets().open(databaseName);
				ByteStreamsKt.copyTo(dataStream, new FileOutputStream(databaseFile), ConstantsKt.DEFAULT_BUFFER_SIZE);
				Log.i(logTag, "Base de datos copiada");
				dataStream.close();
			} catch (Exception e) {
				Log.wtf(logTag, "Imposible copiar la base de datos");
				e.printStackTrace();
				// A copy cut short must not stay: the next start would take it as copied
				databaseFile.delete();
				returnedValue = false;
			}
		}
		return returnedValue;
	}
}
