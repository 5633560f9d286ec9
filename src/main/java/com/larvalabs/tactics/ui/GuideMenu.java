/*
 * Shows a full-screen scrolling guide to either every unit or every building type, each row an
 * icon beside its name. The constructor flag picks which set onCreate builds. The row count comes
 * from the matching guide text array in Constants, and names and icons are looked up by the same
 * index. Item clicks and scrolls go to the Tactics object, and the list gets id -1 for units and
 * -2 for buildings.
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
import com.larvalabs.tactics.Building;
import com.larvalabs.tactics.Constants;
import com.larvalabs.tactics.Tactics;
import com.larvalabs.tactics.Unit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GuideMenu extends Dialog {
	
	private static final int CENTER_X = 100;
	private static final int CENTER_Y = 100;
	private static final int CENTER_RADIUS = 32;
	public static final int SIDE_SPACER = 8;

	private Button cancelButton;
	
	private Bitmap[] bitmaps;
	/**
	 * The largest icon height and width seen while building the rows, reset and recomputed each
	 * time onCreate runs.
	 */
	private int maxWidth, rowHeight;
	
	private boolean isUnitMenu;
	
	/**
	 * Stays null until onCreate builds the list.
	 */
	SaveList saveList = null;
	
	IconifiedTextListAdapter itla;
	
	Context context;

	private Tactics tactics;
	
	/**
	 * Only stores its arguments; the list is built in onCreate, where tactics is registered as
	 * both the item-click and the scroll listener.
	 */
	public GuideMenu(Context context, boolean isUnitMenu, Tactics t) throws IOException {
		super(context);
        this.isUnitMenu = isUnitMenu;
        this.context = context;
        tactics = t;
	}

	/**
	 * Holds prebuilt rows in the order they were added; a row's position doubles as its id.
	 */
	public class IconifiedTextListAdapter extends BaseAdapter {

		  /** Context the adapter was created with. */
		  private Context mContext;

		  private List<IconifiedTextView> mItems = new ArrayList<IconifiedTextView>();

		  public IconifiedTextListAdapter(Context context) {
		    mContext = context;
		  }

		  public void addItem(IconifiedTextView it) { mItems.add(it); }

		  /**
		   * Replaces the backing list by reference, so later addItem calls also change the list
		   * the caller passed in.
		   */
		  public void setListItems(List<IconifiedTextView> lit) { mItems = lit; }

		  /** @return The number of items in the list */
		  public int getCount() { return mItems.size(); }

		  public Object getItem(int position) { return mItems.get(position); }

		  public boolean areAllItemsSelectable() { return false; }

		  public boolean isSelectable(int position) { return true; }

		  /** Use the array index as a unique id. */
		  public long getItemId(int position) { return position; }

		  /** The items are views themselves, so convertView is not reused. */
		  public View getView(int position, View convertView, ViewGroup parent) {
			  return mItems.get(position);
		  }

		} // end of ListAdapter Inner Class

	
	public class SaveList extends ListView {

	    public SaveList(Context context) {
	      super(context);
	      // Scrollbars overlay the content outside the padding instead of taking width from the
	      // rows.
	      setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
	      setTextFilterEnabled(true);
	    }
	  } // end of SaveList Inner Class
	
	@Override
	protected void onCreate(Bundle bundle) {
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);  
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		saveList = new SaveList(getContext());


		Util.debug("IN PickMapWindow ");
		if (isUnitMenu) {
			setTitle("Unit Guide");
			// -1 marks the unit guide and -2 the building guide, so listeners getting events from
			// this list can read which guide it is from its id.
			saveList.setId(-1);
		} else {
			setTitle("Building Guide");
			saveList.setId(-2);
		}

		itla = new IconifiedTextListAdapter(context);    			


		saveList.setOnItemClickListener(tactics);
		saveList.setOnScrollListener(tactics);

		String[] guideTexts;

		if (isUnitMenu) {
			guideTexts = Constants.UnitGuideText;
		} else {
			guideTexts = Constants.BuildingGuideText;
		}

		// The row count follows the guide text array; Unit.NAMES or Building.NAMES and the icon
		// lookups use the same i, so each must cover that many entries.
		bitmaps = new Bitmap[guideTexts.length];
		String[] guideNames = new String[guideTexts.length];

		rowHeight = 0;
		maxWidth = 0;
		for (int i = 0; i < guideTexts.length; i++) {
			if (isUnitMenu) {
				guideNames[i] = Unit.NAMES[i];
				// Copies the 40 by 40 pixel region at the top-left of the unit bitmap, so the
				// source must be at least that large.
				bitmaps[i] = Bitmap.createBitmap(Icons.getUnit(i, true).bitmap, 0, 0, 40, 40);
			} else {
				guideNames[i] = Building.NAMES[i];
				bitmaps[i] = Icons.getBuildingComplete(i);
			}

			// For measuring purposes.
			if (bitmaps[i].getHeight() > rowHeight) {
				rowHeight = bitmaps[i].getHeight();
			}
			if (bitmaps[i].getWidth() > maxWidth) {
				maxWidth = bitmaps[i].getWidth();
			}
		}

		for(int i = 0; i < guideNames.length; i++) {
			itla.addItem(new IconifiedTextView(context, guideNames[i], bitmaps[i]));
		}

		// A zero, transparent, cache colour hint stops the list painting a solid background behind
		// rows while scrolling.
		saveList.setCacheColorHint(0);
		saveList.setAdapter(itla);
		setContentView(saveList);

		Util.debug("Exit on create");
	}
	
	/**
	 * One list row: the icon at its natural size on the left and the text filling the rest.
	 */
	public class IconifiedTextView extends LinearLayout {
		  /** The Views for a list item: an icon and its text. */
		  private TextView mText;
		  private ImageView mIcon;

		  public IconifiedTextView(Context context, String text, Bitmap bitmap) {
		    super(context);

		    // Set this Layout to be oriented horizontally.
		    setOrientation(LinearLayout.HORIZONTAL);
		    
		    setVerticalGravity(Gravity.CENTER);
		    
		    mIcon = new ImageView(context);
		    mIcon.setImageBitmap(bitmap);
		    mIcon.setPadding(10, 5, 10, 5);
		    addView(mIcon, new LinearLayout.LayoutParams(
	                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,0));
		    
		    mText = new TextView(context);
		    mText.setTextSize(20);
		    mText.setTextColor(Color.WHITE);
		    mText.setText(text);
		    mText.setPadding(10, 0, 0, 0);
		    mText.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		    
		    // A width of 1000 with weight 1 lets the text take the space left after the icon; full
		    // height with vertical centring keeps the name level with the icon.
		    addView(mText, new LinearLayout.LayoutParams(
	                1000, LinearLayout.LayoutParams.FILL_PARENT,1));
		  }

		  /** @param words The new text to be set for the text field of this list item. */
		  public void setText(String words) {
		    mText.setText(words);
		  }

		  /** @param bullet The new Icon to be used in this list item. */
		  public void setIcon(Bitmap bullet) {
		    mIcon.setImageBitmap(bullet);
		  }

		} // end of IconifiedTextView Class
}
