package com.larvalabs.tactics.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.larvalabs.sidekick.Util;
import com.larvalabs.sidekick.util.GameSounds;
import com.larvalabs.tactics.Building;
import com.larvalabs.tactics.Combat;
import com.larvalabs.tactics.Constants;
import com.larvalabs.tactics.Coord;
import com.larvalabs.tactics.Game;
import com.larvalabs.tactics.GameAction;
import com.larvalabs.tactics.GameActionList;
import com.larvalabs.tactics.MainWindow;
import com.larvalabs.tactics.MovePath;
import com.larvalabs.tactics.Player;
import com.larvalabs.tactics.Tactics;
import com.larvalabs.tactics.Unit;
import com.larvalabs.tactics.ai.ComputerPlayer;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Plays back game actions in the UI.
 */
public class Playback implements Runnable {

    private Game game;
    private MainWindow mainWindow;
    private GameView gameView;
    private boolean running;
    /**
     * Lists for the current turn, in the order they arrived; run() takes them from the front.
     */
    private LinkedList playQueue;
    /**
     * Lists for later turns, held until the current turn reaches them.
     */
    private LinkedList waitQueue;
    /**
     * Starts true; start() clears it, so a run loop begun without start() quits after its first
     * wake-up.
     */
    private boolean shutdown = true;
    Context context;
    Handler handler;

    public Playback(Context context, Game game, GameView gameView, MainWindow mainWindow) {
        this.game = game;
        this.context = context;
        this.gameView = gameView;
        this.mainWindow = mainWindow;
        this.running = false;
        playQueue = new LinkedList();
        waitQueue = new LinkedList();
    }

    /**
     * Queues an action list to be processed for display.  Note that if the action list's turn number isn't immediately appropriate, it will be
     * queued but not executed.  Action lists for turns already past are dropped.
     *
     * @param gameActionList the action list to be executed in playback.  It might be queued, or it might be played immediately.
     * @return a suggested game turn number of the next actions.  This can be used to prompt the server to send the next actions for given turn intervals.
     */
    public synchronized int queuePlayback(GameActionList gameActionList) {
        // If this action list should be played now, go ahead and play it
        if (game.getCurrentTurn() == gameActionList.getTurnNumber()) {
            // Only a list for exactly the current turn wakes run(); notify is legal here because
            // the method holds this monitor.
            playQueue.addLast(gameActionList);
            notify();
        }
        // Otherwise, add it to the waiting queue.  It will be picked up when the current turn catches up to it.
        else if (game.getCurrentTurn() <= gameActionList.getTurnNumber()) {
            // A list for a turn already past matches neither branch and is dropped without a log.
            waitQueue.addLast(gameActionList);
        }
        return getNextTurnExpected();
    }

    /**
     * Returns the expected next turn that should be retrieved from the server.
     *
     * @return an integer that represents the turn that's the closest not-yet-retrieved from the server.
     */
    public synchronized int getNextTurnExpected() {
        int nextTurnExpected = game.getCurrentTurn();

        // Skip past the turns already in the playback queue.
        Iterator iterator = playQueue.iterator();
        // Single pass in queue order, so only turns lined up in ascending order are skipped.
        // Example: current turn 5 and play queue [5, 6] gives 7.
        while (iterator.hasNext()) {
            GameActionList playListTurn = (GameActionList) iterator.next();
            if (playListTurn.getTurnNumber() == nextTurnExpected) {
                nextTurnExpected++;
            }
        }

        // Then skip past the consecutive turns held in the wait queue, which arrived too early to be executed.
        // Keep scanning until no further turn is found.
        while (true) {
            // Repeated passes because the wait queue is in arrival order. Example: next expected 6
            // and wait queue [7, 6]: the first pass finds 6, the second finds 7, the third finds
            // nothing, giving 8.
            boolean found = false;
            Iterator waitQueueIterator = waitQueue.iterator();
            while (waitQueueIterator.hasNext()) {
                GameActionList gameActionList = (GameActionList) waitQueueIterator.next();
                if (gameActionList.getTurnNumber() == nextTurnExpected) {
                    found = true;
                    nextTurnExpected++;
                }
            }
            if (!found) {
                break;
            }
        }

        // Computer turns are not retrieved from the server, so skip them as long as the turns are computer turns.
        Player onDeckPlayer = game.getPlayerForTurn(nextTurnExpected);
        // Ends only once getPlayerForTurn returns a player that is not a ComputerPlayer.
        while (onDeckPlayer instanceof ComputerPlayer) {
            nextTurnExpected++;
            onDeckPlayer = game.getPlayerForTurn(nextTurnExpected);
        }

        return nextTurnExpected;
    }

    /**
     * Only clears the shutdown flag; the thread that executes run() is started by the caller.
     */
    public synchronized void start() {
        if (shutdown) {
            shutdown = false;
            Util.debug(">>> Starting playback thread.");
        }
        else {
            Util.debug(">>> Not starting playback thread-- already running.");
        }
    }

    public synchronized void stop() {
        shutdown = true;
        notify();
    }


    public void run() {
        GameActionList gameActionList = null;
        boolean searchWaitQueue = false;
        while (true) {
            Util.debug(">>> Begin playback loop.");
            // Now wait until new actions are available in the queues, or we are shut down
            synchronized (this) {
                // doActionList runs outside this monitor, so queuePlayback callers are not blocked
                // while a turn is being animated; the lock is held only to pick the next list.
                gameActionList = null;
                while (true) {
                    Util.debug(">>> Begin synch loop.");
                    // Turns that arrived early are preferred over the play queue: after each
                    // processed list, the wait queue is checked for a list whose number matches
                    // the turn now current.
                    if (searchWaitQueue) {
                        Util.debug(">>> Check wait queue.");
                        if (!waitQueue.isEmpty()) {
                            int currentTurn = game.getCurrentTurn();
                            Util.debug(">>> Found wait queue actions, looking for turn #" + currentTurn + ".");
                            // Look through waitList to see if some actions lined up with the turn we are looking for
                            Iterator iterator = waitQueue.iterator();
                            while (iterator.hasNext()) {
                                GameActionList nextGameActionList = (GameActionList) iterator.next();
                                // The matching list is taken out of waitQueue, so it is played once.
                                if (nextGameActionList.getTurnNumber() == currentTurn) {
                                    Util.debug(">>> Found current turn in wait queue.");
                                    gameActionList = nextGameActionList;
                                    iterator.remove();
                                    break;
                                }
                            }
                            if (gameActionList == null) {
                                Util.debug(">>> Did not find current turn in wait queue.");
                            }
                        } else {
                            Util.debug(">>> Didn't find any wait queue actions.");
                            searchWaitQueue = false;
                        }
                    }
                    if (gameActionList == null) {
                        Util.debug(">>> Check play queue.");
                        if (!playQueue.isEmpty()) {
                            Util.debug(">>> Found play queue.");
                            gameActionList = (GameActionList) playQueue.removeFirst();
                        } else {
                            Util.debug(">>> Didn't find actions in play queue, waiting...");
                            try {
                                // stop() and queuePlayback wake a thread parked here. An
                                // interrupt is printed and the loop goes on.
                                wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Util.debug(">>> Woken up.");
                        }
                    }
                    // The loop ends only with a list in hand or after shutdown; on shutdown with a
                    // list already taken, that list is still played before run returns.
                    if (gameActionList != null || shutdown) {
                        Util.debug(">>> Exiting synch loop.");
                        break;
                    }
                }
            }
            if (gameActionList != null) {
                Util.debug(">>> Actions found, processing...");
                gameView.doActionList(gameActionList, handler);
                searchWaitQueue = true;
            } else {
                Util.debug(">>> No actions found.");
            }
            if (shutdown) {
                break;
            }
        }
        Util.debug(">>> Shut down.");
    }

    public void processAction(GameAction gameAction, Handler handler, boolean showAnimations) {
        // Stored for doMove, doCombat and buildUnit, which post to this handler; those methods
        // must not run before processAction has set it.
        this.handler = handler;
        // Lets animations left over from the previous action finish before this one changes game
        // state.
        mainWindow.waitForAnimations();
        Util.debug("Processing: " + gameAction);
        Util.debug("Proceessing action " + gameAction.actionType);
        switch(gameAction.actionType) {
            case GameAction.TYPE_BUILD:
                // Units might be created
                Building building = game.getBuilding(gameAction.x, gameAction.y);
                buildUnit(building, gameAction.index, showAnimations);
                break;
            case GameAction.TYPE_MOVE:
                // Units might be moved
                Unit unit = game.getUnit(gameAction.x, gameAction.y);
                makeMove(unit, gameAction.path, showAnimations);
                break;
            case GameAction.TYPE_CAPTURE:
                // Units might move and capture a building
                unit = game.getUnit(gameAction.x, gameAction.y);
                makeMoveAndCapture(unit, gameAction.path, showAnimations);
                break;
            case GameAction.TYPE_LOAD:
                // Units might move and load into a carrier unit
                unit = game.getUnit(gameAction.x, gameAction.y);
                makeMoveAndLoad(unit, gameAction.path, showAnimations);
                break;
            case GameAction.TYPE_UNLOAD:
                // Units might move and unload another unit
                unit = game.getUnit(gameAction.x, gameAction.y);
                makeMoveAndUnload(unit, gameAction.path, gameAction.unloadIndices, gameAction.unloadCoords, showAnimations);
                break;
            case GameAction.TYPE_COMBAT:
                // Units might move and attack
                Unit attacker = game.getUnit(gameAction.x, gameAction.y);
                Unit defender = game.getUnit(gameAction.targetX, gameAction.targetY);
                if (gameAction.path != null)
                    makeMoveAndAttack(attacker, gameAction.path, defender, showAnimations);
                else attack(attacker, defender, showAnimations);
                break;
            case GameAction.TYPE_REPAIR:
                attacker = game.getUnit(gameAction.x, gameAction.y);
                defender = game.getUnit(gameAction.targetX, gameAction.targetY);
                if (defender == null) defender = attacker; // No unit at the target: the unit repairs itself
                if (gameAction.path != null)
                    makeMoveAndRepair(attacker, gameAction.path, defender, showAnimations);
                else repair(attacker, defender, showAnimations);
                break;
            case GameAction.TYPE_DESTROY:
                // Units might move and be destroyed by their owner
                unit = game.getUnit(gameAction.x, gameAction.y);
                makeMove(unit, gameAction.path, showAnimations);
                game.removeUnit(unit);
                break;
            // TYPE_RECYCLE, and any other value, is only logged; the game state is left as it was.
            default:
                Util.debug("Action type not recognized: " + gameAction.actionType);
                break;
        }
    }

    /**
     * Makes a move for the given unit, and runs the appropriate playback animation(s).
     *
     * @param unit the unit to move.
     * @param movePath the path there.
     * @param showAnimations if true, animations will be performed.
     */
    public void makeMove(Unit unit, MovePath movePath, boolean showAnimations) {
        doMove(unit, movePath, showAnimations);
        if (showAnimations) {
            // The pause is waited out, so the next action starts only after it.
            mainWindow.queueAnimation(new PauseAnimation());
            mainWindow.waitForAnimations();
        }
    }

    /**
     * Bundles a combat's arguments into one Message.obj for the handler's -7 message; path is
     * never set by doCombat.
     */
    public class CombatMessage {
        public Unit unit, enemy;
        public Playback playback;
        public MovePath path;
        public boolean show;
    }

    private void doMove(Unit unit, MovePath movePath, boolean showAnimations) {
        Util.debug("IN doMove");

        // Do move in core
        if (!game.moveUnitTo(unit, movePath.x, movePath.y))
            Util.debug("== Warning: could not move unit.");

        // Animate the move
        if (showAnimations) {

            gameView.setAnimatingUnit(unit);
            Message msg = new Message();
            msg.obj = movePath;
            // The unit is marked as animating before the handler gets the path, and the move
            // animation is queued only after the handler's -76 messages are handled.
            msg.what= -76;
            handler.sendMessage(msg);
            UIUtils.waitForEmptyQueue(handler, -76);
            handler.removeMessages(-76);

            MoveAnimation ma = new MoveAnimation(movePath, unit);
            ma.setStartSoundID(unit.getMoveSoundID());
            mainWindow.queueAnimation(ma);
            // Wait for it to be done before continuing.
            mainWindow.waitForAnimations();
        }

        Util.debug("Exit doMove");
    }

    private void checkDead(Unit unit, boolean showAnimations) {
        if (showAnimations && unit.getHealth() <= 0) {
            // Anchors a sprite taller than the 40 px tile so its bottom sits on the tile. Example:
            // a 100 px sprite starts 60 px above the tile's screen y.
            AnimationView av = new AnimationView(context, Icons.ANIM_DISAPPEAR, gameView, gameView.getScreenX(unit.getX()), gameView.getScreenY(unit.getY()) - (Icons.ANIM_DISAPPEAR.bitmap.getHeight() - 40 ), 40, Icons.ANIM_DISAPPEAR.bitmap.getHeight());
            Animation anim = av.getViewAnimation();
            anim.setStartSoundID(Constants.sounds[1]);
            mainWindow.queueAnimation(anim);
        }
    }

    /**
     * Makes a move for the given unit, attacks another unit, and runs the appropriate playback animation(s).
     *
     * @param unit the unit to move before attacking.
     * @param movePath the path there.
     * @param defender the unit to attack.
     * @param showAnimations if true, animations will be performed.
     */
    public void makeMoveAndAttack(Unit unit, MovePath movePath, Unit defender, boolean showAnimations) {
        doMove(unit, movePath, showAnimations);
        // Range units may not move and attack in the same action. The range check runs after
        // doMove, so it uses the new position.
        if (!unit.isRangeAttack() && Game.isUnitInRange(unit, defender)) // Can move and attack
            doCombat(unit, defender, showAnimations);
        else {
            Util.debug("== Warning: invalid combat action received.");
        }
    }

    /**
     * Makes a move for the given unit, repairs another unit or itself, and runs the appropriate playback animation(s).
     *
     * @param unit the unit to move before repairing.
     * @param movePath the path there.
     * @param repaired the unit to repair.
     * @param showAnimations if true, animations will be performed.
     */
    public void makeMoveAndRepair(Unit unit, MovePath movePath, Unit repaired, boolean showAnimations) {
        doMove(unit, movePath, showAnimations);
        // Repair is applied from the unit's position after the move.
        repair(unit, repaired, showAnimations);
        if (showAnimations) {
            mainWindow.waitForAnimations();
        }
    }

    /**
     * Repairs the repaired unit.
     *
     * @param unit the unit to repair with.
     * @param repaired the unit to repair.
     * @param showAnimations if true, animations will be performed.
     */
    public void repair(Unit unit, Unit repaired, boolean showAnimations) {
        // repaired must be non-null; processAction falls back to the acting unit when no unit is
        // at the target.
        int health = repaired.getHealth();
        int maxHealth = repaired.getMaxHealth();
        // Repair is counted in tenths of max health with integer division, then capped at max.
        // Example: max 15, repair amount 3 gives 45 / 10 = +4.
        health += (unit.getRepairAmount() * maxHealth) / 10;
        if (health > maxHealth) health = maxHealth;
        repaired.setHealth(health);
        if (showAnimations) {
            AnimationView av = new AnimationView(context, Icons.ANIM_APPEAR, gameView, gameView.getScreenX(repaired.getX()), gameView.getScreenY(repaired.getY()), 40, 40);
            mainWindow.queueAnimation(av.getViewAnimation());
            mainWindow.waitForAnimations();
        }
    }

    public void scrollToShowCombat( Unit unit, Unit enemy){                         
                         
                            gameView.scrollToShowCombat(unit, enemy);     
                                                                   
    }
    
    public void showCombat( Unit unit, Unit enemy){                         
                         
                              
                        if (mainWindow.isShowCombat()) {
                            mainWindow.runCombat(unit, game.getMap()[unit.getY()][unit.getX()], game.getBuilding(unit.getX(), unit.getY()), enemy, game.getMap()[enemy.getY()][enemy.getX()], game.getBuilding(enemy.getX(), enemy.getY()), Combat.doCombat(unit, enemy, game.getMap()[enemy.getY()][enemy.getX()], game.getBuilding(enemy.getX(), enemy.getY()), game.getDefenceBonus(unit), game.getDefenceBonus(enemy), game.isNetworkGame()), game);                                                         
                        }
                        
         
                                                                   
    }
    
    
    /**
     * Has two units attack each other, and runs the playback animation.
     *
     * @param unit the first unit.
     * @param enemy the second unit.
     * @param showAnimations if true, animations will be performed.
     */
    public void doCombat(Unit unit, Unit enemy, boolean showAnimations) {
        Util.debug("IN doCombat");
        // A null enemy skips the whole method, including the death checks and the closing pause.
        if(enemy!=null){
        final CombatMessage combatMessage = new CombatMessage();
        combatMessage.unit=unit;
        combatMessage.enemy=enemy;
        combatMessage.playback=this;
        combatMessage.show=showAnimations;
        
        Message scrollMsg = new Message();
        scrollMsg.obj = combatMessage;
        scrollMsg.what = -7;
       if (showAnimations) {
                    handler.sendMessage(scrollMsg);
                    UIUtils.waitForEmptyQueue(handler, -7);
                    handler.removeMessages(-7);
                                                    TargetAnimation ta = new TargetAnimation(new Coord(unit.getX(), unit.getY()), new Coord(enemy.getX(), enemy.getY()), false);
                                            mainWindow.queueAnimation(ta);
                                            // Wait for it to be done before continuing.
                                            mainWindow.waitForAnimations();
             
                        // The combat screen is run before game.doCombat below, so it sees health
                        // from before this exchange; checkDead later reads health from after it.
                        if (mainWindow.isShowCombat() ) {
                            mainWindow.runCombat(unit, game.getMap()[unit.getY()][unit.getX()], game.getBuilding(unit.getX(), unit.getY()), enemy, game.getMap()[enemy.getY()][enemy.getX()], game.getBuilding(enemy.getX(), enemy.getY()), Combat.doCombat(unit, enemy, game.getMap()[enemy.getY()][enemy.getX()], game.getBuilding(enemy.getX(), enemy.getY()), game.getDefenceBonus(unit), game.getDefenceBonus(enemy), game.isNetworkGame()), game);                                                         
                        }

            
           
       }
                // Applied to the game state whether or not animations are shown.
                game.doCombat(unit, enemy, game.getMap()[enemy.getY()][enemy.getX()]);
                 if (showAnimations) {
                    Message attackerMsg = new Message();
                    // arg1/arg2 carry the attacker's tile, and for -4 the defender's tile.
                    attackerMsg.arg1 = unit.getX();
                    attackerMsg.arg2 = unit.getY();
                    attackerMsg.what = -5;
                    handler.sendMessage(attackerMsg);
                    UIUtils.waitForEmptyQueue(handler, -5);
                    handler.removeMessages(-5);
                    
                    Message defenderMsg = new Message();
                    defenderMsg.what = -4;
                    defenderMsg.arg1 = enemy.getX();
                    defenderMsg.arg2 = enemy.getY();
                    handler.sendMessage(defenderMsg);
                    UIUtils.waitForEmptyQueue(handler, -4);}
            

        // Both sides are checked because either unit can be left at 0 health. The disappear
        // animations are only queued; the wait after the pause below plays them.
        checkDead(unit, showAnimations);
        checkDead(enemy, showAnimations);

        if (showAnimations) {
            mainWindow.queueAnimation(new PauseAnimation());
            mainWindow.waitForAnimations();
        }
         Util.debug("Exit doCombat");
        }
    }

    /**
     * Has the given unit attack another unit, and runs the playback animation.
     *
     * @param unit the first unit.
     * @param enemy the second unit.
     * @param showAnimations if true, animations will be performed.
     */
    public void attack(Unit unit, Unit enemy, boolean showAnimations) {
        // Only range is checked, so a range unit may attack here, unlike in makeMoveAndAttack.
        if (Game.isUnitInRange(unit, enemy)) // Can attack
            doCombat(unit, enemy, showAnimations);
        else {
            Util.debug("== Warning: invalid combat action received.");
        }
    }

    /**
     * Makes a move for the given unit, captures a building, and runs the appropriate playback animation(s).
     *
     * @param unit a unit that can capture buildings.
     * @param movePath the path there.
     * @param showAnimations if true, animations will be performed.
     */
    public void makeMoveAndCapture(Unit unit, MovePath movePath, boolean showAnimations) {

        doMove(unit, movePath, showAnimations);

        Building building = game.getBuilding(movePath.x, movePath.y);
        if (building != null) {
            if (showAnimations) {
                // The old owner has to be read before setOwner; the sound plays only when it was
                // 0.
                int owner = building.getOwner();
                if (owner == 0) {
                    GameSounds.playSound(Tactics.context,  Constants.sounds[10], false);
                }
            }
            // Ownership changes in a single action, to the moving unit's owner.
            building.setOwner(unit.getOwner());
        } else {
            Util.debug("== Warning: no building to capture.");
        }

        if (showAnimations) {
            mainWindow.queueAnimation(new PauseAnimation());
            mainWindow.waitForAnimations();
        }

        // Run after the ownership change so that a captured HQ is seen.
        gameView.checkHQs();
    }

    /**
     * Makes a move for the given unit, into a carrying/storage unit, and runs the appropriate playback animation(s).
     *
     * @param unit a unit that can be loaded.
     * @param movePath the path to the carrier.
     * @param showAnimations if true, animations will be performed.
     */
    public void makeMoveAndLoad(Unit unit, MovePath movePath, boolean showAnimations) {
        // Animate the move
        if (showAnimations) {
            gameView.setAnimatingUnit(unit);
            gameView.scrollToShowMove(movePath);
            MoveAnimation moveAnimation = new MoveAnimation(movePath, unit);
            moveAnimation.setStartSoundID(unit.getMoveSoundID());
            mainWindow.queueAnimation(moveAnimation);
            // Wait for it to be done before continuing.
            mainWindow.waitForAnimations();
        }

        // The carrier is looked up at the path's end, after the animation has already played.
        Unit storageUnit = game.getUnit(movePath.x, movePath.y);
        if (storageUnit != null) {
            game.loadUnit(unit, movePath.x, movePath.y);
        } else {
            Util.debug("== Warning: no storage unit to load.");
        }
        if (showAnimations) {
            mainWindow.queueAnimation(new PauseAnimation());
            mainWindow.waitForAnimations();
        }
    }

    /**
     * Makes a move for a carrying/storage unit, to unload other units, and runs the appropriate playback animation(s).
     *
     * @param unit a carrying/storage unit.
     * @param movePath the path to the position.
     * @param unloadIndices the indices of the carried units to unload.
     * @param unloadCoords the coordinates to unload each unit at.
     * @param showAnimations if true, animations will be performed.
     */
    public void makeMoveAndUnload(Unit unit, MovePath movePath, final List unloadIndices, final List unloadCoords, boolean showAnimations) {

        doMove(unit, movePath, showAnimations);

        // unloadIndices and unloadCoords are parallel lists; entry i of each describes one unload,
        // so unloadCoords needs at least as many entries as unloadIndices.
        for (int i = 0; i <unloadIndices.size(); i++) {
            int index = ((Integer) unloadIndices.get(i)).intValue();
            Coord coord = (Coord) unloadCoords.get(i);
            game.unloadUnit(unit, index, coord.x, coord.y);
        }
        // Unloads change state whether or not animations are shown; postInvalidate asks for a
        // redraw from this non-UI thread.
        gameView.postInvalidate();

        if (showAnimations) {
            mainWindow.queueAnimation(new PauseAnimation());
            mainWindow.waitForAnimations();
        }
    }

    /**
     * Creates a unit from a base, carrier, etc., with the appropriate playback animation(s).
     *
     * @param building the building that creates the unit.
     * @param type type of the unit to create.
     * @param showAnimations if true, animations will be performed.
     */
    public void buildUnit(Building building, int type, boolean showAnimations) {
        Util.debug("buildUnit type" + type);
        // building must be non-null. These calls run before the try below, so a null building is
        // not caught there.
        int x = building.getX();
        int y = building.getY();
        if (showAnimations) {

            Bundle data = new Bundle();
            data.putInt("x", x);
            data.putInt("y", y);
            Message showBuildingMsg = new Message();
            showBuildingMsg.setData(data);
            showBuildingMsg.what = -10;
            // Wait until the UI side clears the flag
            Tactics.showBuildingPending=true;
            handler.sendMessage(showBuildingMsg);

            // Set before the -10 message is sent; the loop spins in 10 ms steps until the UI
            // side clears Tactics.showBuildingPending, and an interrupt is logged without leaving
            // the loop.
            while (Tactics.showBuildingPending) {
                try {
                    Thread.sleep(10);

                } catch (InterruptedException e) {
                    Util.debug("Interrupted.", e);
                }
            }
            UIUtils.waitForEmptyQueue(handler, -10);
            handler.removeMessages(-10);

        }
        // Any exception from buying or from the handler is logged and swallowed, so playback goes
        // on with the next action.
        try {
        Util.debug("buying unit");
        if (gameView.buyUnit(type, x, y)) {

            // Sent even when showAnimations is false, so the handler has to be set for builds that
            // are not animated.
            Message msg = new Message();
            msg.what = -8;
            handler.sendMessage(msg);

            UIUtils.waitForEmptyQueue(handler, -8);
            handler.removeMessages(-8);
            Util.debug("unit bought");
            

            if (showAnimations) {

                mainWindow.queueAnimation(new PauseAnimation());
                mainWindow.waitForAnimations();
            }
            Util.debug("Exit buildUnit type" + type);

        } else {
            Util.debug("=== Warning: couldn't afford unit.");
        }
        } catch (Exception e) {
          Util.debug("Error in playback " + e.toString());
        }
   
    }


}
