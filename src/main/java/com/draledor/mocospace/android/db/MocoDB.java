/*
 * Opens the app's single SQLite database through SQLiteOpenHelper and hands all schema work to a
 * fixed list of table providers. initialize must run before getInstance, which otherwise returns
 * null. On the first open, onCreate runs each provider's create SQL. When the stored version is
 * lower than DB_VERSION, onUpgrade runs each provider's upgrade SQL that is not null. A failing
 * statement is logged and the loop moves on to the next provider.
 */
package com.draledor.mocospace.android.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MocoDB extends SQLiteOpenHelper {
	
	private static final String DB_NAME = "moco_db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open of an existing
	 * database, passing the stored and the new version.
	 */
	private static final int DB_VERSION = 2;

	// array containing the DatabaseTableProvider for this app
	private static final DatabaseTableProvider[] databaseTableProviders = new DatabaseTableProvider[] {
			new OfflineMessageDB()
	};
	
	private static MocoDB instance;
	
	private MocoDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
	
	public static void initialize(Context context) {
		// Each call replaces the instance, so helpers handed out earlier stay bound to the old
		// object.
		instance = new MocoDB(context);
	}
	
	static MocoDB getInstance() {
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i(getClass().getSimpleName(), "onCreate");
		// iterate all database table providers and create the db tables
		for (DatabaseTableProvider databaseTableProvider : databaseTableProviders) {
			Log.i(getClass().getSimpleName(), "Creating table for class " + databaseTableProvider.getClass().getSimpleName());
			// A failure is only logged, so the remaining providers still get their tables and
			// onCreate still returns normally.
			try {
				//noinspection ConstantConditions
				db.execSQL(databaseTableProvider.getTableCreateSQL());
			} catch (SQLException e) {
				Log.e(databaseTableProvider.getClass().getSimpleName(), "Error creating table", e);
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(getClass().getSimpleName(), "onUpgrade");
		// iterate the DatabaseTableProviders and get the update scripts for each one
		for (DatabaseTableProvider databaseTableProvider : databaseTableProviders) {
			String upgradeSql = databaseTableProvider.getOnUpdateSQL(oldVersion, newVersion);
			// A null script means the provider needs no change between these two versions.
			if (upgradeSql != null) {
				Log.i(getClass().getSimpleName(), "Updating table for class " + databaseTableProvider.getClass().getSimpleName());
				try {
					//noinspection ConstantConditions
					db.execSQL(upgradeSql);
				} catch (SQLException e) {
					Log.e(databaseTableProvider.getClass().getSimpleName(), "Error updating table", e);
				}
			}
		}
	}

}
