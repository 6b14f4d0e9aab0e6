/*
 * Runs one pinball table from staged loading to the end-of-round results. advanceLoading is called
 * repeatedly and does one stage per call, building the world, sprites and animation frames and
 * finally resetting the level; releaseAll drops them again. On each tick, updateTick handles one
 * pressed and one released key and rebuilds the score from banked and live ball values. In state 1
 * it then moves the balls through the world's zones, and in state 5 it runs the result camera and
 * highlight cursor, before applyStateChange commits the static nextState into state. paintOverlay
 * draws the map, zones, balls and plunger around a camera that follows the ball with the largest
 * y, then the HUD or result layers that state selects, and the static state fields are shared by
 * every instance.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One table: staged loading, per-tick input, physics and state changes, and painting. The
 * world and sprites exist only between advanceLoading and releaseAll.
 */
public class RaceScene {
   /**
    * Menu screen drawn over the table; it is reinitialised with initScreen(1) on each return to
    * the menu and receives the final score and rank when a round ends.
    */
   public MenuScreen screen;
   /**
    * -1 is idle, 0 is rising while the pull key is held, and 1 is falling after release;
    * computePlungerLevel reads it each time plungerLevel is recomputed.
    */
   public int plungerState = -1;
   /**
    * Level the current rise or fall starts from, copied from plungerLevel when that phase begins.
    */
   public int plungerBase = 0;
   /**
    * Start of the current plunger phase in ms; 0 makes computePlungerLevel treat the phase as
    * already complete.
    */
   public long plungerStartTime;
   private long plungerElapsed;
   /**
    * Set while the pull key is down so that a repeated press does not restart the rise.
    */
   public boolean plungerHeld = false;
   /**
    * Percent reached when the pull key was released; checkLaunch uses it to size the launch
    * velocity.
    */
   public int launchLevel = 0;
   private int maxPercent = 100;
   /**
    * Blocks the release branch of handleKeyReleased; set by a launch or a capture, cleared by
    * pressing key 24 or by startNewBall.
    */
   private boolean paused = false;
   /**
    * Copy of PacmanGame.lastUpdateTime taken at the start of each tick body; the multiplier
    * timeout and the multi-ball span are measured against it.
    */
   public long currentTime;
   /**
    * Live balls as PlayerState. Key handlers read index 0 and paintScene reads the tracked ball,
    * so every path that empties the list refills it through startNewBall.
    */
   private Vector balls = null;
   private Route tickListener = null;
   private boolean active = true;
   private Sprite[] plungerSprites = null;
   private Sprite[] overlayLayers = null;
   /**
    * Rotated through the ball indices by updateTick and reset to 0 by startNewBall.
    */
   private int selectedIndex = 0;
   /**
    * Set by markTickTime; updateTickBody clears the Group multiplier 10 s after it.
    */
   private long lastTickTime;
   /**
    * Three slots written through setScoreAt; getScoreBuffer hands out this array itself, so
    * callers see later writes.
    */
   private int[] scoreBuffer = new int[3];
   /**
    * Recomputed on every tick as bankedScore plus each live ball's score, so writes between ticks
    * are overwritten.
    */
   private int score;
   /**
    * Scene state shared by all instances: 1 runs the table, 2 is entered by pauseGame, 4 moves the
    * ball directly with keys, 5 follows the end of a round, 6 saves stats and switches to
    * pendingState, and 2 and 3 paint the result layer.
    */
   public static int state = 1;
   /**
    * Requested state; applyStateChange runs its entry action and copies it into state only when it
    * differs.
    */
   public static int nextState = 1;
   /**
    * State that state 6 moves to after saving stats.
    */
   public static int pendingState;
   /**
    * blockBase and blockCount bound the range looped over when state 4 is entered.
    */
   public static int blockBase;
   /**
    * The left and right flipper base and count pairs give index ranges into the world's zone
    * array; every zone in a range is cast to Ghost and activated, deactivated or reset as a group.
    */
   public static int leftFlipperBase;
   public static int leftFlipperCount;
   public static int rightFlipperBase;
   public static int rightFlipperCount;
   public static int blockCount;
   public static int unusedCounter;
   public static int maxMode = 2;
   private final int bufferSize;
   private final byte rowCount;
   /**
    * Created in loading stage 0 and set to null by releaseAll, so ticking and painting need
    * loading to have run.
    */
   public Achievements world;
   /**
    * Spawn position of the latest ball, copied out by startNewBall.
    */
   public int[] startPos;
   /**
    * Scratch array reused for position reads by the key handlers and moveBall; its contents last
    * only until the next read.
    */
   public int[] currentPos;
   /**
    * Optional route that, when non-null, steers every ball after its move on each tick.
    */
   public Route hooks;
   /**
    * Raised by computePlungerLevel when a fall reaches zero and consumed once by checkLaunch.
    */
   private boolean pendingLaunch;
   /**
    * Plunger pull in percent, 0 to 100, recomputed by checkLaunch and drawn as the plunger's
    * downward offset.
    */
   public int plungerLevel;
   private int[][] matrix;
   /**
    * shaking is set by a nudge and cleared by paintScene once 400 ms have passed since
    * shakeStartTime.
    */
   public long shakeStartTime;
   public boolean shaking;
   /**
    * Counted nudges in the current 12 s window; the third one tilts the table.
    */
   private int nudgeCount;
   /**
    * While set, flipper presses are ignored and nudges are not counted; cleared 5 s after tiltTime
    * or by startNewBall.
    */
   private boolean tilted;
   /**
    * Set to 3 by resetLevel and reduced when the last ball in play drains.
    */
   private int lives;
   /**
    * Set by endRound; paintScene skips the balls until resetLevel or restart clears it.
    */
   private boolean finished;
   /**
    * Records that the menu frame animation in paintLoading has ended; paintResult paints the
    * screen only after that.
    */
   private boolean drawn;
   /**
    * Set by showResults; when the finish animation ends, paintFinish switches the game to screen
    * state 23.
    */
   private boolean returnToMenu;
   /**
    * Start of the current 12 s nudge window.
    */
   private long nudgeWindowStart;
   private long tiltTime;
   /**
    * gameFrameId and menuFrameId are allocated once in loading stage 5, are static, and are set to
    * frames 5 and 3 of animation 17408.
    */
   public static int gameFrameId;
   public static int menuFrameId;
   private byte[] scrollBuffer;
   /**
    * Last camera position: stored by every paint outside state 5, and moved by the scroll in
    * updateTickBody during state 5.
    */
   private int cameraX;
   private int cameraY;
   /**
    * Direction of the state-5 scroll; true decreases cameraY by 2 px per tick.
    */
   private boolean scrollingDown;
   /**
    * Zone index of the state-5 highlight sweep, kept between the world's first index and the last
    * index of its range.
    */
   private int cursorIndex;
   /**
    * cursorForward picks the sweep direction and cursorToggle picks whether the current pass turns
    * highlights on or off.
    */
   private boolean cursorForward;
   private boolean cursorToggle;
   /**
    * Makes paintResult draw the finish animation instead of the loading layer.
    */
   public boolean showingResult;
   /**
    * Set after loading stage 8; from then on advanceLoading returns true without doing any work.
    */
   private boolean started;
   /**
    * Next loading stage that advanceLoading will run.
    */
   public int stage;
   /**
    * Frame ids for the result icons, built on entering state 5; the array is empty unless the mode
    * is 0 or 1.
    */
   private int[] iconIds;
   private int levelId;
   private boolean quitAfterAd;
   /**
    * bgFrameA, bgFrameB and bgFrameC are frames 2, 0 and 1 of animation 8192, drawn with
    * backgroundLayers.
    */
   private Sprite[] backgroundLayers;
   private Sprite[] textLayers;
   private int bgFrameA;
   private int bgFrameB;
   private int bgFrameC;
   /**
    * Controls whether paintOverlay draws bgFrameA; startNewBall and entering state 5 set it, and
    * clearShowGoal clears it.
    */
   private boolean showGoal;
   /**
    * Per-round records, reset by resetLevel and read through the getters: longestGameTime and
    * longestBallLife are in ms, and maxMultiTime is the longest span with more than one ball.
    */
   private long longestGameTime;
   private long startTime;
   private long lastTime;
   private long longestBallLife;
   private int bestBallScore;
   private long maxMultiTime;
   /**
    * Recomputed on every tick as bankedBonus plus each live ball's bonus.
    */
   private int bonusTotal;
   private int bonusPoints;
   private long timeBonus;
   private int extraCount;
   private long distanceBest;
   private int speedCount;
   private int rank;
   /**
    * Score of balls already removed, added to by addScore; every tick starts score from it.
    */
   private int bankedScore;
   /**
    * multiActive and multiStart track the multi-ball span that is currently running.
    */
   private boolean multiActive;
   private long multiStart;
   private int bankedBonus;
   public static int clipX;
   public static int clipY;
   public static int clipWidth;
   public static int clipHeight;
   /**
    * Camera offset computed by paintScene and reused by paintOverlay for the layers it draws
    * afterwards.
    */
   private int viewX;
   private int viewY;
   /**
    * Set to world on each paintScene; paintOverlay and the state-5 scroll read it, so a paint has
    * to run first.
    */
   private Achievements drawWorld;
   private boolean needsRefresh;
   /**
    * Map sprites loaded in stage 1; element 0 gives the map size that clamps the camera.
    */
   public Sprite[] mapLayers;
   /**
    * Extra rows taken off the visible height when viewY is clamped; the constructor sets it to 0.
    */
   private int hudOffset;

   public int getRank() {
      return this.rank;
   }

   public long getDistanceBest() {
      return this.distanceBest;
   }

   public int getSpeedCount() {
      return this.speedCount;
   }

   public long getLongestGameTime() {
      return this.longestGameTime;
   }

   public long getLongestBallLife() {
      return this.longestBallLife;
   }

   public int getBestBallScore() {
      return this.bestBallScore;
   }

   public long getMaxMultiTime() {
      return this.maxMultiTime;
   }

   public int getBonusTotal() {
      return this.bonusTotal;
   }

   public int getBonusPoints() {
      return this.bonusPoints;
   }

   public long getTimeBonus() {
      return this.timeBonus;
   }

   public int getExtraCount() {
      return this.extraCount;
   }

   public int getScore() {
      return this.score;
   }

   /**
    * Restarts the 10 s multiplier timeout checked in updateTickBody.
    */
   public void markTickTime() {
      this.lastTickTime = SystemClock.currentTimeMillis();
   }

   /**
    * index must be 0, 1 or 2; any other value throws.
    */
   public void setScoreAt(int index, int value) {
      this.scoreBuffer[index] = value;
   }

   public int[] getScoreBuffer() {
      return this.scoreBuffer;
   }

   /**
    * Only records its arguments and defaults; the world and sprites come from advanceLoading, and
    * everything else is reached through PacmanGame.instance.
    */
   public RaceScene(PacmanGame game, int levelId, MenuScreen screen) {
      this.bufferSize = 20480;
      this.rowCount = 3;
      this.startPos = new int[2];
      this.currentPos = new int[2];
      this.hooks = null;
      this.pendingLaunch = false;
      this.plungerLevel = 0;
      this.matrix = null;
      this.shakeStartTime = 0L;
      this.shaking = false;
      this.drawn = false;
      this.returnToMenu = false;
      this.nudgeWindowStart = 0L;
      this.tiltTime = 0L;
      this.scrollBuffer = null;
      this.cursorForward = true;
      this.cursorToggle = true;
      this.showingResult = false;
      this.started = false;
      this.quitAfterAd = false;
      this.textLayers = null;
      this.showGoal = true;
      this.drawWorld = null;
      this.needsRefresh = true;
      this.mapLayers = null;
      this.screen = screen;
      this.started = false;
      this.stage = 0;
      this.balls = new Vector();
      this.levelId = levelId;
      this.hudOffset = 0;
   }

   public void clearShowGoal() {
      this.showGoal = false;
   }

   /**
    * Runs one loading stage per call and moves stage forward. It returns false only on the call
    * that runs stage 8; earlier stages and every call after loading return true.
    */
   public boolean advanceLoading() {
      if(this.started) {
         return true;
      }

      switch(this.stage) {
      case 0:
         // Stage 0 has to come first because later stages and resetLevel call methods on world.
         this.world = SystemClock.createWorld(PacmanGame.instance, this.levelId, this);
         break;
      case 1:
         this.mapLayers = ResourceLoader.loadSprites(this.mapSpritesId(this.levelId));
         break;
      case 2:
         this.world.load();
         this.textLayers = ResourceLoader.loadSprites(9219);
         PacmanGame.instance.loadAnimation(9217);
         break;
      case 3:
         this.world.loadAssets();
         this.plungerSprites = ResourceLoader.loadSprites(10244);
         Achievements.menuSprites = ResourceLoader.loadSprites(8195);
         break;
      case 4:
         this.backgroundLayers = ResourceLoader.loadSprites(8194);
         PacmanGame.instance.loadAnimation(8192);
         this.bgFrameB = SystemClock.nextId();
         PacmanGame.instance.setFrame(this.bgFrameB, 8192, 0);
         this.bgFrameA = SystemClock.nextId();
         PacmanGame.instance.setFrame(this.bgFrameA, 8192, 2);
         this.bgFrameC = SystemClock.nextId();
         PacmanGame.instance.setFrame(this.bgFrameC, 8192, 1);
         break;
      case 5:
         PlayerState.ballSprites = ResourceLoader.loadSprites(8193);
         menuFrameId = SystemClock.nextId();
         gameFrameId = SystemClock.nextId();
         // Runs after both frame ids are allocated but before stage 6 assigns their frames.
         this.returnToMenuScreen();
         break;
      case 6:
         PacmanGame.instance.setFrame(RaceScene.menuFrameId, 17408, 3);
         PacmanGame.instance.setFrame(RaceScene.gameFrameId, 17408, 5);
         break;
      case 7:
         // An icon sprite id of 0 or less means no icon sheet is loaded, but the icon animation
         // bank is loaded either way.
         int iconSpritesId = Achievements.getIconSpritesId();
         if(iconSpritesId > 0) {
            Achievements.iconSprites = ResourceLoader.loadSprites(iconSpritesId);
         }

         PacmanGame.instance.loadAnimation(Achievements.getIconBank());
         Group.setStateFor(this.world.getMode());
         // Each mode branch advances stage itself and returns, so the shared increment after the
         // outer switch is not reached from stage 7.
         switch(Achievements.mode) {
         case 0:
            Achievements.stageSpritesA = ResourceLoader.loadSprites(7171);
            Achievements.stageSpritesB = ResourceLoader.loadSprites(7170);
            ++this.stage;
            return true;
         case 1:
            Achievements.stageSpritesA = ResourceLoader.loadSprites(6148);
            Achievements.stageSpritesB = ResourceLoader.loadSprites(6147);
            Achievements.stageSpritesC = ResourceLoader.loadSprites(6150);
            PacmanGame.instance.loadAnimation(6146);
            PacmanGame.instance.setFrame(5000, 6146, 1);
            ++this.stage;
            return true;
         default:
            ++this.stage;
            return true;
         }
      case 8:
         // resetLevel needs the world and sprites from the earlier stages, since it resets flipper
         // zones and spawns a ball.
         this.resetLevel();
         this.started = true;
         return false;
      default:
         break;
      }

      ++this.stage;
      return true;
   }

   /**
    * Drops the references to every sprite set, the world and the game's loaded resources. started
    * stays set, so advanceLoading returns at once on this instance afterwards.
    */
   public void releaseAll(int mode) {
      GameCanvas.tempSprites = null;
      GameCanvas.tempCount = 0;
      this.backgroundLayers = null;
      this.plungerSprites = null;
      this.overlayLayers = null;
      Achievements.iconSprites = null;
      this.mapLayers = null;
      PlayerState.ballSprites = null;
      Achievements.extraSprites = null;
      Achievements.effectSprites = null;
      Achievements.stageSpritesA = null;
      Achievements.stageSpritesB = null;
      Achievements.menuSprites = null;
      Achievements.stageSpritesC = null;
      Achievements.layerSprites = null;
      this.world.dispose();
      this.world.release();
      this.world.background = null;
      this.world = null;
      PacmanGame.instance.clearResources();
   }

   /**
    * Reinitialises the menu screen with 1 and loads its play table; called in loading, on entering
    * state 5 and from paintFinish.
    */
   private void returnToMenuScreen() {
      this.screen.initScreen(1);
      this.screen.loadPlayTable();
   }

   public int getCurrentScore() {
      return this.score;
   }

   public Achievements getWorld() {
      return this.world;
   }

   /**
    * Clears all balls before startNewBall adds exactly one. Lives restart at 3.
    */
   private void resetLevel() {
      this.clearTrackSprites();
      SystemClock.resetTimers();
      this.balls.removeAllElements();
      this.lives = 3;
      this.finished = false;
      this.score = 0;
      this.longestGameTime = 0L;
      this.startTime = SystemClock.currentTimeMillis();
      this.lastTime = this.startTime;
      this.longestBallLife = 0L;
      this.bestBallScore = 0;
      this.maxMultiTime = 0L;
      this.bonusTotal = 0;
      this.bonusPoints = 0;
      this.extraCount = 0;
      this.speedCount = 0;
      this.rank = 0;
      // Group's four timers are static, so they are zeroed here for the new round.
      Group.timeA = 0L;
      Group.timeB = 0L;
      Group.timeC = 0L;
      Group.timeD = 0L;
      this.multiActive = false;
      this.multiStart = 0L;
      this.bankedBonus = 0;
      this.bankedScore = 0;
      this.startNewBall();
      MenuScreen.nameEntered = false;
   }

   /**
    * Only y is tested: any ball with a y of 388 or more counts, whatever its x.
    */
   public boolean isOnPlunger(PlayerState ball) {
      int[] position = new int[2];
      ball.getPosition(position);
      return position[1] >= 388;
   }

   /**
    * Acts on the playfield scene held by PacmanGame, not necessarily this one. A rising pull is
    * switched to falling with start time 0, so the next computePlungerLevel ends it and raises
    * pendingLaunch.
    */
   public void cancelPull() {
      if(PacmanGame.instance.getPlayfield().plungerState == 0) {
         PacmanGame.instance.getPlayfield().plungerHeld = false;
         PacmanGame.instance.getPlayfield().plungerStartTime = 0L;
         PacmanGame.instance.getPlayfield().plungerState = 1;
      }

   }

   /**
    * Recomputes plungerLevel on every call. When a pull has just ended and the ball is on the
    * plunger, the ball is launched upward and true tells moveBall to skip normal physics.
    */
   public boolean checkLaunch(PlayerState ball) {
      this.plungerLevel = this.computePlungerLevel();
      if(this.pendingLaunch) {
         this.pendingLaunch = false;
         // When the ball has left the plunger area, the pending launch is dropped rather than kept
         // for later.
         if(this.isOnPlunger(ball)) {
            int speed = 600;
            // Launch speed grows with the level held at release. launchLevel 0 gives vy -9600;
            // launchLevel 100 gives -9600 - 600 * 25 = -24600.
            ball.vy = -(speed << 4) - speed * (this.launchLevel >> 2);
            this.paused = true;
            return true;
         }
      }

      return false;
   }

   /**
    * plungerState -1 is idle (0%). State 0 rises from plungerBase over 1200 ms, and state 1 falls from
    * plungerBase over 100 ms. Example: rising with plungerBase 40 and 600 ms elapsed gives 40 + 50 = 90.
    * The result never exceeds 100.
    */
   public int computePlungerLevel() {
      // With plungerStartTime 0 this elapsed value equals the current clock, and the branch below
      // ignores it.
      this.plungerElapsed = SystemClock.currentTimeMillis() - this.plungerStartTime;
      int duration = 1200;
      if(this.plungerState == 1) {
         duration = 100;
      }

      int percent;
      // A zero start time counts as fully elapsed. With plungerBase at or below 100, a falling pull
      // then ends on this call.
      if(this.plungerStartTime == 0L) {
         percent = 100;
      } else {
         // Example: a fall (duration 100) that is 30 ms in gives 30; a rise that is 1500 ms in is
         // capped at 100 before plungerBase is added.
         percent = this.plungerElapsed >= duration?100:(int)(this.plungerElapsed * 100L / duration);
      }

      switch(this.plungerState) {
      case -1:
         percent = 0;
         break;
      case 0:
         percent = this.plungerBase + percent;
         break;
      case 1:
         // Reaching zero ends the pull: it goes idle and sets pendingLaunch, which checkLaunch
         // consumes once.
         if(this.plungerBase - percent <= 0) {
            percent = 0;
            this.pendingLaunch = true;
            this.plungerState = -1;
            break;
         }

         // Example: falling from plungerBase 80 after 50 ms gives 80 - 50 = 30.
         percent = this.plungerBase - percent;
         break;
      default:
         break;
      }

      // A rise can pass 100 before this clamp: base 60 at 840 ms gives 60 + 70 = 130, returned as
      // 100.
      return percent > 100?100:percent;
   }

   /**
    * The new ball spawns at a fixed point that is copied into startPos. When the world has hints,
    * the start message text is swapped.
    */
   public void startNewBall() {
      // Group state is reset for every new ball, not only for each round.
      Group.resetGroups();
      this.showGoal = true;
      PlayerState ball = new PlayerState(0, PacmanGame.instance);
      this.tilted = false;
      ball.initPhysics();
      ball.beginStep();
      ball.setPosition(232448, 399360);
      ball.copyPosition(this.startPos);
      this.world.prepare();
      // The ball is appended, so any balls still in the list stay in play; resetLevel and the
      // drain path in moveBall empty the list before calling.
      this.balls.addElement(ball);
      this.selectedIndex = 0;
      // Clearing paused lets the next key-24 release start a launch again.
      this.paused = false;
      this.plungerLevel = 0;
      this.world.stop();
      Message message = Message.create(PacmanGame.instance.getText(62), 3000L);
      if(this.world.getBallsLost() > 0) {
         message.setText(PacmanGame.instance.getText(63));
      }

      this.world.addMessage(message);
   }

   /**
    * Resets every left and right flipper zone; called on a level reset and when state 2 or 5 is
    * entered.
    */
   public void clearTrackSprites() {
      for(int index = RaceScene.leftFlipperBase; index < RaceScene.leftFlipperBase + RaceScene.leftFlipperCount; ++index) {
         ((Ghost)this.world.getZones()[index]).resetState();
      }

      for(int index = RaceScene.rightFlipperBase; index < RaceScene.rightFlipperBase + RaceScene.rightFlipperCount; ++index) {
         ((Ghost)this.world.getZones()[index]).resetState();
      }

   }

   /**
    * Requests state 2 instead of switching immediately; applyStateChange commits it at the end of
    * the tick. Held keys are cleared and a rising pull is cancelled first, so nothing stays
    * latched, and nothing happens when state is already 2.
    */
   public void pauseGame() {
      if(RaceScene.state != 2) {
         PacmanGame.instance.clearKeys();
         this.cancelPull();
         RaceScene.nextState = 2;
         PacmanGame.instance.setFrame(RaceScene.menuFrameId, 17408, 3);
      }
   }

   /**
    * -1 means no key. Presses are ignored while a pull is rising, and ball 0 must exist.
    */
   public void handleKeyPressed(int key) {
      if(key != -1) {
         if(this.plungerState != 0) {
            HitZone[] zones = this.world.getZones();
            // x is the ball's horizontal position, used below to gate the plunger key.
            int[] position = this.currentPos;
            PlayerState ball = (PlayerState)this.balls.elementAt(0);
            ball.copyPosition(position);
            int x = position[0];
            // In state 5, any key other than 0 requests the pause state and does nothing else.
            if(RaceScene.state == 5 && key != 0) {
               this.pauseGame();
               return;
            }

            // With cheats on, key 23 is swallowed in state 1.
            if(PacmanGame.cheatsEnabled && RaceScene.state == 1) {
               if(key == 23) {
                  return;
               }

               if(key == 16 && !PacmanGame.cheatsEnabled) {
                  this.bankedScore += 10000000;
               }
            }

            if(RaceScene.state == 1) {
               // With cheats on, key 16 banks 10,000,000 points, which the next tick adds into
               // score.
               if(key == 16) {
                  if(PacmanGame.cheatsEnabled) {
                     this.bankedScore += 10000000;
                  }
               } else if(key == 24 && x > 225280) {
                  this.paused = false;
                  // The rise starts from the current plungerLevel, and plungerHeld stops a
                  // repeated press from restarting it.
                  if(!this.plungerHeld) {
                     this.plungerState = 0;
                     this.plungerStartTime = SystemClock.currentTimeMillis();
                     this.plungerBase = this.plungerLevel;
                     this.plungerHeld = true;
                  }
               }
            }

            if(RaceScene.state == 1) {
               if(this.isActionKey(key)) {
                  // While tilted, flipper presses do nothing; releases still deactivate the
                  // flippers.
                  if(!this.tilted) {
                     if(this.isLeftKey(key)) {
                        for(int index = RaceScene.leftFlipperBase; index < RaceScene.leftFlipperBase + RaceScene.leftFlipperCount; ++index) {
                           ((Ghost)zones[index]).activate();
                        }
                     }

                     if(this.isRightKey(key)) {
                        for(int index = RaceScene.rightFlipperBase; index < RaceScene.rightFlipperBase + RaceScene.rightFlipperCount; ++index) {
                           ((Ghost)zones[index]).activate();
                        }
                     }
                  }
               } else if(key == 29) {
                  MenuScreen.lastActionTime = SystemClock.currentTimeMillis();
                  MenuScreen.actionDelay = 1500;
                  PacmanGame.instance.clearKeys();
                  RaceScene.nextState = 6;
                  RaceScene.pendingState = 2;
                  PacmanGame.instance.stopMusic();
                  PacmanGame.instance.clearKeys();
                  RaceScene.nextState = 6;
               }
            } else if(RaceScene.state == 4) {
               if(key == 2) {
                  ball.move(-3072, 0);
               } else if(key == 5) {
                  ball.move(3072, 0);
               } else if(key == 1) {
                  ball.move(0, -3072);
               } else if(key == 6) {
                  ball.move(0, 3072);
               } else if(key == 17) {
                  ball.scaleVelocity(1331, 1331);
               } else if(key == 23) {
                  ball.scaleVelocity(716, 716);
               } else if(key == 24) {
                  ball.stop();
               } else if(key == 21) {
                  PacmanGame.instance.clearKeys();
                  RaceScene.nextState = 1;
               }
            }

         }
      }
   }

   private boolean isRightKey(int key) {
      return key == 22;
   }

   private boolean isLeftKey(int key) {
      return key == 20;
   }

   /**
    * Only keys 20 and 22 activate flippers on press, while release also accepts 2 and 5.
    */
   private boolean isActionKey(int key) {
      return this.isLeftKey(key) || this.isRightKey(key);
   }

   /**
    * Not gated by the plunger state, so a release always reaches this code outside state 5.
    */
   public void handleKeyReleased(int key) {
      if(key != -1) {
         if(RaceScene.state != 5) {
            HitZone[] zones = this.world.getZones();
            int[] position = this.currentPos;
            ((PlayerState)this.balls.elementAt(0)).copyPosition(position);
            int x = position[0];
            // Keys 10 and 3 nudge in directions 0 and 1; nudge itself ignores every state except
            // 1.
            if(key == 10) {
               this.nudge(0);
            }

            if(key == 3) {
               this.nudge(1);
            }

            // Releasing key 24 turns the rise into a fall and stores the reached level in
            // launchLevel for the launch. It is skipped while paused, which is set by a launch or
            // capture and cleared by pressing key 24.
            if(RaceScene.state == 1 && key == 24 && x > 225280 && !this.paused) {
               this.world.stop();
               this.plungerState = 1;
               this.plungerHeld = false;
               this.launchLevel = this.plungerLevel;
               this.plungerStartTime = SystemClock.currentTimeMillis();
               this.plungerBase = this.plungerLevel;
            }

            // Flippers are deactivated on release in every state except 5, so a flipper held when
            // the table tilted still drops when its key is released.
            if(key == 2 || key == 20) {
               for(int index = RaceScene.leftFlipperBase; index < RaceScene.leftFlipperBase + RaceScene.leftFlipperCount; ++index) {
                  ((Ghost)zones[index]).deactivate();
               }
            }

            if(key == 5 || key == 22) {
               for(int index = RaceScene.rightFlipperBase; index < RaceScene.rightFlipperBase + RaceScene.rightFlipperCount; ++index) {
                  ((Ghost)zones[index]).deactivate();
               }
            }

         }
      }
   }

   /**
    * Returns the index of the ball with the largest y. Ties keep the earlier ball, and it
    * returns 0 when the list is empty or no y is above 0.
    */
   private int findLowestBall(Vector balls) {
      int maxY = 0;
      int lowest = 0;

      for(int index = 0; index < balls.size(); ++index) {
         int y = ((PlayerState)balls.elementAt(index)).getY();
         if(maxY < y) {
            maxY = y;
            lowest = index;
         }
      }

      return lowest;
   }

   /**
    * Advances each Group zone from Group.groupBase through groupCount; used when the multiplier
    * times out in mode 2.
    */
   public void updateTracks() {
      for(int index = Group.groupBase; index < Group.groupBase + Group.groupCount; ++index) {
         ((Group)this.world.getZones()[index]).advance();
      }

   }

   /**
    * Always false in mode 2. True when colorSwitchIds is empty.
    */
   public boolean allColorSwitchesOn() {
      if(this.world.getMode() != 2) {
         for(int index = 0; index < Group.colorSwitchIds.length; ++index) {
            if(!((Group)this.world.getZones()[Group.colorSwitchIds[index]]).isOn()) {
               return false;
            }
         }

         return true;
      }

      return false;
   }

   /**
    * True when an odd number of colour switches are off, for example 3. Always false in mode 2.
    */
   public boolean hasOddColorsOff() {
      if(this.world.getMode() != 2) {
         boolean odd = false;

         for(int index = 0; index < Group.colorSwitchIds.length; ++index) {
            if(!((Group)this.world.getZones()[Group.colorSwitchIds[index]]).isOn()) {
               odd = !odd;
            }
         }

         return odd;
      }

      return false;
   }

   /**
    * Advances only the colour switch zones.
    */
   public void updateGroups() {
      for(int index = 0; index < Group.colorSwitchIds.length; ++index) {
         ((Group)this.world.getZones()[Group.colorSwitchIds[index]]).advance();
      }

   }

   /**
    * Levels 0 and 1 have map sprite sheets; any other level gives id 0.
    */
   public int mapSpritesId(int level) {
      switch(level) {
      case 0:
         return 1024;
      case 1:
         return 2048;
      default:
         return 0;
      }
   }

   /**
    * Draws the whole scene with the full playfield clip.
    */
   public void paintView(Graphics graphics) {
      this.paintScene(graphics, false);
   }

   /**
    * bottomOnly limits drawing to the 80-row strip starting at y 180; otherwise the 240 by 260
    * playfield is drawn. Layers go in the order map, background frame, result icons, effects,
    * zones, balls, pieces and then the plunger, so each covers the ones before it.
    */
   public void paintScene(Graphics graphics, boolean bottomOnly) {
      if(bottomOnly) {
         graphics.setClip(0, 180, 240, 80);
      }

      this.drawWorld = this.world;
      HitZone[] zones = this.drawWorld.getZones();
      Vector balls = this.balls;
      if(!bottomOnly) {
         graphics.setClip(0, 0, 240, 260);
      }

      graphics.setColor(487631);
      // findLowestBall returns 0 for an empty list, so this read needs at least one ball.
      PlayerState lowest = (PlayerState)balls.elementAt(this.findLowestBall(balls));
      int hudHeight = this.drawWorld.getHudHeight();
      // The camera centres on the tracked ball and is clamped to the map. With a map 480 wide and
      // ball x 400, viewX = min(480 - 240, 400 - 120) = 240.
      this.viewX = Math.max(0, Math.min(this.mapLayers[0].getWidth(0) - 240, lowest.getX() - 120));
      // viewY is clamped the same way against the visible height 260 - hudHeight - hudOffset.
      // Example: hudHeight 20, map height 600 and ball y 300 give a visible height of 240 and
      // min(360, 180) = 180, and the next line turns that into 160.
      this.viewY = Math.max(0, Math.min(this.mapLayers[0].getHeight(0) - (260 - hudHeight - this.hudOffset), lowest.getY() - (260 - hudHeight - this.hudOffset) / 2));
      this.viewY -= hudHeight;
      // In state 5 the camera comes from the scroll in updateTickBody; otherwise the computed view
      // is saved, so the scroll starts from the last play position.
      if(RaceScene.state == 5) {
         this.viewX = this.cameraX;
         this.viewY = this.cameraY;
      } else {
         this.cameraX = this.viewX;
         this.cameraY = this.viewY;
      }

      // For 400 ms after a nudge the view jitters 4 px, switching side every 100 ms. The background
      // is filled first so the shifted map leaves no stale edge.
      if(this.shaking) {
         graphics.setColor(487631);
         graphics.fillRect(0, hudHeight, 240, 260 - hudHeight);
         long now = SystemClock.currentTimeMillis();
         if(now - this.shakeStartTime < 400L) {
            if(now % 200L > 100L) {
               this.viewX -= 4;
            } else {
               this.viewX += 4;
            }
         } else {
            this.shaking = false;
         }
      }

      this.mapLayers[0].draw(graphics, -this.viewX, -this.viewY, 0);
      PacmanGame.instance.drawFrame(graphics, this.backgroundLayers, this.bgFrameC, -this.viewX, -this.viewY, 0);
      // Result icons are drawn only in state 5, and never in mode 2.
      if(RaceScene.state == 5 && this.world.getMode() != 2) {
         for(int index = 0; index < this.iconIds.length; ++index) {
            PacmanGame.instance.drawFrame(graphics, Achievements.iconSprites, this.iconIds[index], -this.viewX, -this.viewY, 0);
         }
      }

      if(!bottomOnly) {
         // From here on, drawing is clipped below the HUD.
         graphics.setClip(0, hudHeight, 240, 260 - hudHeight);
      }

      this.paintIcons(graphics, -this.viewX, -this.viewY);
      // When all colour switches are on, the mode's highlight sprite flashes with Group.blinkOn.
      if(this.world.getMode() == 0) {
         if(Group.allColorsOn && Group.blinkOn) {
            Achievements.effectSprites[8].draw(graphics, -this.viewX, -this.viewY, 0);
         }
      } else if(this.world.getMode() == 1 && Group.allColorsOn && Group.blinkOn) {
         Achievements.effectSprites[7].draw(graphics, -this.viewX, -this.viewY, 0);
      }

      for(int index = 0; index < zones.length; ++index) {
         // Zones receive the positive view offset, while the sprites above receive its negation.
         zones[index].paint(graphics, this.viewX, this.viewY);
      }

      int ballCount = balls.size();
      // Balls are drawn in two layers around the tracked ball. Both are skipped once the round
      // is finished.
      if(!this.finished) {
         this.world.paintLayer(graphics, balls, this.viewX, this.viewY, ballCount, 0);
      }

      // The active effect is drawn between the two ball layers; the other effects were drawn
      // earlier by paintIcons.
      this.paintIcon(graphics, -this.viewX, -this.viewY);
      if(bottomOnly) {
         graphics.setClip(0, 180, 240, 80);
      }

      this.world.paintPiece(graphics, this.viewX, this.viewY, lowest);
      if(!this.finished) {
         this.world.paintLayer(graphics, balls, this.viewX, this.viewY, ballCount, 1);
      }

      if(!bottomOnly) {
         graphics.setClip(0, 0, 240, 260);
      }

      int plungerWidth = this.plungerSprites[0].getWidth(0);
      int height = this.plungerSprites[0].getHeight(0);
      if(!bottomOnly) {
         graphics.setClip(-this.viewX + this.plungerSprites[0].x, -this.viewY + this.plungerSprites[0].y, plungerWidth, height);
      }

      // plunger level scaled to the plunger height in 10-bit fixed point
      int plungerShift = (this.plungerLevel << 10) / 100 * height >> 10;
      // The plunger slides down by plungerLevel percent of its height. With plungerLevel 50 and height 64:
      // (50 << 10) / 100 = 512, then 512 * 64 >> 10 = 32. When bottomOnly is false, the clip above
      // hides whatever slides outside the plunger bounds.
      this.plungerSprites[0].draw(graphics, -this.viewX, -this.viewY + plungerShift, 0);
      // Restores the full playfield clip for the caller.
      graphics.setClip(0, 0, 240, 260);
   }

   /**
    * Draws the scene, then bgFrameB, and bgFrameA while showGoal is set, at the same camera.
    * States 1 and 5 add the world HUD, state 5 adds the blinking hint, and states 2 and 3 add the
    * result layer; paintView runs first because it sets viewX, viewY and drawWorld.
    */
   public void paintOverlay(Graphics graphics) {
      this.paintView(graphics);
      PacmanGame.instance.drawFrame(graphics, this.backgroundLayers, this.bgFrameB, -this.viewX, -this.viewY, 0);
      if(this.showGoal) {
         PacmanGame.instance.drawFrame(graphics, this.backgroundLayers, this.bgFrameA, -this.viewX, -this.viewY, 0);
      }

      if(RaceScene.state == 1 || RaceScene.state == 5) {
         this.drawWorld.paintWorld(graphics, this);
      }

      if(RaceScene.state != 2 && RaceScene.state != 3) {
         if(RaceScene.state == 5) {
            this.paintHint(graphics, -this.viewX, -this.viewY);
         }
      } else {
         graphics.setClip(0, 0, 240, 260);
         this.paintResult(graphics);
      }

   }

   /**
    * Draws the finish animation when showingResult is set; otherwise it draws the loading layer
    * and paints the menu screen on top once drawn is set.
    */
   public void paintResult(Graphics graphics) {
      if(this.showingResult) {
         this.paintFinish(graphics);
      } else {
         this.paintLoading(graphics);
         if(this.drawn) {
            this.screen.paint(graphics);
         }

      }
   }

   /**
    * In state 3 the menu frame is set to frame 3 and drawn at once with drawn set. Otherwise the
    * frame animates with step 100 until animate returns false, which sets drawn and clears the
    * screen cursor. The fill covers the rows from the top to the second measured bound plus 180.
    */
   public void paintLoading(Graphics graphics) {
      if(RaceScene.state == 3) {
         this.drawn = true;
         int[] bounds = new int[4];
         PacmanGame.instance.measureFrame(MenuScreen.backgroundSprites, RaceScene.menuFrameId, 0, 0, 0, bounds);
         graphics.setColor(3748397);
         graphics.fillRect(0, bounds[1], 240, 180);
         PacmanGame.instance.setFrame(RaceScene.menuFrameId, 3);
         PacmanGame.instance.drawFrame(graphics, MenuScreen.backgroundSprites, RaceScene.menuFrameId, 0, 0, 0);
      } else {
         if(!this.drawn && !PacmanGame.instance.animate(RaceScene.menuFrameId, 100)) {
            this.drawn = true;
            this.screen.clearCursor();
         }

         int[] bounds = new int[4];
         PacmanGame.instance.measureFrame(MenuScreen.backgroundSprites, RaceScene.menuFrameId, 0, 0, 0, bounds);
         graphics.setColor(3748397);
         graphics.fillRect(0, 0, 240, bounds[1] + 165 + 15);
         PacmanGame.instance.drawFrame(graphics, MenuScreen.backgroundSprites, RaceScene.menuFrameId, 0, 0, 0);
      }
   }

   /**
    * Plays the game frame animation, and when it ends returns to state 1 and leaves showingResult.
    * With returnToMenu set the game switches to screen state 23; with quitAfterAd set the menu
    * screen is reloaded. In state 3 these steps happen at once and nothing is drawn.
    */
   public void paintFinish(Graphics graphics) {
      if(RaceScene.state == 3) {
         RaceScene.nextState = 1;
         this.showingResult = false;
         if(this.returnToMenu) {
            this.drawn = false;
            // state is set directly here, which skips applyStateChange and its entry actions.
            RaceScene.state = 1;
            PacmanGame.instance.setScreenState(23);
            return;
         }
      } else {
         if(!PacmanGame.instance.animate(RaceScene.gameFrameId, 100)) {
            RaceScene.nextState = 1;
            this.showingResult = false;
            if(this.returnToMenu) {
               this.drawn = false;
               RaceScene.state = 1;
               PacmanGame.instance.setScreenState(23);
               return;
            }

            if(this.quitAfterAd) {
               this.returnToMenuScreen();
               return;
            }
         }

         int[] bounds = new int[4];
         PacmanGame.instance.measureFrame(MenuScreen.backgroundSprites, RaceScene.gameFrameId, 0, 0, 0, bounds);
         graphics.setColor(3748397);
         graphics.fillRect(0, 0, 240, bounds[1] + 165 + 15);
         PacmanGame.instance.drawFrame(graphics, MenuScreen.backgroundSprites, RaceScene.gameFrameId, 0, 0, 0);
      }
   }

   /**
    * Runs the entry action for nextState only when it differs from state and then commits it, so a
    * second call in the same tick does nothing.
    */
   private void applyStateChange() {
      if(RaceScene.nextState != RaceScene.state) {
         switch(RaceScene.nextState) {
         // Entering 1 resumes the timers that entering 2, 3 or 4 stopped.
         case 1:
            SystemClock.resumeTimers();
            break;
         case 2:
            PacmanGame.instance.stopMusic();
            this.clearTrackSprites();
            SystemClock.stopTimers();
            break;
         case 3:
            this.needsRefresh = true;
            SystemClock.stopTimers();
            break;
         // Entering 4 stops the timers only when blockCount and the ball list are both non-zero.
         case 4:
            for(int block = RaceScene.blockBase; block < RaceScene.blockBase + RaceScene.blockCount; ++block) {
               for(int index = 0; index < this.balls.size(); ++index) {
                  SystemClock.stopTimers();
               }
            }
            break;
         // Entering 5 saves stats, shows the final score message for 5 s and starts the highlight
         // cursor at the world's first index.
         case 5:
            this.clearTrackSprites();
            PacmanGame.instance.saveStats(this.world.getMode());
            this.showGoal = true;
            this.world.stop();
            Message message = Message.create(PacmanGame.instance.getText(61) + "         " + PacmanGame.instance.getText(59) + " " + SystemClock.formatNumber(this.getCurrentScore()) + "         " + PacmanGame.instance.getText(97) + "!!", 5000L);
            this.world.addMessage(message);
            this.cursorIndex = this.world.getFirstIndex();
            this.returnToMenuScreen();
            // place counts down from 4 while the score is at least the stored high score at that
            // index, and stops at the first entry it does not reach. Example: beating entries 4
            // and 3 but not 2 leaves place 3 and shows rank 4; place 5 means no entry was reached.
            int place = 5;

            for(int index = 4; index >= 0 && this.score >= PacmanGame.instance.getHighScore(index, this.world.getMode()); --index) {
               place = index;
            }

            this.screen.setPlayerScore(this.score);
            this.screen.setScoreTable(this.world.getMode());
            this.screen.setPlayerRank(place + 1);
            // Screen state 5 opens only for a placing score above zero.
            if(place < 5 && this.screen.playerScore > 0) {
               this.screen.setScreenState(5);
            }

            // Modes 0 and 1 get 10 result icons, and each one animates the icon bank from its own
            // index; other modes get none.
            int iconCount = 0;
            switch(this.world.getMode()) {
            case 0:
               iconCount = 10;
               break;
            case 1:
               iconCount = 10;
               break;
            default:
               break;
            }

            this.iconIds = new int[iconCount];
            if(this.world.getMode() != 2) {
               for(int index = 0; index < iconCount; ++index) {
                  this.iconIds[index] = SystemClock.nextId();
                  PacmanGame.instance.setFrame(this.iconIds[index], Achievements.getIconBank(), index);
               }
            }
            break;
         default:
            break;
         }

         RaceScene.state = RaceScene.nextState;
      }

   }

   /**
    * Input is handled before the tick body, so key effects apply this tick. selectedIndex cycles
    * through the balls: with 3 balls it goes 0, 1, 2, 0.
    */
   public void updateTick() {
      this.handleKeyPressed(PacmanGame.instance.nextPressedKey);
      this.handleKeyReleased(PacmanGame.instance.nextReleasedKey);
      if(this.balls.size() != 0) {
         // Comparing with size - 1 also wraps the index after removals. Example: with 2 balls left
         // and selectedIndex 2, the next value is 0.
         if(this.selectedIndex >= this.balls.size() - 1) {
            this.selectedIndex = 0;
         } else {
            ++this.selectedIndex;
         }
      }

      this.updateTickBody();
      // States 2 and 3 also run the menu screen's tick, after this tick's state change has been
      // applied.
      if(RaceScene.state == 2 || RaceScene.state == 3) {
         this.screen.handleTick();
      }
   }

   /**
    * Activates the current effect when both x and y are below the height of effect sprite 9;
    * called only for mode-1 balls that took the route branch.
    */
   public void checkBallOffscreen(PlayerState ball) {
      int[] position = new int[2];
      ball.getPosition(position);
      int height = Achievements.effectSprites[9].getHeight(0);
      if(position[0] < height && position[1] < height) {
         Achievements.effectActive[Achievements.activeIndex] = true;
      }

   }

   /**
    * State 6 saves stats and commits pendingState before any play logic, so the rest of the tick
    * runs under the new state.
    */
   public void updateTickBody() {
      if(RaceScene.state == 6) {
         int mode = this.getWorld().getMode();
         PacmanGame.instance.saveStats(mode);
         RaceScene.nextState = RaceScene.pendingState;
         this.applyStateChange();
      }

      // Score and bonus are rebuilt every tick: the totals banked from removed balls plus the
      // live balls' current values. A ball's values survive its removal only if addScore banks
      // them first.
      this.score = this.bankedScore;
      this.bonusTotal = this.bankedBonus;
      this.currentTime = PacmanGame.lastUpdateTime;
      Vector balls = this.balls;

      for(int index = 0; index < balls.size(); ++index) {
         this.bonusTotal += ((PlayerState)balls.elementAt(index)).getBonus();
         this.score += ((PlayerState)balls.elementAt(index)).getScore();
      }

      HitZone[] zones = this.world.getZones();
      switch(RaceScene.state) {
      case 1:
         // When the bgFrameA animation ends it is set back to frame 2, so it loops.
         if(!PacmanGame.instance.animate(this.bgFrameA, PacmanGame.instance.getTick())) {
            PacmanGame.instance.setFrame(this.bgFrameA, 8192, 2);
         }

         // The multiplier expires 10 s after the last markTickTime.
         if(Group.multiplierLevel != -1 && this.currentTime - this.lastTickTime > 10000L) {
            Group.multiplierLevel = -1;
            // Outside mode 2, a timeout advances the world stage; in mode 2 it clears the pressed
            // buttons and advances the track groups.
            if(this.world.getMode() != 2) {
               this.world.advanceStage();
               Group.setStateFor(this.world.getMode());
            } else {
               Group.pressedButtons = 0;
               this.updateTracks();
            }
         }

         // Records the longest span during which more than one ball was in play.
         if(balls.size() > 1) {
            if(this.multiActive) {
               if(this.currentTime - this.multiStart > this.maxMultiTime) {
                  this.maxMultiTime = this.currentTime - this.multiStart;
               }
            } else {
               this.multiStart = this.currentTime;
               this.multiActive = true;
            }
         } else if(this.multiActive) {
            this.multiActive = false;
         }

         PlayerState ball = null;
         Group.beginFrame();
         Group.endFrame();
         // blinkOn holds for the later 250 ms of each 500 ms period. The colour flags are
         // refreshed before the zones see the balls, so updateBalls reads this tick's state.
         Group.blinkOn = this.currentTime % 500L > 250L;
         Group.oddColorsOff = this.hasOddColorsOff();
         Group.allColorsOn = this.allColorSwitchesOn();

         for(int index = 0; index < zones.length; ++index) {
            zones[index].updateBalls(balls);
         }

         // The tilt ends 5 s after tiltTime and posts text 64 with an exclamation mark.
         if(this.tilted && SystemClock.currentTimeMillis() - this.tiltTime > 5000L) {
            this.tilted = false;
            this.world.addMessage(Message.createText(PacmanGame.instance.getText(64) + "!"));
         }

         for(int index = 0; index < balls.size(); ++index) {
            ball = (PlayerState)balls.elementAt(index);
            // count is the list size before this ball moves, and it is used below to detect
            // removals.
            int count = balls.size();
            ball.updateMotion();
            ball.updateTimer();
            boolean hit = false;
            Route route = null;

            // The first colliding zone wins. Its route steers the ball instead of free movement.
            for(int zoneIndex = 0; zoneIndex < zones.length; ++zoneIndex) {
               hit = zones[zoneIndex].checkCollision(ball);
               if(hit) {
                  route = zones[zoneIndex].getRoute();
                  break;
               }
            }

            // A ball that no zone caught moves freely only while isThawed(500) holds. Otherwise it
            // takes the else branch like a caught ball, where route stays null when nothing was
            // hit.
            if(!hit && ball.isThawed(500L)) {
               // A squared speed above 25600 (160 squared) is split into two half-steps with
               // halved velocity, then the velocity is doubled back. Any change moveBall makes to
               // vx or vy during the half-steps is doubled by the shift back, and an odd component
               // loses its lowest bit.
               if(SystemClock.lengthSquared(ball.vx, ball.vy) > 25600) {
                  // fast balls move in two half steps
                  ball.vx >>= 1;
                  ball.vy >>= 1;
                  this.moveBall(ball, PacmanGame.frameDelta >> 1, balls);
                  this.moveBall(ball, PacmanGame.frameDelta >> 1, balls);
                  ball.vx <<= 1;
                  ball.vy <<= 1;
               } else {
                  this.moveBall(ball, PacmanGame.frameDelta, balls);
               }
            } else {
               if(route != null) {
                  route.follow(ball);
               }

               ball.resetFlags();
               // Only mode 1 checks the effect trigger.
               if(this.world.getMode() == 1) {
                  this.checkBallOffscreen(ball);
               }
            }

            if(this.hooks != null) {
               this.hooks.follow(ball);
            }
            // a ball removed from several shifts the next one down to this index
            if(balls.size() < count) {
               --index;
            }
         }

         // ball is the last element handled by the loop above. posX >> 10 turns its fixed-point x
         // into pixels before it is compared with the target zone's limitX.
         if(HitZone.capturePending && (ball.posX >> 10) + ball.radius < zones[HitZone.targetIndex].limitX) {
            zones[HitZone.targetIndex].highlighted = true;
            HitZone.capturePending = false;
            this.paused = true;
            // A capture sets paused and switches the plunger to falling; computePlungerLevel ends
            // the fall at 0 and raises pendingLaunch for checkLaunch.
            this.plungerState = 1;
         }
         break;
      case 5:
         if(!PacmanGame.instance.animate(this.bgFrameA, PacmanGame.instance.getTick())) {
            PacmanGame.instance.setFrame(this.bgFrameA, 8192, 2);
         }

         // Each result icon loops by being reset to its own frame index when its animation ends.
         if(this.world.getMode() != 2) {
            for(int index = 0; index < this.iconIds.length; ++index) {
               if(!PacmanGame.instance.animate(this.iconIds[index], PacmanGame.instance.getTick())) {
                  PacmanGame.instance.setFrame(this.iconIds[index], Achievements.getIconBank(), index);
               }
            }
         }

         // Every effect is kept active in state 5.
         if(Achievements.effectActive != null) {
            for(int index = 0; index < Achievements.effectActive.length; ++index) {
               Achievements.effectActive[index] = true;
            }
         }

         // The sweep runs only while the zone under the cursor has type 9. The cursor moves once
         // 100 ms have passed since that zone's lastTouch on an on pass, or 600 ms on an off pass,
         // and each step highlights or clears the zone to match the pass.
         if(zones[this.cursorIndex].type == 9) {
            if(this.cursorForward) {
               if(this.cursorToggle && SystemClock.currentTimeMillis() - zones[this.cursorIndex].lastTouch > 100L || !this.cursorToggle && SystemClock.currentTimeMillis() - (zones[this.cursorIndex].lastTouch + 500L) > 100L) {
                  ++this.cursorIndex;
                  if(this.cursorIndex > this.world.getFirstIndex() + this.world.getCount() - 1) {
                     --this.cursorIndex;
                  }
               }

               if(this.cursorToggle) {
                  zones[this.cursorIndex].highlighted = true;
               } else {
                  zones[this.cursorIndex].highlighted = false;
               }

               // At the last index, an on pass restarts from the first index as an off pass, and
               // an off pass reverses direction with highlighting on again.
               if(this.cursorIndex == this.world.getFirstIndex() + this.world.getCount() - 1) {
                  if(this.cursorToggle) {
                     this.cursorToggle = false;
                     this.cursorIndex = this.world.getFirstIndex();
                  } else {
                     this.cursorForward = false;
                     this.cursorToggle = true;
                  }
               }
            } else {
               if(this.cursorToggle && SystemClock.currentTimeMillis() - zones[this.cursorIndex].lastTouch > 100L || !this.cursorToggle && SystemClock.currentTimeMillis() - (zones[this.cursorIndex].lastTouch + 500L) > 100L) {
                  --this.cursorIndex;
                  this.cursorIndex = Math.max(this.world.getFirstIndex(), this.cursorIndex);
               }

               if(this.cursorToggle) {
                  zones[this.cursorIndex].highlighted = true;
               } else {
                  zones[this.cursorIndex].highlighted = false;
               }

               // The backward sweep mirrors this: an on pass at the first index restarts from the
               // last index as an off pass, and the off pass turns forward again from the first
               // index.
               if(this.cursorIndex == this.world.getFirstIndex()) {
                  if(this.cursorToggle) {
                     this.cursorToggle = false;
                     this.cursorIndex = this.world.getFirstIndex() + this.world.getCount() - 1;
                  } else {
                     this.cursorForward = true;
                     this.cursorToggle = true;
                     this.cursorIndex = this.world.getFirstIndex();
                  }
               }
            }
         }

         // In state 5 the camera ping-pongs 2 px per tick between -hudHeight and the map height
         // minus 260 plus hudOffset. paintScene uses these values instead of following a ball.
         if(this.scrollingDown) {
            this.cameraY -= 2;
            if(this.cameraY < -this.drawWorld.getHudHeight()) {
               this.cameraY = -this.drawWorld.getHudHeight();
               this.scrollingDown = false;
            }
            break;
         }

         this.cameraY += 2;
         if(this.cameraY > this.mapLayers[0].getHeight(0) - 260 + this.hudOffset) {
            this.cameraY = this.mapLayers[0].getHeight(0) - 260 + this.hudOffset;
            this.scrollingDown = true;
         }
         break;
      default:
         break;
      }

      // Commits any nextState requested during this tick, including requests made by key handling
      // before the body ran.
      this.applyStateChange();
   }

   /**
    * Updates the run records before moving. A ball below the bottom limit is banked and removed;
    * losing the last ball costs a life, and at zero lives the round ends. The removed ball still
    * finishes its physics on this call.
    */
   private void moveBall(PlayerState ball, int delta, Vector balls) {
      // a fast ball lost in its first half-step is not lost again in the second
      if(!this.balls.contains(ball)) {
         return;
      }

      long now = SystemClock.currentTimeMillis();
      if(now - this.startTime > this.longestGameTime) {
         this.longestGameTime = now - this.startTime;
      }

      if(now - ball.getSpawnTime() > this.longestBallLife) {
         this.longestBallLife = now - ball.getSpawnTime();
      }

      if(ball.getScore() > this.bestBallScore) {
         this.bestBallScore = ball.getScore();
      }

      ball.setMode(2, false, null, null);
      int[] position = this.currentPos;
      ball.copyPosition(position);
      if(position[1] > 460800) {
         // When this was the only ball, the list is emptied before startNewBall, so exactly one
         // fresh ball remains, and endRound spawns one as well.
         if(this.balls.size() == 1) {
            this.addScore(ball);
            this.balls.removeAllElements();
            --this.lives;
            if(this.lives == 0) {
               this.endRound();
            } else {
               this.startNewBall();
            }
         } else {
            // With other balls left, only this one is removed and no life is lost.
            this.addScore(ball);
            this.balls.removeElement(ball);
         }
      }

      ball.resetFlags();
      // During a launch the bounce, gravity and collision step is skipped, and vy is added to
      // launchOffset.
      if(!this.checkLaunch(ball)) {
         if(ball.shouldBounce()) {
            ball.bounce();
         }

         ball.beginStep();
         // Gravity: a downward force of 14336 applied over delta.
         ball.applyForce(0, 14336, delta);
         ball.endMove();
         ball.collide(this.world.getZones(), balls, delta);
      } else {
         ball.launchOffset += ball.vy;
      }
   }

   /**
    * finished is set before the fresh ball is spawned, so that ball is not painted, and state 5
    * is entered immediately rather than at the end of the tick.
    */
   private void endRound() {
      this.finished = true;
      this.startNewBall();
      RaceScene.nextState = 5;
      this.applyStateChange();
   }

   /**
    * Only state 1 reacts. A nudge more than 12 s after the window start resets the count, and the
    * first counted nudge opens a new window; each counted nudge pushes every ball sideways and
    * starts the 400 ms shake.
    */
   public void nudge(int direction) {
      if(RaceScene.state == 1) {
         long now = SystemClock.currentTimeMillis();
         if(now - this.nudgeWindowStart > 12000L) {
            this.nudgeCount = 0;
         }

         if(this.nudgeCount == 0) {
            this.nudgeWindowStart = now;
         }

         // Nudges count only while the table is not tilted and the 12 s window is open. The
         // non-short-circuit & evaluates both sides.
         if(!this.tilted & now - this.nudgeWindowStart < 12000L) {
            // The post-increment makes the third nudge in a window tilt the table (nudgeCount 0, 1,
            // then 2). That nudge still pushes the balls below.
            if(this.nudgeCount++ >= 2) {
               this.tilt();
               this.nudgeCount = 0;
               this.tiltTime = now;
            }

            for(int index = 0; index < this.balls.size(); ++index) {
               PlayerState ball = (PlayerState)this.balls.elementAt(index);
               int[] impulse = new int[2];
               // Direction 0 pushes toward +x and 1 toward -x: (±1 * 180) << 10 gives ±184320 in x
               // and 0 in y.
               impulse[0] = (direction == 0?1:-1) * 180 << 10;
               ball.applyImpulse(impulse);
            }

            this.shakeStartTime = now;
            this.startShake(direction);
         }

      }
   }

   /**
    * Freezes every ball and shows text 65 with an exclamation mark; nudge then clears the count
    * and records tiltTime.
    */
   private void tilt() {
      this.tilted = true;

      for(int index = 0; index < this.balls.size(); ++index) {
         ((PlayerState)this.balls.elementAt(index)).freeze();
      }

      this.world.addMessage(Message.createText(PacmanGame.instance.getText(65) + "!"));
   }

   /**
    * Only sets shaking; paintScene times the shake from shakeStartTime, which nudge sets before
    * this call.
    */
   private void startShake(int direction) {
      this.shaking = true;
   }

   /**
    * Banks the ball's score and bonus so they outlast its removal, then posts a message whose text
    * 63 is replaced by text 59 and the world's score value.
    */
   public void addScore(PlayerState ball) {
      this.bankedScore += ball.getScore();
      this.bankedBonus += ball.getBonus();
      Message message = Message.createText(PacmanGame.instance.getText(63));
      message.setText(PacmanGame.instance.getText(59) + " " + SystemClock.formatNumber(this.world.getScoreValue()));
      this.world.addMessage(message);
   }

   /**
    * Mode 1 only. Draws the effect at activeIndex while it is active and advances it at half the
    * tick; when the animation ends it is reset to its slot frame and deactivated, but it is still
    * drawn this once.
    */
   public void paintIcon(Graphics graphics, int x, int y) {
      if(this.world.getMode() != 1) {
         return;
      }

      if(Achievements.effectActive[Achievements.activeIndex]) {
         if(!PacmanGame.instance.animate(Achievements.effectIds[Achievements.activeIndex], PacmanGame.instance.getTick() >> 1)) {
            PacmanGame.instance.setFrame(Achievements.effectIds[Achievements.activeIndex], Achievements.effectLayer, Achievements.effectSlots[Achievements.activeIndex]);
            Achievements.effectActive[Achievements.activeIndex] = false;
         }

         PacmanGame.instance.drawFrame(graphics, Achievements.effectSprites, Achievements.effectIds[Achievements.activeIndex], x, y, 0);
      }

   }

   /**
    * Does the same for every other effect index in any mode, as long as effectIds exists;
    * activeIndex is left to paintIcon so that it lands between the ball layers.
    */
   public void paintIcons(Graphics graphics, int x, int y) {
      if(Achievements.effectIds != null) {
         for(int index = 0; index < Achievements.effectIds.length; ++index) {
            if(index != Achievements.activeIndex && Achievements.effectActive[index]) {
               if(!PacmanGame.instance.animate(Achievements.effectIds[index], PacmanGame.instance.getTick() >> 1)) {
                  PacmanGame.instance.setFrame(Achievements.effectIds[index], Achievements.effectLayer, Achievements.effectSlots[index]);
                  Achievements.effectActive[index] = false;
               }

               PacmanGame.instance.drawFrame(graphics, Achievements.effectSprites, Achievements.effectIds[index], x, y, 0);
            }
         }
      }

   }

   public boolean isFinished() {
      return this.finished;
   }

   /**
    * Resets both result frames and sets returnToMenu, so paintFinish ends by switching the game to
    * screen state 23.
    */
   public void showResults() {
      this.drawn = false;
      PacmanGame.instance.setFrame(RaceScene.menuFrameId, 17408, 3);
      PacmanGame.instance.setFrame(RaceScene.gameFrameId, 17408, 5);
      this.showingResult = true;
      this.returnToMenu = true;
   }

   /**
    * Clears finished so the balls are painted again, resets the world and level in place, then
    * shows the result animation without returnToMenu.
    */
   public void restart() {
      if(this.finished) {
         this.finished = false;
      }

      this.screen.initScreen(1);
      this.paused = false;
      this.world.reset();
      this.resetLevel();
      this.showMenuAfterResults();
   }

   /**
    * Does the same as showResults but leaves returnToMenu as it is and starts the music.
    */
   public void showMenuAfterResults() {
      this.drawn = false;
      PacmanGame.instance.setFrame(RaceScene.menuFrameId, 17408, 3);
      PacmanGame.instance.setFrame(RaceScene.gameFrameId, 17408, 5);
      this.showingResult = true;
      PacmanGame.instance.playMusic();
   }

   /**
    * Alternates between frames 0 and 1 of animation 9217 every 250 ms.
    */
   public void paintHint(Graphics graphics, int x, int y) {
      PacmanGame.instance.drawFrameAt(graphics, this.textLayers, 9217, SystemClock.currentTimeMillis() % 500L > 250L?0:1, x, y, 0);
   }
}
