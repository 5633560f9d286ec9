/*
 * Shows a dialog listing the maps a new single-player game can start on, each as a thumbnail and a
 * name. The constructor chooses the map resources from the campaign flag and the lite-version
 * flag. It loads each map through Tactics.loadMap to get its name and thumbnail, then fills the
 * list. onCreate later puts that list in a full-screen window, and row clicks go straight to the
 * Tactics instance passed in.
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.larvalabs.sidekick.Util;
import com.larvalabs.tactics.Constants;
import com.larvalabs.tactics.Game;
import com.larvalabs.tactics.R;
import com.larvalabs.tactics.Tactics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PickMapWindow extends Dialog {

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
    SaveList saveList = null;

    /**
     * campaignLevel limits which campaign maps appear and is not read for quick maps.
     */
    public PickMapWindow(Context context, boolean campaign, int campaignLevel, Tactics t) throws IOException {
        super(context);
        this.context = context;
        Util.debug("IN PickMapWindow ");
        if (campaign) {
            setTitle("Available Campaign Maps");
        } else {
            setTitle("Select Quick Map");
        }

        itla = new IconifiedTextListAdapter(context);
        saveList = new SaveList(getContext());
        // The Tactics object handles clicks, so it receives the row index. That index equals the
        // index into maps because the listed campaign rows always form a prefix.
        saveList.setOnItemClickListener(t);
        int[] maps;
        if (campaign) {
            maps = Constants.MAP_REFS_CAMPAIGN;
        } else if (Tactics.LITE_VERSION) {
            // The lite build offers a single quick map.
            maps = new int[]{R.raw.quicklite};
        } else {
            maps = Constants.MAP_REFS;
        }
        bitmaps = new Bitmap[maps.length];
        String[] mapNames = new String[maps.length];

        rowHeight = 0;
        maxWidth = 0;

        // Every map in the chosen set is loaded and drawn, including campaign maps that will not
        // be listed.
        for (int i = 0; i < maps.length; i++) {
            Game game = Tactics.loadMap(maps[i], t);
            mapNames[i] = game.getName();
            bitmaps[i] = game.createBitmap(3);
            if (bitmaps[i].getHeight() > rowHeight) {
                rowHeight = bitmaps[i].getHeight();
            }
            if (bitmaps[i].getWidth() > maxWidth) {
                maxWidth = bitmaps[i].getWidth();
            }

        }

        for (int i = 0; i < mapNames.length; i++) {
            if (campaign) {
                // Campaign maps unlock in order: campaignLevel 2 lists indices 0, 1 and 2, and any
                // level at or past the last index lists them all.
                if (i <= campaignLevel) {
                    itla.addItem(new IconifiedTextView(context, mapNames[i], bitmaps[i]));
                }
            } else {
                itla.addItem(new IconifiedTextView(context, mapNames[i], bitmaps[i]));
            }

        }

        saveList.setAdapter(itla);

        Util.debug("Exit PickMapWindow");
        // Gives the list an initial 50 by 50 pixel frame before it has a parent window.
        saveList.layout(0, 0, 50, 50);
        saveList.setId(-3);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so the no-title request comes
        // first here.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(saveList);
        Util.debug("Exit on create");
    }

    /**
     * One row: the padded thumbnail, then the map name in size-20 white text.
     */
    public class IconifiedTextView extends LinearLayout {

        private ImageView mIcon;
        private TextView mText;

        public IconifiedTextView(Context context, String text,
                                 Bitmap bullet) {
            super(context);
            this.setOrientation(HORIZONTAL);
            setVerticalGravity(Gravity.CENTER);
            mIcon = new ImageView(context);
            mIcon.setImageBitmap(bullet);
            mIcon.setPadding(10, 5, 10, 5);
            addView(mIcon, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));

            mText = new TextView(context);
            mText.setTextSize(20f);
            mText.setTextColor(Color.WHITE);
            mText.setText(text);
            // The text view gets a fixed width of 1000 pixels rather than WRAP_CONTENT.
            addView(mText, new LinearLayout.LayoutParams(1000, LayoutParams.WRAP_CONTENT));

        }

        public void setText(String words) {
            mText.setText(words);
        }

        public void setIcon(Bitmap bullet) {
            mIcon.setImageBitmap(bullet);
        }

    }

    /**
     * Rows are prebuilt views returned as is, with position serving as the id, as in the
     * multiplayer picker.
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

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            return mItems.get(position);
        }
    }

    /**
     * Besides the fade1 selector and the transparent cache hint, scroll bars overlay outside the
     * padding and text filtering is switched on.
     */
    public class SaveList extends ListView {
        public SaveList(Context context) {
            super(context);
            setSelector(R.drawable.fade1);
            setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
            setTextFilterEnabled(true);

            setCacheColorHint(0x00000000);

        }

    }
}
