/*
 * Runs one race level: it loads resources over several calls, turns key presses and releases into
 * charge, flipper, push, steering and menu actions, steps every car against the world's
 * checkpoints each frame, and paints a camera that follows the leading car. advanceLoading must be
 * called until it reports completion before update or paint, since both read the world and the
 * sprite arrays it fills; unload drops them again. Each update drains presses, then releases, then
 * runs updateGame, which ends in updateFrame, the only place where the static state takes the
 * value of nextState, running the new state's entry work first. Score and points are rebuilt each
 * frame from banked totals plus the live cars' values, so a car's share is moved into the bank
 * when it leaves play.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class RaceScreen {
  
  /**
   * Charge phase: -1 idle, 0 rising while the key is held, 1 falling after release;
   * computeProgress sets it back to -1 when a fall reaches 0.
   */
  public int dragMode = -1;
  /**
   * Progress value, 0 to 100, at the moment the current rise or fall began.
   */
  public int dragStart = 0;
  
  /**
   * Clock time when the current phase began; 0 makes computeProgress treat the ramp as already
   * finished.
   */
  public long dragStartTime;
  
  /**
   * Time since dragStartTime, refreshed by every computeProgress call.
   */
  private long dragElapsed;
  
  /**
   * True from the press that starts a rise until its release or a cancel; a press while it is true
   * starts no new rise.
   */
  public boolean dragging = false;
  
  /**
   * Progress captured on release; applyCrashPenalty scales the launch by it.
   */
  public int dragBase = 0;
  
  /**
   * Set by a launch or a lap-pending hit; while true, a charge-key release does not start a fall.
   * A charge-key press clears it.
   */
  private boolean impact = false;
  
  
  /**
   * Copy of GameCore.clockTime taken at the start of each stepped frame; the together span, the
   * pending-lap delay and Track.flashOn use it.
   */
  public long gameTime;
  
  
  /**
   * Cars in play. The key handlers read element 0, so they need at least one car.
   */
  private Vector cars = null;
  private Sprite[] hudLayers = null;
  private int focusIndex = 0;
  
  /**
   * Set by stampTime; a pending lap waits 10 s of gameTime past it.
   */
  private long lastTickTime;
  
  public int[] scores = new int[3];
  
  public int score;
  
  /**
   * Current screen state. 1 steps the race, 2 and 3 paint the menu overlay, 4 maps keys straight
   * to the first car, 5 follows the last lost life, 6 is left through resumeState.
   */
  public static int state = 1;
  /**
   * Requested state; the change, with its entry work, happens at the next updateFrame call.
   */
  public static int nextState = 1;
  
  /**
   * State that updateGame moves to when it finds state 6.
   */
  public static int resumeState;
  
  
	/**
	 * bonusStart and bonusCount only size the schedule loop run on entering state 4.
	 */
	public static int bonusStart;
  
  /**
   * trackStart/trackCount select the checkpoints that left-steer keys press and release as
   * Flipper; rivalStart/rivalCount do the same for right-steer keys.
   */
  public static int trackStart;
  
  public static int trackCount;
  
	public static int rivalStart;
  
  public static int rivalCount;
  
  public static int bonusCount;
  
  public static int loadSlot;
  public static int defaultMode = 2;
  
	
	/**
	 * Built in load step 0; holds the checkpoints, banners and HUD, and is set to null by unload.
	 */
	public Platform world;
	

	/**
	 * Filled with the new car's position in startRace.
	 */
	public int[] trackBounds = new int[2];
	
  /**
   * Shared scratch array for copyPosition, reused by both key handlers and updateCar, so its
   * contents only hold until the next such call.
   */
  public int[] positionBuffer = new int[2];
  
  /**
   * Optional; when set, updateGame passes every car to it after that car's step.
   */
  public Tracker tracker = null;
  
  
  /**
   * Set by computeProgress when a fall reaches 0 and consumed by applyCrashPenalty.
   */
  private boolean crashPending = false;
  
  /**
   * Charge level from 0 to 100, recomputed in updateCar and drawn as the vertical offset of the
   * first HUD sprite.
   */
  public int progress = 0;
  
  /**
   * Start of the 400 ms camera shake in renderScene.
   */
  public long flashTime = 0L;
  public boolean flashing = false;
  
  
  /**
   * Accepted side pushes inside the current 12 s window of handleTouchSteer.
   */
  private int pressCount;
  
  /**
   * While true, side pushes and steer-key presses are ignored; updateGame clears it 5 s after
   * warningTime and shows a banner.
   */
  private boolean warning;
  /**
   * Set to 3 by resetRace; losing the last car with this reaching 0 ends the race.
   */
  private int livesLeft;
  /**
   * While true, cars are not painted; endRace sets it and restartLevel and resetRace clear it.
   */
  public boolean paused;
  
  /**
   * Lets paintOverlay draw the result menu on top of the backdrop.
   */
  private boolean overlayShown = false;
  
  /**
   * Set by finishIntro; makes paintResultOverlay leave through updateFrame and key 23.
   */
  private boolean exitRequested = false;
  
  /**
   * Start of the 12 s window for counting side pushes.
   */
  private long pressStart = 0L;
  
  private long warningTime = 0L;
  
  /**
   * Camera recorded on every frame outside state 5; in state 5 the camera is taken from these, and
   * updateGame scrolls savedY.
   */
  private int savedX;
  private int savedY;
  
  
  /**
   * Direction of the state 5 scroll: false moves down 2 rows per update, true moves up.
   */
  private boolean bouncing;
  
  /**
   * Checkpoint index of the state 5 highlight sweep, kept between firstCheckpoint and its last
   * index.
   */
  private int cursor;
  
  /**
   * Sweep direction; sweepEdge true lights checkpoints, false clears them.
   */
  private boolean sweepForward = true;
  
  private boolean sweepEdge = true;
  
  public boolean showingOverlay = false;
  
  /**
   * loaded becomes true when step 8 completes; loadStep is the next step to run.
   */
  private boolean loaded = false;
  
  public int loadStep;
  
  /**
   * Sprite ids placed on entering state 5 and drawn by renderScene in state 5 outside mode 2.
   */
  private int[] pitIds;
  
  private int levelId;
  
  private boolean backPending = false;
  
  private Sprite[] trackLayers;
  
  private Sprite[] fxLayers = null;
  
  /**
   * Sprite ids for three frames of bank 8192, assigned in load step 4.
   */
  private int markerImage;
  
  private int bgImage;
  
  private int shadowImage;
  
  /**
   * Controls whether paint draws the markerImage layer.
   */
  private boolean showMarkers = true;
  
  
	/**
	 * Race statistics; resetRace zeroes them, and updateCar and updateGame raise them.
	 */
	public long totalTime;
	private long raceStart;
	private long lapStart;
	public long maxIdle;
	public int maxSpeed;
	public long longestTogether;
	public int totalPoints;
	public int penalties;
	public long fastestLap;
	public int maxCombo;
	
	
	/**
	 * combo counts incrementCombo calls in the current lap; bonusPoints sums popup rewards.
	 */
	public long currentLap;
	public int combo;
	public int bonusPoints;
  /**
   * Score banked from lost cars, demo shortcuts and popup rewards; updateGame adds the live cars'
   * points to it each frame.
   */
  private int pendingScore;
	/**
	 * True while more than one car is in play, with togetherStart the gameTime when that began.
	 */
	private boolean togetherActive;
	private long togetherStart;
  
  /**
   * Bonus banked from lost cars; the live cars' bonus is added to it each frame.
   */
  private int pendingPoints;
  
  /**
   * Set when the current lap completes; blocks combo counting until resetLapState clears it.
   */
  private boolean lapDone;
  
  /**
   * Camera offset computed by renderScene and used by paint for the later layers.
   */
  private int cameraX;
  private int cameraY;
  
  
  public final void incrementCombo() {
    if (!this.lapDone) {
      this.combo++;
    }
  }
  
  
  /**
   * Starts the 10 s delay that updateGame waits before reloading a pending lap.
   */
  public final void stampTime() {
    this.lastTickTime = Clock.now();
  }
  
  /**
   * n must be 0, 1 or 2, the size of scores.
   */
  public final void setScoreSlot(int n, int n2) {
    this.scores[n] = n2;
  }

  
  
  private Platform currentWorld = null;
  
  /**
   * When true, the next state 3 paint first draws the scene once into the bottom strip.
   */
  private boolean briefing = true;
	
  
  /**
   * Lets key 29 pause while a popup is pending or shown; cleared when a pending popup is polled.
   */
  public boolean awaitingInput = false;
  
  public Sprite[] backgroundLayers = null;
  
  /**
   * Extra rows reserved under the view, used in the camera and scroll limits; the constructor sets
   * it to 0.
   */
  private int bottomMargin;
  
  public Popup popup;
  
  /**
   * popupActive stops race stepping while the popup runs; popupPending means it is created but not
   * yet finished.
   */
  public boolean popupActive;
  
  public boolean popupPending;
  
  
	/**
	 * Sprite ids for the two overlay frames of bank 17408, taken in load step 5.
	 */
	public static int overlayImage;
  public static int mainImage;
  
	public static int resultLeft;
  public static int resultWidth;
  public static int resultHeight;
  
	public static int resultShift;
  
  public MainMenuScreen resultScreen;
  
  
  /**
   * Only records the level and menu; every resource comes from advanceLoading.
   */
  public RaceScreen(int n, MainMenuScreen menu) {
    this.resultScreen = menu;
    this.loaded = false;
    this.loadStep = 0;
    this.cars = new Vector();
    this.levelId = n;
    this.bottomMargin = 0;
  }
  
	/**
	 * Performs one loading step per call so a caller can draw between steps. Each call runs step
	 * loadStep, advances it and returns true; step 8 resets the race, sets loaded and returns
	 * false, and every later call returns true at once. Steps build on earlier ones: step 3 uses
	 * the world from step 0, step 6 places frames under the ids taken in step 5, and step 8 needs
	 * everything before it.
	 */
	public final boolean advanceLoading() {
    if (this.loaded) {
      return true;
    }
    switch (this.loadStep) {
      case 0: {
        // Every later step and the whole race read this world.
        this.world = Clock.create(GameCore.game, this.levelId, this);
        break;
      }
      case 1: {
        this.backgroundLayers = GameCanvas.loadSprites(RaceScreen.getFrameSet(this.levelId));
        break;
      }
      case 2: {
        Platform.initPlatform();
        this.fxLayers = GameCanvas.loadSprites(9219);
        ((GameCanvas)GameCore.game).selectSprite(9217);
        // Mode 2 loads its own turn sprites; paintTurnArrow draws from them.
        if (Platform.getMode() == 2) {
          Platform.turnSprites = GameCanvas.loadSprites(14341);
          ((GameCanvas)GameCore.game).selectSprite(14337);
        }
        break;
      }
      case 3: {
        this.world.prepare();
        this.hudLayers = GameCanvas.loadSprites(10245);
        Platform.arrowSprites = GameCanvas.loadSprites(8196);
        break;
      }
      case 4: {
        this.trackLayers = GameCanvas.loadSprites(8195);
        ((GameCanvas)GameCore.game).selectSprite(8192);
        this.bgImage = Clock.nextId();
        ((GameCanvas)GameCore.game).placeSprite(this.bgImage, 8192, 0);
        this.markerImage = Clock.nextId();
        ((GameCanvas)GameCore.game).placeSprite(this.markerImage, 8192, 2);
        this.shadowImage = Clock.nextId();
        ((GameCanvas)GameCore.game).placeSprite(this.shadowImage, 8192, 1);
        break;
      }
      case 5: {
        if (Platform.getMode() == 2) {
          Car.sprites = GameCanvas.loadSprites(8194);
          Platform.labelSprites = GameCanvas.loadSprites(15362);
          Platform.panelSprites = GameCanvas.loadSprites(15363);
        } else {
          Car.sprites = GameCanvas.loadSprites(8193);
        }
        // Ids are taken here so step 6 can place frames under them.
        RaceScreen.mainImage = Clock.nextId();
        RaceScreen.overlayImage = Clock.nextId();
        this.showResultMenu();
        break;
      }
      case 6: {
        ((GameCanvas)GameCore.game).placeSprite(RaceScreen.mainImage, 17408, 3);
        ((GameCanvas)GameCore.game).placeSprite(RaceScreen.overlayImage, 17408, 5);
        break;
      }
      case 7: {
        // A non-positive id means no extra sprite set is loaded.
        int n;
        if ((n = Platform.getSpriteId()) > 0) {
          Platform.sprites = GameCanvas.loadSprites(n);
        }
        ((GameCanvas)GameCore.game).selectSprite(Platform.getSpriteSet());
        Track.loadTrack(Platform.getMode());
        // Each stage picks its background and text banks; stage 1 also loads overlay sprites and
        // places id 5000 from bank 6146.
        switch (Platform.stage) {
          case 0: {
            Platform.bgSprites = GameCanvas.loadSprites(7171);
            Platform.textSprites = GameCanvas.loadSprites(7170);
            ++this.loadStep;
            return true;
          }
          case 1: {
            Platform.bgSprites = GameCanvas.loadSprites(6148);
            Platform.textSprites = GameCanvas.loadSprites(6147);
            Platform.overlaySprites = GameCanvas.loadSprites(6150);
            ((GameCanvas)GameCore.game).selectSprite(6146);
            ((GameCanvas)GameCore.game).placeSprite(5000, 6146, 1);
            ++this.loadStep;
            return true;
          }
          case 2: {
            Platform.bgSprites = GameCanvas.loadSprites(5123);
            Platform.textSprites = GameCanvas.loadSprites(5122);
            ++this.loadStep;
            return true;
          }
        }
        ++this.loadStep;
        return true;
      }
      // resetRace needs the world, checkpoints and sprites from every earlier step.
      case 8: {
        this.resetRace();
        this.loaded = true;
        return false;
      }
    }
    ++this.loadStep;
    return true;
  }
  
  /**
   * Drops every sprite bank and the world, plus the extra sprites when n is 2. The world is null
   * afterwards, so update and paint must not be called again on this instance.
   */
  public final void unload(int n) {
    switch (n) {
      case 2: {
        Platform.extraSprites = null;
        break;
      }
    }
    GameCanvas.spriteBank = null;
    GameCanvas.spriteBankSize = 0;
    this.trackLayers = null;
    this.hudLayers = null;
    Platform.sprites = null;
    this.backgroundLayers = null;
    Car.sprites = null;
    Platform.rankSprites = null;
    Platform.turnSprites = null;
    Platform.bgSprites = null;
    Platform.textSprites = null;
    Platform.arrowSprites = null;
    Platform.overlaySprites = null;
    Platform.labelSprites = null;
    Platform.panelSprites = null;
    Platform.flagSprites = null;
    Platform.releaseStatics();
    this.world.clearHud();
    this.world.sprite = null;
    this.world = null;
    ((GameCanvas)GameCore.game).clearView();
  }
  
  
  /**
   * Rebuilds the result menu at entry 1 and refreshes its device detection.
   */
  private void showResultMenu() {
    this.resultScreen.initMenu(1);
    this.resultScreen.detectDevice();
  }
  
  
  /**
   * Returns to the start of a race: flippers are reset first, then the clock; all cars are
   * removed, three lives restored and every statistic zeroed, and startRace places a fresh car.
   * MainMenuScreen.scoreSaved is cleared for the new race.
   */
  private void resetRace() {
    this.tickLayers();
    Clock.reset();
    this.cars.removeAllElements();
    this.livesLeft = 3;
    this.paused = false;
    this.score = 0;
    this.totalTime = 0L;
    this.lapStart = this.raceStart = Clock.now();
    this.maxIdle = 0L;
    this.maxSpeed = 0;
    this.longestTogether = 0L;
    this.totalPoints = 0;
    this.penalties = 0;
    this.maxCombo = 0;
    this.combo = 0;
    this.fastestLap = 0L;
    this.bonusPoints = 0;
    Track.elapsedA = 0L;
    Track.elapsedB = 0L;
    Track.elapsedC = 0L;
    Track.elapsedD = 0L;
    this.togetherActive = false;
    this.togetherStart = 0L;
    this.pendingPoints = 0;
    this.pendingScore = 0;
    this.lapDone = false;
    this.startRace();
    MainMenuScreen.scoreSaved = false;
  }
  
  
  public final void closePopup() {
    if (this.popup != null) {
      Popup.dismiss();
      this.popup = null;
    }
  }
  
  /**
   * True when the second coordinate from readPosition is at least 281.
   */
  private static boolean isFast(Car v) {
    int[] pos = new int[2];
    v.readPosition(pos);
    if (pos[1] >= 281) {
      return true;
    }
    return false;
  }
  
  
  /**
   * Cancels a rising charge: with dragStartTime 0 the next computeProgress takes the full 100, so
   * mode 1 drops progress straight to 0 and sets crashPending. Example: dragStart 60 gives 60 -
   * 100 = -40, so progress becomes 0.
   */
  private static void resetDrag() {
    if (GameCore.game.raceScreen.dragMode == 0) {
      GameCore.game.raceScreen.dragging = false;
      GameCore.game.raceScreen.dragStartTime = 0L;
      GameCore.game.raceScreen.dragMode = 1;
    }
  }
  
  /**
   * Refreshes progress and, if a fall has just reached 0 and the car passes isFast, launches it by
   * setting y to -6960 - 435 * (dragBase / 4). Example: dragBase 100 gives -6960 - 435 * 25 =
   * -17835. Returns true only on that launch, which makes updateCar skip its normal step.
   */
  private boolean applyCrashPenalty(Car v) {
    this.progress = this.computeProgress();
    if (this.crashPending) {
      this.crashPending = false;
      if (RaceScreen.isFast(v)) {
        v.y = -6960 - 435 * (this.dragBase >> 2);
        this.impact = true;
        return true;
      }
    }
    return false;
  }
  
  /**
   * Ramps progress with time: n is elapsed * 100 / window, with a 1200 ms window while rising and
   * 100 ms while falling, and 100 once the window has passed. Rising adds n to dragStart and
   * falling subtracts it; a fall reaching 0 or below ends the phase and requests the launch.
   * Example: rising from 40 after 600 ms gives 40 + 50 = 90; falling from 30 after 50 ms gives 30
   * - 50, so 0 and crashPending. The result is capped at 100.
   */
  private int computeProgress() {
    int n = 0;
    this.dragElapsed = Clock.now() - this.dragStartTime;
    int n2 = 1200;
    if (this.dragMode == 1) {
      n2 = 100;
    }
    n = this.dragStartTime == 0L ? 100 : (this.dragElapsed >= (long)n2 ? 100 : (int)(this.dragElapsed * 100L / (long)n2));
    switch (this.dragMode) {
      case -1: {
        n = 0;
        break;
      }
      case 0: {
        n = this.dragStart + n;
        break;
      }
      case 1: {
        if (this.dragStart - n <= 0) {
          n = 0;
          this.crashPending = true;
          this.dragMode = -1;
          break;
        }
        n = this.dragStart - n;
      }
    }
    if (n > 100) {
      return 100;
    }
    return n;
  }
  
  
  /**
   * Places one new car at a fixed start position, copies its position into trackBounds, clears
   * impact and progress, resets the world and queues the start banner, with a detail line when
   * extra laps are set. Modes other than 2 also start the world and reload the track here.
   */
  private final void startRace() {
    if (Platform.getMode() == 2) {
      RaceScreen.resetTrackCounters();
    }
    Track.clear();
    this.showMarkers = true;
    Car v = new Car(GameCore.game);
    this.warning = false;
    v.reset();
    v.prepare();
    v.setPosition(168960, 291840);
    v.copyPosition(this.trackBounds);
    Platform platform = this.world;
    this.world.prepareRace();
    this.cars.addElement(v);
    this.focusIndex = 0;
    this.impact = false;
    this.progress = 0;
    platform.reset();
    Banner t = Banner.create(((GameCanvas)GameCore.game).getString(62), 3000L);
    if (this.world.extraLaps > 0) {
      t.setDetail(((GameCanvas)GameCore.game).getString(63));
    }
    platform.addBanner(t);
    if (Platform.getMode() != 2) {
      this.world.start();
      Track.loadTrack(Platform.getMode());
    }
  }
  
	/**
	 * Resets both flipper ranges of world.checkpoints.
	 */
	private void tickLayers() {
    for (int i = trackStart; i < trackStart + trackCount; ++i) {
      ((Flipper)this.world.checkpoints[i]).reset();
    }
    for (int j = rivalStart; j < rivalStart + rivalCount; ++j) {
      ((Flipper)this.world.checkpoints[j]).reset();
    }
  }
  
  /**
   * Ignored in state 2. Any rising charge is cancelled first; with a popup shown the request goes
   * to state 3 and the scene is redrawn once, otherwise to state 2.
   */
  public final void showPauseMenu() {
    if (state == 2) {
      return;
    }
    ((GameCanvas)GameCore.game).resetView();
    RaceScreen.resetDrag();
    if (this.popupActive) {
      this.briefing = true;
      nextState = 3;
    } else {
      nextState = 2;
    }
    ((GameCanvas)GameCore.game).placeSprite(RaceScreen.mainImage, 17408, 3);
  }
  
	/**
	 * Handles one pressed key code, where -1 means none. While a charge is rising every key is
	 * ignored, and in state 5 any nonzero key opens the pause menu.
	 */
	private void handleKeyPress(int n) {
    if (n == -1) {
      return;
    }
    if (this.dragMode == 0) {
      return;
    }
    Checkpoint[] checkpoints = this.world.checkpoints;
    int[] pos = this.positionBuffer;
    Car v = (Car)this.cars.elementAt(0);
    v.copyPosition(pos);
    int n4 = pos[0];
    if (state == 5 && n != 0) {
      this.showPauseMenu();
      return;
    }
    // Demo-only shortcut: key 23 opens a popup.
    if (GameCore.demo && state == 1) {
      if (n == 23) {
        GameCore.game.prepareMenu();
        this.popup = new Popup();
        this.popupPending = true;
        return;
      }
      if (n == 16 && !GameCore.demo) {
        this.pendingScore += 10000000;
      }
    }
    if (state == 1) {
      // In demo mode, key 16 enters every checkpoint not yet done in mode 2 until all are reached,
      // and adds 10,000,000 to the banked score in other modes.
      if (n == 16) {
        if (GameCore.demo) {
          if (Platform.getMode() == 2) {
            if (Checkpoint.reachedCount != Checkpoint.totalCount) {
              this.lapDone = false;
              int n5 = Checkpoint.firstIndex;
              while (n5 < Checkpoint.firstIndex + Checkpoint.totalCount) {
                Checkpoint checkpoint;
                if (!(checkpoint = this.world.checkpoints[n5]).isDone()) {
                  checkpoint.enter((Car)this.cars.elementAt(0));
                }
                ++n5;
              }
            }
          } else if (GameCore.demo) {
            this.pendingScore += 10000000;
          }
        }
      } else if ((n == 6 || n == 24) && n4 > 159744) {
        this.impact = false;
        if (!this.dragging) {
          this.dragMode = 0;
          this.dragStartTime = Clock.now();
          this.dragStart = this.progress;
          this.dragging = true;
        }
      }
    }
    // Steer keys press the left or right flipper range unless a warning is in force.
    if (state == 1) {
      if (RaceScreen.isSteerKey(n)) {
        if (!this.warning) {
          if (RaceScreen.isSteerLeft(n)) {
            for (int i = trackStart; i < trackStart + trackCount; ++i) {
              ((Flipper)checkpoints[i]).press();
            }
          }
					if (RaceScreen.isSteerRight(n)) {
            for (int j = rivalStart; j < rivalStart + rivalCount; ++j) {
              ((Flipper)checkpoints[j]).press();
            }
            return;
          }
        }
      } else if (n == 29) {
        System.out.println("rsk");
        if (((!this.popupPending && !this.popupActive) || this.awaitingInput)) {
          ((GameCanvas)GameCore.game).resetView();
          nextState = 6;
          resumeState = 2;
          GameCore.game.pauseGame();
          ((GameCanvas)GameCore.game).resetView();
          if (this.popupActive) {
            nextState = 3;
            return;
          }
          nextState = 6;
          return;
        }
        ((GameCanvas)GameCore.game).resetView();
        return;
      }
    } else if (state == 4) {
      if (n == 2) {
        v.steer(-3072, 0);
        return;
      }
      if (n == 5) {
        v.steer(3072, 0);
        return;
      }
      if (n == 1) {
        v.steer(0, -3072);
        return;
      }
      if (n == 6) {
        v.steer(0, 3072);
        return;
      }
      if (n == 17) {
        v.accelerate(1331, 1331);
        return;
      }
      if (n == 23) {
        v.accelerate(716, 716);
        return;
      }
      if (n == 24) {
        v.brake();
        return;
      }
      if (n == 21) {
        ((GameCanvas)GameCore.game).resetView();
        nextState = 1;
        return;
      }
    }
  }
  
	/**
	 * Keys 5 and 22 count as right steer, 2 and 20 as left.
	 */
	private static boolean isSteerRight(int n) {
		if (n == 5 || n == 22) {
			return true;
		}
		return false;
	}
  
	private static boolean isSteerLeft(int n) {
		if (n == 2 || n == 20) {
			return true;
		}
		return false;
	}
	
	private static boolean isSteerKey(int n) {
		if (RaceScreen.isSteerLeft(n) || RaceScreen.isSteerRight(n)) {
			return true;
		}
		return false;
	}
  
	/**
	 * Handles one released key code; ignored for -1 and in state 5. Keys 10 and 3 give side
	 * pushes. Releasing 6 or 24 in state 1 beyond the same position limit turns the rise into a
	 * fall from the current progress, unless impact is set, and keeps that progress in dragBase
	 * for the launch. Releasing a steer key releases its flipper range.
	 */
	private void handleKeyRelease(int n) {
    if (n == -1) {
      return;
    }
    if (state == 5) {
      return;
    }
    Checkpoint[] checkpoints = this.world.checkpoints;
    int[] pos = this.positionBuffer;
    ((Car)this.cars.elementAt(0)).copyPosition(pos);
    int n4 = pos[0];
    if (n == 10) {
      this.handleTouchSteer(0);
    }
    if (n == 3) {
      this.handleTouchSteer(1);
    }
    if (state == 1 && (n == 6 || n == 24) && n4 > 159744) {
      if (!this.impact) {
        this.world.reset();
        this.dragMode = 1;
        this.dragging = false;
        this.dragBase = this.progress;
        this.dragStartTime = Clock.now();
        this.dragStart = this.progress;
      }
    }
    if (n == 2 || n == 20) {
      for (int i = trackStart; i < trackStart + trackCount; ++i) {
        ((Flipper)checkpoints[i]).release();
      }
    }
    if (n == 5 || n == 22) {
      for (int j = rivalStart; j < rivalStart + rivalCount; ++j) {
        ((Flipper)checkpoints[j]).release();
      }
      return;
    }
  } 
  
	/**
	 * Returns the index of the car with the largest getProgress; ties keep the earlier index, and
	 * 0 comes back when the vector is empty or no value exceeds 0.
	 */
	private static int findLeadCar(Vector vector) {
    int n = 0;
    int n2 = 0;
    int n3 = 0;
    while (n3 < vector.size()) {
      int n4;
      if (n < (n4 = ((Car)vector.elementAt(n3)).getProgress())) {
        n = n4;
        n2 = n3;
      }
      ++n3;
    }
    return n2;
  } 
  
  /**
   * Refreshes every Track from rangeStart through rangeStart + rangeCount - 1.
   */
  private void updateTrackBlocks() {
    int n = Track.rangeStart;
    while (n < Track.rangeStart + Track.rangeCount) {
      ((Track)this.world.checkpoints[n]).refresh();
      ++n;
    }
  }
  
  /**
   * Refreshes each queued Track index, calling Track.clear after each refresh.
   */
  private void updateTrackQueue() {
    int n = 0;
    while (n < Track.indexCount) {
      ((Track)this.world.checkpoints[Track.indices[n]]).refresh();
      Track.clear();
      ++n;
    }
  }
  
  
  /**
   * Outside mode 2, true when every lap checkpoint is reached, including when there are none; mode
   * 2 always gives false.
   */
  public final boolean allCheckpointsReached() {
    if (Platform.getMode() != 2) {
      int n = 0;
      while (n < Track.lapIds.length) {
        if (!((Track)this.world.checkpoints[Track.lapIds[n]]).reached) {
          return false;
        }
        ++n;
      }
      return true;
    }
    return false;
  }
  
  
  /**
   * Parity of the unreached lap checkpoints outside mode 2: 3 unreached gives true, 2 gives false.
   * Mode 2 gives false.
   */
  private boolean hasOddUnreached() {
    if (Platform.getMode() != 2) {
      boolean odd = false;
      int n = 0;
      while (n < Track.lapIds.length) {
        if (!((Track)this.world.checkpoints[Track.lapIds[n]]).reached) {
          odd = !odd;
        }
        ++n;
      }
      return odd;
    }
    return false;
  }
  
  public final void updateAllTrack() {
    int n = 0;
    while (n < Track.lapIds.length) {
      ((Track)this.world.checkpoints[Track.lapIds[n]]).refresh();
      ++n;
    }
  }
  
  private static void resetTrackFlags() {
    Track.queued = 0;
    Track.started = false;
  }
  
  /**
   * Resets the lead index and buffers and refreshes the Track range through the game's current
   * race screen.
   */
  private static void resetTrackCounters() {
    Track.leadIndex = 0;
    GameCore.game.raceScreen.updateTrackBlocks();
    Track.bufferX = 0;
    Track.bufferY = 0;
  }
  
	/**
	 * Starts a new lap: clears lapDone, restarts lap timing, deactivates every checkpoint in the
	 * Checkpoint range and sets reachedCount back to 0.
	 */
	private void resetLapState() {
    this.lapDone = false;
    Platform.clearState();
    this.lapStart = Clock.now();
    int n = Checkpoint.firstIndex;
    while (n < Checkpoint.firstIndex + Checkpoint.totalCount) {
      this.world.checkpoints[n].setActive(false);
      ++n;
    }
    Checkpoint.reachedCount = 0;
  }
  
  public final void resetAll() {
    RaceScreen.resetTrackCounters();
    this.resetLapState();
    RaceScreen.resetTrackFlags();
  }
  
  /**
   * Background frame set per level: 0, 1 and 2 map to 1024, 2048 and 3072, any other level to 0.
   */
  private static int getFrameSet(int n) {
    switch (n) {
      case 0: {
        return 1024;
      }
      case 1: {
        return 2048;
      }
      case 2: {
        return 3072;
      }
    }
    return 0;
  }
  
  
  private void renderFrame(Graphics g) {
    this.renderScene(g, false);
  }
  /**
   * Draws the world with the camera on the lead car. clipped true limits drawing to the bottom
   * strip, rows 154 to 204; otherwise the full 176 by 205 screen is used and the world area starts
   * below a top strip of getTrackHeight rows. Layers go back to front: background, shadow, pit
   * sprites in state 5, markers, checkpoints, the cars' first layer, HUD, the cars' second layer,
   * then the charge sprite.
   */
  private void renderScene(Graphics g, boolean clipped) {
    if (clipped) {
      g.setClip(0, 154, 176, 51);
    }
    Vector v;
    Checkpoint[] checkpoints;
    this.currentWorld = this.world;
    checkpoints = this.currentWorld.checkpoints;
    v = this.cars;
    if (!clipped) {
      g.setClip(0, 0, 176, 205);
    }
    g.setColor(487631);
    int n = RaceScreen.findLeadCar(v);
    Car v2 = (Car)v.elementAt(n);
    int n2 = this.currentWorld.getTrackHeight();
    // Centres the lead car in the 176-wide view and clamps to the background: a car at 100 gives
    // 12, a car at 50 gives 0.
    this.cameraX = Math.max(0, Math.min(this.backgroundLayers[0].width - 176, v2.getX() - 88));
		// Uses the lead car's getProgress as its vertical position, centring it in the view height
		// 205 - strip - margin and clamping to the background; subtracting the strip height then
		// moves the world below the top strip. Example: height 600, strip 20, margin 0: view 185,
		// value 300 gives 300 - 92 = 208, then 188.
		this.cameraY = Math.max(0, Math.min(this.backgroundLayers[0].height - (205 - n2 - this.bottomMargin), v2.getProgress() - (205 - n2 - this.bottomMargin) / 2));
		this.cameraY -= n2;
    
		// For 400 ms after flashTime the camera shakes 4 pixels left or right, switching every 100
		// ms.
		if (this.flashing) {
      g.setColor(487631);
      g.fillRect(0, n2, 176, 205 - n2);
			long now;
			if ((now = Clock.now()) - this.flashTime < 400L) {
				if (now % 200L > 100L) {
					this.cameraX -= 4;
				} else {
					this.cameraX += 4;
				}
			} else {
        this.flashing = false;
			}
		}
    
    // State 5 freezes the camera at the saved values that updateGame scrolls; other states record
    // the camera so state 5 starts from it.
    if (state == 5) {
      this.cameraX = this.savedX;
      this.cameraY = this.savedY;
    } else {
      this.savedX = this.cameraX;
      this.savedY = this.cameraY;
    }
    
    this.backgroundLayers[0].draw(g, -this.cameraX, -this.cameraY, 0);
    ((GameCanvas)GameCore.game).drawLayer(g, this.trackLayers, this.shadowImage, -this.cameraX, -this.cameraY, 0);
    
		if (state == 5 && Platform.getMode() != 2) {
      int i = 0;
      while (i < this.pitIds.length) {
        ((GameCanvas)GameCore.game).drawLayer(g, Platform.sprites, this.pitIds[i], -this.cameraX, -this.cameraY, 0);
        ++i;
      }
    }
    if (!clipped) {
      g.setClip(0, n2, 176, 205 - n2);
		}
    
		// Each helper gets the camera as the negative or positive offset it expects.
		RaceScreen.paintOtherMarkers(g, -this.cameraX, -this.cameraY);
		if (Platform.getMode() == 2) {
			RaceScreen.paintLaneMarkers(g, this.cameraX, this.cameraY);
			RaceScreen.paintTurnArrow(g, this.cameraX, this.cameraY);
		}
    
		for (int i = 0; i < checkpoints.length; ++i) {
			checkpoints[i].paint(g, this.cameraX, this.cameraY);
		}
    
    int n3 = v.size();
    if (!this.paused) {
      Platform.paintCars(g, v, this.cameraX, this.cameraY, n3, 0);
    }
        
    RaceScreen.paintStatusMarker(g, -this.cameraX, -this.cameraY);
		if (clipped) {
			g.setClip(0, 154, 176, 51);
		}
    this.world.paintHud(g, this.cameraX, this.cameraY, v2);
    if (!this.paused) {
      Platform.paintCars(g, v, this.cameraX, this.cameraY, n3, 1);
    }
    if (!clipped) {
      g.setClip(0, 0, 176, 205);
    }
		int n4 = this.hudLayers[0].width;
		int n5 = this.hudLayers[0].height;
		if (!clipped) {
			g.setClip(-this.cameraX + this.hudLayers[0].offsetX, -this.cameraY + this.hudLayers[0].offsetY, n4, n5);
    }
    // progress bar height in 10-bit fixed point
    int n6 = (this.progress << 10) / 100 * n5;
    int n7 = 0;
    // The charge sprite moves down by progress percent of its height inside a clip of its own
    // size. Example: progress 50, height 40: 51200 / 100 = 512, times 40 = 20480, shifted right by
    // 10 gives 20 rows.
    this.hudLayers[0].draw(g, -this.cameraX, -this.cameraY + (n6 >> 10), 0);
    g.setClip(0, 0, 176, 205);
  }
  
  /**
   * With a popup in state 3 only the overlay is painted, after drawing the scene once into the
   * bottom strip when briefing is set. Otherwise the frame is drawn, followed either by the popup
   * over a filled top area or by the race layers and the overlay, timer or state display that the
   * current state calls for.
   */
  public final void paint(Graphics g) {
    if (this.popupActive && state == 3) {
      if (this.briefing) {
        this.renderScene(g, true);
        this.briefing = false;
      }
      this.paintOverlay(g);
      return;
    }
    this.renderFrame(g);
    if (this.popupActive && state != 3) {
      // The fill height is the frame's measured box[1] plus 154 rows.
      int n = this.showingOverlay ? RaceScreen.overlayImage : RaceScreen.mainImage;
      int[] box = new int[4];
      ((GameCanvas)GameCore.game).measureSprite(MainMenuScreen.backgroundSet, n, 0, 0, 0, box);
      g.setColor(3748397);
      g.fillRect(0, 0, 176, box[1] + 154 + 0);
      this.paintPopup(g);
      return;
    }
    ((GameCanvas)GameCore.game).drawLayer(g, this.trackLayers, this.bgImage, -this.cameraX, -this.cameraY, 0);
    if (this.showMarkers) {
      ((GameCanvas)GameCore.game).drawLayer(g, this.trackLayers, this.markerImage, -this.cameraX, -this.cameraY, 0);
    }
    if (state == 1 || state == 5) {
      this.currentWorld.paintPlatform(g, this);
    }
    if (state == 2 || state == 3) {
      g.setClip(0, 0, 176, 205);
      this.paintOverlay(g);
    } else if (state == 5) {
      this.paintTimer(g, -this.cameraX, -this.cameraY);
    }
    if (state == 6) {
      GameCore.paintState(g);
    }
  }
  
  /**
   * Shows the result overlay when showingOverlay is set, otherwise the menu backdrop, with the
   * menu on top once overlayShown allows it.
   */
  private void paintOverlay(Graphics g) {
    if (this.showingOverlay) {
      this.paintResultOverlay(g);
      return;
    }
    this.paintMenuBackdrop(g);
    if (this.overlayShown) {
      this.resultScreen.paint(g);
    }
  }
    
  /**
   * In state 3 the backdrop is drawn with its frame prepared and overlayShown set. In other
   * states, the first time isReady fails for mainImage the menu cursor is reset and overlayShown
   * set before the backdrop is drawn.
   */
  private void paintMenuBackdrop(Graphics g) {
    if (state == 3) {
      this.overlayShown = true;
      int[] box = new int[4];
      ((GameCanvas)GameCore.game).measureSprite(MainMenuScreen.backgroundSet, RaceScreen.mainImage, 0, 0, 0, box);
      g.setColor(3748397);
      g.fillRect(0, box[1], 176, 154);
      ((GameCanvas)GameCore.game).prepareFrame(RaceScreen.mainImage, 6);
      ((GameCanvas)GameCore.game).drawSprite(g, MainMenuScreen.backgroundSet, RaceScreen.mainImage, 0, 0, 0);
      return;
    }
    if (!this.overlayShown && !((GameCanvas)GameCore.game).isReady(RaceScreen.mainImage, 100)) {
      this.overlayShown = true;
      this.resultScreen.resetCursor();
    }
    int[] box = new int[4];
    ((GameCanvas)GameCore.game).measureSprite(MainMenuScreen.backgroundSet, RaceScreen.mainImage, 0, 0, 0, box);
    g.setColor(3748397);
    g.fillRect(0, 0, 176, box[1] + 154 + 0);
    ((GameCanvas)GameCore.game).drawSprite(g, MainMenuScreen.backgroundSet, RaceScreen.mainImage, 0, 0, 0);
  }
  
  /**
   * In state 3 this returns to racing at once; elsewhere it does so once isReady fails for
   * overlayImage, and until then it draws the overlay frame. With exitRequested set, the exit runs
   * updateFrame immediately and sends key 23; otherwise a pending back action rebuilds the result
   * menu.
   */
  private void paintResultOverlay(Graphics g) {
    if (state == 3) {
      nextState = 1;
      this.showingOverlay = false;
      if (this.exitRequested) {
        this.overlayShown = false;
        this.updateFrame();
        GameCore.game.dispatchKey(23);
        return;
      }
    } else {
      if (!((GameCanvas)GameCore.game).isReady(RaceScreen.overlayImage, 100)) {
        nextState = 1;
        this.showingOverlay = false;
        if (this.exitRequested) {
          this.overlayShown = false;
          this.updateFrame();
          GameCore.game.dispatchKey(23);
          return;
        }
        if (this.backPending) {
          this.showResultMenu();
          return;
        }
      }
      int[] box = new int[4];
      ((GameCanvas)GameCore.game).measureSprite(MainMenuScreen.backgroundSet, RaceScreen.overlayImage, 0, 0, 0, box);
      g.setColor(3748397);
      g.fillRect(0, 0, 176, box[1] + 154 + 0);
      ((GameCanvas)GameCore.game).drawSprite(g, MainMenuScreen.backgroundSet, RaceScreen.overlayImage, 0, 0, 0);
    }
  }
  
	/**
	 * Picks lane marker parts from the track layout: layout 1 draws part 5 steadily and part 6
	 * blinking, layout 2 the reverse, layout 3 part 7 only. Blinking parts show while the clock
	 * modulo 500 is above 250, so 250 ms on and 250 ms off. Special 3 adds part 4.
	 */
	private static void paintLaneMarkers(Graphics g, int n, int n2) {
    int n3 = -1;
    int n4 = -1;
    switch (Track.getLayout()) {
      case 1: {
        n3 = 5;
        n4 = 6;
        break;
      }
      case 2: {
        n3 = 6;
        n4 = 5;
        break;
      }
      case 3: {
        n3 = 7;
        break;
      }
    }
    if (n3 != -1) {
      ((GameCanvas)GameCore.game).drawPart(g, Platform.sprites, Platform.getSpriteSet(), n3, -n, -n2, 0);
    }
    if (n4 != -1 && Clock.now() % 500L > 250L) {
      ((GameCanvas)GameCore.game).drawPart(g, Platform.sprites, Platform.getSpriteSet(), n4, -n, -n2, 0);
    }
    if (Track.getSpecial() == 3) {
      ((GameCanvas)GameCore.game).drawPart(g, Platform.sprites, Platform.getSpriteSet(), 4, -n, -n2, 0);
    }
  }
  
	/**
	 * Special 1 blinks part 15 and special 2 part 14 of the turn sprites, in the same 500 ms
	 * cycle.
	 */
	private static void paintTurnArrow(Graphics g, int n, int n2) {
    int n3 = -1;
    switch (Track.getSpecial()) {
      case 1: {
        n3 = 15;
        break;
      }
      case 2: {
        n3 = 14;
        break;
      }
    }
    if (n3 != -1 && Clock.now() % 500L > 250L) {
      ((GameCanvas)GameCore.game).drawPart(g, Platform.turnSprites, 14337, n3, -n, -n2, 0);
    }
  }
  
  
  /**
   * Alternates frames 0 and 1 every 250 ms.
   */
  private void paintTimer(Graphics g, int n, int n2) {
    ((GameCanvas)GameCore.game).drawPart(g, this.fxLayers, 9217, (Clock.now() % 500L > 250L) ? 0 : 1, n, n2, 0);
  }
  
  private void paintPopup(Graphics g) {
    this.popup.paint(g);
  }
  
  
  /**
   * Applies a pending state change once, running the new state's entry work before state is
   * overwritten. Entering 1 pauses the clock; 2 pauses the game, resets the flippers and schedules
   * the clock; 3 sets briefing; 4 calls Clock.schedule bonusCount times the number of cars.
   */
  private void updateFrame() {
    if (state != nextState) {
      switch (nextState) {
        case 1: {
          Clock.pause();
          break;
        }
        case 2: {
          GameCore.game.pauseGame();
          this.tickLayers();
          Clock.schedule();
          break;
        }
        case 3: {
          this.briefing = true;
          Clock.schedule();
          break;
        }
        case 4: {
          for (int n = bonusStart; n < bonusStart + bonusCount; ++n) {
						for (int i = 0; i < this.cars.size(); ++i) {
							Clock.schedule();
						}
          }
          break;
        }
        // Entering 5 resets the flippers and world, shows the final score banner, starts the sweep
        // at firstCheckpoint and ranks the score.
        case 5: {
          this.tickLayers();
          GameCore.game.setLevel(Platform.getMode());
          this.showMarkers = true;
          this.world.reset();
          Banner t = Banner.create(
            new StringBuffer(String.valueOf(((GameCanvas)GameCore.game).getString(61))).append("         ").append(((GameCanvas)GameCore.game).getString(59)).append(" ").append(Clock.format(this.score)).append("         ").append(((GameCanvas)GameCore.game).getString(97)).append("!!").toString(), 5000L);
          this.world.addBanner(t);
          this.cursor = this.world.firstCheckpoint;
          this.showResultMenu();
          // n ends at the best table place whose entry the score reaches, moving up from place 4
          // while each entry is met. Example: table 900, 700, 500, 300, 100 and score 600: places
          // 4, 3 and 2 are met, 1 is not, so n is 2 and attempts is 3. n stays 5 when even the
          // last entry is above the score, and only a placed positive score switches the menu to
          // state 5.
          int n = 5;
          int n2 = 4;
          while (n2 >= 0 && this.score >= GameCore.game.scoreAt(n2, Platform.getMode())) {
           n = n2--;
          }
          this.resultScreen.score = this.score;
          this.resultScreen.categoryIndex = Platform.getMode();
          this.resultScreen.attempts = n + 1;
          if (n < 5 && this.resultScreen.score > 0) {
            this.resultScreen.setState(5);
          }
          // Ten pit sprites in modes 0 and 1 and five in mode 2, though sprites are placed only
          // outside mode 2.
          int n3 = 0;
          switch (Platform.getMode()) {
            case 0: {
              n3 = 10;
              break;
            }
            case 1: {
              n3 = 10;
              break;
            }
            case 2: {
              n3 = 5;
              break;
            }
          }
          this.pitIds = new int[n3];
          if (Platform.getMode() != 2) {
            int i2 = 0;
            while (i2 < n3) {
              this.pitIds[i2] = Clock.nextId();
              ((GameCanvas)GameCore.game).placeSprite(this.pitIds[i2], Platform.getSpriteSet(), i2);
              ++i2;
            }
          }
          break;
        }
      }
      state = nextState;
    }
  }
  
	/**
	 * Per-frame entry. All presses are handled before all releases, so a press and a release in
	 * one frame both act. With a popup shown and no move to or from state 3 only finishPopup runs;
	 * otherwise the focus index moves to the next car, wrapping to 0, and the game steps. The
	 * result menu updates in states 2 and 3.
	 */
	public final void update() {
		int n;
		n = GameCore.game.takePresses(true);
		int i;
    for (i = 0; i < n; ++i) {
      this.handleKeyPress(GameCore.game.pressed[i]);
    }
		n = GameCore.game.takeReleases();
    for (i = 0; i < n; ++i) {
      this.handleKeyRelease(GameCore.game.released[i]);
    }
    
    
		if (this.popupActive && state != 3 && nextState != 3) {
      this.finishPopup();
		} else {
      if (this.cars.size() != 0) {
				if (this.focusIndex >= this.cars.size() - 1) {
					this.focusIndex = 0;
				} else {
					++this.focusIndex;
				}
			}
      this.updateGame();
		}
		if (state == 2 || state == 3) {
      this.resultScreen.update();
		}
	}
  
  /**
   * Marks the current flag when both position coordinates are below the height of turn sprite 9.
   */
  private static void markSlowCar(Car v) {
    int[] pos = new int[2];
    v.readPosition(pos);
    short s = Platform.turnSprites[9].height;
    if (pos[0] < s && pos[1] < s) {
      Platform.flags[Platform.currentFlag] = true;
    }
  }
  
  private void updateGame() {
    // Leaving state 6 restores the level and returns to resumeState.
    if (state == 6) {
      int n = Platform.getMode();
      GameCore.game.setLevel(n);
      nextState = resumeState;
      this.updateFrame();
    }
    
    // While a popup is shown the race does not step; only the moves from 1 to 3 and from 3 to 1
    // are applied.
    if (this.popupActive) {
      switch (state) {
        case 1: {
          if (nextState == 3) {
            this.updateFrame();
            return;
          }
          break;
        }
        case 3: {
          if (nextState == 1) {
            this.updateFrame();
          }
          break;
        }
      }
      return;
    }
    // Rebuilt from the bank every frame, so a car's points count once whether it is still in play
    // or already banked.
    this.score = this.pendingScore;
    this.totalPoints = this.pendingPoints;
    this.gameTime = GameCore.clockTime;
    Vector v = this.cars;
		int n2;
		int n;
    for (n = 0; n < v.size(); ++n) {
      this.totalPoints += ((Car)v.elementAt(n)).bonus;
      this.score += ((Car)v.elementAt(n)).points;
    }
    Checkpoint[] checkpoints = this.world.checkpoints;
    switch (state) {
      case 1: {
			if (!((GameCanvas)GameCore.game).isReady(this.markerImage, ((GameCanvas)GameCore.game).loadTimeout)) {
          ((GameCanvas)GameCore.game).placeSprite(this.markerImage, 8192, 2);
        }
        // Lap timing: on completion maxCombo takes combo when it is smaller or maxCombo is 0, the
        // shortest lap so far is kept with 0 meaning unset, and combo restarts.
        if (!this.lapDone) {
          this.currentLap = Clock.now() - this.lapStart;
          if (Platform.isLapComplete()) {
            this.lapDone = true;
            if (this.maxCombo > this.combo || this.maxCombo == 0) {
              this.maxCombo = this.combo;
            }
            this.combo = 0;
            if (this.fastestLap > this.currentLap || this.fastestLap == 0L) {
              this.fastestLap = this.currentLap;
            }
          }
        }
			// A pending lap reloads only 10 s after stampTime; mode 2 refreshes the Track range
			// instead.
			if (Track.pendingLap != -1 && this.gameTime - this.lastTickTime > 10000L) {
          Track.pendingLap = -1;
          if (Platform.getMode() != 2) {
            this.world.start();
            Track.loadTrack(Platform.getMode());
          } else {
            Track.leadIndex = 0;
            this.updateTrackBlocks();
          }
        }
        // longestTogether grows while more than one car stays in play, measured from the frame the
        // second car appeared.
        if (v.size() > 1) {
          if (this.togetherActive) {
            if (this.gameTime - this.togetherStart > this.longestTogether) {
              this.longestTogether = this.gameTime - this.togetherStart;
            }
          } else {
            this.togetherStart = this.gameTime;
            this.togetherActive = true;
          }
        } else if (this.togetherActive) {
          this.togetherActive = false;
        }
			// A finished track queues one popup, and popupPending stops this from repeating; the
			// pending popup becomes active once isPopupDone reports it finished.
			if (Track.finished && !this.popupPending) {
        this.world.addBanner(Banner.create(new StringBuffer(String.valueOf(((GameCanvas)GameCore.game).getString(75))).append(" !!!").toString()));
          GameCore.game.prepareMenu();
          this.popup = new Popup();
          this.popupPending = true;
          this.updateTrackQueue();
        }
			if (this.popupPending && !this.popupActive) {
          this.awaitingInput = false;
          this.popupActive = this.isPopupDone();
          this.popupPending = !this.popupActive;
        }
        Car v2 = null;
			Track.startFrame();
			Track.endFrame();
        Track.flashOn = this.gameTime % 500L > 250L;
        Track.allSlow = this.hasOddUnreached();
        n2 = 0;
        while (n2 < checkpoints.length) {
          checkpoints[n2].updateWith(v);
          ++n2;
        }
			// A warning lasts 5 s from warningTime, then ends with a banner.
			if (this.warning && Clock.now() - this.warningTime > 5000L) {
          this.warning = false;
          this.world.addBanner(Banner.create(new StringBuffer(String.valueOf(((GameCanvas)GameCore.game).getString(64))).append("!").toString()));
        }
        // Each car advances and slows, then the first checkpoint whose checkCar hits takes it; a
        // car with no hit that isStuck(500) reports gets a full physics step in updateCar, the
        // others only settle.
        for (n = 0; n < v.size(); ++n) {
          (v2 = (Car)v.elementAt(n)).advance();
          int count = v.size();
          v2.applyFriction();
          boolean hit = false;
          Tracker hitTracker = null;
          n2 = 0;
          while (n2 < checkpoints.length) {
            if (hit = checkpoints[n2].checkCar(v2)) {
              hitTracker = checkpoints[n2].tracker;
              break;
            }
            ++n2;
          }
          if (!hit && v2.isStuck(500L)) {
            // large speeds are integrated in two half steps
            if (Clock.distance(v2.x, v2.y) > 25600) {
              // Example: above 25600 the velocity is halved, two steps of carSpeed / 2 run, and it
              // is doubled back.
              v2.x >>= 1;
              v2.y >>= 1;
              this.updateCar(v2, GameCore.carSpeed >> 1, v);
              this.updateCar(v2, GameCore.carSpeed >> 1, v);
              v2.x <<= 1;
              v2.y <<= 1;
            } else {
              this.updateCar(v2, GameCore.carSpeed, v);
            }
          } else {
            if (hitTracker != null) {
              hitTracker.track(v2);
            }
            v2.settle();
            if (Platform.getMode() == 1) {
              RaceScreen.markSlowCar(v2);
            }
          }
          if (this.tracker != null) {
            this.tracker.track(v2);
          }
          // a car removed from several shifts the next one down to this index
          if (v.size() < count) {
            --n;
          }
        }
			// Uses the last car of the loop: once fixedY in whole units plus radius falls below
			// the pending checkpoint's threshold, that checkpoint lights, and impact and a falling
			// charge are set.
			if (Checkpoint.lapPending && (v2.fixedY >> 10) + v2.radius < checkpoints[Checkpoint.pendingIndex].threshold) {
          checkpoints[Checkpoint.pendingIndex].highlighted = true;
          Checkpoint.lapPending = false;
          this.impact = true;
          this.dragMode = 1;
        }
        break;
      }
      // State 5 keeps the sprites placed, raises every flag, runs the highlight sweep and scrolls
      // the frozen camera.
      case 5: {
			if (!((GameCanvas)GameCore.game).isReady(this.markerImage, ((GameCanvas)GameCore.game).loadTimeout)) {
          ((GameCanvas)GameCore.game).placeSprite(this.markerImage, 8192, 2);
        }
        if (Platform.getMode() != 2) {
          n = 0;
          while (n < this.pitIds.length) {
            if (!((GameCanvas)GameCore.game).isReady(this.pitIds[n], ((GameCanvas)GameCore.game).loadTimeout)) {
              ((GameCanvas)GameCore.game).placeSprite(this.pitIds[n], Platform.getSpriteSet(), n);
            }
            ++n;
          }
        }
        if (Platform.flags != null) {
          n = 0;
          while (n < Platform.flags.length) {
            Platform.flags[n] = true;
            ++n;
          }
        }
        // The sweep waits at any checkpoint not of kind 9. Going forward, each step comes 100 ms
        // after the current checkpoint's timeStamp while lighting, or 600 ms while clearing; at
        // the last index a lighting pass restarts from the first to clear, and a clearing pass
        // turns the direction.
        if (checkpoints[this.cursor].kind == 9) {
          if (this.sweepForward) {
            if (this.sweepEdge && Clock.now() - checkpoints[this.cursor].timeStamp > 100L || !this.sweepEdge && Clock.now() - (checkpoints[this.cursor].timeStamp + 500L) > 100L) {
              ++this.cursor;
              if (this.cursor > this.world.firstCheckpoint + this.world.checkpointCount - 1) {
                --this.cursor;
              }
            }
            if (this.sweepEdge) {
              checkpoints[this.cursor].highlighted = true;
            } else {
              checkpoints[this.cursor].highlighted = false;
            }
            if (this.cursor == this.world.firstCheckpoint + this.world.checkpointCount - 1) {
              if (this.sweepEdge) {
                this.sweepEdge = false;
                this.cursor = this.world.firstCheckpoint;
              } else {
                this.sweepForward = false;
                this.sweepEdge = true;
              }
            }
          } else {
            // The backward pass mirrors the forward one, restarting from the last index to clear
            // and then turning forward again.
            if (this.sweepEdge && Clock.now() - checkpoints[this.cursor].timeStamp > 100L || !this.sweepEdge && Clock.now() - (checkpoints[this.cursor].timeStamp + 500L) > 100L) {
              --this.cursor;
              this.cursor = Math.max(this.world.firstCheckpoint, this.cursor);
            }
            if (this.sweepEdge) {
              checkpoints[this.cursor].highlighted = true;
            } else {
              checkpoints[this.cursor].highlighted = false;
            }
            if (this.cursor == this.world.firstCheckpoint) {
              if (this.sweepEdge) {
                this.sweepEdge = false;
                this.cursor = this.world.firstCheckpoint + this.world.checkpointCount - 1;
              } else {
                this.sweepForward = true;
                this.sweepEdge = true;
                this.cursor = this.world.firstCheckpoint;
              }
            }
          }
        }
        // savedY bounces between -trackHeight and the background height less 205 plus the margin,
        // 2 rows per update.
        if (this.bouncing) {
          this.savedY -= 2;
          if (this.savedY < -this.currentWorld.getTrackHeight()) {
            this.savedY = -this.currentWorld.getTrackHeight();
            this.bouncing = false;
          }
          break;
        }
        this.savedY += 2;
        if (this.savedY > this.backgroundLayers[0].height - 205 + this.bottomMargin) {
          this.savedY = this.backgroundLayers[0].height - 205 + this.bottomMargin;
          this.bouncing = true;
        }
        break;
      }
    }
    this.updateFrame();
  }
  
  /**
   * Runs one physics step of size n for a car. It raises total time, longest idle and top points,
   * applies force, and removes a car whose second coordinate passes 460800; losing the last car
   * costs a life and either restarts the race or ends it at zero lives. A step that launches the
   * car adds its vertical value to offset instead of the normal turn and collision pass.
   */
  private void updateCar(Car v, int n, Vector vector) {
    // a fast car lost in its first half-step is not lost again in the second
    if (!this.cars.contains(v)) {
      return;
    }
    long now;
    if ((now = Clock.now()) - this.raceStart > this.totalTime) {
      this.totalTime = now - this.raceStart;
    }
    if (now - v.startTime > this.maxIdle) {
      this.maxIdle = now - v.startTime;
    }
    if (v.points > this.maxSpeed) {
      this.maxSpeed = v.points;
    }
    v.applyForce(2, false, null, null);
    int[] pos = this.positionBuffer;
    v.copyPosition(pos);
    if (pos[1] > 460800) {
      if (this.cars.size() == 1) {
        this.awardCarPoints(v);
        this.cars.removeAllElements();
        if (--this.livesLeft == 0) {
          this.endRace();
        } else {
          this.startRace();
        }
      } else {
        this.awardCarPoints(v);
        this.cars.removeElement(v);
      }
    }
    v.settle();
    if (!this.applyCrashPenalty(v)) {
      if (v.flipped) {
        v.resetPath();
      }
      v.prepare();
      v.applyTurn(0, 9216, n);
      v.finishStep();
      v.checkCollisions(this.world.checkpoints, vector, n);
      return;
    }
    v.offset += v.y;
  }
  
  /**
   * Cars stay hidden by paused while a fresh race is set up behind the state 5 display, and the
   * state change is applied at once.
   */
  private void endRace() {
    this.paused = true;
    this.startRace();
    nextState = 5;
    this.updateFrame();
  }
  
  /**
   * Side push from keys 10 (n 0) and 3 (n 1), allowed in state 1 with no popup and no warning.
   * Pushes count in a 12 s window from the first one; the third push in a window raises the
   * warning and resets the count. Each push still moves every car and starts the camera shake.
   */
  private void handleTouchSteer(int n) {
    int n2;
    if (state != 1 || this.popupActive) {
      return;
    }
    long now;
    if ((now = Clock.now()) - this.pressStart > 12000L) {
      this.pressCount = 0;
    }
    if (this.pressCount == 0) {
      this.pressStart = now;
    }
    int n3 = 1;
    if (this.warning) {
      n3 = 0;
    }
    if (((now - this.pressStart < 12000L ? 1 : 0) & n3) != 0) {
      if (this.pressCount++ >= 2) {
        this.showWarning();
        this.pressCount = 0;
        this.warningTime = now;
      }
      n2 = 0;
      while (n2 < this.cars.size()) {
        Car car = (Car)this.cars.elementAt(n2);
        // Multiplication binds before the shift, so the push is (plus or minus 180) << 10, that is
        // 184320 either way.
        int[] push;
        
        (push = new int[2])[0] = (n == 0 ? 1 : -1) * 180 << 10;
        car.steer(push);
        ++n2;
      }
      this.flashTime = now;
      this.startFlash();
    }
  }
  
  /**
   * Every car rebounds and a banner is shown; the caller sets warningTime.
   */
  private void showWarning() {
    this.warning = true;
    int n = 0;
    while (n < this.cars.size()) {
      ((Car)this.cars.elementAt(n)).rebound();
      ++n;
    }
    this.world.addBanner(Banner.create(new StringBuffer(String.valueOf(((GameCanvas)GameCore.game).getString(65))).append("!").toString()));
  }
  
  private void startFlash() {
    this.flashing = true;
  }
  
  /**
   * Banks a leaving car's points and bonus so the per-frame totals keep them, and shows a banner
   * with the world's lap time.
   */
  private void awardCarPoints(Car v) {
    this.pendingScore += v.points;
    this.pendingPoints += v.bonus;
    Banner t;
    (t = Banner.create(((GameCanvas)GameCore.game).getString(63))).setDetail(new StringBuffer(String.valueOf(((GameCanvas)GameCore.game).getString(59))).append(" ").append(Clock.format(this.world.lapTime)).toString());
    this.world.addBanner(t);
  }

  
	/**
	 * Mode 1 only: the current flag is drawn while set; when isReady fails at half the timeout the
	 * sprite is placed again and the flag cleared, though this frame still draws it.
	 */
	private static void paintStatusMarker(Graphics g, int n, int n2) {
    if (Platform.getMode() != 1) {
			return;
		}
		if (Platform.flags[Platform.currentFlag]) {
			if (!((GameCanvas)GameCore.game).isReady(Platform.flagIds[Platform.currentFlag], ((GameCanvas)GameCore.game).loadTimeout >> 1)) {
				((GameCanvas)GameCore.game).placeSprite(Platform.flagIds[Platform.currentFlag], Platform.flagBank, Platform.flagSlots[Platform.currentFlag]);
				Platform.flags[Platform.currentFlag] = false;
			}
			((GameCanvas)GameCore.game).drawLayer(g, Platform.turnSprites, Platform.flagIds[Platform.currentFlag], n, n2, 0);
		}
	}
  
  
	/**
	 * Same as paintStatusMarker for every other flag, in any mode where flagIds exists.
	 */
	private static void paintOtherMarkers(Graphics g, int n, int n2) {
    if (Platform.flagIds == null) {
      return;
    }
    int n3 = 0;
    while (n3 < Platform.flagIds.length) {
      if (n3 != Platform.currentFlag && Platform.flags[n3]) {
        if (!((GameCanvas)GameCore.game).isReady(Platform.flagIds[n3], ((GameCanvas)GameCore.game).loadTimeout >> 1)) {
          ((GameCanvas)GameCore.game).placeSprite(Platform.flagIds[n3], Platform.flagBank, Platform.flagSlots[n3]);
          Platform.flags[n3] = false;
        }
        ((GameCanvas)GameCore.game).drawLayer(g, Platform.turnSprites, Platform.flagIds[n3], n, n2, 0);
      }
      ++n3;
    }
  }
  
  /**
   * Closes the popup and shows the result overlay with exitRequested set, so the next overlay
   * paint leaves through key 23.
   */
  public final void finishIntro() {
    this.popupActive = false;
    this.popup = null;
    this.overlayShown = false;
		((GameCanvas)GameCore.game).placeSprite(RaceScreen.mainImage, 17408, 3);
		((GameCanvas)GameCore.game).placeSprite(RaceScreen.overlayImage, 17408, 5);
    this.showingOverlay = true;
    this.exitRequested = true;
  }
  
  /**
   * Restarts the race in place: mode 2 also resets lap and track state, the menu is rebuilt, the
   * world reactivated, the race reset and the popup dropped before endRaceState resumes.
   */
  public final void restartLevel() {
    if (Platform.getMode() == 2) {
      this.resetAll();
    }
    if (this.paused) {
      this.paused = false;
    }
    this.resultScreen.initMenu(1);
    this.impact = false;
    this.world.activate();
    this.resetRace();
    this.popupActive = false;
    this.popup = null;
    this.endRaceState();
  }
  
  /**
   * Places the overlay frames again unless a popup is still shown, turns the result overlay on and
   * resumes the game.
   */
  public final void endRaceState() {
    this.overlayShown = false;
    if (this.popupActive == false) {
			((GameCanvas)GameCore.game).placeSprite(RaceScreen.mainImage, 17408, 3);
			((GameCanvas)GameCore.game).placeSprite(RaceScreen.overlayImage, 17408, 5);
    }
    this.showingOverlay = true;
    GameCore.game.resumeGame();
  }
  
  /**
   * Once the popup has finished it is shown from 0 and true is returned.
   */
  private boolean isPopupDone() {
    if (this.popup.isFinished()) {
      this.popup.show(0);
      return true;
    }
    return false;
  }
  
  /**
   * When the popup stops being active, its reward is added to bonusPoints and the banked score,
   * shown by the world and in a 2 s banner, and the popup is dropped.
   */
  private void finishPopup() {
    int reward;
    if (!this.popup.isActive()) {
      Popup.dismiss();
      this.popup = null;
      this.popupActive = false;
      reward = Popup.reward;
      this.bonusPoints += reward;
      Track.clear();
      this.world.showBonus(reward);
      this.pendingScore += reward;
      this.world.addBanner(
        Banner.createTimed(
          new StringBuffer(String.valueOf(((GameCanvas)GameCore.game).getString(110))).append(" +").append(Clock.format(reward)).toString(), 
          2000L));
    }
  }
}
