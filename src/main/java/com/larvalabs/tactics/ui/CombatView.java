/*
 * Plays out one combat exchange as a ViewGroup: a console image, a terrain background for each
 * side, five unit sprite slots per side, and explosion animations for the units that die. The
 * constructor works out the layout, both backgrounds and the number of explosions from the two
 * units and the Combat's damage figures. runCombat() hands run() to a new thread that sleeps
 * between firing frames and waits on mainWindow's animation queue. Every view change from that
 * thread goes to handler under a negative message code, so the change happens on the handler's
 * thread. The view swallows key and touch events for as long as it receives them.
 */
package com.larvalabs.tactics.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.larvalabs.sidekick.Util;
import com.larvalabs.sidekick.util.GameSounds;
import com.larvalabs.tactics.Building;
import com.larvalabs.tactics.Combat;
import com.larvalabs.tactics.Constants;
import com.larvalabs.tactics.Game;
import com.larvalabs.tactics.MainWindow;
import com.larvalabs.tactics.R;
import com.larvalabs.tactics.Tactics;
import com.larvalabs.tactics.Terrain;
import com.larvalabs.tactics.Unit;

public class CombatView extends ViewGroup implements Runnable {

	/**
	 * WIDTH is two 120-pixel backgrounds plus the 1-pixel divider gap that BackgroundView.onDraw
	 * leaves between them.
	 */
	public static final int WIDTH = 241;
	public static final int HEIGHT = 280;
	public static final int BACKGROUND_WIDTH = 120;

	/**
	 * These are the background rows getCombatBackground returns for spaceships; either one lifts
	 * that side's units by OFFSET_SKY.
	 */
	private static final int SKY_OVER_LAND = 6;
	private static final int SKY_OVER_WATER = 7;

	public static final int DIVIDER_COLOR = Color.GRAY;

	private static final int FIRING_SIZE = 40;
	private static final int UNIT_SIZE = 40;

	private static final int OFFSET_SKY = 40;
	/**
	 * Five slots per side: slots 0 to 2 form the column nearer the divider and slots 3 and 4 the
	 * outer column, mirrored between the two sides. updateHealth fills slots from 0 upward, and
	 * explosions start at the highest occupied slot.
	 */
	private static final int[] UNIT_LEFT_X = { 60, 60, 60, 20, 20 };
	private static final int[] UNIT_RIGHT_X = { 131, 131, 131, 171, 171 };
	private static final int[] UNIT_Y = { 70, 150, 230, 110, 190 };

	/**
	 * Milliseconds between firing frames in run(); each volley ends with a pause of twice this
	 * value.
	 */
	private static final int FIRING_SPEED = 75;

	private Bitmap combatConsole;
	private int offX;
	private int offY;
	private int leftYOffset;
	private int rightYOffset;
	private int leftBackground;
	private int rightBackground;

	private UnitView[] attackers;
	private UnitView[] defenders;

	private AnimationView[] attackerHits;
	private AnimationView[] defenderHits;

	private int numAttackers;
	private int numAttackersHit;
	private int numDefenders;

	private boolean cancel = false;
	
	private boolean notifyWhenDone;

	/**
	 * Built with the default constructor, so it handles messages on the thread that created the
	 * view. Codes -9/-19 and -8/-18 redraw the attackers or defenders during and after a volley,
	 * -7 and -6 set the visible defender or attacker count from arg1, and -5 calls
	 * mainWindow.endCombat().
	 */
	Handler handler = new Handler() {

			public void handleMessage(Message m) {
				if (m.what == -9) {
						invalidateUnits(attackers);
				} else if (m.what == -19) {
						invalidateUnits(attackers);
				} else if (m.what == -8) {
						invalidateUnits(defenders);
				} else if (m.what == -18) {
						invalidateUnits(defenders);
				} else if (m.what == -7) {
						updateHealth(defenders, m.arg1);
				} else if (m.what == -6) {
						updateHealth(attackers, m.arg1);
				} else if (m.what == -5) {
						mainWindow.endCombat();
				}
			super.handleMessage(m);
			}

	};

	/**
	 * animationIndex drives the idle strip through stepAnimation(); firingIndex is written by
	 * run() and read by UnitView.onDraw while a side is firing.
	 */
	private int animationIndex = 0;
	private int firingIndex = 0;

	/**
	 * Tell UnitView.onDraw which side draws its firing strip instead of its idle strip.
	 */
	private boolean attackerFiring = false;
	private boolean defenderFiring = false;

	public MainWindow mainWindow;

	private Unit attacker;
	private Unit defender;
	private Combat combat;
	private Game game;

	public class BackgroundView extends View {
		Bitmap leftBack = Bitmap.createBitmap(BACKGROUND_WIDTH, HEIGHT,
				Bitmap.Config.ARGB_8888);
		Bitmap rightBack;

		/**
		 * Prerenders each half once: the row chosen by leftBackground or rightBackground is copied
		 * from the backcombat sheet into a 120 by 280 bitmap, and the right copy is then mirrored.
		 */
		public BackgroundView(Context context) {
			super(context);
			Canvas leftCanvas = new Canvas(leftBack);
			drawImage(leftCanvas, R.drawable.backcombat, 0, 0, 0, leftBackground,
					BACKGROUND_WIDTH, HEIGHT);
			rightBack = Bitmap.createBitmap(BACKGROUND_WIDTH, HEIGHT,
					Bitmap.Config.ARGB_8888);
			Canvas rightCanvas = new Canvas(rightBack);
			drawImage(rightCanvas, R.drawable.backcombat, 0, 0, 0,
					rightBackground, BACKGROUND_WIDTH, HEIGHT);
			rightBack = Util.flipBitmapHorizontally(rightBack);
		}

		@Override
		public void onDraw(Canvas pen) {
			pen.drawBitmap(combatConsole, 0, 0, null);
			pen.drawBitmap(leftBack, offX, offY, null);
			// The +1 leaves the one-pixel divider between the two halves.
			pen.drawBitmap(rightBack, offX + BACKGROUND_WIDTH + 1, offY, null);
		}

	}

	BackgroundView backgroundView;

	public CombatView(Context context, Unit attacker, int attackerTerrain,
			Building attackerBuilding, Unit defender, int defenderTerrain,
			Building defenderBuilding, Combat combat, MainWindow mainWindow,
			boolean notifyWhenDone, Game game) {
		super(context);

		this.combat = combat;
		this.mainWindow = mainWindow;
		this.attacker = attacker;
		this.defender = defender;
		this.notifyWhenDone = notifyWhenDone;
		this.game = game;

		combatConsole = (BitmapFactory.decodeResource(Tactics.res,
				R.drawable.combatconsole));

		int width = combatConsole.getWidth();
		int height = combatConsole.getHeight();
		setMinimumWidth(width);
		setMinimumHeight(height);
		// Centres the 241 by 280 combat area in the console; for example, a 321-pixel-wide console
		// gives offX = (321 - 241) / 2 = 40.
		offX = (width - WIDTH) / 2;
		offY = (height - HEIGHT) / 2;

		leftBackground = getCombatBackground(attacker, attackerTerrain,
				attackerBuilding);
		rightBackground = getCombatBackground(defender, defenderTerrain,
				defenderBuilding);

		// Must come after the two getCombatBackground calls, because the BackgroundView
		// constructor reads leftBackground and rightBackground.
		backgroundView = new BackgroundView(context);
		addView(backgroundView);

		Icon attackerIcon = Icons.getUnit(attacker.getType(), true);
		Icon defenderIcon = Icons.getUnit(defender.getType(), false);

		Icon attackerFiringIcon = Icons.getFiringUnit(attacker.getType(), true);
		Icon defenderFiringIcon = Icons
				.getFiringUnit(defender.getType(), false);

		// Sky rows move that side's units and explosions up 40 pixels.
		if (leftBackground == SKY_OVER_LAND || leftBackground == SKY_OVER_WATER)
			leftYOffset = -OFFSET_SKY;
		else
			leftYOffset = 0;

		if (rightBackground == SKY_OVER_LAND
				|| rightBackground == SKY_OVER_WATER)
			rightYOffset = -OFFSET_SKY;
		else
			rightYOffset = 0;

		// Compute number of units killed/exploded
		int attackersStarting = attacker
				.getAttackSize(attacker.getHealth());
		int defendersStarting = defender.getAttackSize(defender
				.getHealth());
		// Defender explosions are at least the number of attacking units and are capped by the
		// defenders present, so 3 attackers against 5 defenders that lose 1 give min(5, max(1, 3))
		// = 3.
		int defHealth = defender.getHealth()
				- combat.getAttackerDamage();
		if (defHealth < 0)
			defHealth = 0;
		int defendersRemaining = defender.getAttackSize(defHealth);
		int defendersKilled = defendersStarting - defendersRemaining;
		int numDefenderExplosions = Math.min(defendersStarting, Math.max(
				defendersKilled, attackersStarting));
		int attHealth = attacker.getHealth()
				- combat.getDefenderDamage();
		if (attHealth < 0) attHealth = 0;
		int attackersRemaining = attacker.getAttackSize(attHealth);
		int attackersKilled = attackersStarting - attackersRemaining;
		// Attacker explosions likewise use the defenders still standing after the first volley as
		// their lower bound.
		int numAttackerExplosions = Math.min(attackersStarting, Math.max(
				attackersKilled, defendersRemaining));

		// Always five views per side; updateHealth hides the slots that are not in use.
		attackers = new UnitView[5];
		for (int i = 0; i < 5; i++) {
			attackers[i] = new UnitView(context, attackerIcon,
					attackerFiringIcon, attacker.getOwner(), true);
			addView(attackers[i]);
			attackers[i].layout(UNIT_LEFT_X[i] + offX, UNIT_Y[i]
					+ leftYOffset + offY, UNIT_LEFT_X[i] + UNIT_SIZE + offX,
					UNIT_Y[i] + leftYOffset + UNIT_SIZE + offY);
		}

		attackerHits = new AnimationView[numAttackerExplosions];
		for (int i = 0; i < numAttackerExplosions; i++) {
			// Highest slot first: with 4 starting attackers the explosions go to slots 3, 2, 1 and
			// 0, so attackersStarting must be at most 5 to stay inside the slot tables.
			int index = attackersStarting - 1 - i;
			// Raised by however much the sprite exceeds UNIT_SIZE, so the explosion's bottom edge
			// meets the unit's bottom edge.
			attackerHits[i] = new AnimationView(context,
					Icons.ANIM_DISAPPEAR, this, UNIT_LEFT_X[index] + offX,
					UNIT_Y[index]
							+ leftYOffset
							- (Icons.ANIM_DISAPPEAR.bitmap.getHeight() -
									UNIT_SIZE) + offY, UNIT_SIZE,
					Icons.ANIM_DISAPPEAR.bitmap.getHeight());
		}

		// Initial visibility comes from getSize(); run() applies the reduced counts later through
		// the handler.
		updateHealth(attackers, attacker.getSize());

		defenders = new UnitView[5];
		for (int i = 0; i < 5; i++) {
			defenders[i] = new UnitView(context, defenderIcon,
					defenderFiringIcon, defender.getOwner(), false);
			addView(defenders[i]);
			defenders[i].layout(UNIT_RIGHT_X[i] + offX, UNIT_Y[i]
					+ rightYOffset + offY, UNIT_RIGHT_X[i] + UNIT_SIZE + offX,
					UNIT_Y[i] + rightYOffset + UNIT_SIZE + offY);
		}

		defenderHits = new AnimationView[numDefenderExplosions];
		for (int i = 0; i < numDefenderExplosions; i++) {
			int index = defendersStarting - 1 - i;
			defenderHits[i] = new AnimationView(context,
					Icons.ANIM_DISAPPEAR, this, UNIT_RIGHT_X[index] + offX,
					UNIT_Y[index]
							+ rightYOffset
							- (Icons.ANIM_DISAPPEAR.bitmap.getHeight() -
									UNIT_SIZE) + offY, UNIT_SIZE,
					Icons.ANIM_DISAPPEAR.bitmap.getHeight());
		}

		updateHealth(defenders, defender.getSize());
		// Bounds are set by hand here because onLayout does nothing.
		layout(0, 0, width, height);
		backgroundView.layout(0, 0, width, height);
	}

	/**
	 * Does nothing, so every child keeps the bounds it was given in the constructor.
	 */
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	void drawImage(Canvas p, Bitmap b, int x, int y, int xframe, int yframe,
			int framewidth, int frameheight) {
		p.save();
		p.clipRect(x, y, x + framewidth, y + frameheight);
		p.drawBitmap(b, x - xframe * framewidth, y - yframe * frameheight, null);
		p.restore();
	}

	/**
	 * Same framing as the bitmap overload, but for a resource drawable drawn at its intrinsic
	 * size: yframe 3 with frameheight 280 puts the sheet's top at y - 840, so only row 3 falls
	 * inside the clip.
	 */
	void drawImage(Canvas p, int drawableID, int x, int y, int xframe,
			int yframe, int framewidth, int frameheight) {
		p.save();
		BitmapDrawable drawable = (BitmapDrawable) getContext()
				.getResources().getDrawable(drawableID);
		int drawx = x - xframe * framewidth;
		int drawy = y - yframe * frameheight;
		Util.debug("Drawing background at " + drawx + ", " + drawy);
		drawable.setBounds(drawx, drawy, (drawx + drawable.getIntrinsicWidth()),
				(drawy + drawable.getIntrinsicHeight()));
		p.clipRect(x, y, x + framewidth, y + frameheight);
		drawable.draw(p);
		p.restore();
	}

	/**
	 * Spaceships get a sky row, water or land depending on the terrain type. Boats always get row
	 * 2. Any building forces row 0. Everything else uses the terrain type as the row.
	 */
	public static int getCombatBackground(Unit unit, int terrain,
			Building building) {
		if (unit.getGroup() == Unit.GROUP_SPACESHIP)
			if (Terrain.TYPE[terrain] == Terrain.WATER)
				return SKY_OVER_WATER;
			else
				return SKY_OVER_LAND;
		else if (unit.getGroup() == Unit.GROUP_BOAT)
			return 2;
		else if (building != null)
			return 0;

		// terrain must be a valid index into Terrain.TYPE; the spaceship branch indexes it too.
		return Terrain.TYPE[terrain];
	}

	private class UnitView extends View {

		public Icon unitIcon;
		public Icon firingIcon;
		private boolean attacker;
		private int owner;

		public UnitView(Context context, Icon unitIcon, Icon firingIcon,
				int owner, boolean attacker) {
			super(context);
			this.unitIcon = unitIcon;
			this.firingIcon = firingIcon;
			this.attacker = attacker;
			this.owner = owner;
			setMinimumHeight(UNIT_SIZE);
			setMinimumWidth(UNIT_SIZE);
		}

		@Override
		public void onDraw(Canvas p) {
			Icon icon;
			int x, y, index;
			int width = UNIT_SIZE;
			int height = UNIT_SIZE;
			// The firing strip uses firingIndex as given, so run() keeps it below
			// firingIcon.frames; the idle strip wraps animationIndex instead. owner selects the
			// row of the sheet.
			if ((attacker && attackerFiring) || (!attacker && defenderFiring)) {
				icon = firingIcon;
				x = 0;
				y = 0;
				index = firingIndex;
			} else {
				icon = unitIcon;
				x = 0;
				y = 0;
				index = animationIndex % icon.frames;
			}
			drawImage(p, icon.bitmap, x, y, index, owner, width, height);
		}
	}

	/**
	 * Each view stands for two size points, rounded up: size 7 shows (7 + 1) / 2 = 4 views, size 1
	 * shows one, and size 0 shows none.
	 */
	private void updateHealth(UnitView[] views, int size) {
		for (int i = 0; i < 5; i++) {
			if ((size + 1) / 2 > i) {
				views[i].setVisibility(View.VISIBLE);
			} else {
				views[i].setVisibility(View.INVISIBLE);
			}

		}
	}

	/**
	 * Advances the idle frame and redraws all ten unit views.
	 */
	public void stepAnimation() {
		animationIndex++;
		for (int i = 0; i < 5; i++) {
			attackers[i].invalidate();
			defenders[i].invalidate();
		}
	}

	/**
	 * Each call starts a new thread. All UI changes in run() go through handler.
	 */
	public void runCombat() {
		new Thread(this).start();
	}

	private void invalidateUnits(UnitView[] units) {
		for (int i = 0; i < units.length; i++) {
			units[i].invalidate();
		}
	}

	public boolean isCancelled() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	/**
	 * Returning true here and in onKeyUp and onTouchEvent consumes the event, so it goes no
	 * further.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Util.debug("Eating key down event in combatview");
		return true;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Util.debug("Eating key up event in combatview");
		return true;
	}

	public boolean onTouchEvent(MotionEvent event) {
		Util.debug("Eating touch event in combatview");
		return true;
	}

	/**
	 * Stages run in a fixed order: a pause, two attacker volleys, a pause, the defender count
	 * update, the defender explosions and a pause. If the defender may answer, the same sequence
	 * then runs mirrored for the attacker, followed by the -5 message. Each checkIfOver() after a
	 * wait can stop the sequence early, and those early returns never send -5.
	 */
	public void run() {
		Util.debug("In run of combatview");
		try {
			// First attackers fire
			mainWindow.queueAnimation(new PauseAnimation());
			mainWindow.waitForAnimations();
			if (checkIfOver()) return;

			Util.debug("showing attackers shoot");
			mainWindow.setWatchMode(true);
			int frames = attackers[0].firingIcon.frames;
			// Each volley plays the attack sound and steps firingIndex through every frame with a
			// redraw and a FIRING_SPEED sleep. It then clears the firing flag, redraws the idle
			// pose and pauses twice as long.
			for (int repeat = 0; repeat < 2; repeat++) {
				try {
						attackerFiring = true;
						GameSounds.playSound(Tactics.context, attacker.getAttackSoundID(), false);
						for (firingIndex = 0; firingIndex < frames; firingIndex++) {
							// Posts a redraw, waits on UIUtils.waitForEmptyQueue for code -9, then
							// drops any -9 still queued before sleeping and moving firingIndex on.
							handler.sendEmptyMessage(-9);
							UIUtils.waitForEmptyQueue(handler,-9);
							handler.removeMessages(-9);
							Thread.sleep(FIRING_SPEED);
						}
						attackerFiring = false;
						handler.sendEmptyMessage(-19);
						UIUtils.waitForEmptyQueue(handler,-19);
						handler.removeMessages(-19);
						Thread.sleep(FIRING_SPEED * 2);
						if (checkIfOver()) {
							mainWindow.setWatchMode(false);
							return;
						}
				} catch (InterruptedException e) {
					// An interrupt ends the remaining volleys, but the sequence still continues to
					// the damage stage.
					e.printStackTrace();
					break;
				}
			}
			Util.debug("attackers shoot over");
			mainWindow.queueAnimation(new PauseAnimation());
			mainWindow.waitForAnimations();
			if (checkIfOver()) return;

			// Now update the defender's health
			int defHealth = defender.getHealth()
					- combat.getAttackerDamage();
			// Clamped so that damage above the remaining health gives zero: health 3 minus damage
			// 5 becomes 0, not -2.
			if (defHealth < 0) defHealth = 0;
			int defendersRemaining = defender.getSizeForHealth(defHealth);

			// Call a message handler to update the defender's health status
			Message defenderHealthMsg = new Message();
			defenderHealthMsg.what = -7;
			// Set the updated health of the defender
			defenderHealthMsg.arg1 = defendersRemaining;
			handler.sendMessage(defenderHealthMsg);
			UIUtils.waitForEmptyQueue(handler,-7);
			handler.removeMessages(-7);

			// Show the attackers "hit" defenders
			GameSounds.playSound(Tactics.context, Constants.sounds[1], false);
			// The defender explosions run as one BulkAnimation on mainWindow's queue, and this
			// thread blocks until it has played.
			mainWindow.queueAnimation(AnimationView.getBulkAnimation(defenderHits));
			mainWindow.waitForAnimations();
			if (checkIfOver()) return;

			// Now pause for a bit
			mainWindow.queueAnimation(new PauseAnimation());
			mainWindow.waitForAnimations();
			if (checkIfOver()) return;

			// Now defenders fire if units left and can attack, and neither side is a range attacker
			if (defendersRemaining > 0 && defender.canAttack(attacker.getType()) && !defender.isRangeAttack() && !attacker.isRangeAttack()) {

				Util.debug("showing Defenders Attack");
				mainWindow.setWatchMode(true);
				frames = defenders[0].firingIcon.frames;
				for (int repeat = 0; repeat < 2; repeat++) {
					try {
							defenderFiring = true;
							GameSounds.playSound(Tactics.context, defender.getAttackSoundID(), false);
							// Defender frames play from the last frame down to 0, the reverse of
							// the attacker loop.
							for (firingIndex = frames - 1; firingIndex >= 0; firingIndex--) {
								handler.sendEmptyMessage(-8);
								UIUtils.waitForEmptyQueue(handler,-8);
								handler.removeMessages(-8);
								Thread.sleep(FIRING_SPEED);
							}
							defenderFiring = false;
							handler.sendEmptyMessage(-18);
							UIUtils.waitForEmptyQueue(handler,-18);
							handler.removeMessages(-18);
							Thread.sleep(FIRING_SPEED * 2);
							if (checkIfOver()) {
								mainWindow.setWatchMode(false);
								return;
							}
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
				Util.debug("Defenders Attack shown");

				mainWindow.queueAnimation(new PauseAnimation());
				mainWindow.waitForAnimations();
				if (checkIfOver()) return;

				// Now update the attacker's health
				int attHealth = attacker.getHealth()
						- combat.getDefenderDamage();
				// Same clamp as for the defender's health above.
				if (attHealth < 0) attHealth = 0;
				Util.debug("before updating health ");
				int attackersRemaining = attacker.getSizeForHealth(attHealth);

				// Call a message handler to update the attacker's health status
				Message attackerHealthMsg = new Message();
				attackerHealthMsg.what = -6;
				// Set the updated health of the attacker
				attackerHealthMsg.arg1 = attackersRemaining;
				handler.sendMessage(attackerHealthMsg);
				UIUtils.waitForEmptyQueue(handler,-6);
				handler.removeMessages(-6);
				
				Util.debug("after updating health ");

				// Show the defenders "hit" attackers
				Util.debug("shownbulk animation ");
				GameSounds.playSound(Tactics.context, Constants.sounds[1], false);
				// Explosions for the attacker's slots; as above, the thread waits for them before
				// the final pause.
				mainWindow.queueAnimation(AnimationView.getBulkAnimation(attackerHits));
				mainWindow.waitForAnimations();
				if (checkIfOver()) return;

				// Now pause for a bit
				mainWindow.queueAnimation(new PauseAnimation());
				mainWindow.waitForAnimations();

			}
			// Only callers that asked for notification get the -5 message, which runs
			// mainWindow.endCombat() on the handler's thread.
			if (notifyWhenDone) {
				handler.sendEmptyMessage(-5);
			}
		} catch (Exception e) {
			Util.debug("Error in run() of combatview:",e);
		}
		Util.debug("Exit runCombat");
	}

	/**
	 * True once the game is over or setCancel(true) has been called.
	 */
	private boolean checkIfOver() {
		return game.isOver() || cancel;
	}
}
