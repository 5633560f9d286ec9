/*
 * Client-side helpers for a turn-based game server: each request is a URL-encoded form POST with
 * an "action" field, sent to either the game or the turn endpoint, and the reply body is parsed as
 * JSON. Game state and action lists travel as Base64 text of their binary forms, and the decode
 * helpers turn them back into Game and GameActionList objects wrapped in TurnContainer and
 * GameContainer. Status replies share one JSON shape of success flag, code and message, written by
 * makeServerResponse and read by getServerResponse. A test path builds a game with its players
 * replaced by ComputerPlayer objects, posts it, lets the AI play one turn and posts that turn.
 */
package com.larvalabs.network;

import android.util.Log;

import com.larvalabs.sidekick.Util;
import com.larvalabs.sidekick.util.Base64;
import com.larvalabs.tactics.Building;
import com.larvalabs.tactics.Game;
import com.larvalabs.tactics.GameActionList;
import com.larvalabs.tactics.Player;
import com.larvalabs.tactics.Tactics;
import com.larvalabs.tactics.ai.ComputerPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetUtils {

    /**
     * Gates every debug overload below; when false they all do nothing.
     */
    public static final boolean DEBUG = true;
    /**
     * Keys of the JSON status object; makeServerResponse and getServerResponse must use the same
     * three names for a reply to round-trip.
     */
    private static final String JSON_SERVER_RESP_CODE = "serverRespCode";
    private static final String JSON_SERVER_RESP_MSG = "serverRespMsg";
    private static final String JSON_SERVER_RESP_SUCCESS = "serverRespSuccess";

    /**
     * Overloads without a tag log under "(NET)"; overloads given only a Throwable log an empty
     * message followed by its stack trace.
     */
    public static void debug(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void debug(String msg) {
        if (DEBUG) {
            Log.d("(NET)", msg);
        }
    }

    public static void debug(String tag, Throwable e) {
        if (DEBUG) {
            Log.d(tag, "", e);
        }
    }

    public static void debug(Throwable e) {
        if (DEBUG) {
            Log.d("(NET)", "", e);
        }
    }

    public static void debug(String tag, Throwable e, String msg) {
        if (DEBUG) {
            Log.d(tag, msg, e);
        }
    }

    public static void debug(Throwable e, String msg) {
        if (DEBUG) {
            Log.d("(NET)", msg, e);
        }
    }

    /**
     * Sets up the game with AI players, registers it on the server as a public game with every
     * playerArray entry false, then plays and posts the first AI turn, returning the
     * server-assigned id. postNewGame swallows its own errors and returns null, so a missing id is
     * turned into an IOException here.
     */
    public static String makeTestGameAndPlayTurn(String username, Game game) throws IOException {
        setupGame(game, true, false);
        // One false entry per player slot, the same default postNewGame builds when given null.
        List<Boolean> playerArray = new ArrayList<Boolean>();
        for (int i = 0; i < game.getPlayers().length; i++) {
            playerArray.add(false);
        }
        String gameId = postNewGame("Robo Test", game, username, playerArray, true);
        if (gameId == null) {
            throw new IOException("The server did not create the game.");
        }

        takeAITurn(username, gameId, game);

        return gameId;
    }

    /**
     * Loads a map and prepares it with a fresh start (resuming false), without contacting the
     * server.
     */
    public static Game makeNewTestGame(int mapId, Tactics rootContext) throws IOException {
        Game game = Tactics.loadMap(mapId, rootContext);
        setupGame(game, true, false);
        return game;
    }

    /**
     * Plays one turn for the game's current player locally and submits it. The current player is
     * swapped for a ComputerPlayer that keeps its name, money and discount; the AI records its
     * moves into a new action list; players without an HQ are marked inactive; defence bonuses are
     * refreshed; and the game plus action list are posted. A rejected post becomes an IOException.
     */
    public static void takeAITurn(String username, String gameId, Game game) throws IOException {
        int currentPlayerIndex = game.getCurrentPlayer();
        Player currentPlayer = game.getPlayer(currentPlayerIndex);
        System.out.println("  Player " + game.getCurrentPlayer() + "/" + currentPlayer.getName() + " taking turn.");

        // The replacement is stored back into the game before setup and takeTurn run, so the
        // game's own player slot holds the AI that plays.
        ComputerPlayer cPlayer = new ComputerPlayer(null, null, currentPlayer.getName(), currentPlayer.getMoney(), currentPlayer.getDiscount());
        game.setPlayer(currentPlayerIndex, cPlayer);
        cPlayer.setup(null, null, currentPlayerIndex);
        cPlayer.setTurn(game.getCurrentTurn());
        // Player index and turn number are read before takeTurn runs, so the list is tagged with
        // the player and turn that produced these actions.
        GameActionList actionList = new GameActionList(null, game.getCurrentPlayer(), game.getCurrentTurn());

        cPlayer.takeTurn(actionList, game);
        System.out.println("  Turn done, current player now " + game.getCurrentPlayer());
        actionList.writeToDebug();

        // Game over?
        boolean gameOver = processGameOverChecks(game);
        if (gameOver) {
            System.out.println("****  Game Over! (According to local AI post turn)");
        }

        // Run after the turn and before serialization so the posted game bytes carry the updated
        // bonuses.
        game.updateDefenceBonuses();

        // Turn is done, commit it
        if (!postTurn(gameId, username, game, actionList)) {
            throw new IOException("The server did not take the turn of game " + gameId);
        }
    }

    /**
     * Marks each active player who owns no HQ as inactive and returns true when fewer than two
     * active players remain. Example: HQs owned by players 0 and 2 with all four active sets
     * players 1 and 3 inactive, playersLeft is 2, so the result is false; had player 2's HQ also
     * been gone, playersLeft would be 1 and the result true.
     */
    private static boolean processGameOverChecks(Game game) {
        // Count HQs for each player to see which players are still "active" and if the
        // game is over.
        Collection<Building> buildings = game.getAllBuildings();
        int playerHQs = 0;
        // Indexed by owner, so HQ owners must be 0 to 3; any other owner value throws
        // ArrayIndexOutOfBoundsException.
        int[] buildingCounts = new int[4];
        for (Building building : buildings) {
            if (building.getType() == Building.TYPE_HQ) {
                if (building.getOwner() == 0) {
                    playerHQs++;
                }
                buildingCounts[building.getOwner()]++;
            }
        }
        // Check if any players have lost and also see if we're down to one remaining
        int playersLeft = 0;
        // Null or already inactive players are skipped and never counted, so they cannot keep the
        // game going.
        for (int i = 0; i < 4; i++) {
            Player player = game.getPlayer(i);
            if (player != null && player.isActive()) {
                if (buildingCounts[i] == 0) {
                    System.out.println("*** Player " + i + "/" + player.getName() + " just lost, setting inactive.");
                    player.setActive(false);
                } else {
                    playersLeft++;
                }
            }
        }

        // Now also check for game over (i.e. only one player left)
        return playersLeft < 2;
    }

    /**
     * Submits a finished turn to the turn endpoint with the full game state and its action list,
     * both as Base64 of their toBytes output. Returns the server's success flag; a network failure
     * or a reply that is not the expected JSON status object is logged and gives false, so callers
     * never see an exception.
     */
    public static boolean postTurn(String gameId, String username, Game game, GameActionList actionList) {
        HttpPost httppost = new HttpPost(URL_TURN);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("action", "submit"));
        nameValuePairs.add(new BasicNameValuePair("gameId", gameId));
        nameValuePairs.add(new BasicNameValuePair("username", username));
        String gameBytes = Base64.encodeBytes(game.toBytes());
        nameValuePairs.add(new BasicNameValuePair("gameBytes", gameBytes));
        String actionListBytes = Base64.encodeBytes(actionList.toBytes());
        nameValuePairs.add(new BasicNameValuePair("actionListBytes", actionListBytes));

        try {
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            entity.writeTo(baos);

            httppost.setEntity(entity);
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = httpclient.execute(httppost);
            ServerResponse serverResponse = readServerResponse(response);
            Util.debug("Server response: " + serverResponse.toString());

            return serverResponse.isSuccess();

        } catch (JSONException e) {
            Util.debug("Error reading response", e);
        } catch (IOException e) {
            Util.debug("IO Error", e);
        }
        return false;
    }

    /**
     * Reads the whole response body into memory and parses it as a status object; baos.toString
     * decodes with the platform default charset.
     */
    private static ServerResponse readServerResponse(HttpResponse response) throws IOException, JSONException {
        HttpEntity respEntity = response.getEntity();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        respEntity.writeTo(baos);
        return getServerResponse(baos.toString());
    }

    /**
     * Registers a new game on the game endpoint and returns the id the server puts in the status
     * message, or null when the server reports failure or any exception occurs. Here the game is
     * serialized with game.export rather than the toBytes used by postTurn. playerArray is sent as
     * a JSON array of booleans.
     */
    public static String postNewGame(String gameName, Game game, String username, List<Boolean> playerArray, boolean isPublic) {
        String newGameId = null;
        try {
            HttpPost httppost = new HttpPost(URL_GAME);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("action", "newgame"));
            nameValuePairs.add(new BasicNameValuePair("gameName", gameName));
            nameValuePairs.add(new BasicNameValuePair("username", username));
            nameValuePairs.add(new BasicNameValuePair("public", Boolean.toString(isPublic)));
            // Null is replaced by one false per entry of game.getPlayers(), e.g. four players give
            // [false,false,false,false].
            if (playerArray == null) {
                playerArray = new ArrayList<Boolean>();
                for (Player ignored : game.getPlayers()) {
                    playerArray.add(false);
                }
            }
            JSONArray playerArrayJSON = new JSONArray(playerArray);
            nameValuePairs.add(new BasicNameValuePair("playerArray", playerArrayJSON.toString()));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            game.export(dos);
            nameValuePairs.add(new BasicNameValuePair("gameBytes", Base64.encodeBytes(baos.toByteArray())));

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = httpclient.execute(httppost);
            ServerResponse serverResponse = readServerResponse(response);
            Util.debug("Server response: " + serverResponse.toString());

            if (serverResponse.isSuccess()) {
                // Extract game id from response string, in "response"
                newGameId = serverResponse.getMessage();
            }

        } catch (Exception e) {
            // Every failure, including a reply that is not JSON, ends here and leaves newGameId
            // null.
            e.printStackTrace();
        }
        return newGameId;
    }

    /**
     * Asks the game endpoint for joinable games and turns each JSON element into a GameContainer
     * with no pending-turn list. An empty server array gives an empty list, but any error,
     * including one malformed game entry, returns null instead.
     */
    public static List<GameContainer> getOpenGames(String username) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("action", "getopengames"));
        nameValuePairs.add(new BasicNameValuePair("username", username));
        List<GameContainer> openGames = null;
        try {
            // The cast holds because nameValuePairs was created as an ArrayList.
            String result = getPostResult(URL_GAME, (ArrayList<NameValuePair>) nameValuePairs);
            JSONArray gameArray = new JSONArray(result);
            List<GameContainer> resultList = new ArrayList<GameContainer>();
            for (int i=0; i<gameArray.length(); i++) {
                JSONObject obj = gameArray.getJSONObject(i);
                resultList.add(GameContainer.fromJSONObject(obj, null));
            }
            openGames = resultList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return openGames;
    }

    /**
     * Returns the parsed status reply, or null if the request fails or the body is not a status
     * object, so callers must null-check before calling isSuccess.
     */
    public static ServerResponse joinGame(String gameId, String username) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("action", "joingame"));
        nameValuePairs.add(new BasicNameValuePair("username", username));
        nameValuePairs.add(new BasicNameValuePair("gameId", gameId));
        ServerResponse response = null;
        try {
            String result = getPostResult(URL_GAME, (ArrayList<NameValuePair>) nameValuePairs);
            System.out.println("JoinGame result: " + result);
            response = getServerResponse(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * True only when the reply parses and reports success; every error yields false.
     */
    public static boolean leaveGame(String gameId, String username) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("action", "leavegame"));
        nameValuePairs.add(new BasicNameValuePair("username", username));
        nameValuePairs.add(new BasicNameValuePair("gameId", gameId));
        boolean ok = false;
        try {
            String result = getPostResult(URL_GAME, (ArrayList<NameValuePair>) nameValuePairs);
            System.out.println("LeaveGame result: " + result);
            ServerResponse resp = getServerResponse(result);
            ok = resp.isSuccess();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ok;
    }

    /**
     * Copies a JSON array into strings via getString; an empty array gives an empty list.
     */
    public static List<String> makeFromJSONArray(JSONArray jsonArray) throws JSONException {
        List<String> stringList = new ArrayList<String>();
        for (int i=0; i<jsonArray.length(); i++) {
            stringList.add(jsonArray.getString(i));
        }
        return stringList;
    }

    /**
     * Generic form POST returning the raw body as text without checking the HTTP status code; a
     * new DefaultHttpClient is created for each call. Network IOExceptions reach the caller, and
     * the wrapper methods here catch them.
     */
    public static String getPostResult(String url, ArrayList<NameValuePair> params) throws IOException {
        HttpPost post = new HttpPost(url);

        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
        post.setEntity(entity);

        HttpClient httpclient = new DefaultHttpClient();

        HttpResponse response = httpclient.execute(post);
        HttpEntity respEntity = response.getEntity();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        respEntity.writeTo(baos);
        return baos.toString();
    }

    /**
     * Fetches every stored turn of one game from the turn endpoint, where the body must be a JSON
     * array of turn objects; returns null on any error.
     */
    public static List<TurnContainer> getAllTurnsList(String gameId, String username) {
        List<TurnContainer> allTurns = null;
        try {
            HttpPost httppost = new HttpPost(URL_TURN);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("action", "getForGame"));
            nameValuePairs.add(new BasicNameValuePair("gameId", gameId));
            nameValuePairs.add(new BasicNameValuePair("username", username));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity respEntity = response.getEntity();
            System.out.println("\n\nGot server response:");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            respEntity.writeTo(baos);
            // The body is parsed directly as an array rather than as a status object, so a
            // status-shaped error reply fails here and the method returns null.
            JSONArray turnList = new JSONArray(baos.toString());
            allTurns = loadJSONTurnArray(gameId, turnList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allTurns;
    }

    /**
     * Fetches all of the user's games from the game endpoint. When gameIdToLatestTurn is given it
     * is sent as gameTurnInfo, an array of gameId/lastTurn objects, e.g. a map {"g1"=5} becomes
     * [{"gameId":"g1","lastTurn":5}]. Each reply element must hold a "game" object and a
     * "pendingTurns" array, which fromJSONObject combines. Returns null on any error.
     */
    public static List<GameContainer> getAllGamesAndAllTurnsList(String username, Map<String, Integer> gameIdToLatestTurn) {
        List<GameContainer> allGames = null;
        try {
            HttpPost httppost = new HttpPost(URL_GAME);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("action", "getallgames"));
            nameValuePairs.add(new BasicNameValuePair("username", username));
            // With a null map the field is left out of the form entirely rather than sent as an
            // empty array.
            if (gameIdToLatestTurn != null) {
                JSONArray gameTurnInfo = new JSONArray();
                for (String gameId : gameIdToLatestTurn.keySet()) {
                    JSONObject gameInfo = new JSONObject();
                    gameInfo.put("gameId", gameId);
                    gameInfo.put("lastTurn", gameIdToLatestTurn.get(gameId));
                    gameTurnInfo.put(gameInfo);
                }
                nameValuePairs.add(new BasicNameValuePair("gameTurnInfo", gameTurnInfo.toString()));
            }
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity respEntity = response.getEntity();
            System.out.println("\n\nGot server response:");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            respEntity.writeTo(baos);

            List<GameContainer> resultList = new ArrayList<GameContainer>();
            JSONArray gamesJSON = new JSONArray(baos.toString());
            for (int i=0; i<gamesJSON.length(); i++) {
                JSONObject thisGamePacket = gamesJSON.getJSONObject(i);
                JSONObject thisGame = thisGamePacket.getJSONObject("game");
                JSONArray thisGameTurns = thisGamePacket.getJSONArray("pendingTurns");
                GameContainer gc = GameContainer.fromJSONObject(thisGame, thisGameTurns);
                // Entries whose Game decodes to null are dropped instead of failing the whole
                // list.
                if (gc.getGame() != null) {
                    resultList.add(gc);
                }
            }
            allGames = resultList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allGames;
    }

    /**
     * Returns the server's success flag, or false on any error.
     */
    public static boolean setNickname(String username, String nickname) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("action", "setnickname"));
        nameValuePairs.add(new BasicNameValuePair("username", username));
        nameValuePairs.add(new BasicNameValuePair("nickname", nickname));
        boolean ok = false;
        try {
            String result = getPostResult(URL_GAME, (ArrayList<NameValuePair>) nameValuePairs);
            System.out.println("Set nickname result: " + result);
            ServerResponse resp = getServerResponse(result);
            ok = resp.isSuccess();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ok;
    }

    /**
     * The nickname comes back in the status message; the success flag is not checked, so a failure
     * reply's message is returned the same way. Null only after a request or parse error.
     */
    public static String getNickname(String username) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("action", "getnickname"));
        nameValuePairs.add(new BasicNameValuePair("username", username));
        String nickname = null;
        try {
            String result = getPostResult(URL_GAME, (ArrayList<NameValuePair>) nameValuePairs);
            System.out.println("Get nickname result: " + result);
            ServerResponse resp = getServerResponse(result);
            nickname = resp.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nickname;
    }

    /**
     * Decodes each JSON turn into a TurnContainer. All three string fields are required, and a
     * missing one throws JSONException for the whole list. Turns whose Game decodes to null are
     * left out, so the result can be shorter than the input.
     */
    public static ArrayList<TurnContainer> loadJSONTurnArray(String gameId, JSONArray jsonTurnList) throws JSONException, IOException {
        System.out.println("Received JSON turn list of size: " + jsonTurnList.length());
        ArrayList<TurnContainer> turnList = new ArrayList<TurnContainer>();
        for (int i=0; i<jsonTurnList.length(); i++) {
            JSONObject jsonTurn = jsonTurnList.getJSONObject(i);
            String submitUser = jsonTurn.getString("submittedByUser");
            String gameString = jsonTurn.getString("gameBytes");
            String actionListString = jsonTurn.getString("actionListBytes");
            TurnContainer tc = new TurnContainer(gameId, submitUser,
                    getGameFromBase64String(gameString), getActionListFromBase64String(actionListString));
            if (tc.getGame() != null) {
                turnList.add(tc);
            }
        }
        return turnList;
    }

    /**
     * Base64-decodes the text and reads a Game from the bytes with createFromStream, passing null
     * as its second argument; getBytes uses the default charset, which leaves Base64's ASCII
     * alphabet unchanged.
     */
    public static Game getGameFromBase64String(String gameString) throws IOException {
        byte[] bytes = Base64.decode(gameString.getBytes());
        return Game.createFromStream(new DataInputStream(new ByteArrayInputStream(bytes)), null);
    }

    /**
     * Same decoding path as getGameFromBase64String, with the bytes read back through
     * GameActionList.read.
     */
    public static GameActionList getActionListFromBase64String(String actionListString) throws IOException {
        byte[] bytes = Base64.decode(actionListString.getBytes());
        return GameActionList.read(new DataInputStream(new ByteArrayInputStream(bytes)));
    }

    /**
     * Prepares a game for local AI play: starts it unless resuming, renames each present player in
     * slots 0 to 3 to Player.NAMES at that index, swaps it for a ComputerPlayer that keeps money
     * and discount, and refreshes defence bonuses.
     */
    public static void setupGame(Game game, boolean isLocal, boolean resuming) {
        Util.debug("Stopping current game.");
        if (!resuming) {
            game.startGame();
        }
        for (int i = 0; i < 4; i++) {
            Player player = game.getPlayer(i);
            // Empty slots stay null and are skipped; the name is set on the old player first so
            // the ComputerPlayer copies the new name.
            if (player != null) {
                player.setName(Player.NAMES[i]);
            } else {
                continue;
            }
            // Replace each player with a ComputerPlayer so they can take their turns locally
            ComputerPlayer cPlayer = new ComputerPlayer(null, null, player.getName(), player.getMoney(), player.getDiscount());
            game.setPlayer(i, cPlayer);
            cPlayer.setup(null, null, i);
        }

        game.updateDefenceBonuses();
    }

    /**
     * Builds the status JSON object that getServerResponse parses; returns null if any put throws
     * JSONException.
     */
    public static JSONObject makeServerResponse(boolean success, int code, String message) {
        JSONObject respObj;
        try {
            respObj = new JSONObject();
            respObj.put(JSON_SERVER_RESP_SUCCESS, success);
            respObj.put(JSON_SERVER_RESP_CODE, code);
            respObj.put(JSON_SERVER_RESP_MSG, message);
        } catch (JSONException e) {
            Util.debug("JSON error.", e);
            return null;
        }
        return respObj;
    }

    /**
     * Parses a status reply; all three keys are required, and a missing key or non-JSON content
     * throws JSONException.
     */
    public static ServerResponse getServerResponse(String content) throws JSONException {
        JSONObject jsonResp = new JSONObject(content);
        return new ServerResponse(jsonResp.getBoolean(JSON_SERVER_RESP_SUCCESS), jsonResp.getString(JSON_SERVER_RESP_MSG), jsonResp.getInt(JSON_SERVER_RESP_CODE));
    }

    /**
     * Holds one status reply: success flag, numeric code and message, with no setters.
     */
    public static class ServerResponse {
        private int code;
        private String message;
        private boolean success;

        /**
         * The two constructors take the same values in opposite order, so the argument types
         * decide which runs; getServerResponse uses the (boolean, String, int) form.
         */
        public ServerResponse(int code, String message, boolean success) {
            this.code = code;
            this.message = message;
            this.success = success;
        }

        public ServerResponse(boolean success, String message, int code) {
            this.success = success;
            this.message = message;
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public boolean isSuccess() {
            return success;
        }

        @Override
        public String toString() {
            // The code is left out of this text.
            return "Success: " + success + ", Msg: " + message;
        }
    }

    /**
     * One submitted turn: the resulting game state and the actions that produced it, plus the
     * submitting user and the game id.
     */
    public static class TurnContainer {
        private String gameId;
        private String submittedByUser;
        private Game game;
        private GameActionList actionList;

        public TurnContainer(String gameId, String submittedByUser, Game game, GameActionList actionList) {
            this.gameId = gameId;
            this.submittedByUser = submittedByUser;
            this.game = game;
            this.actionList = actionList;
        }

        public String getGameId() {
            return gameId;
        }

        public String getSubmittedByUser() {
            return submittedByUser;
        }

        public Game getGame() {
            return game;
        }

        public GameActionList getActionList() {
            return actionList;
        }
    }

    /**
     * One game as listed by the server: metadata, decoded state, player usernames and nicknames,
     * and optionally the turns sent with it as pending.
     */
    public static class GameContainer {
        private String gameId;
        private Game game;
        private String gameName;
        private String nextPlayer;
        private String winner;
        private List<String> players;
        private List<String> nicknames;
        private boolean gameOver;
        private List<TurnContainer> pendingTurns;
        private int lastTurnNumber;
        private boolean isPublic;

        public GameContainer(String gameId, String gameName, Game game, List<String> players,
                             List<String> nicknames, String nextPlayer, boolean gameOver,
                             List<TurnContainer> pendingTurns, int lastTurnNumber, boolean isPublic, String winner) {
            this.gameId = gameId;
            this.gameName = gameName;
            this.game = game;
            this.players = players;
            this.nicknames = nicknames;
            this.nextPlayer = nextPlayer;
            this.gameOver = gameOver;
            this.pendingTurns = pendingTurns;
            this.lastTurnNumber = lastTurnNumber;
            this.isPublic = isPublic;
            this.winner = winner;
        }

        /**
         * Builds a container from a game JSON object, decoding gameObj from Base64. thisGameTurns
         * may be null, as getOpenGames passes, which leaves pending turns null rather than empty.
         * nextPlayer and winner use optString, so a missing key gives an empty string, not null;
         * every other key is required and throws JSONException when absent.
         */
        public static GameContainer fromJSONObject(JSONObject thisGame, JSONArray thisGameTurns) throws JSONException, IOException {
            String gameId = thisGame.getString("gameId");
            List<TurnContainer> turns = null;
            if (thisGameTurns != null) turns = loadJSONTurnArray(gameId, thisGameTurns);

            return new GameContainer(gameId,
                    thisGame.getString("name"),
                    getGameFromBase64String(thisGame.getString("gameObj")),
                    makeFromJSONArray(thisGame.getJSONArray("players")),
                    makeFromJSONArray(thisGame.getJSONArray("nicknames")),
                    thisGame.optString("nextPlayer"),
                    thisGame.getBoolean("gameOver"),
                    turns,
                    thisGame.getInt("lastTurnNumber"),
                    thisGame.getBoolean("public"),
                    thisGame.optString("winner"));
        }

        public String getGameId() {
            return gameId;
        }

        public String getGameName() {
            return gameName;
        }

        public Game getGame() {
            return game;
        }

        public List<String> getPlayers() {
            return players;
        }

        public List<String> getNicknames() {
            return nicknames;
        }

        public boolean isPublic() {
            return isPublic;
        }

        public String getNextPlayer() {
            return nextPlayer;
        }

        public boolean isGameOver() {
            return gameOver;
        }

        public List<TurnContainer> getPendingTurns() {
            return pendingTurns;
        }

        public int getLastTurnNumber() {
            return lastTurnNumber;
        }

        /**
         * Linear scan of player usernames; null entries are skipped.
         */
        public boolean isUserInGame(String username) {
            boolean gameIn = false;
            for (String player : players) {
                if (player != null && player.equals(username)) {
                    gameIn = true;
                    break;
                }
            }
            return gameIn;
        }

        /**
         * Exact string comparison; after fromJSONObject nextPlayer is never null, because
         * optString returns an empty string for a missing key.
         */
        public boolean isNextTurn(String username) {
            return nextPlayer.equals(username);
        }

        public String getWinner() {
            return winner;
        }
    }

    /**
     * Server root from the system property tactics.server when set, otherwise a built-in default;
     * read once when the class is initialized.
     */
    public static final String SERVER_BASE = System.getProperty("tactics.server", "http://3.latest.game-backend.example");
    /**
     * Requests go to one of these two endpoints and are told apart by the form's action field.
     */
    public static final String URL_TURN = SERVER_BASE+"/turn";
    public static final String URL_GAME = SERVER_BASE+"/game";
}
