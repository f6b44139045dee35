package com.draledor.mocospace.android.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.Set;

public class OfflineMessageDB extends DatabaseTableProvider {

    private final static String TABLE_NAME = "offline_msgs";

    protected OfflineMessageDB() {
        super();
    }

    @Override
    protected String getTableCreateSQL() {
        // ON CONFLICT IGNORE makes inserting an existing id a no-op, so an id seen again keeps its
        // first timestamp. The timestamp defaults to insert time, and the 30-day cleanup relies on
        // it.
        return "CREATE TABLE " + TABLE_NAME + " (id INTEGER PRIMARY KEY ON CONFLICT IGNORE" +
                ", timestamp DATE DEFAULT CURRENT_TIMESTAMP" +

                ")";
    }

    @Override
    protected String getOnUpdateSQL(int oldVersion, int newVersion) {
        // No schema changes yet, so upgrades leave this table as it is.
        return null;
    }

    /**
     * This method gets a list of msg ids and returns a count of the ids that don't exist in the database.
     * Since it was returned by the server, it's implied that those msg ids without an entry in the database have
     * not been seen before. The given ids are then stored in the database.
     *
     * @param onlineIdsFromServer A list of msg ids returned from the API
     * @return The amount of msg ids present on the server that are not yet in the local database
     */
    public static synchronized int getCountOfNeverSeenOfflineMessageIds(Set<Integer> onlineIdsFromServer) {
        if (onlineIdsFromServer == null || onlineIdsFromServer.isEmpty()) {
            return 0;
        }

        SQLiteStatement statement = null;
        SQLiteDatabase db = null;
        String serverMsgIds = null;
        // Builds the IN list in the set's iteration order, e.g. {3, 7, 9} gives "3,7,9".
        for (int i : onlineIdsFromServer) {
            if (serverMsgIds == null) {
                serverMsgIds = Integer.toString(i);
            } else {
                serverMsgIds += "," + i;
            }
        }

        // it is important that DB operations with counts and insertion of msg ids happen within a synchronized block
        // synchronized is used here, to make sure another thread does not interfere while we're doing the updates below
        int countNotAlreadyInDb = 0;
        try {
            // Requires MocoDB.initialize to have run already.
            db = MocoDB.getInstance().getWritableDatabase();
            // first, count which msg ids from the ones passed in aren't in the database yet
            statement = db.compileStatement("select count(*) from " + TABLE_NAME + " where id in (" + serverMsgIds + ")");
            // Ids are primary keys and the set holds no duplicates, so the stored count is between
            // 0 and size(). For example, 5 ids with 2 already stored gives 3.
            countNotAlreadyInDb = onlineIdsFromServer.size() - (int) statement.simpleQueryForLong();
            // add the msg ids to the db
            db.beginTransaction();
            for (int i : onlineIdsFromServer) {
                // Ids already stored are ignored by the table's conflict clause.
                db.execSQL("INSERT INTO " + TABLE_NAME + "(id) values (" + i + ")");
            }
            // delete msg ids older than 30 days
            db.execSQL("delete from " + TABLE_NAME + " where timestamp < date('now','-30 days')");
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // A failure after the count still returns it. A failure before it returns 0.
            e.printStackTrace();

            // error writing to DB, but return the count of msg ids not in db
            return countNotAlreadyInDb;

        } finally {
            if (statement != null) {
                statement.close();
            }
            if (db != null) {
                try {
                    // Commits only if setTransactionSuccessful was reached; otherwise the inserts
                    // and the delete roll back together.
                    db.endTransaction();
                    db.close();
                } catch (Exception e1) {
                    // ignore
                }
            }
        }
        return countNotAlreadyInDb;
    }
}
