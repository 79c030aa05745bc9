/*
 * Keeps a local SQLite copy of the games list in step with the server from a background
 * HandlerThread. Each message to the handler runs one sync cycle. It reads the newest syncTable
 * row and the starred game ids, then requests the changes since lastId, or everything when the
 * last full refresh is more than 9000 seconds old. It applies them through parseGames, and finally
 * queues the next cycle. Only this class sends to the private handler, so the cycle starts with
 * requestRefresh and then keeps rescheduling itself until onDestroy or onTaskRemoved quits the
 * thread.
 */
package com.dorrirex.azscore;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.dorrirex.azscore.database.ScoreDatabaseHelper;
import com.dorrirex.azscore.network.NetworkUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class GamesService extends Service {

    private static String TAG = "GamesService";

    /**
     * One instance is shared by insertGame, updateGamePart and updateSyncTable, and each of them
     * clears it first. These writers are called only from handleMessage, so they all run on the
     * single handler thread.
     */
    private ContentValues values = new ContentValues();

    // Binder given to clients
    private final IBinder binder = new LocalBinder();

    /**
     * A random name keeps each service instance's thread distinct. The thread is started in the
     * constructor so its looper exists before the handler is built on it.
     */
    private HandlerThread handlerThread = new HandlerThread(UUID.randomUUID().toString());
    private Handler handler;

    public GamesService() {
        handlerThread.start();
        // The message's what value is never read. The -1 sent for timed cycles and the 1 from
        // requestRefresh run the same cycle.
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                //Get sync data
                ScoreDatabaseHelper mDbHelper = ScoreDatabaseHelper.getInstance(getApplicationContext());
                SQLiteDatabase databaseR = mDbHelper.getReadableDatabase();
                String[] projection = {
                        "lastId",
                        "checkTime",
                        "uniqueId",
                        "fullRefreshTime"
                };
                // Takes the row with the highest _id, the newest sync state.
                String orderBy = "_id DESC limit 1";
                Cursor cursor = databaseR.query("syncTable", projection, null, null, null, null, orderBy);
                // The getInt calls below need at least one row in syncTable.
                cursor.moveToFirst();
                int lastId = cursor.getInt(
                        cursor.getColumnIndex("lastId")
                );
                int checkTime = cursor.getInt(
                        cursor.getColumnIndex("checkTime")
                );
                String uid = cursor.getString(
                        cursor.getColumnIndex("uniqueId")
                );
                long fullRefreshTime = cursor.getLong(
                        cursor.getColumnIndex("fullRefreshTime")
                );
                cursor.close();

                //Get star data
                List<String> starData_serverId = new ArrayList<String>();
                String[] projection_star_data = {
                        "server_id",
                };
                String selection_star_data = "star=1";
                Cursor cursor_star_data = databaseR.query("games", projection_star_data, selection_star_data, null, null, null, null);
                while(cursor_star_data.moveToNext()){
                    String serverId = cursor_star_data.getString(0);
                    starData_serverId.add(serverId);
                }
                cursor_star_data.close();

                //Full refresh every 2.5h = 9000 sec
                long unixTime = System.currentTimeMillis() / 1000L;
                // With fullRefreshTime 1000 and now 10001, the cutoff is 10001 - 9000 = 1001, and
                // 1000 < 1001, so this cycle is a full refresh.
                long twoAndHalfHoursAgo = unixTime - 9000;
                boolean fullRefresh = fullRefreshTime < twoAndHalfHoursAgo;
                if (fullRefresh) {
                    // The request then starts from last_id=0; the table is emptied only once its
                    // answer has come, in one transaction with the parse.
                    lastId = 0;
                }


                SQLiteDatabase databaseW = mDbHelper.getWritableDatabase();

                // lastId and checkTime come from syncTable, or lastId is 0 on a full refresh. The
                // device language code is sent too.
                URL gamesURL = NetworkUtils.createUrl("https://api-mob-prod.sportstat24.com/app/api/get_games.php?last_id=" + lastId + "&check_time=" + checkTime + "&uid=" + uid + "&lang=" + Locale.getDefault().getLanguage());
                String gamesJSONResponse = "";
                try {
                    gamesJSONResponse = NetworkUtils.fetchText(gamesURL);
                } catch (Exception e) {
                    // The finally block schedules the next refresh
                    return;

                } finally {
                    //Response might sometimes be empty

                    if (!gamesJSONResponse.equals("")) {
                        // The delete, the syncTable reset and the parse share one transaction, so
                        // the old rows disappear only if the new batch is applied.
                        if (fullRefresh) {
                            databaseW.beginTransaction();
                            databaseW.execSQL( "DELETE FROM games" );
                            // Records this cycle as the last full refresh, so the next one is due
                            // 9000 seconds later.
                            databaseW.execSQL( "UPDATE syncTable SET fullRefreshTime=" + unixTime + ", updateTime="+ 0);
                        }
                        parseGames(databaseW, gamesJSONResponse, starData_serverId);
                        if (fullRefresh) {
                            // Commits only if parseGames called setTransactionSuccessful;
                            // otherwise the DELETE is rolled back too.
                            databaseW.endTransaction();
                        }
                    }

                    // Reached on success, on an empty response and through the early return in
                    // catch, so the cycle always queues its next run here. The interval resource
                    // is in seconds.
                    handler.sendEmptyMessageDelayed(-1, getResources().getInteger(R.integer.game_service_refresh_interval)*1000);
                }
            }
        };
    }

    /**
     * Applies one batch of changes. change_type 2 or 3 writes the whole row, 1 updates only part
     * and minutes, and other values are ignored. Any exception aborts the rest of the batch and
     * skips updateSyncTable, so the next sync sends the old lastId again, and a full refresh's
     * transaction is rolled back. Always returns null.
     */
    private EmptyHolder parseGames(SQLiteDatabase database, String gamesJSONString, List<String> starredGames) {

        try {

            JSONObject jsonG = new JSONObject(gamesJSONString);

            JSONArray jArrayC = jsonG.getJSONArray("Games");
            int cSize = jArrayC.length();

            for (int i=0;i<=cSize-1;i++) {
                JSONObject jsonC = jArrayC.getJSONObject(i);

                // optInt gives 0 when the key is missing, and type 0 matches neither branch below,
                // so such an entry is skipped.
                final int change_type = jsonC.optInt("change_type");

                JSONObject jsonCData = jsonC.getJSONObject("data");

                String league = jsonCData.optString("league");
                String country = jsonCData.optString("country");
                String team1 = jsonCData.optString("team1");
                String team2 = jsonCData.optString("team2");
                long time = jsonCData.optLong("time");
                int pos = jsonCData.optInt("pos");
                String score1 = jsonCData.optString("score1");
                String score2 = jsonCData.optString("score2");
                String halfScore1 = jsonCData.optString("half_score1");
                String halfScore2 = jsonCData.optString("half_score2");
                int red1 = jsonCData.optInt("red1");
                int red2 = jsonCData.optInt("red2");
                int yellow1 = jsonCData.optInt("yellow1");
                int yellow2 = jsonCData.optInt("yellow2");
                int bet1 = jsonCData.optInt("bet1");
                int betX = jsonCData.optInt("betx");
                int bet2 = jsonCData.optInt("bet2");
                int id = jsonCData.optInt("id");

                int part = jsonCData.optInt("part");
                String minutes = jsonCData.optString("minutes");

                if (change_type == 3 || change_type == 2) {

                    // The id is converted to a string to match the server_id strings read from the
                    // starred query, so a starred game stays starred after it is rewritten.
                    insertGame(database, id, team1, team2, time, part, minutes, country, league, pos, score1, score2, halfScore1, halfScore2, red1, red2, yellow1, yellow2, bet1, betX, bet2, starredGames.contains(Integer.toString(id)));
                } else if (change_type == 1) {

                    updateGamePart(database, id, part, minutes);
                }
            }

            // Records the highest server_id now stored, so the next request continues from there;
            // checkTime is always stored as 1 here.
            updateSyncTable(database, 1L);
            // Only a full refresh opens a transaction before this call, so in a partial sync each
            // statement is applied on its own.
            if (database.inTransaction()) {
                database.setTransactionSuccessful();
            }

        } catch (Exception e) {
            Log.e(TAG, "Problem parsing the games JSON results", e);
        }
        return null;
    }

    /**
     * Writes every column of one game with last_updated set to now and star set to 1 or 0. It
     * returns the row id from insertWithOnConflict, which is -1 on error.
     */
    private Long insertGame(SQLiteDatabase database, int id, String team1, String team2, Long time, int part, String minutes, String country, String league, int pos, String score1, String score2, String halfScore1, String halfScore2, int red1, int red2, int yellow1, int yellow2, int bet1, int betX, int bet2, boolean starred) {

        long unixTime = System.currentTimeMillis() / 1000L;

        values.clear();

        values.put("server_id", id);
        values.put("team1", team1);
        values.put("team2", team2);
        values.put("time", time);
        values.put("part", part);
        values.put("minutes", minutes);
        values.put("league", league);
        values.put("country", country);
        values.put("pos", pos);
        values.put("score1", score1);
        values.put("score2", score2);
        values.put("halfScore1", halfScore1);
        values.put("halfScore2", halfScore2);
        values.put("red1", red1);
        values.put("red2", red2);
        values.put("yellow1", yellow1);
        values.put("yellow2", yellow2);
        values.put("bet1", bet1);
        values.put("betx", betX);
        values.put("bet2", bet2);
        values.put("last_updated", unixTime);

        values.put("star", starred ? 1 : 0);

        // Insert the new row, returning the primary key value of the new row
        long newRowId = database.insertWithOnConflict(
                "games", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return newRowId;
    }

    /**
     * Changes only part, minutes and last_updated on the rows whose server_id matches; if none
     * match, nothing is written.
     */
    private void updateGamePart(SQLiteDatabase database, int id, int part, String minutes) {
        long unixTime = System.currentTimeMillis() / 1000L;

        values.clear();
        values.put("part", part);
        values.put("minutes", minutes);
        values.put("last_updated", unixTime);

        // Which row to update, based on the ID
        String selection = "server_id=?";
        String[] selectionArgs = {Integer.toString(id)};

        // Issue SQL statement.
        database.update("games", values, selection, selectionArgs);
    }

    private void updateSyncTable(SQLiteDatabase database, Long checkTime) {

        long unixTime = System.currentTimeMillis() / 1000L;

        String[] projection = {
                "server_id"
        };

        // Ordering by server_id descending with LIMIT 1 returns the highest server id in the
        // table.
        String sortOrder =
                "server_id" + " DESC " + "LIMIT 1";

        Cursor cursor = database.query(
                "games",   // The table to query
                projection,             // The array of columns to return (pass null to get all)
                null,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                sortOrder               // The sort order
        );
        if (cursor != null) {
            cursor.moveToFirst();
        }

        int lastId;
        try {
            // An empty games table, or any error reading the cursor, gives lastId 0.
            if (cursor.getCount() > 0) {
                lastId = cursor.getInt(
                        cursor.getColumnIndex("server_id"));
            } else {
                lastId = 0;
            }
        } catch (Exception e) {
            lastId = 0;
        }
        cursor.close();

        // Writes the sync state to the row with _id 1: the highest server id, now as updateTime,
        // and the checkTime passed in.
        values.clear();
        values.put("lastId", lastId);
        values.put("updateTime", unixTime);
        values.put("checkTime", checkTime);

        // Issue SQL statement.
        database.update("syncTable", values, "_id=1", null);
    }

    /**
     * Binder that gives clients direct access to this service.
     */
    public class LocalBinder extends Binder {
        /**
         * Returns this service object itself, so a client bound in the same process can call
         * requestRefresh directly.
         */
        public GamesService getService() {
            // Return this instance so clients can call public methods
            return GamesService.this;
        }
    }

    /**
     * Every client gets the same binder.
     */
    @Override
    /* A client is binding to the service with bindService()*/
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    /* Called when all clients have unbound with unbindService()*/
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    /* Called when a client binds again after all clients had unbound*/
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * Drops any queued cycle before the looper stops, so no sync runs after the service is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        handlerThread.quit();
    }

    /**
     * Does the same teardown as onDestroy when the app's task is removed.
     */
    @Override
    /* Called when the app's task is removed, e.g. swiped away by the user*/
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        handler.removeCallbacksAndMessages(null);
        handlerThread.quit();
    }

    /**
     * Clearing the queue first replaces any pending timed cycle, so the immediate run and its own
     * rescheduled follow-up stay the only cycle in the queue.
     */
    public void requestRefresh() {
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessage(1);
    }
}
