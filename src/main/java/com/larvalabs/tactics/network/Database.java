/*
 * Stores game turns in a private SQLite database so each turn's state and moves can be kept, the
 * turns still to be shown or posted can be found, and turns can be marked as handled. The
 * constructor opens or creates the file; if opening fails or the stored schema version differs
 * from DB_VERSION, it deletes and rebuilds the file, losing all turns. Each turn row holds
 * serialized Game and GameActionList bytes plus a status, and every read path decodes them through
 * makeGameTurnMessage. One connection in db is shared by all methods and is closed only by
 * closeDatabase or resetDatabase.
 */
package com.larvalabs.tactics.network;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.larvalabs.tactics.Game;
import com.larvalabs.tactics.GameActionList;
import com.larvalabs.tactics.Tactics;
import com.larvalabs.tactics.Util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Database {

    private static final String DEBUG_TAG = "Database";
    private static final String DATABASE_NAME = "gameDB";
    /**
     * Written into the system table when the tables are first created; a stored value that differs
     * makes the constructor rebuild the database.
     */
    public static final int DB_VERSION = 2;

    private static final String TABLE_TURN = "turn";
    private static final String COL_ROWID = "id";
    private static final String COL_TURN_GAME_ID = "gameID";
    private static final String COL_TURN_GAME = "game";
    private static final String COL_TURN_MOVES = "moves";
    private static final String COL_TURN_NUMBER = "number";
    private static final String COL_TURN_STATUS = "status";

    /**
     * NEW rows are what getNewTurnsForGame, getGamesWithUpdates and getNextTurn look for, LOCAL
     * rows are what getTurnsToPost returns, and OLD rows are the fallback source of the earlier
     * game state in getNextTurn.
     */
    public static final int STATUS_OLD = 0;
    public static final int STATUS_NEW = 1;
    public static final int STATUS_LOCAL = 2;

    private static final String TABLE_SYSTEM = "systeminfo";
    private static final String COL_SYSTEM_DB_VERSION = "dbVersion";

    private SQLiteDatabase db;

    /**
     * Set true only when the constructor had to reset the database.
     */
    private boolean databaseWasInitialized = false;

    public Database(Context context) {
        Util.debug(DEBUG_TAG, "Creating database...");
        // A false result covers both a failure to open and a version mismatch, and either way the
        // whole file is deleted and recreated.
        if (!createDatabase(context)) {
            Util.debug("Problem creating database, so resetting.");
            resetDatabase(context);
            databaseWasInitialized = true;
        }
        Util.debug(DEBUG_TAG, "Done.");
    }

    /**
     * Returns true when the tables were newly created or already existed with a matching version,
     * and false when opening fails or the version check fails.
     */
    private boolean createDatabase(Context context) {
        boolean validDB = true;
        try {
            db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);

            // Check to see if version table exists:
            try {
                // Creating the system table doubles as an existence check: if the table already
                // exists this throws and control drops to the version check, so the turn table is
                // only created together with a fresh system table.
                db.execSQL(CREATE_TABLE_SYSTEM);
                insertCurrentVersionNumber();
                db.execSQL(CREATE_TABLE_TURN);
                // After a fresh setup the connection is closed and reopened, so db ends up holding
                // a new open handle.
                db.close();
                db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            }
            catch (Exception e) {
                // sql error or table already exists
                Util.debug(DEBUG_TAG, "SQL error or table already exists, checking version.");
                validDB = checkVersionMatches();
            }

        } catch (SQLiteException e) {
            Log.e(DEBUG_TAG, "DB: Exception opening/creating DB", e);
            return false;
        }
        return validDB;
    }

    /**
     * Any exception while reading, such as a missing table or an empty system table, counts as a
     * mismatch.
     */
    private boolean checkVersionMatches() {
        try {
            return getDatabaseVersionNumber() == DB_VERSION;
        }
        catch (Exception e) {
            Util.debug("Couldn't get version number.");
            return false;
        }
    }

    /**
     * Closes the current connection before deleting the file so that createDatabase starts from
     * nothing; its return value is ignored here.
     */
    public void resetDatabase(Context context) {
        if (db != null) {
            db.close();
        }

        context.deleteDatabase(DATABASE_NAME);
        createDatabase(context);
    }

    public void closeDatabase() {
        if (db != null && db.isOpen()) {
            db.close();
            Util.debug(DEBUG_TAG, "Closed DB in closeDatabase().");
        }
    }

    /**
     * Throws when the insert result is 0, and the caller's catch then runs the version check
     * instead of finishing setup.
     */
    private void insertCurrentVersionNumber() throws Exception {
        ContentValues cv = new ContentValues();
        cv.put(COL_SYSTEM_DB_VERSION, DB_VERSION);
        if (db.insert(TABLE_SYSTEM, null, cv) == 0) {
            Util.debug(DEBUG_TAG, "Was not able to insert db version.");
            throw new Exception("DB: Was not able to insert db version.");
        }
        Util.debug(DEBUG_TAG, "Inserted db version " + DB_VERSION);

    }

    /**
     * Reads the first row of the system table and throws when the table is empty or holds more
     * than two rows; the cursor is closed on every path.
     */
    public int getDatabaseVersionNumber() throws Exception {
        Cursor cursor = db.query(TABLE_SYSTEM,
                                 new String[] { COL_SYSTEM_DB_VERSION },
                                 null,
                                 null,
                                 null,
                                 null, null, null);

        try {
            int count = cursor.getCount();
            Util.debug(DEBUG_TAG, "Found " + count + " recorords in system table.");
            if (count == 0)
                throw new Exception("No records in System table, can't determine version.");
            if (count > 2)
                throw new Exception("More than one record in System table, can't determine version.");
    
            cursor.moveToFirst();
            int version = cursor.getInt(0);
            Util.debug(DEBUG_TAG, "Database had version " + version);
            return version;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Collects every NEW turn of one game in ascending turn order, so rows for turns 5 and 3 come
     * back as [3, 5]. Rows whose game bytes fail to decode are skipped, and an IOException while
     * reading moves stops the loop and returns the turns gathered so far.
     */
    public List<GameTurnMessage> getNewTurnsForGame(String gameID, Tactics tactics) {
        Cursor cursor = db.query(TABLE_TURN,
                                 new String[] { COL_TURN_GAME, COL_TURN_MOVES, COL_TURN_NUMBER },
                                 COL_TURN_GAME_ID + " = ? AND " + COL_TURN_STATUS + " = ? ",
                                 new String[] { gameID, Integer.toString(STATUS_NEW) },
                                 null,
                                 null, COL_TURN_NUMBER + " ASC");

        List<GameTurnMessage> gameTurns = new ArrayList<GameTurnMessage>();

         try {
            while (cursor.moveToNext()) {
                byte[] gameData = cursor.getBlob(0);
                byte[] moveData = cursor.getBlob(1);
                int turnNumber = cursor.getInt(2);
                GameTurnMessage turnMessage = makeGameTurnMessage(gameID, tactics, gameData, moveData, turnNumber);
                if (turnMessage != null) {
                    gameTurns.add(turnMessage);
                }
            }
        }
        catch(IOException e) {
            Util.debug(DEBUG_TAG, e);
        }
        finally {
            if (cursor != null) cursor.close();
        }

        return gameTurns;
    }

    /**
     * Works like getNewTurnsForGame but for LOCAL turns across all games, reading the game ID from
     * each row and decoding without a Tactics instance.
     */
    public List<GameTurnMessage> getTurnsToPost() {
        Cursor cursor = db.query(TABLE_TURN,
                                 new String[] { COL_TURN_GAME, COL_TURN_MOVES, COL_TURN_NUMBER, COL_TURN_GAME_ID },
                                 COL_TURN_STATUS + " = ? ",
                                 new String[] { Integer.toString(STATUS_LOCAL) },
                                 null,
                                 null, COL_TURN_NUMBER + " ASC");

        List<GameTurnMessage> gameTurns = new ArrayList<GameTurnMessage>();

         try {
            while (cursor.moveToNext()) {
                byte[] gameData = cursor.getBlob(0);
                byte[] moveData = cursor.getBlob(1);
                int turnNumber = cursor.getInt(2);
                String gameID = cursor.getString(3);
                GameTurnMessage turnMessage = makeGameTurnMessage(gameID, null, gameData, moveData, turnNumber);
                if (turnMessage != null) {
                    gameTurns.add(turnMessage);
                }
            }
        }
        catch(IOException e) {
            Util.debug(DEBUG_TAG, e);
        }
        finally {
            if (cursor != null) cursor.close();
        }

        return gameTurns;
    }

    /**
     * Returns null when the game bytes fail to decode or come back as null, leaves the action list
     * null when the moves column is null, and lets an IOException from reading the moves reach the
     * caller.
     */
    private GameTurnMessage makeGameTurnMessage(String gameID, Tactics tactics, byte[] gameData, byte[] moveData, int turnNumber) throws IOException {
        Game game;
        try {
            game = Game.createFromByteArray(gameData, tactics);
            if (game == null) {
                Util.debug("Failed to load game bytes, returning null GameTurnMessage object.");
                return null;
            }
        }
        catch (Exception ex) {
            Util.debug(ex);
            return null;
        }

        GameActionList gal = null;
        if (moveData != null) {
            DataInputStream movesIn = new DataInputStream(new ByteArrayInputStream(moveData));
            gal = GameActionList.read(movesIn);
        }

        return new GameTurnMessage(gal, game, gameID, turnNumber);
    }

    public List<String> getAllGameIDs() {
        // The distinct flag makes each game ID appear once even though the table has one row per
        // turn.
        Cursor cursor = db.query(true, TABLE_TURN,
                                 new String[] { COL_TURN_GAME_ID },
                                 null,
                                 null,
                                 null,
                                 null, null, null);

        List<String> gameList = new ArrayList<String>();
        try {
            while (cursor.moveToNext()) {
                String gameID = cursor.getString(0);
                Util.debug(DEBUG_TAG, "  Found game: " + gameID);
                gameList.add(gameID);
            }
        }
        finally {
            if (cursor != null) cursor.close();
        }

        return gameList;
    }

    public Set<String> getGamesWithUpdates() {
        // The set drops duplicates when a game has several NEW turns.
        Set<String> gameList = new HashSet<String>();
        Cursor cursor = db.query(TABLE_TURN,
                                 new String[] { COL_TURN_GAME_ID },
                                 COL_TURN_STATUS + " = ? ",
                                 new String[] { Integer.toString(STATUS_NEW) },
                                 null,
                                 null, null);
        try {
            while (cursor.moveToNext()) {
                String gameID = cursor.getString(0);
                gameList.add(gameID);
            }
        }
        finally {
            if (cursor != null) cursor.close();
        }

        return gameList;
    }

    /**
     * Returns the highest-numbered turn of a game whatever its status, or null when the game has
     * no rows or its latest row fails to decode.
     */
    public GameTurnMessage getLatestTurnForGame(String gameID, Tactics tactics) {
        Cursor cursor = db.query(TABLE_TURN,
                                 new String[] { COL_TURN_GAME, COL_TURN_MOVES, COL_TURN_NUMBER },
                                 COL_TURN_GAME_ID + " = ?  ",
                                 new String[] { gameID },
                                 null,
                                 null,
                                 COL_TURN_NUMBER + " DESC",
                                 "1");

        GameTurnMessage gtm = null;
        try {
            if (cursor.moveToNext()) {
                byte[] gameData = cursor.getBlob(0);
                byte[] moveData = cursor.getBlob(1);
                int turnNumber = cursor.getInt(2);
                gtm = makeGameTurnMessage(gameID, tactics, gameData, moveData, turnNumber);
            }
        }
        catch(IOException e) {
            Util.debug(DEBUG_TAG, e);
        }
        finally {
            if (cursor != null) cursor.close();
        }
        return gtm;
    }

    /**
     * Matches rows by game ID and turn number; a count other than 1 is only logged, so a missing
     * turn leaves the table unchanged without an error.
     */
    public void setTurnStatus(String gameID, int turnNumber, int status) {
        ContentValues cv = new ContentValues();
        cv.put(COL_TURN_STATUS, status);
        int numRowsUpdated = db.update(TABLE_TURN,
                                       cv,
                                       COL_TURN_GAME_ID + " = ? AND " + COL_TURN_NUMBER + " = ?",
                                       new String[] { gameID, "" + turnNumber });
        if (numRowsUpdated != 1) {
            Util.debug(DEBUG_TAG, "Problem setting 'shown' flag, updated " + numRowsUpdated + " rows instead of 1.");
        }
    }

    /**
     * Updates every row of the game and does not check how many rows changed.
     */
    public void setAllTurnStatus(String gameID, int status) {
        ContentValues cv = new ContentValues();
        cv.put(COL_TURN_STATUS, status);
        db.update(TABLE_TURN, cv, COL_TURN_GAME_ID + " = ?", new String[]{gameID});
    }

    /**
     * Skips the insert when doesTurnForGameExist finds the turn. The game ID is set on the passed
     * Game before it is serialized, and a null moves list leaves the moves column null, which
     * reads back as a null action list.
     */
    public void addTurn(String gameID, int turnNumber, Game game, GameActionList moves, int status)  {
        if (doesTurnForGameExist(gameID, turnNumber)) {
            Util.debug(DEBUG_TAG, "Turn #" + turnNumber + " for game " + gameID + " already exists, not adding.");
        } else {
            game.setGameID(gameID);
            ContentValues cv = new ContentValues();
            cv.put(COL_TURN_GAME_ID, gameID);
            cv.put(COL_TURN_NUMBER, turnNumber);
            cv.put(COL_TURN_GAME, game.toBytes());
            if (moves != null) {
                cv.put(COL_TURN_MOVES, moves.toBytes());
            }
            cv.put(COL_TURN_STATUS, status);
            // Insert returns -1 on failure, and that case is only logged.
            if (db.insert(TABLE_TURN, null, cv) == -1) {
                Util.debug(DEBUG_TAG, "Error inserting turn!");
            }
        }
    }

    public void debugAllTurns() {
        Cursor cursor = db.query(TABLE_TURN, new String[] { COL_TURN_GAME_ID, COL_TURN_NUMBER, COL_TURN_STATUS }, null, null, null, null, COL_TURN_GAME_ID + " ASC, " + COL_TURN_NUMBER + " ASC");
        try {
            while (cursor.moveToNext()) {
                Util.debug("TURNS", "  " + cursor.getString(0) + ", " + cursor.getInt(1) + ", " + cursor.getInt(2));
            }
        }
        finally {
            cursor.close();
        }
    }

    /**
     * Existence is judged by decoding the turn, so a row whose game bytes fail to decode, or whose
     * moves raise an IOException, reads as missing.
     */
    public boolean doesTurnForGameExist(String gameID, int turnNumber) {
        GameTurnMessage turn = getGameTurn(gameID, turnNumber, null);
        return turn != null;
    }

    /**
     * Returns the one row for this game and turn number, decoded with the given Tactics, or null
     * when no row matches or decoding fails.
     */
    public GameTurnMessage getGameTurn(String gameID, int turnNumber, Tactics tactics) {
        Cursor cursor = db.query(TABLE_TURN,
                                 new String[] { COL_TURN_GAME, COL_TURN_MOVES },
                                 COL_TURN_GAME_ID + " = ? AND " + COL_TURN_NUMBER + " = ?",
                                 new String[] { gameID, "" + turnNumber },
                                 null,
                                 null, COL_TURN_NUMBER + " ASC", "1");
        try {
            if (cursor.moveToNext()) {
                Util.debug(DEBUG_TAG, "Found turn #" + turnNumber + " for game " + gameID);
                byte[] gameData = cursor.getBlob(0);
                byte[] movesData = cursor.getBlob(1);
                return makeGameTurnMessage(gameID, tactics, gameData, movesData, turnNumber);
            }
        }
        catch (IOException e) {
            Util.debug(DEBUG_TAG, e);
            return null;
        }
        finally {
            cursor.close();
        }
        return null;
    }

    /**
     * True when at least one turn row of the game was deleted.
     */
    public boolean removeGame(String gameID) {
        int numDeleted = db.delete(TABLE_TURN, COL_TURN_GAME_ID + " = ?", new String[] { gameID });
        return numDeleted != 0;
    }

    /**
     * Pairs the earliest NEW turn with the game state before it: NEW turns 5 and 6 with an OLD
     * turn 4 give turn 5, with turn 4's game as the before game. If the NEW turn is turn 0, or no
     * row exists for the preceding number, the latest OLD row is used instead. Returns null
     * whenever no before game is found, even if a NEW turn exists.
     */
    public GameTurnMessage getNextTurn(String gameID, Tactics tactics) throws IOException {
        GameTurnMessage gtm = null;
        Cursor cursor = db.query(TABLE_TURN,
                                 new String[] { COL_TURN_GAME, COL_TURN_MOVES, COL_TURN_NUMBER },
                                 COL_TURN_GAME_ID + " = ? AND " + COL_TURN_STATUS + " = ?",
                                 new String[] { gameID, "" + STATUS_NEW },
                                 null, null, COL_TURN_NUMBER + " ASC", "1");
        try {
            if (cursor.moveToNext()) {
                byte[] gameData = cursor.getBlob(0);
                byte[] moveData = cursor.getBlob(1);
                int turnNumber = cursor.getInt(2);
                gtm = makeGameTurnMessage(gameID, tactics, gameData, moveData, turnNumber);
                if (gtm != null) {
                    Util.debug(DEBUG_TAG, "Found unviewed turn as turn #" + gtm.getGame().getCurrentTurn());
                }
            }
        } finally {
            cursor.close();
        }

        Game oldGame = null;
        // Turn 0 has no predecessor, so the lookup by number is skipped for it.
        if (gtm != null && gtm.getTurnNumber() > 0) {
            // Get the immediately preceding game object
            int oldNum = gtm.getTurnNumber() - 1;
            Util.debug(DEBUG_TAG, "Loading one turn previous for older game object: " + oldNum);
            // This lookup ignores status, so the preceding turn is used even if it is NEW or
            // LOCAL.
            GameTurnMessage oldGtm = getGameTurn(gameID, oldNum, tactics);
            if (oldGtm != null) {
                oldGame = oldGtm.getGame();
            }
        }
        if (oldGame == null) {
            Util.debug(DEBUG_TAG, "Getting most recent STATUS_OLD turn for older game object.");
            // Try getting the latest regardless
            cursor = db.query(TABLE_TURN, new String[] { COL_TURN_GAME }, COL_TURN_GAME_ID + " = ? AND " + COL_TURN_STATUS + " = ?", new String[] { gameID, "" + STATUS_OLD }, null, null, COL_TURN_NUMBER + " DESC", "1");
            try {
                if (cursor.moveToNext()) {
                    byte[] gameData = cursor.getBlob(0);
                    DataInputStream gameIn = new DataInputStream(new ByteArrayInputStream(gameData));
                    // Decodes the game column directly from a stream instead of going through
                    // makeGameTurnMessage.
                    oldGame = Game.createFromStream(gameIn, tactics);
                    Util.debug(DEBUG_TAG, "Found most recent old game, current turn #" + oldGame.getCurrentTurn());
                }
            } finally {
                cursor.close();
            }
        }

        if (oldGame == null) {
            return null;
        }

        if (gtm == null) {
            // There was no newer game state, so just put the most recent thing we could find in there.
            gtm = new GameTurnMessage(null, null, gameID, 0);
        }

        // When no NEW turn was found, the returned message has a null game, a null action list and
        // turn number 0, and carries only the before game.
        gtm.setBeforeGame(oldGame);

        return gtm;
    }

    /**
     * Table holding the schema version read by getDatabaseVersionNumber.
     */
    private static final String CREATE_TABLE_SYSTEM =
        "create table " + TABLE_SYSTEM + " ("
        + COL_ROWID + " integer primary key autoincrement, "
        + COL_SYSTEM_DB_VERSION + " integer not null);";

    /**
     * One row per stored turn; the schema does not stop two rows from sharing a game ID and turn
     * number, so addTurn checks for an existing row first.
     */
    private static final String CREATE_TABLE_TURN =
        "create table " + TABLE_TURN + " ("
        + COL_ROWID + " integer primary key autoincrement, "
        + COL_TURN_GAME_ID + " text not null, "
        + COL_TURN_NUMBER + " integer, "
        + COL_TURN_STATUS + " integer, "
        + COL_TURN_GAME + " blob, "
        + COL_TURN_MOVES + " blob"
        + ");";

}
