/*
 * Owns the app's SQLite file. A single helper per process builds a sync config table and a games
 * table keyed by server id, and exposes their column names as constants for other classes. Callers
 * go through getInstance or getDatabase, so they share one helper and its connections. A schema
 * older than version 11 is dropped and rebuilt, which loses stored games, stars and the sync row.
 */
package com.dorrirex.azscore.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.UUID;

public class ScoreDatabaseHelper extends SQLiteOpenHelper {

    /**
     * A new value is made for each helper object but is written into the sync row only when
     * onCreate runs, so later launches keep the value stored the first time.
     */
    private String uniqueId = UUID.randomUUID().toString();
    private static ScoreDatabaseHelper instance;

    private ScoreDatabaseHelper(Context context) {
        // Version 11 must match the check in onUpgrade; raising it without changing that check
        // makes the upgrade do nothing.
        super(context, "azscore.db", null, 11);
    }

    /**
     * Synchronized so two threads cannot create two helpers; the context from the first caller is
     * the one kept.
     */
    public synchronized static ScoreDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ScoreDatabaseHelper(context);
        }
        return instance;
    }

    /**
     * Shortcut that returns a readable database from the shared helper.
     */
    public static SQLiteDatabase getDatabase(Context context) {
        return getInstance(context).getReadableDatabase();
    }

    // SyncTable
    public static final String SYNC_TABLE     = "syncTable";
    public static final String SYNC_ID        = "_id";
    public static final String UNIQUE_ID      = "uniqueId";
    public static final String LAST_ID        = "lastId";
    public static final String FULL_REFRESH_TIME = "fullRefreshTime";
    public static final String UPDATE_TIME    = "updateTime";
    public static final String CHECK_TIME     = "checkTime";

    // Games table
    public static final String TABLE_NAME     = "games";
    public static final String _ID            = "_id";
    /**
     * Holds the server's game id; it is unique, which lets the adapters address a row by it.
     */
    public static final String C_SERVER_ID    = "server_id";          // Game ID

    public static final String TEAM1          = "team1";
    public static final String TEAM2          = "team2";
    public static final String TIME           = "time";
    public static final String PART           = "part";

    public static final String MINUTES        = "minutes";
    public static final String COUNTRY        = "country";
    public static final String LEAGUE         = "league";
    public static final String POS            = "pos";

    public static final String SCORE1         = "score1";
    public static final String SCORE2         = "score2";

    public static final String HALF_SCORE1    = "halfScore1";
    public static final String HALF_SCORE2    = "halfScore2";

    public static final String RED1           = "red1";
    public static final String RED2           = "red2";

    public static final String YELLOW1        = "yellow1";
    public static final String YELLOW2        = "yellow2";

    public static final String BET1           = "bet1";
    public static final String BET2           = "bet2";
    public static final String BET_X          = "betx";

    /**
     * 1 marks a starred game and 0, the default, an unstarred one; PredictionsAdapter reads and
     * writes it.
     */
    public static final String STAR           = "star";
    public static final String LAST_UPDATED   = "last_updated";

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the single config row with id 1; the full refresh time starts at its creation.
        long currentUnixTime = System.currentTimeMillis() / 1000L;
        // The insert text is built first but run only after the sync table exists, since running
        // it earlier would fail. It stores id 1, this helper's uniqueId, lastId 0, the current
        // time in seconds as the full refresh time, and 0 for the check and update times.
        String query = "INSERT INTO " + SYNC_TABLE + "(" + SYNC_ID + " , "
                + UNIQUE_ID + ", "
                + LAST_ID + " , "
                + FULL_REFRESH_TIME + ", "
                + CHECK_TIME + ", "
                + UPDATE_TIME + " ) values(1,\"" + uniqueId + "\",0," + currentUnixTime + ",0,0);";


        // LONG is not a built-in SQLite type name, so these columns get numeric affinity and still
        // hold 64-bit integers.
        db.execSQL("CREATE TABLE " + SYNC_TABLE
                + "(" + SYNC_ID + " INTEGER DEFAULT 1"
                + ", " + UNIQUE_ID + " TEXT"
                + ", " + LAST_ID + " INTEGER DEFAULT 0"
                + ", " + FULL_REFRESH_TIME + " LONG DEFAULT 0"
                + ", " + UPDATE_TIME + " LONG DEFAULT 0"
                + ", " + CHECK_TIME + " LONG DEFAULT 0"
                + "); ");

        db.execSQL(query); // add config entry

        db.execSQL("CREATE TABLE " + TABLE_NAME
                + "(" + _ID        + " INTEGER PRIMARY KEY AUTOINCREMENT"
                + ", " + C_SERVER_ID + " INTEGER DEFAULT 0 UNIQUE"
                + ", " + TEAM1 + " TEXT NOT NULL"
                + ", " + TEAM2 + " TEXT NOT NULL"
                + ", " + TIME + " LONG DEFAULT 0"
                + ", " + PART + " INTEGER DEFAULT 0"
                + ", " + MINUTES  + " TEXT"
                + ", " + COUNTRY  + " TEXT"
                + ", " + LEAGUE   + " TEXT"
                + ", " + POS      + " INTEGER DEFAULT 0"
                + ", " + SCORE1   + " INTEGER DEFAULT 0"
                + ", " + SCORE2   + " INTEGER DEFAULT 0"
                + ", " + HALF_SCORE1 + " INTEGER DEFAULT 0"
                + ", " + HALF_SCORE2 + " INTEGER DEFAULT 0"
                + ", " + RED1        + " INTEGER DEFAULT 0"
                + ", " + RED2        + " INTEGER DEFAULT 0"
                + ", " + YELLOW1     + " INTEGER DEFAULT 0"
                + ", " + YELLOW2     + " INTEGER DEFAULT 0"
                + ", " + BET1        + " INTEGER DEFAULT 0"
                + ", " + BET2        + " INTEGER DEFAULT 0"
                + ", " + BET_X       + " INTEGER DEFAULT 0"
                + ", " + STAR        + " INTEGER DEFAULT 0"
                + ", " + LAST_UPDATED+ " LONG DEFAULT 0"
                + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any older version from 1 to 10 is wiped and rebuilt rather than migrated; at version 11
        // nothing happens.
        if (oldVersion < 11) {
            db.execSQL("DROP TABLE " + SYNC_TABLE + ";");
            db.execSQL("DROP TABLE " + TABLE_NAME + ";");

            // Reusing onCreate recreates both tables and a fresh sync row that carries this
            // helper's uniqueId.
            onCreate(db);
        }
    }
}
