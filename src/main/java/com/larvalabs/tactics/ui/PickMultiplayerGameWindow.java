/*
 * Shows a full-screen dialog that lists the user's multiplayer games from the game service's
 * database, each row with a map thumbnail and a turn summary, and passes the tapped game's ID to a
 * listener. The constructor builds a header and a list, then calls reloadGameList, which loads
 * each game's latest turn, sorts the games and builds one row view per game into the adapter. The
 * refresh button starts LatestTurnsTask, which updates the database off the UI thread and then
 * reloads the list. The games list and the adapter rows share positions, and the click handler
 * relies on this. Stopping the dialog resumes the Tactics object.
 */
package com.larvalabs.tactics.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.larvalabs.sidekick.Util;
import com.larvalabs.tactics.Game;
import com.larvalabs.tactics.GameService;
import com.larvalabs.tactics.Player;
import com.larvalabs.tactics.R;
import com.larvalabs.tactics.Tactics;
import com.larvalabs.tactics.network.Database;
import com.larvalabs.tactics.network.GameTurnMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class PickMultiplayerGameWindow extends Dialog {

    private Tactics tactics;
	private IconifiedTextListAdapter itla;
	private MultiplayerGamePickerListener listener;
	/**
	 * Kept in the same order as the adapter's rows, so a list position indexes straight into it.
	 */
	private List<Game> games;
    private Bitmap[] bitmaps;
    private Button cancelButton;
    private Context context;
    private Button refreshButton;

    /**
     * Tallest and widest thumbnail from the most recent reload; both are reset to 0 before each
     * rebuild.
     */
    private int rowHeight;
    private int maxWidth;
    private GameService gameService;
    private String username;
    private SaveList saveList = null;

    public static final int SIDE_SPACER = 8;

    private static final int CENTER_X = 100;
    private static final int CENTER_Y = 100;
    private static final int CENTER_RADIUS = 32;

    /**
     * selectionListener may be null, in which case taps on rows do nothing.
     */
    public PickMultiplayerGameWindow(Context context, String title, GameService gameService, Tactics tactics, MultiplayerGamePickerListener selectionListener, String username) throws IOException {
		super(context);
        this.context = context;
        this.gameService = gameService;
		this.listener = selectionListener;
        this.tactics = tactics;
        this.username = username;
		// Window features must be requested before setContentView, which is why this comes ahead
		// of building the layout.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout headLayout = new LinearLayout(context);
		headLayout.setOrientation(LinearLayout.HORIZONTAL);
		TextView text = new TextView(context);
		text.setText(title);
		text.setTextSize(20);
		text.setPadding(10, 10, 10, 10);
		headLayout.addView(text, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT,
			0.0f
		));
		// This zero-height view has weight 1, so it takes the spare width and pushes the refresh
		// button to the right edge.
		View blankSpace = new View(context);
		headLayout.addView(blankSpace, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			1,
			1.0f
		));
        refreshButton = new Button(context);
		refreshButton.setText("Check for New Turns");
		refreshButton.setPadding(10, 10, 10, 10);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
                refreshGames();
			}
		});
		headLayout.addView(refreshButton, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT,
			0.0f
		));
		layout.addView(headLayout, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT,
			0.0f
		));

        itla = new IconifiedTextListAdapter(context);
        saveList = new SaveList(getContext());
		saveList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null) {
					Util.debug("Multiplayer Map selected: " + position);
					// The dialog hides itself before the listener runs, so the listener starts
					// with the picker out of the way.
					PickMultiplayerGameWindow.this.hide();
					// Only correct while games and the adapter rows line up index for index, which
					// reloadGameList keeps true.
					listener.onMapSelected(games.get(position).getGameID());
				}
			}
		});
        // Fills the adapter before it is attached, so the list shows its rows on first layout.
        reloadGameList();
		saveList.setAdapter(itla);
        saveList.setId(-3);
        layout.addView(saveList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1.0f));
		setContentView(layout);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Util.debug("Exit on create");
    }

    @Override
    protected void onStop() {
        // Any stop of this dialog hands control back to the game.
        tactics.resume();
    }

    /**
     * Rebuilds the games list and every row view from the database. It runs on the UI thread and
     * replaces the adapter contents in place.
     */
    public void reloadGameList() {
        Database database = gameService.getDatabase();
        games = new ArrayList<Game>();
        // IDs of games with turns waiting to be applied; used both for sorting and for row
        // highlighting.
        Set<String> updatedGameIds = database.getGamesWithUpdates();
        Util.debug("Games with updates count: " + updatedGameIds.size());
        for (String updatedGameId : updatedGameIds) {
            Util.debug("Pending game: " + updatedGameId);
        }
        List<String> gameIDs = database.getAllGameIDs();
        for (String gameID : gameIDs) {
            // Load the latest turn for it
            GameTurnMessage gtm = database.getLatestTurnForGame(gameID, tactics);
            // A game whose latest turn can't be loaded is left out of the list rather than shown
            // empty.
            if (gtm != null) {
                Util.debug("Added " + gameID + " to multiplayer games list.");
                games.add(gtm.getGame());
            } else {
                Util.debug("Game " + gameID + " failed to load.");
            }
        }
        // Sort games
        Collections.sort(games, new Comparator<Game>() {
            public int compare(Game game, Game otherGame) {
                boolean thisPlayerTurn = game.isCurrentNetworkPlayer(username);
                boolean otherPlayerTurn = otherGame.isCurrentNetworkPlayer(username);
                if (thisPlayerTurn && otherPlayerTurn) {
                    return 0;
                }
                if (thisPlayerTurn) {
                    return -1;
                }
                if (otherPlayerTurn) {
                    return 1;
                }
                boolean thisPendingTurns = updatedGameIds.contains(game.getGameID());
                boolean otherPendingTurns = updatedGameIds.contains(otherGame.getGameID());
                if (thisPendingTurns && otherPendingTurns) {
                    return 0;
                }
                if (thisPendingTurns) {
                    return -1;
                }
                if (otherPendingTurns) {
                    return 1;
                } else {
                    return 0;
                }

            }
        });
        int gameCount = games.size();
        bitmaps = new Bitmap[gameCount];
        String[] mapNames = new String[gameCount];
        SpannableStringBuilder[] mapDescs = new SpannableStringBuilder[gameCount];
        rowHeight = 0;
        maxWidth = 0;
        // The old rows go before the new ones are added. Otherwise a reload would append
        // duplicates after the previous rows and break the position match with games.
        itla.mItems.clear();
        Util.debug("Gamecount: " + gameCount);
        for (int i=0;i<gameCount;i++) {
            try {
                Game game = games.get(i);
                mapNames[i] = game.getName();


                // For turn 5 with players P1 and P2, where P2 moves now, the text becomes "Turn
                // #5. P1, P2." with P2 underlined.
                SpannableStringBuilder spb = new SpannableStringBuilder("Turn #" + game.getCurrentTurn() + ". ");
                for (int j=0;j<game.getPlayers().length;j++) {
                    Player player = game.getPlayers()[j];
                    if (player != null) {
                        int spanStart = -1;
                        // getCurrentPlayer is compared with the array index, so empty (null) slots
                        // are skipped but still count toward j.
                        if (game.getCurrentPlayer() == j) {
                            spanStart = spb.length();
                        }
                        spb.append(player.getName());
                        if (spanStart > -1) {
                            spb.setSpan(new UnderlineSpan(), spanStart, spb.length(), 256);
                        }
                        spb.append(", ");
                    }
                }
                // Swaps the final ", " for a period. With no non-null players, the string is "Turn
                // #5. ", and its trailing ". " becomes ".", giving "Turn #5.".
                spb.replace(spb.length()-2, spb.length(), ".");
            mapDescs[i] = spb;

                // The loop tracks the largest bitmap height and width across all rows.
                bitmaps[i] = game.createBitmap(3);
                if (bitmaps[i].getHeight() > rowHeight) {
                    rowHeight = bitmaps[i].getHeight();
                }
                if (bitmaps[i].getWidth() > maxWidth) {
                    maxWidth = bitmaps[i].getWidth();
                }
                boolean isCurrentPlayer = game.isCurrentNetworkPlayer(username);
                boolean hasPendingTurns = updatedGameIds.contains(game.getGameID());
                Util.debug("Adding item: " + mapNames[i] + " " + isCurrentPlayer + ", " + hasPendingTurns);
                // The row gets its highlight from both flags. IconifiedTextView gives the
                // user's-turn tint priority when both are true.
                itla.addItem(new IconifiedTextView(getContext(), mapNames[i], mapDescs[i], bitmaps[i], isCurrentPlayer, hasPendingTurns));
            } catch (Exception e) {
                Util.debug("Problem adding game to multiplayer list. ", e);
                // The game gets no row, so it leaves games too, and rows keep matching games.
                games.remove(i--);
                // Decrementing i and gameCount together makes the loop revisit index i, which now
                // holds the next game, and stop at the shortened list's end. The bitmaps, mapNames
                // and mapDescs arrays keep their original length, so their last slots stay null.
                gameCount--;
            }
        }
        // Tells the ListView that the row set has changed so it redraws from the new mItems.
        itla.notifyDataSetChanged();
    }

    /**
     * The button stays disabled until the task finishes or is cancelled, which keeps two refresh
     * tasks from overlapping.
     */
    public void refreshGames() {
        // Disable the button while we query
        refreshButton.setEnabled(false);
        LatestTurnsTask latestTurnsTask = new LatestTurnsTask();
        latestTurnsTask.execute();
    }

    public interface MultiplayerGamePickerListener {
		public void onMapSelected(String gameID);
	}

    /**
     * Only doInBackground runs on a worker thread. onPreExecute, onPostExecute and onCancelled run
     * on the UI thread, so they can touch views and reload the list.
     */
    public class LatestTurnsTask extends AsyncTask {

        private ProgressDialog progDialog;

        @Override
        protected void onPreExecute() {
            progDialog = new ProgressDialog(PickMultiplayerGameWindow.this.getContext());
            progDialog.setTitle("Looking for New Turns");
            progDialog.setMessage("Please wait while loading...");
            progDialog.setIndeterminate(true);
            progDialog.setCancelable(true);
            progDialog.show();
            // Cancelling the progress dialog cancels the task with interruption. AsyncTask then
            // calls onCancelled instead of onPostExecute.
            progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    Util.debug("Progress dialog cancelled.");
                    LatestTurnsTask.this.cancel(true);
                }
            });
        }

        @Override
        protected Object doInBackground(Object... params) {
            // The database update happens here, off the UI thread, because the shown code gives no
            // sign that it is quick.
            gameService.updateDatabaseWithLatestTurns();
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            refreshButton.setEnabled(true);
            // The reload happens only after the database update completes, so new turns and
            // pending flags show up in the rows.
            reloadGameList();
            progDialog.dismiss();
        }

        @Override
        protected void onCancelled() {
            // The button is re-enabled, but the list is not reloaded. The dialog was already
            // dismissed when it was cancelled.
            refreshButton.setEnabled(true);
        }
    }

    /**
     * Holds fully built row views rather than data. getView returns them directly and ignores
     * convertView, so each position always shows its own view.
     */
    public class IconifiedTextListAdapter extends BaseAdapter {
		private List<IconifiedTextView> mItems = new ArrayList<IconifiedTextView>();
		private Context mContext;

		public IconifiedTextListAdapter(Context context) {
			mContext = context;
		}

		public void addItem(IconifiedTextView it) {
			mItems.add(it);
		}

		/**
		 * Replaces the backing list outright without notifying, so a caller must call
		 * notifyDataSetChanged afterwards.
		 */
		public void setListItems(List<IconifiedTextView> lit) {
			mItems = lit;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		public boolean areAllItemsSelectable() {
			return false;
		}

		public boolean isSelectable(int position) {
			return true;
		}

		@Override
		public long getItemId(int position) {
			// The ID is just the position, matching how the click handler indexes games.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return mItems.get(position);
		}
	}

	/**
	 * A list row with a map thumbnail on the left and the title and description stacked on the
	 * right. If it is the user's turn, the background gets a faint cyan tint (alpha 40 of 255).
	 * Otherwise, pending turns give it a faint white tint, and plain rows have no background.
	 */
	public class IconifiedTextView extends LinearLayout {
		private TextView titleText;
		private ImageView icon;
        private TextView descText;

        public IconifiedTextView(Context context, String title, SpannableStringBuilder desc, Bitmap mapIcon, boolean isPlayerTurn, boolean turnPending) {
			super(context);
            if (isPlayerTurn) {
                Util.debug(title + " is our turn, background set");
                ColorDrawable drawable = new ColorDrawable(Color.CYAN);
                drawable.setAlpha(40);
                this.setBackgroundDrawable(drawable);
            } else if (turnPending) {
                Util.debug(title + " has pending turns, background set");
                ColorDrawable drawable = new ColorDrawable(Color.WHITE);
                drawable.setAlpha(40);
                this.setBackgroundDrawable(drawable);
            }
			this.setOrientation(HORIZONTAL);
			this.setVerticalGravity(Gravity.CENTER);

			icon = new ImageView(context);
			icon.setImageBitmap(mapIcon);
            icon.setPadding(10,5,10,5);
			this.addView(icon, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            LinearLayout textLayout = new LinearLayout(context);
            textLayout.setOrientation(VERTICAL);

			titleText = new TextView(context);
			titleText.setTextSize(20);
			titleText.setTextColor(Color.WHITE);
			titleText.setText(title);
            textLayout.addView(titleText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            descText = new TextView(context);
            descText.setTextColor(Color.WHITE);
            descText.setText(desc);
            textLayout.addView(descText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            textLayout.setPadding(0,5,0,5);
            
			this.addView(textLayout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}

		/**
		 * Changes only the title; the description and icon are left as built.
		 */
		public void setText(String words) {
			titleText.setText(words);
		}

		public void setIcon(Bitmap bullet) {
			icon.setImageBitmap(bullet);
		}
	}

    /**
     * A ListView with a custom selector drawable. A cache colour hint of 0 (transparent) keeps the
     * list from painting a solid colour behind rows while scrolling.
     */
    public class SaveList extends ListView {

        public SaveList(Context context) {
            super(context);
            this.setSelector(R.drawable.fade1);
            this.setCacheColorHint(0);
        }

    }

}
