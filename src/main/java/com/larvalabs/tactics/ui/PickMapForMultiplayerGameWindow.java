/*
 * Shows a full-screen dialog listing multiplayer games as rows of a map thumbnail, a name and a
 * player summary. The constructor builds the whole layout and fills an adapter with one prebuilt
 * row view per game. It wires row clicks to open a GameSetupWindow for the matching game. That
 * setup window reports back through gameCreated, which closes this dialog, so finishing setup
 * leaves both windows behind.
 */
package com.larvalabs.tactics.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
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

import com.larvalabs.sidekick.Util;
import com.larvalabs.tactics.Game;
import com.larvalabs.tactics.Player;
import com.larvalabs.tactics.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PickMapForMultiplayerGameWindow extends Dialog implements GameSetupWindow.GameSetupListener {

    public static final int SIDE_SPACER = 8;
    private Context context;
    private IconifiedTextListAdapter itla;
    private Bitmap[] bitmaps;
    private int rowHeight;
    private int maxWidth;

    private static final int CENTER_X = 100;
    private static final int CENTER_Y = 100;
    private static final int CENTER_RADIUS = 32;
    private Button cancelButton;
    private SaveList saveList = null;
    private List<Game> games;
    private String username;

    public PickMapForMultiplayerGameWindow(Context context, String title, List<Game> games, String username) {
        super(context);
        this.context = context;
        this.games = games;
        this.username = username;
        // The no-title feature is requested before setContentView at the end of the constructor,
        // since Android needs window features set before content is added.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout titleLayout = new LinearLayout(context);
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(20f);
        titleView.setPadding(10, 10, 10, 10);

        titleLayout.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f));
        View spacer = new View(context);

        // The spacer takes all remaining width with weight 1, which holds the title at the left
        // edge.
        titleLayout.addView(spacer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 1, 1));

        mainLayout.addView(titleLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));

        View line = new View(context);
        line.setBackgroundColor(Color.parseColor("#4f4f4d"));
        // A 2-pixel-high grey view drawn as a divider under the title row.
        mainLayout.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 2));

        itla = new IconifiedTextListAdapter(context);
        saveList = new SaveList(getContext());
        saveList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // position indexes games directly, because rows are added in the same order as the
            // list and none are skipped.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Util.debug("Multiplayer Map selected: " + position);
                try {
                    // Passing this dialog as listener lets the setup window call gameCreated once
                    // a game is made.
                    GameSetupWindow gsw = new GameSetupWindow(getContext(), PickMapForMultiplayerGameWindow.this.games.get(position), PickMapForMultiplayerGameWindow.this.username, PickMapForMultiplayerGameWindow.this);
                    gsw.show();
                } catch (IOException e) {
                    Util.debug("Error starting game setup window.", e);
                }
            }
        });

        bitmaps = new Bitmap[games.size()];
        String[] mapNames = new String[games.size()];
        String[] mapDescs = new String[games.size()];
        rowHeight = 0;
        maxWidth = 0;
        // Builds the text and thumbnail for each game. rowHeight and maxWidth end as the largest
        // thumbnail height and width.
        for (int i = 0; i < games.size(); i++) {
            Game game = games.get(i);
            mapNames[i] = game.getName();
            mapDescs[i] = game.getPlayerSlotCount() + " players total. Races: ";
            for (Player player : game.getPlayers()) {
                // Null entries in the player array are left out of the list of races.
                if (player != null) {
                    mapDescs[i] += player.getName() + ", ";
                }
            }
            // Drops the trailing ", " and ends with a period, so "4 players total. Races: A, B, "
            // becomes "4 players total. Races: A, B." With no named players the ": " after Races
            // is cut instead, leaving "Races."
            mapDescs[i] = mapDescs[i].substring(0, mapDescs[i].length()-2) + ".";
            bitmaps[i] = game.createBitmap(3);
            if (bitmaps[i].getHeight() > rowHeight) {
                rowHeight = bitmaps[i].getHeight();
            }
            if (bitmaps[i].getWidth() > maxWidth) {
                maxWidth = bitmaps[i].getWidth();
            }
        }

        for (int i = 0; i < mapNames.length; i++) {
            itla.addItem(new IconifiedTextView(context, mapNames[i], mapDescs[i],
                    bitmaps[i]));
        }

        saveList.setAdapter(itla);
        saveList.setId(-3);
        // Weight 1 with fill height lets the list take all the space below the title and divider.
        mainLayout.addView(saveList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1f));
        setContentView(mainLayout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Util.debug("Exit on create");
    }

    /**
     * One list row: the map thumbnail at left, and a vertical stack of white title and description
     * text at right.
     */
    public class IconifiedTextView extends LinearLayout {

        private ImageView icon;
        private TextView titleText;
        private TextView descText;

        public IconifiedTextView(Context context, String title, String desc,
                                 Bitmap mapIcon) {
            super(context);
            this.setOrientation(HORIZONTAL);
            setVerticalGravity(Gravity.CENTER);
            icon = new ImageView(context);
            icon.setImageBitmap(mapIcon);
            icon.setPadding(10, 5, 10, 5);
            addView(icon, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));

            LinearLayout textLayout = new LinearLayout(context);
            textLayout.setOrientation(VERTICAL);

            titleText = new TextView(context);
            titleText.setTextSize(20f);
            titleText.setTextColor(Color.WHITE);
            titleText.setText(title);
            textLayout.addView(titleText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));

            descText = new TextView(context);
            descText.setTextColor(Color.WHITE);
            descText.setText(desc);
            textLayout.addView(descText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                  LayoutParams.WRAP_CONTENT));

            textLayout.setPadding(0, 5, 0, 5);
            addView(textLayout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT));

        }

        /**
         * Changes only the title line, not the description.
         */
        public void setText(String words) {
            titleText.setText(words);
        }

        public void setIcon(Bitmap bullet) {
            icon.setImageBitmap(bullet);
        }

    }

    /**
     * Holds one fully built row view per item and returns it as is. Rows are therefore never
     * recycled, and getView ignores convertView.
     */
    public class IconifiedTextListAdapter extends BaseAdapter {
        private Context mContext;

        private List<IconifiedTextView> mItems = new ArrayList<IconifiedTextView>();

        public IconifiedTextListAdapter(Context context) {
            mContext = context;
        }

        public void addItem(IconifiedTextView it) {
            mItems.add(it);
        }

        /**
         * Replaces the backing list by reference, so the adapter then reads the caller's list
         * directly.
         */
        public void setListItems(List<IconifiedTextView> lit) {
            mItems = lit;
        }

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

        /**
         * The row position doubles as its id.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            return mItems.get(position);
        }
    }

    /**
     * ListView with the fade1 drawable as its selection highlight. A cache colour hint of 0, which
     * is fully transparent, keeps the dialog background visible while scrolling.
     */
    public class SaveList extends ListView {
        public SaveList(Context context) {
            super(context);
            setSelector(R.drawable.fade1);
            setCacheColorHint(0x00000000);
        }
    }

    /**
     * Called by GameSetupWindow through the GameSetupListener interface after a game is created,
     * and closes this map picker.
     */
    public void gameCreated() {
        this.dismiss();
    }
}
