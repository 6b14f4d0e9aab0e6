/*
 * Runs one level of a ball-and-flipper table. parse loads resources in stages over repeated calls;
 * each frame update handles key presses and releases, steps the balls against the table elements,
 * and render paints the world, HUD, bonus dialog or transition screens. Key handlers and physics
 * only write the static nextState. applyPendingState then runs that state's entry actions and
 * copies it to currentState. The launcher charge moves through phase and startTime: getProgress
 * ramps progress up while a key is held, then drains it after release. When the drain ends,
 * checkPendingBonus launches the ball. Balls live in entityVec. Losing the last one costs one of
 * three lives, and the game-over state follows the last life.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScene
{
	public Menu host;

	/**
	 * Only stores the arguments; nothing is loaded until parse has been called through all its
	 * stages.
	 */
	public GameScene(int level, Menu host)
	{
		this.host = host;
		loaded = false;
		loadStage = 0;
		entityVec = new Vector();
		this.level = level;
		offsetY = 0;
	}

	/**
	 * frameStart is compared with BaseCanvas.frameTime in updatePlay to expire Target.pendingIndex
	 * 10000 after this mark.
	 */
	public final void markFrameStart()
	{
		frameStart = Util.currentTime();
	}

	/**
	 * idx must be 0, 1 or 2 because kp has three slots; nothing here checks it.
	 */
	public final void setPressure(int idx, int val)
	{
		kp[idx] = val;
	}

	public final void stopOverlay()
	{
		drawOverlay = false;
	}

	/**
	 * Call repeatedly: each call runs one stage and moves loadStage on. It returns true while work
	 * remains and false exactly once, on stage 8. After that, loaded makes every call return true
	 * at once. Stage 0 must run first because later stages use world and the World statics it sets
	 * up.
	 */
	public final boolean parse()
	{
		if (loaded)
		{
			return true;
		}

		switch (loadStage)
		{
		case 0:
			world = Util.loadWorld(BaseCanvas.instance, level, this);
			break;
		case 1:
			// mapStateToFlag yields 1024 for level 0 and 0 for any other level.
			backgrounds = SpriteLoader.load(mapStateToFlag(level));
			break;
		case 2:
			World.prepare();
			layers = SpriteLoader.load(9219);

			((GameCanvas) BaseCanvas.instance).loadAnimations(9217);
			break;
		case 3:
			world.load();
			overlays = SpriteLoader.load(10243);
			World.itemSprites = SpriteLoader.load(8195);
			break;
		case 4:

			spriteSheets = SpriteLoader.load(8194);
			((GameCanvas) BaseCanvas.instance).loadAnimations(8192);

			// Each handle is bound to animation set 8192 with a different index; render and
			// paintFrame draw these handles every frame.
			spriteGroup1 = Util.newHandle();
			((GameCanvas) BaseCanvas.instance).setAnimation(spriteGroup1, 8192, 0);

			spriteGroupA = Util.newHandle();
			((GameCanvas) BaseCanvas.instance).setAnimation(spriteGroupA, 8192, 2);

			spriteGroup2 = Util.newHandle();
			((GameCanvas) BaseCanvas.instance).setAnimation(spriteGroup2, 8192, 1);
			break;
		case 5:
			Ball.sprites = SpriteLoader.load(8193);
			// The two static transition handles are created here but only bound to animations in
			// stage 6.
			imageMain = Util.newHandle();
			imageAux = Util.newHandle();
			restartAudio();
			break;

		case 6:
			((GameCanvas) BaseCanvas.instance).setAnimation(imageMain, 17408, 3);
			((GameCanvas) BaseCanvas.instance).setAnimation(imageAux, 17408, 5);
			break;

		case 7:
			// Extra sprites load only for a positive id; the extra animations load regardless.
			int playersEnemis = World.getExtraSpriteId();
			if (playersEnemis > 0)
			{
				World.extraSprites = SpriteLoader.load(playersEnemis);
			}
			((GameCanvas) BaseCanvas.instance).loadAnimations(World.getExtraAnimationId());
			Target.setup(World.getMode());

			switch (World.variant)
			{
			case 0:
				World.stageSprites = SpriteLoader.load(7171);

				World.stageEffectSprites = SpriteLoader.load(7170);

				// next stage
				loadStage++;
				// This return skips the shared increment at the end, so the increment above is
				// what still brings loadStage from 7 to 8.
				return true;
			}
			break;

		case 8:
			// resetLevel needs every resource above and adds the first ball; setting loaded then
			// makes later calls return immediately.
			resetLevel();
			loaded = true;
			return false;
		}
		loadStage++;
		return true;
	}

	/**
	 * Drops the static sprite references, the canvas cache and the world. After this, world is
	 * null, so update and render must not run again on this scene.
	 */
	public final void release()
	{
		GameCanvas.cache = null;
		GameCanvas.cacheCount = 0;
		spriteSheets = null;
		overlays = null;
		World.extraSprites = null;
		backgrounds = null;
		Ball.sprites = null;

		World.decorSprites = null;
		World.effectSprites = null;
		World.stageSprites = null;
		World.stageEffectSprites = null;
		World.itemSprites = null;
		World.bonusSprites = null;

		World.releaseStatic();
		world.unload();
		world.data = null;
		world = null;

		((GameCanvas) BaseCanvas.instance).releaseAnimations();
	}

	/**
	 * Selects host page 1 and opens it; used after loading, on game over and on a retry from the
	 * title.
	 */
	private void restartAudio()
	{
		host.selectPage(1);
		host.open();
	}

	/**
	 * Order matters: the flippers are reset while world.objects still exists, and entityVec is
	 * emptied before buildLevel adds the single fresh ball. Lives restart at 3, and every
	 * statistic and Target timer returns to zero.
	 */
	private void resetLevel()
	{
		disposeGroups();
		Util.resetClock();
		entityVec.removeAllElements();
		group_lifes = 3;
		restarting = false;
		totalScore = 0;
		maxTime = 0L;
		levelStart = Util.currentTime();
		maxGap = 0L;
		maxCount = 0;
		maxHold = 0L;
		totalP = 0;
		combo = 0;
		misses = 0;
		bonusA = 0;
		bonusTotal = 0;
		Target.hitTime = 0L;
		Target.lightTime = 0L;
		Target.flashTime = 0L;
		Target.resetTime = 0L;
		isHolding = false;
		holdStart = 0L;
		bonusBase = 0;
		scoreBase = 0;
		buildLevel();
		Menu.visible = false;
	}

	/**
	 * Does nothing when no dialog exists, so repeated calls dispose the bonus game only once.
	 */
	public final void closeDialog()
	{
		if (dialog != null)
		{
			BonusGame.dispose();
			dialog = null;
		}
	}

	/**
	 * Compares the pixel y (index 1) with row 281; true at or beyond that row.
	 */
	private static boolean reachedHeight(Ball unit)
	{
		int[] pos = new int[2];
		unit.getPixelPosition(pos);
		return pos[(1)] >= 281;
	}

	/**
	 * Acts on the canvas's current scene. Only a charge in progress (phase 0) is cancelled: with
	 * startTime 0, getProgress reports a full ramp, so with savedScore 60 it computes 60 - 100 =
	 * -40, raises pendingSignal and launches at the next check.
	 */
	private static void resumeFromPause()
	{
		if (BaseCanvas.instance.scene.phase == 0)
		{
			BaseCanvas.instance.scene.holding = false;
			BaseCanvas.instance.scene.startTime = 0L;
			BaseCanvas.instance.scene.phase = 1;
		}
	}

	/**
	 * Recomputes progress on every physics sub-step. pendingSignal is consumed even when the ball
	 * is above row 281, so such a launch is lost. Example: lastScore 100 gives 100 >> 2 = 25, and
	 * -6960 - 435 * 25 = -17835. levelCompleted then blocks a new release from the key-up handler.
	 */
	private boolean checkPendingBonus(Ball unit)
	{
		progress = getProgress();
		if (pendingSignal)
		{
			pendingSignal = false;
			if (reachedHeight(unit))
			{
				unit.launchSpeed = (-6960 - 435 * (lastScore >> 2));

				levelCompleted = true;
				return true;
			}
		}
		return false;
	}

	/**
	 * A ramp takes 1200 while charging (phase 0) and 100 while draining (phase 1); pct is the
	 * finished share, or 100 when startTime is 0 or the ramp is over. Charging adds it to
	 * savedScore, so 0 plus 600 of 1200 gives 50. Draining subtracts it, so savedScore 80 after 50
	 * of 100 gives 30. The result is capped at 100.
	 */
	private int getProgress()
	{
		elapsedTime = (Util.currentTime() - startTime);

		int chargeTime = 1200;
		if (phase == 1)
		{
			chargeTime = 100;
		}
		int pct = startTime == 0L ? 100 : elapsedTime >= chargeTime ? 100 : (int) (elapsedTime * 100L / chargeTime);
		switch (phase)
		{
		case 0:

			int k = savedScore + pct;
			pct = k;
			break;
		case -1:
			pct = 0;
			break;
		case 1:
			int j = savedScore - pct;
			if (j <= 0)
			{
				pct = 0;
				pendingSignal = true;
				// Reaching zero raises the launch signal once; phase -1 then pins progress at 0
				// until a new charge.
				phase = -1;// 无效状态
				break;
			}
			pct = j;
			break;
		}

		if (pct > 100)
		{
			pct = 100;
		}
		return pct;
	}

	/**
	 * Used at level start, after each lost ball while lives remain, and by beginClearing. It does
	 * not empty entityVec, so callers must do that first. The start point 168960, 291840 is 165
	 * and 285 shifted left by 10, the scale posY >> 10 uses.
	 */
	private void buildLevel()
	{
		Target.refresh();

		drawOverlay = true;

		Ball unit = new Ball(BaseCanvas.instance);

		waiting = false;

		unit.init();

		unit.beginStep();

		unit.setPosition(168960, 291840);

		// cameraPos receives the fixed-point start position.
		unit.getPosition(cameraPos);

		World localWorld = this.world;

		this.world.reset();

		entityVec.addElement(unit);
		activeIndex = 0;

		levelCompleted = false;
		progress = 0;

		localWorld.clearMessages();

		// String 62 shows for 3000. String 63 is added as a second line only when the world has
		// bonuses.
		Message msg = Message.createTimed(((GameCanvas) BaseCanvas.instance).getString(62), 3000L);
		if (this.world.bonusCount > 0)
		{
			msg.addLine(((GameCanvas) BaseCanvas.instance).getString(63));
		}
		localWorld.showMessage(msg);
	}

	/**
	 * Every index in both ranges must hold a Flipper, or the cast fails. Resetting keeps flippers
	 * from staying pressed across a pause or game over.
	 */
	private void disposeGroups()
	{
		for (int i = groupStart; i < groupStart + groupCount; i++)
		{
			((Flipper) world.objects[i]).reset();
		}
		for (int i = secondGroupStart; i < secondGroupStart + secondGroupCount; i++)
		{
			((Flipper) world.objects[i]).reset();
		}
	}

	/**
	 * Ignored when already in state 2. It only sets nextState; the switch happens at the next
	 * applyPendingState. Over a dialog the target is 3 with a forced strip repaint, otherwise 2.
	 * Rebinding imageMain to index 3 restarts the transition animation.
	 */
	public final void requestMenu()
	{
		if (currentState == 2)
		{
			return;
		}
		((GameCanvas) BaseCanvas.instance).clearKeys();
		resumeFromPause();

		if (showingDialog)
		{
			needRedraw = true;
			nextState = 3;
		}
		else
		{
			nextState = 2;
		}

		((GameCanvas) BaseCanvas.instance).setAnimation(imageMain, 17408, 3);
	}

	/**
	 * Presses are ignored while a charge is building (phase 0). Ball 0 is read into the shared
	 * scratch buffer, so entityVec must hold at least one ball, which buildLevel guarantees.
	 */
	private void handleKeyDown(int code)
	{
		if (code == -1) return;

		if (phase == 0)
		{
			return;
		}
		TableElement[] entityArray = world.objects;
		int[] posBuf = scratch;
		Ball firstEntity;
		(firstEntity = (Ball) entityVec.elementAt(0)).getPosition(posBuf);

		int firstX = posBuf[0];

		// In state 5 any code except 0 opens the menu.
		if ((currentState == 5) && (code != 0))
		{
			requestMenu();
			return;
		}

		if ((BaseCanvas.cheatMode) && (currentState == 1))
		{
			if (code == 23)
			{
				dialog = new BonusGame();
				dialogOpened = true;

				return;
			}
			if ((code == 16) && (!BaseCanvas.cheatMode))
			{
				scoreBase += 10000000;
			}
		}
		if (currentState == 1)
		{
			if (code == 16)
			{
				if ((BaseCanvas.cheatMode) && (BaseCanvas.cheatMode))
				{
					scoreBase += 10000000;
				}

			}
			else if ((code == 6) || (code == 24))
			{
				// Charging starts only when ball 0 is right of 159744 (156 shifted left by 10). It
				// continues from the current progress, and a held key does not restart it.
				if (firstX > 159744)
				{
					levelCompleted = false;
					if (!holding)
					{
						phase = 0;
						startTime = Util.currentTime();
						savedScore = progress;
						holding = true;
					}
				}
			}
		}
		if (currentState == 1)
		{
			// While waiting after the third nudge, flipper presses are dropped. Up codes 2 and 20
			// drive the first range, action codes 5 and 22 the second.
			if ((isAnyActionKey(code)) && (!waiting))
			{
				if (isUpKey(code))
				{
					for (int i = groupStart; i < groupStart + groupCount; i++)
					{
						((Flipper) entityArray[i]).press();
					}
				}
				if (isActionKey(code))
				{
					for (int i = secondGroupStart; i < secondGroupStart + secondGroupCount; i++)
					{
						((Flipper) entityArray[i]).press();
					}
				}
			}
			else if (code == 29)
			{

				// Pausing is allowed with no bonus game pending or showing, or after lostLife.
				// State 6 is left in updatePlay, which saves and returns to returnState. A showing
				// dialog redirects to state 3 instead.
				if (((!dialogOpened) && (!showingDialog)) || (lostLife))
				{
					((GameCanvas) BaseCanvas.instance).clearKeys();
					nextState = 6;
					returnState = 2;

					BaseCanvas.instance.pause();

					((GameCanvas) BaseCanvas.instance).clearKeys();

					if (showingDialog)
					{
						nextState = 3;
						return;
					}
					nextState = 6;
					return;
				}

				((GameCanvas) BaseCanvas.instance).clearKeys();
			}
		}
		else if (currentState == 4)
		{
			if (code == 2)
			{
				firstEntity.moveBy(-3072, 0);
				return;
			}
			if (code == 5)
			{
				firstEntity.moveBy(3072, 0);
				return;
			}
			if (code == 1)
			{
				firstEntity.moveBy(0, -3072);
				return;
			}
			if (code == 6)
			{
				firstEntity.moveBy(0, 3072);
				return;
			}
			if (code == 17)
			{
				firstEntity.scaleBy(1331, 1331);
				return;
			}
			if (code == 23)
			{
				firstEntity.scaleBy(716, 716);
				return;
			}
			if (code == 24)
			{
				firstEntity.resetScale();
				return;
			}
			if (code == 21)
			{
				((GameCanvas) BaseCanvas.instance).clearKeys();
				nextState = 1;

				return;
			}
		}
	}

	/**
	 * True only for codes 5 and 22, the keys of the second flipper range.
	 */
	private static boolean isActionKey(int key)
	{
		if ((key != 5) && (key != 22))
		{
			return false;
		}
		return true;
	}

	/**
	 * True only for codes 2 and 20, the keys of the first flipper range.
	 */
	private static boolean isUpKey(int key)
	{
		switch (key)
		{
		case 2:
		case 20:
			return true;
		}
		return false;
	}

	/**
	 * True when the code drives either flipper range.
	 */
	private static boolean isAnyActionKey(int key)
	{
		if ((!isUpKey(key)) && (!isActionKey(key)))
		{
			return false;
		}
		return true;
	}

	/**
	 * Releases are ignored only in state 5; flipper releases below run in every other state, so a
	 * flipper pressed before a state change is still let go. Ball 0 must exist, as in
	 * handleKeyDown.
	 */
	private void handleKeyUp(int code)
	{
		if (code == -1) return;

		if (currentState == 5)
		{
			return;
		}
		TableElement[] entityArray = world.objects;
		int[] posBuf = scratch;
		((Ball) entityVec.elementAt(0)).getPosition(posBuf);

		int firstX = posBuf[0];

		// Code 10 nudges with direction 0 (positive push) and code 3 with direction 1 (negative).
		if (code == 10)
		{
			rotateObjects(0);
		}
		if (code == 3)
		{
			rotateObjects(1);
		}

		if (currentState == 1)
		{
			// Release starts the drain: lastScore keeps the strength for checkPendingBonus, and
			// savedScore plus the new startTime make getProgress count down from the current
			// progress.
			if (((code == 6) || (code == 24)) && (firstX > 159744) && (!levelCompleted))
			{
				world.clearMessages();
				phase = 1;
				holding = false;

				lastScore = progress;
				startTime = Util.currentTime();
				savedScore = progress;
			}
		}

		if ((code == 2) || (code == 20))
		{
			for (int i = groupStart; i < groupStart + groupCount; i++)
			{
				((Flipper) entityArray[i]).release();
			}
		}

		if ((code == 5) || (code == 22))
		{
			for (int i = secondGroupStart; i < secondGroupStart + secondGroupCount; i++)
			{
				((Flipper) entityArray[i]).release();
			}
		}
	}

	/**
	 * Returns the index with the largest getY; ties keep the earlier index. It returns 0 for an
	 * empty list or when no y is above 0.
	 */
	private static int indexOfHighest(Vector list)
	{
		int maxY = 0;
		int maxIndex = 0;
		for (int i = 0; i < list.size(); i++)
		{
			int y = ((Ball) list.elementAt(i)).getY();
			if (maxY < y)
			{
				maxY = y;
				maxIndex = i;
			}
		}
		return maxIndex;
	}

	private void updateGroups()
	{
		for (int i = Target.groupStart; i < Target.groupStart + Target.groupCount; i++)
		{
			((Target) world.objects[i]).reset();
		}
	}

	/**
	 * Target.refresh runs after each reset rather than once at the end.
	 */
	private void updateStage()
	{
		for (int i = 0; i < Target.activeCount; i++)
		{
			((Target) world.objects[Target.activeIndices[i]]).reset();
			Target.refresh();
		}
	}

	/**
	 * Always false in mode 2. Otherwise true only when every listed target is activated, including
	 * when the list is empty.
	 */
	public final boolean allReady()
	{
		if (World.getMode() == 2)
		{
			return false;
		}
		for (int i = 0; i < Target.targetIndices.length; i++)
		{
			if (!((Target) world.objects[Target.targetIndices[i]]).activated)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Flips once per target that is not activated, so the result is true when that count is odd: 3
	 * gives true, 2 gives false. Always false in mode 2.
	 */
	private boolean oddReadyCount()
	{
		if (World.getMode() == 2)
		{
			return false;
		}
		boolean odd = false;

		for (int i = 0; i < Target.targetIndices.length; i++)
		{
			if (!((Target) world.objects[Target.targetIndices[i]]).activated)
			{
				odd = !odd;
			}
		}
		return odd;
	}

	public final void resetReadyGroup()
	{
		for (int i = 0; i < Target.targetIndices.length; i++)
		{
			((Target) world.objects[Target.targetIndices[i]]).reset();
		}
	}

	private static int mapStateToFlag(int state)
	{
		switch (state)
		{
		case 0:
			return 1024;
		}
		return 0;
	}

	/**
	 * Both are static and read through this in places. handleKeyDown and the other handlers write
	 * nextState, and only applyPendingState copies it to currentState. State 1 is play, 5 follows
	 * the last lost life, 6 is set by the pause key, 2 and 3 by requestMenu.
	 */
	public static int currentState = 1;
	public static int nextState = 1;
	/**
	 * The state restored from 6 by updatePlay.
	 */
	public static int returnState;

	/**
	 * Start and length of the two flipper ranges in world.objects; the key handlers and
	 * disposeGroups rely on them.
	 */
	public static int groupStart;
	public static int groupCount;
	public static int secondGroupStart;
	public static int secondGroupCount;
	public static int repeatCount;
	public static int retries;
	public static int endState = 2;
	public World world;
	/**
	 * Three slots written through setPressure.
	 */
	public int[] kp = new int[3];
	private boolean levelCompleted = false;
	public int loadStage;
	private boolean loaded = false;
	/**
	 * Shared two-int position buffer, overwritten by each getPosition into it; its contents do not
	 * survive another call.
	 */
	public int[] scratch = new int[2];
	private Vector entityVec = null;
	private int activeIndex = 0;
	private Sprite[] spriteSheets;
	private Sprite[] layers = null;
	public BonusGame dialog;
	public boolean showingDialog;
	public Tracker tracker = null;
	private World activeWorld = null;
	/**
	 * Starts true so the first state-3 render paints the world strip once.
	 */
	private boolean needRedraw = true;
	private long frameStart;
	public boolean dialogOpened;

	/**
	 * Presses are handled before releases, so a tap caught in a single poll still reaches the
	 * flippers. The play path also runs in state 3 or on the way to it, so the menu over a dialog
	 * can still change state; otherwise the bonus game runs instead of physics.
	 */
	public void update()
	{
		int eventCount = BaseCanvas.instance.pollPressed(true);
		for (int i = 0; i < eventCount; i++)
		{
			int pd = BaseCanvas.instance.pressedKeys[i];

			handleKeyDown(pd);
		}
		int heldCount = BaseCanvas.instance.pollReleased();
		for (int i = 0; i < heldCount; i++)
		{
			handleKeyUp(BaseCanvas.instance.releasedKeys[i]);
		}

		if ((!showingDialog) || (currentState == 3) || (nextState == 3))
		{
			if (entityVec.size() != 0)
			{
				int sz = entityVec.size();
				if (activeIndex >= sz - 1)
				{
					activeIndex = 0;
				}
				else
				{
					activeIndex += 1;
				}
			}
			updatePlay();
		}
		else
		{
			updateDialog();
		}
		if ((currentState == 2) || (currentState == 3))
		{
			this.host.update();
		}
	}

	/**
	 * State 6 lasts one frame: the level is saved and returnState is committed at once. While a
	 * dialog shows, only the 3 to 1 and 1 to 3 changes are committed and no physics runs.
	 */
	private void updatePlay()
	{
		if (currentState == 6)
		{
			int lvl = World.getMode();

			BaseCanvas.instance.saveLevel(lvl);
			nextState = returnState;
			applyPendingState();
		}
		if (showingDialog)
		{
			switch (currentState)
			{
			case 3:
				if (nextState == 1)
				{
					applyPendingState();
				}
				return;
			case 1:
				if (nextState == 3)
				{
					applyPendingState();
				}
				return;
			}
			return;
		}

		// Totals are banked values from drained balls and bonuses plus each live ball's own score,
		// rebuilt every frame.
		this.totalScore = scoreBase;
		totalP = bonusBase;
		now = BaseCanvas.frameTime;
		Vector entityVec = this.entityVec;

		for (int i = 0; i < entityVec.size(); i++)
		{
			totalP += ((Ball) entityVec.elementAt(i)).bonusPoints;
			this.totalScore += ((Ball) entityVec.elementAt(i)).score;
		}
		TableElement[] entityArray = world.objects;

		switch (currentState)
		{
		case 1:
			if (!((GameCanvas) BaseCanvas.instance).advanceAnimation(spriteGroupA, ((GameCanvas) BaseCanvas.instance).frameStep))
			{
				((GameCanvas) BaseCanvas.instance).setAnimation(spriteGroupA, 8192, 2);
			}
			// A pending target expires 10000 after markFrameStart. Outside mode 2 the targets are
			// restored and set up again; in mode 2 only the Target range is reset.
			if ((Target.pendingIndex != -1) && (now - frameStart > 10000L))
			{
				Target.pendingIndex = -1;
				if (World.getMode() != 2)
				{
					world.restoreTargets();
					Target.setup(World.getMode());
				}
				else
				{
					updateGroups();
				}
			}
			// maxHold records the longest stretch with more than one ball in play; holdStart marks
			// when the second ball appeared.
			if (entityVec.size() > 1)
			{
				if (isHolding)
				{
					if (now - holdStart > maxHold)
					{
						maxHold = (now - holdStart);
					}
				}
				else
				{
					holdStart = now;
					isHolding = true;
				}
			}
			else if (isHolding)
			{
				isHolding = false;
			}
			// The bonus game is created once; dialogOpened blocks a repeat until pollDialog
			// reports it ready and it starts showing.
			if ((Target.bonusTriggered) && (!dialogOpened))
			{
				world.showMessage(Message.create(new StringBuffer().append(((GameCanvas) BaseCanvas.instance).getString(75)).append(" !!!").toString()));

				dialog = new BonusGame();
				dialogOpened = true;

				updateStage();
			}
			if ((dialogOpened) && (!showingDialog))
			{
				lostLife = false;

				showingDialog = pollDialog();
				dialogOpened = (!showingDialog);
			}
			Ball firstEntity = null;
			Target.updateAll();
			Target.updateTimers();

			// Blink is on during the second half of every 500 period.
			Target.blink = (now % 500L > 250L);

			Target.oddState = oddReadyCount();

			for (int i = 0; i < entityArray.length; i++)
			{
				entityArray[i].update(entityVec);
			}

			Tracker nearTarget = null;
			// The controls lock set by enterWaitingMode ends 5000 after the third nudge, with
			// message 64.
			if ((waiting) && (Util.currentTime() - lastFlashEnd > 5000L))
			{
				waiting = false;
				world.showMessage(Message.create(new StringBuffer().append(((GameCanvas) BaseCanvas.instance).getString(64)).append("!").toString()));
			}
			for (int i = 0; i < entityVec.size(); i++)
			{
				(firstEntity = (Ball) entityVec.elementAt(i)).beginFrame();
				// count is the size before physics; a smaller size afterwards means this ball
				// drained from a multi-ball list.
				int count = entityVec.size();

				firstEntity.tick();
				boolean blocked = false;
				nearTarget = null;
				for (int j = 0; j < entityArray.length; j++)
				{
					// Only the first element a ball collides with is used; its linked tracker, if
					// any, follows the ball.
					blocked = entityArray[j].collides(firstEntity);
					if (blocked)
					{
						nearTarget = entityArray[j].linkedTracker;
						break;
					}
				}
				// A ball that hit an element, or isn't due, only moves. Otherwise it gets two
				// physics sub-steps. The list entry is read again between them because
				// updateObject can replace the only ball; one removed from several takes no second.
				if ((blocked) || (!firstEntity.isDue(500L)))
				{
					if (nearTarget != null)
					{
						nearTarget.track(firstEntity);
					}
					firstEntity.applyMovement();
					if (World.getMode() == 1)
					{

					}
				}
				else
				{
					updateObject(firstEntity, BaseCanvas.tickStep, entityVec);
					if (entityVec.size() == count)
					{
						firstEntity = (Ball) entityVec.elementAt(i);
						updateObject(firstEntity, BaseCanvas.tickStep, entityVec);
					}
				}

				if (tracker != null)
				{
					tracker.track(firstEntity);
				}
				// a ball removed from several shifts the next one down to this index
				if (entityVec.size() < count)
				{
					i--;
				}
			}
			// Uses the last ball processed in the loop. Its bottom pixel is posY >> 10 plus
			// height. For example, posY 102400 gives 100, plus height 8 gives 108, which is below
			// a finish top of 120, so the finish element is marked and a drain begins through
			// phase 1.
			if ((TableElement.finishPending) && (
					firstEntity.posY >>
					10)
					+ firstEntity.height < entityArray[TableElement.finishIndex].top)
			{
				entityArray[TableElement.finishIndex].highlighted = true;
				TableElement.finishPending = false;
				levelCompleted = true;
				phase = 1;
			}
			break;

		case 5:
			// The game-over screen keeps looping spriteGroupA and, outside mode 2, each extra
			// animation by rebinding it to index i when it ends.
			if (!((GameCanvas) BaseCanvas.instance).advanceAnimation(this.spriteGroupA, ((GameCanvas) BaseCanvas.instance).frameStep))
			{
				((GameCanvas) BaseCanvas.instance).setAnimation(this.spriteGroupA, 8192, 2);
			}

			if (World.getMode() != 2)
			{
				for (int i = 0; i < extraIds.length; i++)
				{
					if (!((GameCanvas) BaseCanvas.instance).advanceAnimation(extraIds[i], ((GameCanvas) BaseCanvas.instance).frameStep))
					{
						((GameCanvas) BaseCanvas.instance).setAnimation(extraIds[i], World.getExtraAnimationId(), i);
					}
				}
			}

			if (World.effectActive != null)
			{
				for (int i = 0; i < World.effectActive.length; i++)
				{
					World.effectActive[i] = true;
				}
			}

			// The cursor sweep only runs while the selected element has type 9. When cursorAtEnd
			// is true it steps after 100 since lastChange, otherwise after 600. The cycle is:
			// highlight forward to the last marker, clear forward, highlight backward, clear
			// backward.
			if (entityArray[selectedIndex].type == 9)
			{
				if (cursorForward)
				{
					if (((cursorAtEnd) && (Util.currentTime() - entityArray[selectedIndex].lastChange > 100L)) || (
							(!cursorAtEnd) && (Util.currentTime() - (
									entityArray[selectedIndex].lastChange + 500L) > 100L)))
					{
						selectedIndex += 1;
						if (selectedIndex > this.world.markerStart + this.world.markerCount - 1)
						{
							selectedIndex -= 1;
						}
					}
					if (cursorAtEnd)
					{
						entityArray[selectedIndex].highlighted = true;
					}
					else
					{
						entityArray[selectedIndex].highlighted = false;
					}
					if (selectedIndex == this.world.markerStart + this.world.markerCount - 1)
					{
						if (cursorAtEnd)
						{
							cursorAtEnd = false;
							selectedIndex = this.world.markerStart;
						}
						else
						{
							cursorForward = false;
							cursorAtEnd = true;
						}
					}
				}
				else
				{
					if (((cursorAtEnd) && (Util.currentTime() - entityArray[selectedIndex].lastChange > 100L)) || (
							(!cursorAtEnd) && (Util.currentTime() - (
									entityArray[selectedIndex].lastChange + 500L) > 100L)))
					{
						selectedIndex -= 1;
						selectedIndex = Math.max(this.world.markerStart, selectedIndex);
					}
					if (cursorAtEnd)
					{
						entityArray[selectedIndex].highlighted = true;
					}
					else
					{
						entityArray[selectedIndex].highlighted = false;
					}
					if (selectedIndex == this.world.markerStart)
					{
						if (cursorAtEnd)
						{
							cursorAtEnd = false;
							selectedIndex = this.world.markerStart + this.world.markerCount - 1;
						}
						else
						{
							cursorForward = true;
							cursorAtEnd = true;
							selectedIndex = this.world.markerStart;
						}
					}
				}
			}
			// savedY bounces 2 per frame between -HUD height and background height - 206 +
			// offsetY; paintFrame uses it as the camera in state 5. activeWorld is set by
			// paintFrame, so at least one render must come first.
			if (scrollDown)
			{
				savedY -= 2;
				if (savedY < -this.activeWorld.getHudHeight())
				{
					savedY = (-this.activeWorld.getHudHeight());
					scrollDown = false;
				}
			}
			else
			{
				savedY += 2;
				if (savedY > this.backgrounds[0].height - 206 + this.offsetY)
				{
					savedY = (this.backgrounds[0].height - 206 + this.offsetY);
					scrollDown = true;
				}
			}
			break;
		}
		// Commits transitions requested by the key handlers or physics this frame.
		applyPendingState();
	}

	/**
	 * One physics sub-step for a ball. It first updates the records: longest level time, longest
	 * ball life and best single-ball score.
	 */
	private void updateObject(Ball unit, int slot, Vector entityList)
	{
		long nowms = Util.currentTime();
		if (nowms - levelStart > maxTime)
		{
			maxTime = (nowms - levelStart);
		}
		if (nowms - unit.spawnTime > maxGap)
		{
			maxGap = (nowms - unit.spawnTime);
		}
		if (unit.score > maxCount)
		{
			maxCount = unit.score;
		}
		unit.setState(2, false, null, null);
		int[] posBuf = scratch;
		unit.getPosition(posBuf);
		// 460800 is 450 shifted left by 10. Draining the only ball banks its score, clears the
		// list and costs a life; the game ends at zero lives, otherwise a fresh ball is built.
		// With several balls only this one is banked and removed.
		if (posBuf[1] > 460800)
		{
			if (entityVec.size() == 1)
			{
				addScore(unit);

				entityVec.removeAllElements();
				group_lifes -= 1;
				if (group_lifes == 0)
				{
					beginClearing();
				}
				else
				{
					buildLevel();
				}
			}
			else
			{
				addScore(unit);
				entityVec.removeElement(unit);
			}
		}
		unit.applyMovement();
		// A launch replaces the normal step: launchSpeed is added to verticalSpeed instead of
		// integrating and colliding.
		if (!checkPendingBonus(unit))
		{
			if (unit.pendingReset)
			{
				unit.reset();
			}
			unit.beginStep();

			unit.integrate(0, 9216, slot);

			unit.endStep();

			unit.collide(world.objects, entityList, slot);
		}
		else
		{
			unit.verticalSpeed += unit.launchSpeed;
		}
	}

	/**
	 * restarting hides the balls in paintFrame. A ball is still built so code reading ball 0 finds
	 * one, and state 5 is entered at once.
	 */
	private void beginClearing()
	{
		restarting = true;
		buildLevel();
		nextState = 5;
		applyPendingState();
	}

	/**
	 * Only in play with no dialog, and never while waiting. tapCount resets once 12000 has passed
	 * since the first tap of a run. Taps at 0, 3000 and 6000 see tapCount 0, 1 and 2; the third
	 * locks the controls. Each ball is pushed by plus or minus 180 shifted left by 10, which is
	 * 184320, positive for direction 0.
	 */
	private void rotateObjects(int direction)
	{
		if ((currentState != 1) || (showingDialog))
		{
			return;
		}
		long nowms = Util.currentTime();
		if (nowms - lastTapStart > 12000L)
		{
			tapCount = 0;
		}
		if (tapCount == 0)
		{
			lastTapStart = nowms;
		}
		// a third nudge within 12 seconds blocks the controls
		if (((waiting ? 0 : 1) & (nowms - lastTapStart < 12000L ? 1 : 0)) != 0)
		{
			if (tapCount++ >= 2)
			{
				enterWaitingMode();
				tapCount = 0;
				lastFlashEnd = nowms;
			}
			for (int i = 0; i < entityVec.size(); i++)
			{
				Ball unit = (Ball) entityVec.elementAt(i);
				int[] rv = new int[2];
				rv[0] = ((direction == 0 ? 1 : -1) * 180 << 10);
				unit.push(rv);
			}
			lastTapTime = nowms;
			startShake();
		}
	}

	/**
	 * Stops every ball and shows message 65; flipper presses are dropped until updatePlay clears
	 * waiting.
	 */
	private void enterWaitingMode()
	{
		waiting = true;
		for (int i = 0; i < entityVec.size(); i++)
		{
			((Ball) entityVec.elementAt(i)).stop();
		}
		world.showMessage(Message.create(new StringBuffer().append(((GameCanvas) BaseCanvas.instance).getString(65)).append("!").toString()));
	}

	/**
	 * paintFrame jiggles the camera by 4 for 400 after lastTapTime, then clears this flag.
	 */
	private void startShake()
	{
		shaking = true;
	}

	/**
	 * Banks a draining ball's score and bonus into the base totals so they survive its removal
	 * from entityVec. The message shows world.score, not the ball's score.
	 */
	private void addScore(Ball unit)
	{
		scoreBase += unit.score;
		bonusBase += unit.bonusPoints;
		Message msg = Message.create(((GameCanvas) BaseCanvas.instance).getString(63));

		msg.addLine(new StringBuffer().append(((GameCanvas) BaseCanvas.instance).getString(59)).append(" ").append(Util.formatNumber(world.score)).toString());

		world.showMessage(msg);
	}

	/**
	 * Runs only in mode 1, where World.effectActive must exist. The current effect advances at
	 * half the frame step; when it ends it is rebound to its start frame and deactivated.
	 */
	private static void paintAim(Graphics g, int x, int y)
	{
		if (World.getMode() != 1)
		{
			return;
		}
		if (World.effectActive[World.currentEffect])
		{
			if (!((GameCanvas) BaseCanvas.instance).advanceAnimation(World.effectHandles[World.currentEffect], ((GameCanvas) BaseCanvas.instance).frameStep >> 1))
			{
				((GameCanvas) BaseCanvas.instance).setAnimation(World.effectHandles[World.currentEffect], World.effectAnimationId, World.effectFrames[World.currentEffect]);
				World.effectActive[World.currentEffect] = false;
			}
			((GameCanvas) BaseCanvas.instance).drawAnimation(g, World.effectSprites, World.effectHandles[World.currentEffect], x, y, 0);
		}
	}

	/**
	 * Handles every active effect except the current one in the same way; it does nothing without
	 * effect handles.
	 */
	private static void paintOthers(Graphics g, int x, int y)
	{
		if (World.effectHandles == null)
		{
			return;
		}
		for (int i = 0; i < World.effectHandles.length; i++)
		{
			if ((i != World.currentEffect) && (World.effectActive[i]))
			{
				if (!((GameCanvas) BaseCanvas.instance).advanceAnimation(World.effectHandles[i], ((GameCanvas) BaseCanvas.instance).frameStep >> 1))
				{
					((GameCanvas) BaseCanvas.instance).setAnimation(World.effectHandles[i], World.effectAnimationId, World.effectFrames[i]);
					World.effectActive[i] = false;
				}
				((GameCanvas) BaseCanvas.instance).drawAnimation(g, World.effectSprites, World.effectHandles[i], x, y, 0);
			}
		}
	}

	/**
	 * Rewinds both transition animations and sets showingAltBg so paintTransition plays the
	 * imageAux screen. exitPending then makes paintTitle return to play and send key 23.
	 */
	public final void finishBonusGame()
	{
		showingDialog = false;
		dialog = null;
		overlayShown = false;
		((GameCanvas) BaseCanvas.instance).setAnimation(imageMain, 17408, 3);
		((GameCanvas) BaseCanvas.instance).setAnimation(imageAux, 17408, 5);
		showingAltBg = true;
		exitPending = true;
	}

	/**
	 * Clearing restarting lets the balls paint again. resetLevel builds the new first ball after
	 * world.restart, and the title animation then plays.
	 */
	public final void restartGame()
	{
		if (restarting)
		{
			restarting = false;
		}
		host.selectPage(1);
		levelCompleted = false;
		world.restart();
		resetLevel();
		showingDialog = false;
		dialog = null;
		showTitleScreen();
	}

	/**
	 * The transition handles are rewound only when no dialog is showing.
	 */
	public final void showTitleScreen()
	{
		overlayShown = false;
		if (!showingDialog)
		{
			((GameCanvas) BaseCanvas.instance).setAnimation(imageMain, 17408, 3);
			((GameCanvas) BaseCanvas.instance).setAnimation(imageAux, 17408, 5);
		}
		showingAltBg = true;
		BaseCanvas.instance.resetKeys();
	}

	/**
	 * The dialog starts at 0 only once it reports ready; until then this returns false every
	 * frame.
	 */
	private boolean pollDialog()
	{
		if (dialog.isReady())
		{
			dialog.begin(0);
			return true;
		}
		return false;
	}

	/**
	 * A false return from update means the bonus game ended. The reward is read from the static
	 * BonusGame.reward after dispose, added to bonusTotal, the world and scoreBase, and announced
	 * for 2000.
	 */
	private void updateDialog()
	{
		if (!dialog.update())
		{
			BonusGame.dispose();
			dialog = null;
			showingDialog = false;
			int reward = BonusGame.reward;
			bonusTotal += reward;
			Target.refresh();
			world.addBonus(reward);
			scoreBase += reward;
			world.showMessage(Message.createBonus(new StringBuffer().append(((GameCanvas) BaseCanvas.instance).getString(110)).append(" +").append(Util.formatNumber(reward)).toString(), 2000L));
		}
	}

	private void paintDialog(Graphics g)
	{
		dialog.paint(g);
	}

	/**
	 * Alternates frames 0 and 1 every 250.
	 */
	private void paintLayer(Graphics g, int x, int y)
	{
		((GameCanvas) BaseCanvas.instance).drawFrame(g, layers, 9217, Util.currentTime() % 500L > 250L ? 0 : 1, x, y, 0);
	}

	public static int firstLevel;

	private void paintWorld(Graphics g)
	{
		paintFrame(g, false);
	}

	/**
	 * Partial mode clips to the strip 0, 154, 176 by 52. The camera follows the ball from
	 * indexOfHighest. Horizontally it is x - 88 clamped to background width - 176, so width 240
	 * and x 200 give 112, clamped to 64. Vertically the view height is 206 - HUD - offsetY;
	 * subtracting the HUD keeps the chosen row just under it.
	 */
	private void paintFrame(Graphics g, boolean partial)
	{
		if (partial)
		{
			g.setClip(0, 154, 176, 61 - 9);
		}
		this.activeWorld = this.world;
		TableElement[] arr_l = this.activeWorld.objects;
		Vector vector = this.entityVec;

		if (!partial)
		{
			g.setClip(0, 0, 176, 206);
		}
		g.setColor(487631);

		Ball unit = (Ball) vector.elementAt(indexOfHighest(vector));

		int menuStartY = this.activeWorld.getHudHeight();
		int verX = Math.max(0, Math.min(this.backgrounds[0].width - 176, unit.getX() - 88));
		int verY = Math.max(0, Math.min(this.backgrounds[0].height - (206 - menuStartY - this.offsetY),
				unit.getY() - (206 - menuStartY - this.offsetY) / 2));

		this.cameraX = verX;
		this.cameraY = (verY - menuStartY);

		// State 5 uses the camera scrolled by updatePlay. Any other state saves its camera so the
		// game-over scroll starts where play stopped.
		if (this.currentState == 5)
		{
			this.cameraX = this.savedX;
			this.cameraY = this.savedY;
		}
		else
		{
			this.savedX = this.cameraX;
			this.savedY = this.cameraY;
		}

		// The fill covers edges exposed when the shaken camera moves 4 to either side.
		if (this.shaking)
		{
			g.setColor(487631);
			g.fillRect(0, menuStartY, 176, 206 - menuStartY);

			long nowms = Util.currentTime();
			if (nowms - this.lastTapTime < 400L)
			{
				if (nowms % 200L > 100L)
				{
					this.cameraX -= 4;
				}
				else
				{
					this.cameraX += 4;
				}
			}
			else
			{
				this.shaking = false;
			}
		}

		// The drawing order sets the layering: background, spriteGroup2, extras in state 5, other
		// effects, elements, ball layer 0, aim effect, overlay, ball layer 1, then the gauge.
		this.backgrounds[0].paint(g, -this.cameraX, -this.cameraY, 0);

		((GameCanvas) BaseCanvas.instance).drawAnimation(g, this.spriteSheets, this.spriteGroup2, -this.cameraX, -this.cameraY, 0);

		if ((this.currentState == 5) && (World.getMode() != 2))
		{
			for (int i = 0; i < this.extraIds.length; i++)
			{
				((GameCanvas) BaseCanvas.instance).drawAnimation(g, World.extraSprites, this.extraIds[i], -this.cameraX, -this.cameraY, 0);
			}
		}

		if (!partial)
		{
			g.setClip(0, menuStartY, 176, 206 - menuStartY);
		}
		paintOthers(g, -this.cameraX, -this.cameraY);

		for (int i1 = 0; i1 < arr_l.length; i1++)
		{
			arr_l[i1].paint(g, this.cameraX, this.cameraY);
		}

		int vsz = vector.size();
		if (!this.restarting)
		{
			World.paintBalls(g, vector, this.cameraX, this.cameraY, vsz, 0);
		}

		paintAim(g, -this.cameraX, -this.cameraY);

		if (partial)
		{
			g.setClip(0, 154, 176, 61 - 9);
		}
		this.world.paintOverlay(g, this.cameraX, this.cameraY, unit);

		if (!this.restarting)
		{
			World.paintBalls(g, vector, this.cameraX, this.cameraY, vsz, 1);
		}
		if (!partial)
		{
			g.setClip(0, 0, 176, 206);
		}

		short sw = this.overlays[0].width;
		short sh = this.overlays[0].height;
		if (!partial)
		{
			g.setClip(this.overlays[0].x + -this.cameraX,
					this.overlays[0].y + -this.cameraY, sw, sh);
		}

		// The gauge shifts down as progress rises and is clipped to its own bounds. Progress 50
		// and height 40 give (50 << 10) / 100 = 512, then 512 * 40 = 20480, and 20480 >> 10 = 20
		// pixels.
		int scaledHeight = (progress << 10) / 100 * sh;

		int i2 = 0;
		this.overlays[0].paint(g, -this.cameraX, -this.cameraY + (scaledHeight >> 10), 0);

		g.setClip(0, 0, 176, 206);
	}

	public static int imageAux;
	public static int imageMain;

	/**
	 * In state 3 over a dialog, the world strip is painted only when needRedraw is set and the
	 * transition is drawn every frame. Otherwise the full world comes first, and a showing dialog
	 * covers the top area and returns early.
	 */
	public final void render(Graphics g)
	{
		if ((this.showingDialog) && (this.currentState == 3))
		{
			if (this.needRedraw)
			{
				paintFrame(g, true);

				this.needRedraw = false;
			}
			paintTransition(g);
		}
		else
		{
			paintWorld(g);
			if ((this.showingDialog) && (this.currentState != 3))
			{
				int alt = this.showingAltBg ? imageAux : imageMain;
				int[] objDesc = new int[4];
				((GameCanvas) BaseCanvas.instance).getBounds(Menu.sprites, alt, 0, 0, 0, objDesc);

				g.setColor(3748397);
				g.fillRect(0, 0, 176, objDesc[1] + 154);

				paintDialog(g);
				return;
			}
			((GameCanvas) BaseCanvas.instance).drawAnimation(g, this.spriteSheets, this.spriteGroup1, -this.cameraX, -this.cameraY, 0);

			if (this.drawOverlay)
			{
				((GameCanvas) BaseCanvas.instance).drawAnimation(g, this.spriteSheets, this.spriteGroupA, -this.cameraX, -this.cameraY, 0);
			}

			if ((this.currentState == 1) || (this.currentState == 5))
			{
				this.activeWorld.paintStatus(g, this);
			}

			if ((this.currentState == 2) || (this.currentState == 3))
			{
				g.setClip(0, 0, 176, 206);
				paintTransition(g);
			}
			else if (this.currentState == 5)
			{
				paintLayer(g, -this.cameraX, -this.cameraY);
			}
			if (this.currentState == 6)
			{
				BaseCanvas.paintMenu(g);
			}
		}
	}

	/**
	 * showingAltBg chooses the imageAux screen; otherwise imageMain is drawn, with the host menu
	 * once overlayShown is set.
	 */
	private void paintTransition(Graphics g)
	{
		if (this.showingAltBg)
		{
			paintTitle(g);
		}
		else
		{
			paintStaticScreen(g);
			if (this.overlayShown)
			{
				this.host.paint(g);
			}
		}
	}

	/**
	 * State 3 holds imageMain on frame 6 and marks overlayShown at once. Elsewhere imageMain
	 * advances by 100 per frame; the frame it ends, the host is shown once.
	 */
	private void paintStaticScreen(Graphics g)
	{
		int alt;
		int[] objDesc;
		if (this.currentState == 3)
		{

			this.overlayShown = true;

			alt = imageMain;
			objDesc = new int[4];
			((GameCanvas) BaseCanvas.instance).getBounds(Menu.sprites, alt, 0, 0, 0, objDesc);

			g.setColor(3748397);
			g.fillRect(0, objDesc[1], 176, 154);

			((GameCanvas) BaseCanvas.instance).setFrame(alt, 6);
			((GameCanvas) BaseCanvas.instance).drawAnimation(g, Menu.sprites, alt, 0, 0, 0);
		}
		else
		{
			if ((!this.overlayShown) && (!((GameCanvas) BaseCanvas.instance).advanceAnimation(imageMain, 100)))
			{
				this.overlayShown = true;
				this.host.show();
			}
			alt = imageMain;
			objDesc = new int[4];
			((GameCanvas) BaseCanvas.instance).getBounds(Menu.sprites, alt, 0, 0, 0, objDesc);

			g.setColor(3748397);
			g.fillRect(0, 0, 176, objDesc[1] + 154);

			((GameCanvas) BaseCanvas.instance).drawAnimation(g, Menu.sprites, alt, 0, 0, 0);
		}
	}

	/**
	 * In state 3 play is requested at once, and with exitPending it is committed and key 23 is
	 * sent. Elsewhere the same happens when the imageAux animation ends; retryAfterFail instead
	 * reopens the host page.
	 */
	private void paintTitle(Graphics g)
	{
		if (this.currentState == 3)
		{
			this.nextState = 1;
			this.showingAltBg = false;
			if (this.exitPending)
			{

				this.overlayShown = false;
				applyPendingState();

				BaseCanvas.instance.sendKey(23);

				return;
			}
		}
		else
		{
			if (!((GameCanvas) BaseCanvas.instance).advanceAnimation(imageAux, 100))
			{
				this.nextState = 1;
				this.showingAltBg = false;
				if (this.exitPending)
				{

					this.overlayShown = false;
					applyPendingState();

					BaseCanvas.instance.sendKey(23);

					return;
				}
				if (this.retryAfterFail)
				{
					restartAudio();
					return;
				}
			}
			int alt = imageAux;
			int[] objDesc = new int[4];
			((GameCanvas) BaseCanvas.instance).getBounds(Menu.sprites, alt, 0, 0, 0, objDesc);

			g.setColor(3748397);
			g.fillRect(0, 0, 176, objDesc[1] + 154);

			((GameCanvas) BaseCanvas.instance).drawAnimation(g, Menu.sprites, alt, 0, 0, 0);
		}
	}

	/**
	 * A target equal to the current state is a no-op, so calling this every frame repeats no entry
	 * action. Entering play resumes the clock; the menu and dialog states pause it.
	 */
	private void applyPendingState()
	{
		if (this.nextState != this.currentState)
		{
			switch (this.nextState)
			{
			case 1:
				Util.resumeClock();
				break;
			case 2:
				BaseCanvas.instance.pause();
				disposeGroups();
				Util.pauseClock();
				break;
			case 3:
				this.needRedraw = true;
				Util.pauseClock();
				break;
			case 4:
				for (int j = firstLevel; j < firstLevel + repeatCount; j++)
				{
					for (int j1 = 0; j1 < this.entityVec.size(); j1++)
					{
						Util.pauseClock();
					}
				}
				break;
			// On game over the flippers are reset, the level is saved, the final score is
			// announced for 5000, and the marker cursor starts at markerStart.
			case 5:
				disposeGroups();
				BaseCanvas.instance.saveLevel(World.getMode());
				this.drawOverlay = true;
				this.world.clearMessages();
				Message msg = Message.createTimed(new StringBuffer().append(((GameCanvas) BaseCanvas.instance).getString(61)).append("         ")
						.append(((GameCanvas) BaseCanvas.instance).getString(59)).append(" ").append(Util.formatNumber(this.totalScore))
						.append("         ").append(((GameCanvas) BaseCanvas.instance).getString(97)).append("!!").toString(), 5000L);

				this.world.showMessage(msg);
				this.selectedIndex = this.world.markerStart;

				restartAudio();

				// The loop walks rank scores from index 4 down while the total reaches them. With
				// a total of 5000 against 1000, 3000 and 6000 at indices 4, 3 and 2, rank becomes
				// 3 and host.rank 4. Failing index 4 leaves 5, so no page is pushed.
				int rank = 5;
				for (int i2 = 4; (i2 >= 0) && (this.totalScore >= BaseCanvas.instance.getRankScore(i2, World.getMode())); i2--)
				{
					rank = i2;
				}

				this.host.score = this.totalScore;
				this.host.mode = World.getMode();
				this.host.rank = (rank + 1);
				if ((rank < 5) && (this.host.score > 0))
				{
					this.host.pushPage(5);
				}

				// Mode 0 gets 10 extra animation handles and every other mode none; mode 2 never
				// binds any.
				int content = 0;
				switch (World.getMode())
				{
				case 0:
					content = 10;
					break;
				case 1:
				}

				this.extraIds = new int[content];
				if (World.getMode() != 2)
				{

					for (int i2 = 0; i2 < content; i2++)
					{
						this.extraIds[i2] = Util.newHandle();

						((GameCanvas) BaseCanvas.instance).setAnimation(this.extraIds[i2], World.getExtraAnimationId(), i2);
					}
				}
				break;
			}

			this.currentState = this.nextState;
		}
	}

	/**
	 * overlayShown makes paintTransition also paint the host menu; exitPending makes the title
	 * screen return straight to play.
	 */
	private boolean overlayShown = false;
	private boolean exitPending = false;
	/**
	 * lastTapStart opens the 12000 nudge window; lastFlashEnd times the 5000 lock.
	 */
	private long lastTapStart = 0L;
	private long lastFlashEnd = 0L;
	public boolean shaking = false;
	private int tapCount;
	private boolean waiting;
	public boolean restarting;
	private int spriteGroup2;
	public int[] cameraPos = new int[2];
	private boolean drawOverlay = true;
	public long maxTime;
	private long levelStart;
	public long maxGap;
	public int maxCount;
	public long maxHold;
	public int totalP;
	public int combo;
	public long bestTime;
	public int misses;
	public long lastMiss;
	public int bonusA;
	public int bonusTotal;
	/**
	 * Lives left in the level; beginClearing runs when this reaches 0.
	 */
	private int group_lifes;
	public int totalScore;
	/**
	 * Points banked from drained balls and bonus rewards; updatePlay adds live balls' scores on
	 * top each frame.
	 */
	private int scoreBase;
	private boolean isHolding;
	private long holdStart;
	private int bonusBase;
	public static int bestLevel;
	public static int bestScore;
	public static int highScore0;
	public static int highScore1;
	private int spriteGroup1;
	private int spriteGroupA;
	private int cameraX;
	private int cameraY;
	private int[] extraIds;
	public boolean showingAltBg = false;
	private int level;
	/**
	 * Camera kept from the last play frame and scrolled vertically on the game-over screen.
	 */
	private int savedX;
	private int savedY;
	private boolean scrollDown;
	private int selectedIndex;
	/**
	 * Direction and highlight pass of the game-over marker sweep.
	 */
	private boolean cursorForward = true;
	private boolean cursorAtEnd = true;
	private boolean retryAfterFail = false;
	public long now;
	public long startTime;
	private long elapsedTime;
	/**
	 * lastScore is the charge at release that sets the launch speed; savedScore is the level a
	 * ramp starts from.
	 */
	public int lastScore = 0;
	public boolean holding = false;
	/**
	 * -1 idle, 0 charging, 1 draining; -1 holds progress at 0.
	 */
	public int phase = -1;
	public int savedScore = 0;
	private boolean pendingSignal = false;
	public boolean lostLife = false;
	public int progress = 0;
	public long lastTapTime = 0L;
	private Sprite[] overlays = null;
	public Sprite[] backgrounds = null;
	private int offsetY;
}
