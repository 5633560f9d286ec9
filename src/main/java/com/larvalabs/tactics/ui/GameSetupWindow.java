/*
 * Shows a full-screen dialog for setting up a new networked game before it is posted. The top row
 * holds a map preview, a public/private toggle and a create button. Below it is one row per
 * non-null player, each with a Human/Computer radio pair. The shared aiPlayerSlots list holds one
 * Boolean per player index; the radio listeners write to it and the create button reads it.
 * Creating checks the human count, then dismisses the dialog, notifies the listener and hands the
 * game, the slot list and the public flag to CreateGameTask, which posts the game off the UI
 * thread and reports the result in an alert.
 */
package com.larvalabs.tactics.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.larvalabs.network.NetUtils;
import com.larvalabs.sidekick.Util;
import com.larvalabs.tactics.Game;
import com.larvalabs.tactics.Player;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GameSetupWindow extends Dialog {
	
	private static final int CENTER_X = 100;
	private static final int CENTER_Y = 100;
	private static final int CENTER_RADIUS = 32;
	public static final int SIDE_SPACER = 8;

	private Game game;
	private String username;
	private GameSetupListener listener;
	/**
	 * Collects the Human radio button of each row built in onCreate, in row order; null players
	 * get no row and no entry, so positions here need not match player indices.
	 */
	private ArrayList<RadioButton> playerSwitches = new ArrayList<RadioButton>();

	/**
	 * Only stores its arguments; no views exist until onCreate runs when the dialog is first
	 * shown, so game must already hold its players by then.
	 */
	public GameSetupWindow(Context context, Game game, String username, GameSetupListener listener) throws IOException {
		super(context);
		this.game = game;
		this.username = username;
		this.listener = listener;
	}

	/**
	 * Called once the create button has passed the human-count check and the dialog is dismissed,
	 * before the network post has finished, so it does not mean the server accepted the game.
	 */
	public interface GameSetupListener {
		public void gameCreated();
	}
	
	@Override
	protected void onCreate(Bundle bundle) {
		// Window features must be requested before any content is set, which is why this comes
		// before the setContentView call at the end of onCreate; requesting them later makes the
		// framework throw.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		LinearLayout mainLayout = new LinearLayout(getContext());
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		
		// Create Title Bar
		final ArrayList<Boolean> aiPlayerSlots = new ArrayList<Boolean>();
		LinearLayout titleLayout = new LinearLayout(getContext());
		titleLayout.setOrientation(LinearLayout.HORIZONTAL);
		titleLayout.setVerticalGravity(Gravity.CENTER_VERTICAL);
		
		ImageView mapPreview = new ImageView(getContext());
    	mapPreview.setImageBitmap(game.createBitmap(4));
    	mapPreview.setPadding(10, 10, 10, 10);
    	titleLayout.addView(mapPreview, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,0));
    	// Spacers with weight 1 split the leftover width equally, pushing the preview to the left
    	// edge, the toggle to the middle and the create button to the right.
    	View rowspace = new View(getContext());
    	titleLayout.addView(rowspace, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, 1,1));
    	
    	final ToggleButton publicToggle = new ToggleButton(getContext());
    	// Both states carry the same label, so only the toggle's checked indicator tells public
    	// from private; it starts checked, meaning public.
    	publicToggle.setTextOn("Public Game");
    	publicToggle.setTextOff("Public Game");
    	publicToggle.setChecked(true);
    	publicToggle.setMinHeight(45);
    	titleLayout.addView(publicToggle, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,0));
    	
    	View rowspace1 = new View(getContext());
    	titleLayout.addView(rowspace1, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, 1,1));
    	Button createButton = new Button(getContext());
    	createButton.setText("Create Game");
    	createButton.setTextSize(20);
    	createButton.setPadding(10, 10, 10, 10);
    	createButton.setOnClickListener(new Button.OnClickListener() {
    		public void onClick(View view) {
    			Util.debug("Create game");

    			// Counts slots still marked human; entries for indices with a null player stay
    			// false, so they are counted too.
    			int numHumanPlayers = 0;
    			for (Boolean aiPlayerSlot : aiPlayerSlots) {
    				System.out.println("Slot is " + aiPlayerSlot);
					if (!aiPlayerSlot) {
						numHumanPlayers++;
					}
				}

    			// The human count is reduced by the difference between the player array length and
    			// getPlayerSlotCount() and must stay at least 2; for example, four entries with
    			// one switched to Computer give 3, and a difference of 1 leaves 2, which passes.
    			if (numHumanPlayers - (game.getPlayers().length - game.getPlayerSlotCount()) < 2) {
    				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        			builder.setTitle("Need More Humans");
        			builder.setMessage("You must have at least two human players in a multiplayer game.");
        			builder.setNegativeButton("OK", null);
    				AlertDialog alert = builder.create();
    				alert.show();
    			} else {
    			// On success the dialog is dismissed and the listener told before the task starts,
    			// so the progress and result dialogs appear on their own.
    			dismiss();

    			if (listener != null) {
    				listener.gameCreated();
    			}
        		
                CreateGameTask gameTask = new CreateGameTask();
        		// The argument order game, slot list, public flag must match the casts in
        		// doInBackground.
        		gameTask.execute(game, aiPlayerSlots, publicToggle.isChecked());
    			}

    		}
    	});
    	titleLayout.addView(createButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,0));
    	mainLayout.addView(titleLayout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,0));
		
		View line = new View(getContext());
		// A two-pixel-high divider between the top row and the player rows.
		line.setBackgroundColor(Color.parseColor("#4f4f4d"));
		mainLayout.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 2));
		
		for (int i = 0; i < game.getPlayers().length; i++) {
			Player player = game.getPlayer(i);
			
			// An entry is added for every index, including null players that get no row, so the
			// slot numbers the radio listeners use line up with player indices.
			aiPlayerSlots.add(false);				
			
			if (player != null) {
				// Create a row for each player
				LinearLayout row = new LinearLayout(getContext());
				row.setOrientation(LinearLayout.HORIZONTAL);
				row.setVerticalGravity(Gravity.CENTER_VERTICAL);
				TextView name = new TextView(getContext());
				name.setText(player.getName());
				name.setTextSize(20);
		        // The name takes the colour PLAYER_COLORS holds for index i, so that array needs
		        // at least as many entries as there are players.
		        name.setTextColor(Game.PLAYER_COLORS[i]);
		        name.setPadding(10, 10, 10, 10);
		        row.addView(name, new LinearLayout.LayoutParams(
	                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,0));
		        View rowspace2 = new View(getContext());
		        row.addView(rowspace2, new LinearLayout.LayoutParams(
	                    LinearLayout.LayoutParams.WRAP_CONTENT, 1,1));
			
				// Create a radio control group for switching from human to AI
				RadioGroup typeGroup = new RadioGroup(getContext());
				// The group id is the player index; the change listener reads it back to know
				// which aiPlayerSlots entry to update.
				typeGroup.setId(i);
				typeGroup.setPadding(10, 0, 10, 0);
				typeGroup.setOrientation(RadioGroup.HORIZONTAL);
				
				RadioButton typeHuman = new RadioButton(getContext());
				// Button ids only need to differ within their own group: index 0 gives 2 and 3,
				// and index 1 gives 4 and 6.
				int humanId = ((i + 1) * 2);
				typeHuman.setId(humanId);
				typeHuman.setText("Human");
				typeGroup.addView(typeHuman, 0, new RadioGroup.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
				RadioButton typeAI = new RadioButton(getContext());
				typeAI.setId(((i + 1) * 3));
				typeAI.setText("Computer");
				typeGroup.addView(typeAI, 1, new RadioGroup.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				
				// This default is checked before the listener is attached, so it fires no callback
				// and the slot keeps its initial false.
				typeGroup.check(humanId);
				typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        int slotNum = group.getId();
                        // Human is always added as child 0, so any other checked id counts as
                        // Computer.
                        if (group.getChildAt(0).getId() == checkedId) {
                            Util.debug("Changing player slot " + slotNum + " to human player.");
                            aiPlayerSlots.set(slotNum, false);
                        } else {
                            Util.debug("Changing player slot " + slotNum + " to AI player.");
                            aiPlayerSlots.set(slotNum, true);
                        }
                    }
                });
				playerSwitches.add(typeHuman);
				
				row.addView(typeGroup, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,0));
			
				mainLayout.addView(row, new LinearLayout.LayoutParams(
	                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,0));
			}
		}
	
		setContentView(mainLayout);
		
		
		Util.debug("Exit on create");
	}
	
	
	/**
	 * Task to create a published game.  This runs in a background thread so that we can show progress
	 * and not block the UI thread.
	 */
	public class CreateGameTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * These fields carry state between the callbacks and the background call: progDialog is
         * made in onPreExecute, while isPublic and createdGameId are set in doInBackground and
         * read in onPostExecute on the UI thread.
         */
        private ProgressDialog progDialog;
        private boolean isPublic = true;
        private String createdGameId = null;

        protected void onPreExecute() {
            progDialog = new ProgressDialog(getContext());
            progDialog.setTitle("Creating New Game");
            progDialog.setMessage("Please wait while loading...");
            progDialog.setIndeterminate(true);
            progDialog.setCancelable(true);
            progDialog.show();
            // Cancelling the spinner calls cancel(true), which interrupts the worker; AsyncTask
            // then calls onCancelled instead of onPostExecute, so no result alert appears.
            progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    Util.debug("Progress dialog cancelled.");
                    cancel(true);
                }
            });
        }

        /**
         * Runs off the UI thread and touches no views; it posts the game under the title "Open
         * Game" and reports success only when NetUtils returns a non-null game id.
         */
        protected Boolean doInBackground(Object... params) {
            Game gameToSubmit = (Game) params[0];
			List<Boolean> aiSlots = (List<Boolean>) params[1];
			isPublic = (Boolean) params[2];
            createdGameId = NetUtils.postNewGame("Open Game", gameToSubmit, username, aiSlots, isPublic);
            return createdGameId != null;
        }

        protected void onPostExecute(Boolean success) {
            progDialog.dismiss();

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            if (success) {
                builder.setTitle("Game Created");
                builder.setMessage("The game will start automatically when enough players join.");
                // Only private games get an Invite Friends button, which passes on the id returned
                // by the post.
                if (!isPublic) {
                    builder.setPositiveButton("Invite Friends", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Util.sendInviteEmail(getContext(), createdGameId);
                        }
                    });
                }
            } else {
                builder.setTitle("Game Create Failed");
                builder.setMessage("There was error creating your game, please try again later.");
            }

			// Both outcomes share an OK button that just closes the alert.
			builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
        }
    }
}
