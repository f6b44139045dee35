package com.draledor.mocospace.android.db;

/**
 * One table of the app's database: MocoDB creates and upgrades it with the SQL given here.
 */
public abstract class DatabaseTableProvider {

	/**
	 * @return the CREATE TABLE statement for this table
	 */
	protected abstract String getTableCreateSQL();

	/**
	 * @return the statement that upgrades this table from oldVersion to newVersion, or null when
	 * nothing changes
	 */
	protected abstract String getOnUpdateSQL(int oldVersion, int newVersion);
}
