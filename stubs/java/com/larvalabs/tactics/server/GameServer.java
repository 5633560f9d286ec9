// STAND-IN for the game server that NetUtils talks to (NetUtils.SERVER_BASE, set by -Dtactics.server):
// plain http on loopback, games, turns and nicknames kept in memory. It answers every /game and /turn
// action that NetUtils sends, starts a game when its human slots are filled, plays the computer slots
// through NetUtils.takeAITurn, and, when -Dtactics.xmpp.serverPassword is given, logs in to the chat
// server as GameService.XMPP_SERVER_ADDRESS and tells the other players of a game of each new turn.
// It runs the game model, so it needs Robolectric: tests start it in their sandbox with
// new GameServer(GameServer.configuredPort()).start(); alone it is started with
//   java -cp <test class path> com.larvalabs.tactics.server.GameServer
// which serves until the process is killed.
package com.larvalabs.tactics.server;

import com.larvalabs.network.NetUtils;
import com.larvalabs.sidekick.util.Base64;
import com.larvalabs.tactics.Game;
import com.larvalabs.tactics.GameService;
import com.larvalabs.tactics.Player;
import com.larvalabs.tactics.Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Also a JUnit rule: a test with @Rule has it serving while each test method runs. */
public class GameServer extends ExternalResource {

    /**
     * The user the computer slots submit their turns as.
     */
    public static final String COMPUTER = "computer";
    private static final String STARTUP_PREFIX = "DEADBEEF-";

    private final int port;
    private HttpServer http;
    private ExecutorService executor;
    private XMPPConnection chat;
    private final Map<String, ServerGame> games = new LinkedHashMap<String, ServerGame>();
    private final Map<String, String> nicknames = new HashMap<String, String>();
    private final Map<String, String> chatAddresses = new ConcurrentHashMap<String, String>();

    private static class ServerGame {
        String id;
        String name;
        boolean isPublic;
        List<Boolean> computerSlots = new ArrayList<Boolean>();
        String mapBytes;
        List<String> players = new ArrayList<String>();
        // Set when the game starts: the human slots, in the order of players.
        List<Integer> humanSlots;
        String startBytes;
        String latestBytes;
        List<String[]> turns = new ArrayList<String[]>();
        int lastTurn;
        String nextPlayer;
        boolean over;
        String winner;
    }

    private static class Refused extends Exception {
        Refused(String message) {
            super(message);
        }
    }

    public GameServer(int port) {
        this.port = port;
    }

    /**
     * The port of the tactics.server setting.
     */
    public static int configuredPort() {
        return URI.create(NetUtils.SERVER_BASE).getPort();
    }

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", System.getProperty("robolectric.usePreinstrumentedJars", "false"));
        Result result = new JUnitCore().run(Request.method(Program.class, "serve"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(1);
    }

    /**
     * Runs the server inside Robolectric's sandbox; not a test (surefire does not pick it up).
     */
    @RunWith(RobolectricTestRunner.class)
    public static class Program {
        @Test
        public void serve() throws Exception {
            new GameServer(configuredPort()).start();
            System.out.println("Game server on " + NetUtils.SERVER_BASE);
            new CountDownLatch(1).await();
        }
    }

    /**
     * Starts (or, after stop, restarts with the same games) listening and logs in to the chat server.
     */
    public synchronized void start() throws IOException {
        executor = Executors.newCachedThreadPool();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
        chatLogin();
    }

    @Override
    protected void before() throws IOException {
        start();
    }

    @Override
    protected void after() {
        stop();
    }

    public synchronized void stop() {
        http.stop(0);
        executor.shutdownNow();
        if (chat != null) {
            chat.disconnect();
            chat = null;
        }
    }

    /**
     * The chat address that sent the startup message of this user, or null.
     */
    public String chatAddressOf(String username) {
        return chatAddresses.get(username);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            answer = answer(exchange.getRequestURI().getPath(), readForm(exchange));
        } catch (Refused e) {
            answer = NetUtils.makeServerResponse(false, 1, e.getMessage()).toString();
        } catch (Exception e) {
            Util.debug("GameServer", e);
            answer = NetUtils.makeServerResponse(false, 2, String.valueOf(e)).toString();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        // UrlEncodedFormEntity encodes in ISO-8859-1 unless told otherwise.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.ISO_8859_1),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
            }
        }
        return params;
    }

    private String answer(String path, Map<String, String> params) throws Exception {
        String action = String.valueOf(params.get("action"));
        String user = params.get("username");
        ServerGame game;
        if (path.equals("/turn")) {
            switch (action) {
                case "submit":
                    game = submit(params.get("gameId"), user, params.get("gameBytes"), params.get("actionListBytes"));
                    if (game != null) {
                        tellPlayers(game, user);
                        playComputerTurn(game);
                    }
                    return ok("Turn received.");
                case "getForGame":
                    synchronized (this) {
                        return turnsAfter(games.get(params.get("gameId")), Integer.MIN_VALUE).toString();
                    }
            }
        } else if (path.equals("/game")) {
            switch (action) {
                case "newgame":
                    game = newGame(params.get("gameName"), user, Boolean.parseBoolean(params.get("public")), params.get("playerArray"), params.get("gameBytes"));
                    playComputerTurn(game);
                    return ok(game.id);
                case "getopengames":
                    return openGames(user).toString();
                case "joingame":
                    game = join(params.get("gameId"), user);
                    playComputerTurn(game);
                    return ok("You have joined the game.");
                case "leavegame":
                    leave(params.get("gameId"), user);
                    return ok("You have left the game.");
                case "getallgames":
                    return allGames(user, params.get("gameTurnInfo")).toString();
                case "setnickname":
                    synchronized (this) {
                        nicknames.put(user, params.get("nickname"));
                    }
                    return ok("Nickname set.");
                case "getnickname":
                    return ok(nickname(user));
            }
        }
        throw new Refused("Unknown action " + path + " " + action);
    }

    private static String ok(String message) {
        return NetUtils.makeServerResponse(true, 0, message).toString();
    }

    private synchronized String nickname(String user) {
        String nickname = nicknames.get(user);
        return nickname == null ? "" : nickname;
    }

    private synchronized ServerGame newGame(String name, String user, boolean isPublic, String playerArray, String gameBytes) throws Exception {
        if (user == null || NetUtils.getGameFromBase64String(gameBytes) == null) {
            throw new Refused("That is not a game.");
        }
        ServerGame game = new ServerGame();
        game.id = UUID.randomUUID().toString();
        game.name = name;
        game.isPublic = isPublic;
        game.mapBytes = gameBytes;
        JSONArray slots = new JSONArray(playerArray);
        for (int i = 0; i < slots.length(); i++) {
            game.computerSlots.add(slots.getBoolean(i));
        }
        game.players.add(user);
        games.put(game.id, game);
        startIfFull(game);
        return game;
    }

    private synchronized ServerGame join(String gameId, String user) throws Exception {
        ServerGame game = games.get(gameId);
        if (game == null || user == null) {
            throw new Refused("There is no such game.");
        }
        if (game.humanSlots != null) {
            throw new Refused("The game has already started.");
        }
        if (game.players.contains(user)) {
            throw new Refused("You are already in this game.");
        }
        game.players.add(user);
        startIfFull(game);
        return game;
    }

    private synchronized void leave(String gameId, String user) throws Refused {
        ServerGame game = games.get(gameId);
        if (game == null || game.humanSlots != null || !game.players.remove(user)) {
            throw new Refused("You cannot leave this game.");
        }
        if (game.players.isEmpty()) {
            games.remove(gameId);
        }
    }

    /**
     * A game starts once a player has joined for each slot that playerArray does not mark as
     * computer; the joined players take those slots in order.
     */
    private void startIfFull(ServerGame game) throws IOException {
        Game start = NetUtils.getGameFromBase64String(game.mapBytes);
        List<Integer> humanSlots = new ArrayList<Integer>();
        for (int i = 0; i < 4; i++) {
            if (start.getPlayer(i) != null && !(i < game.computerSlots.size() && game.computerSlots.get(i))) {
                humanSlots.add(i);
            }
        }
        if (game.players.size() < humanSlots.size()) {
            return;
        }
        NetUtils.setupGame(start, true, false);
        start.setNetworkGame(true);
        start.setGameID(game.id);
        for (int k = 0; k < humanSlots.size(); k++) {
            start.getPlayer(humanSlots.get(k)).setNetworkName(game.players.get(k));
        }
        game.humanSlots = humanSlots;
        game.startBytes = Base64.encodeBytes(start.toBytes());
        game.latestBytes = game.startBytes;
        game.lastTurn = start.getCurrentTurn();
        follow(game, start);
    }

    /**
     * Whose turn is next and whether the game is over, from the game as it now stands.
     */
    private void follow(ServerGame game, Game state) {
        int active = 0;
        int lastActive = -1;
        for (int i = 0; i < 4; i++) {
            Player player = state.getPlayer(i);
            if (player != null && player.isActive()) {
                active++;
                lastActive = i;
            }
        }
        game.over = state.isOver() || active < 2;
        game.winner = game.over && active == 1 ? userOf(game, lastActive) : null;
        game.nextPlayer = game.over ? null : userOf(game, state.getCurrentPlayer());
    }

    private static String userOf(ServerGame game, int slot) {
        int k = game.humanSlots.indexOf(slot);
        return k < 0 ? COMPUTER : game.players.get(k);
    }

    /**
     * Returns the game, or null for a turn it already has (one posted again).
     */
    private synchronized ServerGame submit(String gameId, String user, String gameBytes, String actionListBytes) throws Exception {
        ServerGame game = games.get(gameId);
        if (game == null || game.humanSlots == null) {
            throw new Refused("There is no such game in play.");
        }
        Game state = NetUtils.getGameFromBase64String(gameBytes);
        if (state == null || NetUtils.getActionListFromBase64String(actionListBytes) == null) {
            throw new Refused("That is not a turn.");
        }
        int turnNumber = state.getCurrentTurn();
        if (turnNumber <= game.lastTurn) {
            return null;
        }
        if (game.over || user == null || !user.equals(game.nextPlayer)) {
            throw new Refused("It is not your turn.");
        }
        game.turns.add(new String[] {user, gameBytes, actionListBytes, Integer.toString(turnNumber)});
        game.lastTurn = turnNumber;
        game.latestBytes = gameBytes;
        follow(game, state);
        return game;
    }

    /**
     * Plays the next turn if it is a computer slot's. takeAITurn posts that turn back here, and
     * its submit plays the turn after it, so a run of computer turns ends before the first post
     * returns.
     */
    private void playComputerTurn(ServerGame game) throws IOException {
        Game state;
        synchronized (this) {
            if (game.humanSlots == null || game.over || !COMPUTER.equals(game.nextPlayer)) {
                return;
            }
            state = NetUtils.getGameFromBase64String(game.latestBytes);
        }
        NetUtils.takeAITurn(COMPUTER, game.id, state);
    }

    private synchronized JSONArray openGames(String user) throws JSONException {
        JSONArray list = new JSONArray();
        for (ServerGame game : games.values()) {
            if (game.humanSlots == null && (game.isPublic || game.players.contains(user))) {
                list.put(toJSON(game));
            }
        }
        return list;
    }

    /**
     * The started games of the user, each with the turns after the last one the device has. A
     * finished game is sent only to a device that still lacks some of its turns.
     */
    private synchronized JSONArray allGames(String user, String gameTurnInfo) throws JSONException {
        Map<String, Integer> lastTurns = new HashMap<String, Integer>();
        if (gameTurnInfo != null) {
            JSONArray info = new JSONArray(gameTurnInfo);
            for (int i = 0; i < info.length(); i++) {
                lastTurns.put(info.getJSONObject(i).getString("gameId"), info.getJSONObject(i).getInt("lastTurn"));
            }
        }
        JSONArray list = new JSONArray();
        for (ServerGame game : games.values()) {
            Integer lastTurn = lastTurns.get(game.id);
            if (game.humanSlots == null || !game.players.contains(user)
                    || (game.over && (lastTurn == null || lastTurn >= game.lastTurn))) {
                continue;
            }
            JSONObject packet = new JSONObject();
            packet.put("game", toJSON(game));
            packet.put("pendingTurns", turnsAfter(game, lastTurn == null ? Integer.MIN_VALUE : lastTurn));
            list.put(packet);
        }
        return list;
    }

    private synchronized JSONArray turnsAfter(ServerGame game, int lastTurn) throws JSONException {
        JSONArray turns = new JSONArray();
        if (game != null) {
            for (String[] turn : game.turns) {
                if (Integer.parseInt(turn[3]) > lastTurn) {
                    JSONObject json = new JSONObject();
                    json.put("submittedByUser", turn[0]);
                    json.put("gameBytes", turn[1]);
                    json.put("actionListBytes", turn[2]);
                    turns.put(json);
                }
            }
        }
        return turns;
    }

    private JSONObject toJSON(ServerGame game) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("gameId", game.id);
        json.put("name", game.name);
        json.put("gameObj", game.humanSlots == null ? game.mapBytes : game.startBytes);
        json.put("players", new JSONArray(game.players));
        JSONArray nicks = new JSONArray();
        for (String player : game.players) {
            nicks.put(nickname(player));
        }
        json.put("nicknames", nicks);
        json.put("nextPlayer", game.nextPlayer);
        json.put("gameOver", game.over);
        json.put("lastTurnNumber", game.lastTurn);
        json.put("public", game.isPublic);
        json.put("winner", game.winner);
        return json;
    }

    /**
     * Logs in as the game server's chat address when its password is set, and learns from each
     * startup message which chat address belongs to which user.
     */
    private void chatLogin() {
        String password = System.getProperty("tactics.xmpp.serverPassword");
        String address = GameService.XMPP_SERVER_ADDRESS;
        if (password == null) {
            return;
        }
        int at = address.indexOf('@');
        ConnectionConfiguration config = new ConnectionConfiguration(GameService.XMPP_HOST, GameService.XMPP_PORT, address.substring(at + 1));
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        config.setSASLAuthenticationEnabled(true);
        SASLAuthentication.supportSASLMechanism("PLAIN", 0);
        XMPPConnection connection = new XMPPConnection(config);
        try {
            connection.connect();
            connection.addPacketListener(new PacketListener() {
                public void processPacket(Packet packet) {
                    Message message = (Message) packet;
                    String body = message.getBody();
                    if (body != null && body.startsWith(STARTUP_PREFIX)) {
                        chatAddresses.put(body.substring(STARTUP_PREFIX.length()), message.getFrom());
                    }
                }
            }, new MessageTypeFilter(Message.Type.chat));
            connection.login(address.substring(0, at), password, "gameserver");
            chat = connection;
        } catch (XMPPException e) {
            Util.debug("GameServer", e, "Chat login failed.");
            connection.disconnect();
        }
    }

    private void tellPlayers(ServerGame game, String submitter) {
        XMPPConnection connection = chat;
        if (connection == null) {
            return;
        }
        for (String player : game.players) {
            String address = chatAddresses.get(player);
            if (!player.equals(submitter) && address != null) {
                Message message = new Message(address, Message.Type.chat);
                message.setBody(game.id);
                connection.sendPacket(message);
            }
        }
    }
}
