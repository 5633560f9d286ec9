/*
 * Holds the menu's list, its layout numbers and its current selection, and draws through an inner
 * view that reads those same fields. setItems must run before centerMenu or placeMenu, because
 * computeDimensions sets the width and height those methods lay out with. Keys and taps only
 * change selectedIndex and then call processMove, which clamps it and repositions the cursor.
 * buttonPressed checks whether the chosen item is enabled, and dispatchToListeners or
 * menuCancelled report to the listener and return the selection to the first item.
 */
package com.larvalabs.tactics.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;

import com.larvalabs.sidekick.Util;
import com.larvalabs.tactics.MainWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Pop-up menu holding an ItemsView and a TileCursor. Items go in one column, or in two when
 * they would not fit in 320 px. Selection comes from keys or touch.
 */
public class GameMenu extends ViewGroup implements OnTouchListener {

    private static final int OFFSET = 10;
    private static final int ITEM_HEIGHT = 44;
    private static final int SPACING = 2;
    private static final int ARC_RADIUS = 3;

    int height;
    int width;
    private int columnWidth;
    private int menuLength;
    private int columnHeight;
    private boolean splitMenu;


    private int baseLine;

    private MenuListener listener;

    private List items;

    private int parentHeight;
    private int parentWidth;

    private ItemsView itemsView;

    private int selectedIndex = 0;

    private TileCursor cursor;

    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint.FontMetrics fm = new Paint.FontMetrics();
    float len = 0;
    float[] size;
    Paint menuPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int iconYOffset = 0;

    /**
     * The height argument is kept as parentHeight only until centerMenu reads the real parent
     * size.
     */
    public GameMenu(Context context, int height, MenuListener listener, MainWindow mainWindow) {
	super(context);
	setOnTouchListener(this);
	textPaint.setColor(Color.WHITE);
	textPaint.setTypeface(Typeface.SANS_SERIF);
	textPaint.setTextSize(12f);
	this.mainWindow = mainWindow;
	items = new ArrayList();

	this.parentHeight = height;
	this.listener = listener;
	cursor = new TileCursor(context, Icons.CURSOR_SELECT);
	itemsView = new ItemsView(context);
	itemsView.setVisibility(VISIBLE);
	addView(itemsView); 
	addView(cursor);
	cursor.setVisibility(VISIBLE);
    }

    public boolean onTouch(View v, final MotionEvent event) {
	// Taps are made relative to the first item: ItemsView sits OFFSET in, and its items start
	// SPACING + 2 below its top, each ITEM_HEIGHT tall.
	float x = event.getX() - OFFSET;
	// Example: a tap at y = 114 becomes 100, and 100 / 44 selects row 2.
	float y = event.getY() - OFFSET - SPACING - 2;
	int heightPerItem = ITEM_HEIGHT;
	Util.debug("columnHeight, menuLength, heightPerItem: " + columnHeight + ", " + menuLength + ", " + heightPerItem);
	Util.debug("columnWidth: " + columnWidth);



	Util.debug("in on touch "+x+", "+y);
	Util.debug("Menu view dim: "+this.getWidth()+", "+this.getHeight());
	Util.debug("Split menu: "+splitMenu);

	// Only lifting the finger selects an item.
	if (event.getAction() == MotionEvent.ACTION_UP){


	    if (!splitMenu){// Only one menu column
		int index;
		if (x < columnWidth){
		    // A tap past the last item gives an index beyond the list, and processMove clamps it
		    // to the last item.
		    index = (int) (y/heightPerItem);

		}else{ // Outside region
		    // No action
		    return true;
		}
		selectedIndex = index;
		processMove();
		mainWindow.buttonPressed();

	    }else{ // Two menu columns
		int index = 0;			

		if (x < columnWidth){ // inside first menu
		    index = (int) (y/heightPerItem);
		}else if (x < 2*columnWidth + 8){// inside second menu 
		    index = (int) (y/heightPerItem);
		    // Second-column rows continue the numbering: with menuLength 5, its row 1 is item 6.
		    index += menuLength;
		}else{ // outside menu
		    return true;
		}
		selectedIndex = index;
		processMove();
		mainWindow.buttonPressed();

	    }

	}
	return true;
    }

    private MainWindow mainWindow;
    public void setItems(List items) {
	this.items = items;
	computeDimensions();
    }

    public List getItems() {
	return items;
    }

    private void computeDimensions() {	
	len = 0;
	
	// Check the number of items
	int n = items.size();

	// Eight items need 8 * 44 + 6 = 358 px and split; seven need 314 and stay in one column.
	if (n*ITEM_HEIGHT + 2*SPACING + 2 > 320){
	    // Split menu into two
	    menuLength = (n%2 == 1 ? n/2 + 1 : n/2);
	    splitMenu = true;
	}else{
	    menuLength = n;
	    splitMenu = false;
	}

	// Get width and height of each column 

	columnWidth=0;
	for (int i = 0; i < items.size(); i++) {
	    GameMenuItem item = (GameMenuItem) items.get(i);
	    int labelLength = item.label.length();
	    size = new float[labelLength];
	    len = 0;

	    textPaint.getTextWidths(item.label, size);

	    for(int p=0;p<labelLength;p++){
		len += size[p];
	    }

	    // The label width plus room for the icon, the rounded corners and padding, 53 px in total.
	    int width = (int) len + 2 * ARC_RADIUS + 32 + 14 + 1;

	    if(item.price !=null){
			int priceLength = item.price.length();
			size = new float[priceLength];
			textPaint.getTextWidths(item.price, size);			
			len = 0;
			for(int p=0;p<priceLength;p++){
			    len += size[p];
			}
			
			// The price is right-aligned in the same column, so its width and a 5 px gap widen the
			// column.
			width += (int) len + 4 + 1;

	    }

	    if (width > columnWidth){
		columnWidth = width;
	    }
	}
	
	fm = textPaint.getFontMetrics();
	columnHeight =  menuLength*ITEM_HEIGHT + 2*SPACING + 2;
	
	int width;
	if (splitMenu){
	    // The two columns plus an 8 px gap; paintColumn draws the second column at columnWidth +
	    // 8.
	    width = 2*columnWidth + 8;
	}else{
	    width = columnWidth;
	}

	Util.debug("Calculated width: "+width);
	height = columnHeight;
	this.width = width;
	int fontAscent = (int) fm.ascent;
	// Ascent is negative, so with an ascent of -11 the baseline is 40 - 29 / 2 = 26 px into each
	// 40 px row.
	baseLine = 40 - (fontAscent + 40) / 2;

	moveCursorToSelectedIndex();
    }

    private void moveCursorToSelectedIndex() {
	int x;
	int y;
	// The cursor coordinates mirror paintColumn's item origins, including the second column at
	// columnWidth + 12. OFFSET is added because ItemsView is laid out at (OFFSET, OFFSET).
	if (selectedIndex < menuLength ){
	    // First column
	    x = SPACING + 2;
	    // Items are exactly ITEM_HEIGHT apart, so index 2 sits at 92.
	    y = selectedIndex * ITEM_HEIGHT + SPACING + 2;
	    
	}else{
	    // Second column
	    x = columnWidth + SPACING + 4 + 6;
	    y = (selectedIndex - menuLength) * ITEM_HEIGHT + SPACING + 2;
	}

	cursor.placeAt(x + OFFSET, y + OFFSET);
    }

    /**
     * Same sprite-frame clipping as in the detail panel, plus a paint so disabled icons can be
     * dimmed.
     */
    void drawImage(Canvas canvas, Bitmap b, int x, int y, int xframe, int yframe, int framewidth, int frameheight, Paint paint) {        
        canvas.save();
        canvas.clipRect(x, y, x+framewidth, y+frameheight);
	canvas.drawBitmap(b, x-xframe*framewidth, y-yframe*frameheight, paint);
        canvas.restore();
    }


    public void stepAnimation() {
	try{
	    cursor.stepAnimation();
	}catch(Exception e){}
    }

    private void processMove() {

	// For a non-empty list this keeps the index between 0 and size - 1.
	if (selectedIndex >= items.size()) {
	    selectedIndex = items.size() - 1;

	}else if (selectedIndex < 0) {
	    selectedIndex = 0;
	}
	
	moveCursorToSelectedIndex(); 
    }

    public void moveRight() {

	// Boundary conditions
	if (splitMenu){
	    // Jumps to the same row in the other column when it exists; otherwise it steps forward by
	    // one, so with nine items, index 4 goes to 5.
	    if(selectedIndex + menuLength < items.size()){
		selectedIndex += menuLength;
	    }else{
		// Last column	    
		selectedIndex++;
	    }
	}else{
	    selectedIndex++;
	}
	processMove();    
    }

    public void moveLeft() {

	// Check menu config
	if (splitMenu){
	    // With menuLength 5, index 7 goes to 2, while index 3 steps back to 2.
	    if(selectedIndex - menuLength >= 0){
		selectedIndex -= menuLength;
	    }else{
		selectedIndex--;
	    }

	}else{
	    selectedIndex--;
	}
	processMove();    
    }

    public void moveUp() {

	selectedIndex--;
	processMove();    
    }

    public void moveDown() {

	selectedIndex++;
	processMove();
    }

    public void centerMenu(ViewGroup parent) {
	parentWidth = parent.getWidth();
	parentHeight = parent.getHeight();

	Util.debug("In centerMenu  width "+width+"  height  "+height);
	Util.debug("In centerMenu  parent width "+parentWidth+" parent height  "+parentHeight);

	// Centers the menu and shifts it up and left by OFFSET so the inner view, laid out at (OFFSET,
	// OFFSET), lands centered.
	int startX = (parentWidth - width) / 2 - OFFSET;
	int startY = (parentHeight - height) / 2 - OFFSET;
	layout(startX, startY, width + startX + OFFSET, height + startY + OFFSET);
	itemsView.layout(OFFSET, OFFSET, width + OFFSET, height + OFFSET);


    }

    public void placeMenu(ViewGroup parent, int x, int y) {
	Util.debug("In PlaceMenu x="+x+" y="+y);

	// Keeps the menu 2 px inside the parent: at x = 400 with a 120 px menu in a 480 px parent, the
	// overhang is 42 and x becomes 358.
	int xOverhang = x + width - parent.getWidth() + 2;
	int yOverhang = y + height - parent.getHeight() + 2;

	if (xOverhang > 0) {
	    x -= xOverhang;
	}else if (x < 2) {
	    x = 2;
	}


	if (yOverhang > 0) {
	    y -= yOverhang;
	}else if (y < 2) {
	    y = 2;
	}
	layout(x - OFFSET, y - OFFSET, x + width + OFFSET, y + height + OFFSET);
	itemsView.layout(OFFSET, OFFSET, width + OFFSET, height + OFFSET);

	Util.debug("In placeMenu::x "+x+"  y "+y+"  width "+width+"   height "+height);
    }

    /**
     * Left empty because centerMenu and placeMenu place the inner view directly, so layout passes
     * do not move it.
     */
    public void onLayout(boolean changed, int l, int t, int r, int b) {
    }    

    /**
     * Only reports whether the selected item is enabled; dispatchToListeners does the selecting.
     */
    public boolean buttonPressed() {
	GameMenuItem item = (GameMenuItem) items.get(selectedIndex);
	return item.enabled;
    }

    public void dispatchToListeners() { 
	GameMenuItem item = (GameMenuItem) items.get(selectedIndex);
	listener.menuItemSelected(this, item);
	// The selection resets so the next time the menu opens it starts on the first item.
	selectedIndex = 0;
	moveCursorToSelectedIndex();
    }

    public void menuCancelled() {
	listener.menuCancelled(this);
	selectedIndex = 0;
	moveCursorToSelectedIndex();
    }

    public void setIconYOffset(int iconYOffset) {
        this.iconYOffset = iconYOffset;
    }

    public class ItemsView extends View {

	private Paint disablePaint = new Paint();

	public ItemsView(Context context) {
	    super(context);
	    disablePaint.setAlpha(180);
	}
	/**
	 * Paints one column's box and the items from start up to end, offset horizontally by x1.
	 */
	private void paintColumn(Canvas pen, int x1, int start, int end){
	    menuPaint.setColor(Color.WHITE);
	    // setColor also resets alpha, so only a single-column menu gets the 210 translucency; the
	    // border is then drawn opaque.
	    if (!splitMenu)
	    	menuPaint.setAlpha(210);
	    pen.drawRoundRect(new RectF(x1 + 2, 2, x1+columnWidth - 2 , columnHeight - 2), ARC_RADIUS, ARC_RADIUS, menuPaint);
	    menuPaint.setColor(Color.BLACK);
	    menuPaint.setStyle(Paint.Style.STROKE);
	    menuPaint.setStrokeWidth(2f);
	    menuPaint.setAlpha(255);
	    pen.drawRoundRect(new RectF(x1 + 2, 2, x1+columnWidth - 2 , columnHeight - 2), ARC_RADIUS, ARC_RADIUS, menuPaint);
	    menuPaint.setStyle(Paint.Style.FILL);
	    
	    int xStart = SPACING + 2; 
	    int y = SPACING + 2;
	    
	    for (int i = start; i < end; i++) {
		// In a split menu with an odd count, end can pass the list size, and with nine items,
		// index 9 is skipped.
		if (items.size() > i) {
		    int x = xStart + x1;
		    GameMenuItem item = (GameMenuItem) items.get(i);
		    if (item.icon != null) {	            	
			// The icon row is iconYOffset / 40, so an offset of 80 picks row 2; disabled items use
			// the alpha-180 paint.
			drawImage(pen, item.icon, x, y, 0, iconYOffset/40, 40, 40, item.enabled ? null : disablePaint);
			if (item.damage != null) {
			    menuPaint.setColor(Color.WHITE);
			    pen.drawText(item.damage, x + 40 - 5 - 1, y + 40 - 1, menuPaint);
			}
		    }
		    x += ITEM_HEIGHT;
		    textPaint.setColor(item.enabled ? Color.BLACK : Color.GRAY);
		    pen.drawText(item.label, x, baseLine + y, textPaint);

		    if (item.price != null) {
		    	int priceLength = item.price.length();
		    	size = new float[priceLength];
		    	int plen=0;
		    	textPaint.getTextWidths(item.price, size);

		    	for(int p=0;p<priceLength;p++){
		    	    plen += size[p];
		    	}
		    	
		    	// Right-aligns the price 5 px inside the column's right edge, matching the room
		    	// computeDimensions reserved.
		    	x = columnWidth + x1 - 4 - plen - 1;
		    	pen.drawText(item.price, x , baseLine + y, textPaint);
		    }

		    // A divider is drawn before each following item, and y advances ITEM_HEIGHT in total,
		    // which keeps rows aligned with the cursor positions.
		    if (i + 1 < end) {
		    	y += ITEM_HEIGHT - SPACING;
		    	menuPaint.setColor(Color.GRAY);
		    	pen.drawLine(x1 + SPACING + 1, y, x1 + columnWidth - SPACING - 2, y, menuPaint);
		    	y += SPACING;
		    }
		}
	    }
	    
	   
	}


	public void onDraw(Canvas pen) {
	    // The cursor's visibility follows the pause state at every redraw.
	    if (mainWindow.isPaused()) {
		cursor.setVisibility(INVISIBLE);
	    } else {
		cursor.setVisibility(VISIBLE);
	    }
	    
	    paintColumn(pen, 0, 0, menuLength);
	    
	    if (splitMenu){
		paintColumn(pen, columnWidth + 8, menuLength, menuLength*2);
	    }		

	}

    }

}
