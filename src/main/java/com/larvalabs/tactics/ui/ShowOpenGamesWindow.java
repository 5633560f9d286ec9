/*
 * Shows a full-screen dialog listing open multiplayer games from the server, where the user can
 * create a game, refresh the list, or tap a row to join, leave or send invites. A refresh disables
 * the two header buttons and runs OpenGamesTask, which fetches games with NetUtils, keeps the ones
 * with a readable Game, and calls rebuildList to turn each into a prebuilt row view in the
 * adapter. The games list and the adapter rows share one index, so a row click looks its game up
 * by position. Join and leave run as their own background tasks and then refresh the list.
 * refreshGames uses the buttons that onCreate creates, so it must be called after the dialog has
 * been created.
 */
package com.larvalabs.tactics.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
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

import com.larvalabs.network.NetUtils;
import com.larvalabs.sidekick.Util;
import com.larvalabs.tactics.Game;
import com.larvalabs.tactics.R;
import com.larvalabs.tactics.Tactics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ShowOpenGamesWindow extends Dialog {

    private static final int CENTER_X = 100;
    private static final int CENTER_Y = 100;
    private static final int CENTER_RADIUS = 32;
    public static final int SIDE_SPACER = 8;
    private int maxWidth;
    private int rowHeight;

    public interface MultiplayerGamePickerListener {
        public void onMapSelected(String mapName);
    }

    private SaveList saveList = null;
    private Button cancelButton;
    private Bitmap[] bitmaps;
    private IconifiedTextListAdapter itla;
    private String title;
    private List<NetUtils.GameContainer> games;
    private Context context;
    private Button createButton;
    private Button refreshButton;
    private String username;
    private Tactics tactics;

    /**
     * Only stores its arguments; games starts empty, so the list shows nothing until refreshGames
     * fills it.
     */
    public ShowOpenGamesWindow(Context context, String title, String username, Tactics tactics) throws IOException {
        super(context);
        this.context = context;
        this.title = title;
        games = new ArrayList<NetUtils.GameContainer>();
        this.username = username;
        this.tactics = tactics;
    }

    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before setContentView, so this has to
        // come first in onCreate.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout titleLayout = new LinearLayout(context);
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(20.0f);
        titleView.setPadding(10, 10, 10, 10);
        titleLayout.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
        View spacer = new View(context);
        // The spacer has width weight 1 and the buttons have weight 0, so it takes up the spare
        // width and pushes both buttons to the right edge of the title row.
        titleLayout.addView(spacer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 1, 1));
        createButton = new Button(context);
        createButton.setText("Create New Game");
        createButton.setPadding(10, 10, 10, 10);
        createButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The list dialog closes before the create-game dialog opens, so only one of them
                // is on screen.
                dismiss();
                tactics.showCreateMultiplayerGameDialog();
            }
        });
        titleLayout.addView(createButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
        refreshButton = new Button(context);
        refreshButton.setText("Refresh");
        refreshButton.setPadding(10, 10, 10, 10);
        // A refresh click only starts the fetch; the list changes later in
        // OpenGamesTask.onPostExecute.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                refreshGames();
            }
        });
        titleLayout.addView(refreshButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
        mainLayout.addView(titleLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
        View line = new View(context);
        line.setBackgroundColor(Color.parseColor("#4f4f4d"));
        // A 2-pixel-high divider drawn across the full width under the title row.
        mainLayout.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 2));

        itla = new IconifiedTextListAdapter(context);
        saveList = new SaveList(getContext());
        saveList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions match games indexes because onPostExecute keeps only games with a
                // non-null Game and rebuildList adds one row for each, in the same order.
                NetUtils.GameContainer gc = games.get(position);
                // Three cases: a game the user is not in offers Join; a public game the user is in
                // offers Leave; a private game the user is in offers Leave, Invite Friends or
                // Cancel.
                if (!gc.isUserInGame(username)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    // setCancelable(false) stops the back key from closing the prompt, so the user
                    // has to pick one of its buttons.
                    builder.setMessage("Do you want to join this game?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                JoinGameTask joinTask = new JoinGameTask();
                                // The argument order, game id then username, matches params[0] and
                                // params[1] in JoinGameTask.doInBackground.
                                joinTask.execute(gc.getGameId(), username);
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    if (gc.isPublic()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage("Do you want to leave this game?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    LeaveGameTask leaveGameTask = new LeaveGameTask();
                                    leaveGameTask.execute(gc.getGameId(), username);
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage("What do you want to do with this private game?")
                            .setCancelable(false)
                            .setPositiveButton("Leave", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    LeaveGameTask leaveGameTask = new LeaveGameTask();
                                    leaveGameTask.execute(gc.getGameId(), username);
                                }
                            }).setNeutralButton("Invite Friends", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Inviting only hands the game id to Util.sendInviteEmail; no
                                    // network task runs and the list is not refreshed.
                                    Util.sendInviteEmail(getContext(), gc.getGameId());
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            }
        });
        // Fills the adapter from the current games before the adapter is attached to the list
        // view.
        rebuildList(context);
        saveList.setAdapter(itla);
        saveList.setId(-3);
        // Height weight 1 in the vertical layout gives the list whatever vertical space is left
        // after the title row and the divider.
        mainLayout.addView(saveList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 250, 1));

        setContentView(mainLayout);
        Util.debug("Exit on create");
    }

    /**
     * Both buttons stay disabled while the fetch runs, so a second refresh or a create cannot
     * start; onPostExecute or onCancelled turns them back on.
     */
    public void refreshGames() {
        createButton.setEnabled(false);
        refreshButton.setEnabled(false);
        OpenGamesTask openGamesTask = new OpenGamesTask();
        openGamesTask.execute(username);
    }

    /**
     * An async task that makes a network call to fetch the list of open games from the server.
     */
    public class OpenGamesTask extends AsyncTask<String, Object, List<NetUtils.GameContainer>> {

        private ProgressDialog progDialog;

        /**
         * Runs on the UI thread before the fetch and shows a progress dialog that the user can
         * cancel.
         */
        protected void onPreExecute() {
            progDialog = new ProgressDialog(getContext());
            progDialog.setTitle("Getting Open Games");
            progDialog.setMessage("Please wait while loading...");
            progDialog.setIndeterminate(true);
            progDialog.setCancelable(true);
            progDialog.show();
            // Cancelling the progress dialog, for example with the back key, calls cancel(true);
            // AsyncTask then runs onCancelled instead of onPostExecute, so the buttons are
            // re-enabled and the list stays as it was.
            progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    Util.debug("Progress dialog cancelled.");
                    cancel(true);
                }
            });
        }

        /**
         * params[0] is the username that refreshGames passes in.
         */
        protected List<NetUtils.GameContainer> doInBackground(String... params) {
            return NetUtils.getOpenGames(params[0]);
        }

        protected void onPostExecute(List<NetUtils.GameContainer> result) {
            // The buttons are turned back on before the list is rebuilt, whatever the fetch
            // returned.
            createButton.setEnabled(true);
            refreshButton.setEnabled(true);
            // A null result empties the list instead of keeping the previous games. A game that
            // could not be read gets no row, so it is left out here, and rows match games.
            games.clear();
            if (result != null) {
                for (NetUtils.GameContainer gc : result) {
                    if (gc.getGame() != null) games.add(gc);
                }
            }
            rebuildList(getContext());
            progDialog.dismiss();
        }

        /**
         * Only restores the buttons; games and the rows keep their old contents.
         */
        protected void onCancelled() {
            createButton.setEnabled(true);
            refreshButton.setEnabled(true);
        }

    }

    /**
     * An async task that makes a network call to join an open game.
     */
    public class JoinGameTask extends AsyncTask<String, Object, NetUtils.ServerResponse> {

        private ProgressDialog progDialog;

        protected void onPreExecute() {
            progDialog = new ProgressDialog(getContext());
            progDialog.setTitle("Joining Game");
            progDialog.setMessage("Please wait while joining...");
            progDialog.setIndeterminate(true);
            progDialog.setCancelable(true);
            progDialog.show();
            progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    Util.debug("Progress dialog cancelled.");
                    cancel(true);
                }
            });
        }

        protected NetUtils.ServerResponse doInBackground(String... params) {
            return NetUtils.joinGame(params[0], params[1]);
        }

        /**
         * Both outcomes end in a dialog whose OK button calls refreshGames, so the list is fetched
         * again from the server after every completed join attempt.
         */
        protected void onPostExecute(NetUtils.ServerResponse result) {
            progDialog.dismiss();
            if (result.isSuccess()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                AlertDialog dialog = builder
                        .setTitle("Game Joined")
                        .setMessage("You have joined the game. It will start when enough players have joined.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                refreshGames();
                            }
                        })
                        .create();
                dialog.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // On failure the dialog shows whatever message the server response carries.
                AlertDialog dialog = builder
                        .setTitle("Join Failed")
                        .setMessage(result.getMessage())
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                refreshGames();
                            }
                        })
                        .create();
                dialog.show();
            }
        }

        /**
         * A cancelled join shows nothing and does not refresh; this task did not disable the
         * buttons, so there is nothing to restore.
         */
        protected void onCancelled() {
       }

    }

    /**
     * Leaves a game in the background and then refreshes the list whatever Boolean comes back.
     */
    public class LeaveGameTask extends AsyncTask<String, Object, Boolean> {

        private ProgressDialog progDialog;

        protected void onPreExecute() {
            progDialog = new ProgressDialog(getContext());
            progDialog.setTitle("Leaving Game");
            progDialog.setMessage("Please wait while leaving...");
            progDialog.setIndeterminate(true);
            progDialog.setCancelable(true);
            progDialog.show();
            progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    Util.debug("Progress dialog cancelled.");
                    cancel(true);
                }
            });
        }

        protected Boolean doInBackground(String... params) {
            return NetUtils.leaveGame(params[0], params[1]);
        }

        /**
         * The progress dialog is dismissed before refreshGames opens its own progress dialog.
         */
        protected void onPostExecute(Boolean result) {
            progDialog.dismiss();
            refreshGames();
        }

        protected void onCancelled() {
        }


    }

    /**
     * Builds one title, description and bitmap for each game, tracks the tallest and widest bitmap
     * in rowHeight and maxWidth, then replaces every adapter row.
     */
    private void rebuildList(Context context) {
        int gameCount = games.size();
        bitmaps = new Bitmap[gameCount];
        ArrayList<String> mapNames = new ArrayList<String>();
        ArrayList<String> mapDescs = new ArrayList<String>();
        // Both sizes are reset here, so they reflect only the games of the current build.
        rowHeight = 0;
        maxWidth = 0;
        for (int i = 0; i < gameCount; i++) {
            NetUtils.GameContainer gc = games.get(i);
            Game game = gc.getGame();
            // Games reach this point already filtered to a non-null Game, so names, descriptions
            // and bitmaps all stay on the same index i.
            if (game != null) {
                // Private games get " (Private)" added to their name.
                if (gc.isPublic()) {
                    mapNames.add(game.getName());
                } else {
                    mapNames.add(game.getName() + " (Private)");
                }
                // The count before the slash is getPlayers().size(), which also counts null
                // entries.
                String mapDesc = gc.getPlayers().size() + "/" + game.getPlayerSlotCount() + " players joined. Players in game: ";
                List<String> nicks = gc.getNicknames();
                // Nicknames are read from the same index as players; null player entries are
                // skipped, and the current user is shown as "(You)" instead of a nickname.
                for (int p = 0; p < gc.getPlayers().size(); p++) {
                    String player = gc.getPlayers().get(p);
                    if (player != null) {
                        if (player.equals(username)) {
                            mapDesc += "(You), ";
                        } else {
                            mapDesc += nicks.get(p) + ", ";
                        }
                    }
                }
                // Removes the trailing ", " and ends the text with a period: players [other,
                // username] with nickname "Nick1" and 4 slots give "2/4 players joined. Players in
                // game: Nick1, (You)." If no entry is non-null, the ": " is cut instead and the
                // text ends "Players in game.".
                mapDesc = mapDesc.substring(0, mapDesc.length() - 2) + ".";
                mapDescs.add(mapDesc);
                bitmaps[i] = game.createBitmap(3);
                // Keeps the largest bitmap height and width seen so far.
                if (bitmaps[i].getHeight()>rowHeight) rowHeight = bitmaps[i].getHeight();
                if (bitmaps[i].getWidth()>maxWidth) maxWidth = bitmaps[i].getWidth();
            }
        }

        // The old row views are dropped and new ones are built, and notifyDataSetChanged then
        // makes the ListView ask the adapter for its rows again.
        itla.mItems.clear();
        for (int i = 0; i < mapNames.size(); i++) {
            itla.addItem(new IconifiedTextView(context, mapNames.get(i), mapDescs.get(i), bitmaps[i]));
        }
        itla.notifyDataSetChanged();
    }


    /**
     * ListView with a custom selector drawable; a cache color hint of 0 turns off the solid-color
     * cache used while scrolling, so the background shows through.
     */
    public class SaveList extends ListView {

        public SaveList(Context context) {
            super(context);
            setSelector(R.drawable.fade1);
            setCacheColorHint(0);
        }


    }

    /**
     * Holds one prebuilt row view for each game and hands those same views to the ListView.
     */
    public class IconifiedTextListAdapter extends BaseAdapter {

        /** Remember our context so we can use it when constructing views. */
        private Context mContext;

        /**
         * rebuildList clears and refills this list directly; its order must match games for clicks
         * to hit the right game.
         */
        private List<IconifiedTextView> mItems = new ArrayList<IconifiedTextView>();

        public IconifiedTextListAdapter(Context context) {
            mContext = context;
        }

        public void addItem(IconifiedTextView it) {
            mItems.add(it);
        }

        /**
         * Swaps in the caller's list as the backing list rather than copying its items.
         */
        public void setListItems(List<IconifiedTextView> lit) {
            mItems = lit;
        }

        /** @return The number of items in the list */
        public int getCount() {
            return mItems.size();
        }

        public Object getItem(int position) {
            return mItems.get(position);
        }

        public boolean areAllItemsSelectable() {
            return false;
        }

        public boolean isSelectable(int position) {
            return true;
        }

        /** Use the array index as a unique id. */
        public long getItemId(int position) {
            // Ids are positions, so the id of a game can change after any rebuild.
            return position;
        }

        /** @param convertView ignored; the prebuilt view is always returned
         * @return the IconifiedTextView at the given position */
        public View getView(int position, View convertView, ViewGroup parent) {

            // Because the stored view is returned every time, every row stays in memory and views
            // are never recycled.
            return mItems.get(position);
        }

    }

    /**
     * One list row: the map bitmap on the left, and a white title above a white description on the
     * right.
     */
    public class IconifiedTextView extends LinearLayout {

        private TextView titleText;
        private TextView descText;

        private ImageView icon;

        public IconifiedTextView(Context context, String title, String desc, Bitmap mapIcon) {
            super(context);

            this.setOrientation(HORIZONTAL);
            // Centers the icon and the text column vertically when their heights differ.
            setVerticalGravity(Gravity.CENTER);

            icon = new ImageView(context);
            icon.setImageBitmap(mapIcon);
            icon.setPadding(10, 5, 10, 5);
            addView(icon, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            LinearLayout textLayout = new LinearLayout(context); // for the text labels.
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
            textLayout.setPadding(0, 5, 0, 5);

            // The text column fills the row width that the icon leaves free.
            addView(textLayout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        }

        /** Sets the text for this item. */
        public void setText(String words) {
            // Changes only the title; the description stays as it was built.
            titleText.setText(words);
        }

        /** Sets the icon for this item. */
        public void setIcon(Bitmap bullet) {
            icon.setImageBitmap(bullet);
        }

    }


}
