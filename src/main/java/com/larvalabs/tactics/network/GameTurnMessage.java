/*
 * Carries one stored turn between Database and its callers: the decoded game state, the action
 * list that produced it, the game ID and turn number, plus an earlier game state that
 * Database.getNextTurn sets. The game or the action list may be null, for example when no moves
 * were stored.
 */
package com.larvalabs.tactics.network;

import com.larvalabs.tactics.Game;
import com.larvalabs.tactics.GameActionList;

public class GameTurnMessage {
    private Game game;
    private GameActionList actionList;
    private String gameID;
    private int turnNumber;
    private Game beforeGame;

    public GameTurnMessage() {

    }

    public GameTurnMessage(GameActionList actionList, Game game, String gameID, int turnNumber) {
        this.actionList = actionList;
        this.game = game;
        this.gameID = gameID;
        this.turnNumber = turnNumber;
    }

    public GameActionList getActionList() {
        return actionList;
    }

    public Game getGame() {
        return game;
    }

    public String getGameID() {
        return gameID;
    }

    public int getTurnNumber() {
        return turnNumber;
    }

    public Game getBeforeGame() {
        return beforeGame;
    }

    public void setBeforeGame(Game beforeGame) {
        this.beforeGame = beforeGame;
    }
}
