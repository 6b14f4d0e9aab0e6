/*
 * Runs the game's screen state machine, paces frames, queues keys, controls music and stores
 * settings, per-mode statistics and high-score tables. handleEvent(0) opens splash state 10, and
 * updateGame moves on to title state 11 and then to loading state 23 after about two seconds each.
 * Loading ends in menu state 0, and loading state 24 ends in play state 12. updateGame decides on
 * each call whether a frame is due and sets skipFrame, which paintScreen reads to skip drawing.
 * Settings, stats and names sit in separate records, one per mode for the last two, all read once
 * on the first entry to state 23.
 */
package unnamed;

import com.gamelion.framework.PacmanMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PacmanGame extends GameCanvas {
	/**
	 * Set by the constructor; resetAllStats and updateGame reach the object through it.
	 */
	public static PacmanGame instance;
	public static PacmanMIDlet midlet;
	public int screenState;
	public RaceScene playfield;
	public MenuScreen pacman;
	public static boolean firstLoad = true;
	private Sprite[] sprites;
	public int lineHeight = 0;
	private long fpsWindowStart;
	private short frameCount;
	private short lastFrameCount;
	/**
	 * frameDelta is the time in ms between due frames; fps holds the mean of the last four
	 * frameDeltas, in milliseconds, refreshed every fourth frame.
	 */
	public static int frameDelta;
	public static long lastFrameTime = 0L;
	public static int frameIndex = 0;
	public static int fps = 0;
	private int fpsAccumulator = 1;
	private boolean needsClip;
	private boolean suspended;
	private byte resetFlag;
	private boolean vibrationEnabled;
	public byte musicMode = 1;
	/**
	 * Minimum milliseconds between due frames: 25 outside play and 38 while playing, both set in
	 * setScreenState.
	 */
	public static int framePeriod = 25;
	public static long lastTickTime;
	/**
	 * Per mode, five scores in descending order with matching names; "UNKNOWN" marks an empty name
	 * slot.
	 */
	private int[][] highScoreValues = new int[3][5];
	private String[][] highScoreNames = new String[3][5];
	private long[] bestTimeMs = new long[3];
	private long[] longestBallLife = new long[3];
	private int[] bestBallScore = new int[3];
	private long[] bestBonus = new long[3];
	private int[] bestBonusTotal = new int[3];
	private int[] bestChain = new int[3];
	private long[] fastestTime = new long[3];
	private int[] fewestDeaths = new int[3];
	private int[] bestStreak = new int[3];
	public int languageCode = -1;
	private Image splashImage;
	private Image titleImage;
	private boolean timerPaused = false;
	public static int recordBase = 100;
	private static boolean dataLoaded = false;
	private boolean firstRun = true;
	public byte pauseMode = 0;
	public static int rowHeight = 18;
	/**
	 * Table 0 starts unlocked and the other two locked; stored in the settings record.
	 */
	public boolean[] lockedTables = {false, true, true};
	public boolean[] unlockableTables = {true, true, false};
	public final int[] unlockScores = {0, 20000000, 30000000};
	public static boolean cheatsEnabled = false;
	public static String description = null;
	public boolean flipperVariant;
	public Menu music;
	public static int targetFps = 60;
	public static int frameMillis = 1000 / targetFps;
	public static long lastUpdateTime;
	public static long elapsedSinceUpdate;
	public static long splashStartTime;
	public static long titleStartTime;
	private static int frameTimer;
	private static boolean skipFrame;
	private int idleCounter;
	public int scrollX;
	public int scrollY;
	private byte[] keyCodeMap = new byte[]{16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 8, 6, 1, 2, 5, 3, 10, 27, 29, 4, 32, 33, 30, 31, 34, 6, 15};
	public int[] keyHoldTicks = new int[2];
	public int[] keyRepeatTicks = new int[2];
	/**
	 * Keys are pushed at ++head and popped from head, so the most recent key pops first; a head of
	 * -1 means empty.
	 */
	public int[] keyPressQueue = new int[500];
	public int[] keyReleaseQueue = new int[500];
	public int keyPressHead = -1;
	public int keyReleaseHead = -1;
	public int nextPressedKey;
	public int nextReleasedKey;
	public boolean inputDisabled = false;
	public static boolean debugMode = false;
	public char SPACE;
	private static int[] keyCodes = new int['x'];
	public boolean languagePending = true;

	public int getMusicMode() {
		return this.musicMode;
	}

	/**
	 * Volume is mode * 25, so mode 1 gives 25 and mode 0 gives 0; playback is started or stopped
	 * only while pauseMode is 0.
	 */
	public void setMusicMode(int mode) {
		this.musicMode = (byte) mode;
		this.music.setVolume(0, mode * 25);
		if (this.pauseMode == 0) {
			if (mode == 1) {
				playMusic();
			} else {
				this.music.stop(0);
			}
		}

	}

	public void setPauseMode(int mode) {
		this.pauseMode = (byte) mode;
		if (this.pauseMode == 0) {
			playMusic();
		} else {
			stopMusic();
		}

	}

	/**
	 * Plays nothing while paused or when musicMode is 0; gameplay state 12 passes 0 as the second
	 * argument and every other state passes 1.
	 */
	public void playMusic() {
		this.music.setActive(true);
		if (this.pauseMode == 0) {
			if (this.screenState == 12) {
				if (this.musicMode != 0) {
					this.music.play(0, 0);
				}
			} else if (this.musicMode != 0) {
				this.music.play(0, 1);
			}
		}

	}

	public void stopMusic() {
		this.music.stop(0);
	}

	public void vibrate(int durationMs) {
		if (this.vibrationEnabled && canVibrate()) {
			startVibration(durationMs);
		}

	}

	public long getBestTimeMs(int mode) {
		return this.bestTimeMs[mode];
	}

	public long getLongestBallLife(int mode) {
		return this.longestBallLife[mode];
	}

	public int getBestBallScore(int mode) {
		return this.bestBallScore[mode];
	}

	public int getBestBonusTotal(int mode) {
		return this.bestBonusTotal[mode];
	}

	public long getFastestTime(int mode) {
		return this.fastestTime[mode];
	}

	public int getFewestDeaths(int mode) {
		return this.fewestDeaths[mode];
	}

	/**
	 * Merges the current playfield's figures into this mode's records and does nothing when there
	 * is no playfield. Most fields keep the larger value. fastestTime and fewestDeaths keep the
	 * smaller non-zero value and treat 0 as unset: with 0 stored, 45000 is taken, and a later
	 * 50000 leaves 45000.
	 */
	public void updateBestStats(int mode) {
		RaceScene scene = getPlayfield();
		if (scene == null) {
			return;
		}

		long waitTime = scene.getLongestGameTime();
		if (waitTime > this.bestTimeMs[mode]) {
			this.bestTimeMs[mode] = waitTime;
		}

		long ballLife = scene.getLongestBallLife();
		if (ballLife > this.longestBallLife[mode]) {
			this.longestBallLife[mode] = ballLife;
		}

		long ballScore = scene.getBestBallScore();
		if (ballScore > this.bestBallScore[mode]) {
			this.bestBallScore[mode] = (int) ballScore;
		}

		long multiTime = scene.getMaxMultiTime();
		if (multiTime > this.bestBonus[mode]) {
			this.bestBonus[mode] = multiTime;
		}

		long bonusTotal = scene.getBonusTotal();
		if (bonusTotal > this.bestBonusTotal[mode]) {
			this.bestBonusTotal[mode] = (int) bonusTotal;
		}

		long bonusPoints = scene.getBonusPoints();
		if (bonusPoints > this.bestChain[mode]) {
			this.bestChain[mode] = (int) bonusPoints;
		}

		long timeBonus = scene.getTimeBonus();
		if (timeBonus != 0L && (timeBonus < this.fastestTime[mode] || this.fastestTime[mode] == 0L)) {
			this.fastestTime[mode] = timeBonus;
		}

		long extraCount = scene.getExtraCount();
		if (extraCount != 0L && (extraCount < this.fewestDeaths[mode] || this.fewestDeaths[mode] == 0)) {
			this.fewestDeaths[mode] = (int) extraCount;
		}

		long rank = scene.getRank();
		if (rank > this.bestStreak[mode]) {
			this.bestStreak[mode] = (int) rank;
		}

	}

	/**
	 * Reads a 52-byte record in saveStats' layout; a missing record is written from the current
	 * in-memory values. Both paths end by saving, which also merges the live playfield's figures.
	 */
	public void loadStats(int mode) {
		int offset = 0;
		byte[] data = readRecord(recordBase + mode);
		if (data == null) {
			saveStats(mode);
			return;
		}

		this.bestTimeMs[mode] = SystemClock.readLong(data, offset);
		offset += 8;
		this.longestBallLife[mode] = SystemClock.readLong(data, offset);
		offset += 8;
		this.bestBonus[mode] = SystemClock.readLong(data, offset);
		offset += 8;
		this.fastestTime[mode] = SystemClock.readLong(data, offset);
		offset += 8;
		this.bestBallScore[mode] = SystemClock.readInt(data, offset);
		offset += 4;
		this.bestBonusTotal[mode] = SystemClock.readInt(data, offset);
		offset += 4;
		this.bestChain[mode] = SystemClock.readInt(data, offset);
		offset += 4;
		this.fewestDeaths[mode] = SystemClock.readInt(data, offset);
		offset += 4;
		this.bestStreak[mode] = SystemClock.readInt(data, offset);
		saveStats(mode);
	}

	/**
	 * updateBestStats runs first, so the written record includes the current playfield's results.
	 * The four longs take 8 bytes each at offsets 0, 8, 16 and 24, and the five ints take 4 bytes
	 * each from 32 to 48, for 4*8 + 5*4 = 52 bytes.
	 */
	public void saveStats(int mode) {
		updateBestStats(mode);
		// record layout: four longs followed by five ints
		byte[] sd = new byte[52];
		byte[] tmp = new byte[8];
		int offset = 0;

		SystemClock.writeLong(bestTimeMs[mode], tmp, 0);
		SystemClock.writeBytes(tmp, sd, offset);
		offset += 8;
		SystemClock.writeLong(longestBallLife[mode], tmp, 0);
		SystemClock.writeBytes(tmp, sd, offset);
		offset += 8;
		SystemClock.writeLong(bestBonus[mode], tmp, 0);
		SystemClock.writeBytes(tmp, sd, offset);
		offset += 8;
		SystemClock.writeLong(fastestTime[mode], tmp, 0);
		SystemClock.writeBytes(tmp, sd, offset);
		offset += 8;
		tmp = new byte[4];
		SystemClock.writeInt(bestBallScore[mode], tmp, 0);
		SystemClock.writeBytes(tmp, sd, offset);
		offset += 4;
		SystemClock.writeInt(bestBonusTotal[mode], tmp, 0);
		SystemClock.writeBytes(tmp, sd, offset);
		offset += 4;
		SystemClock.writeInt(bestChain[mode], tmp, 0);
		SystemClock.writeBytes(tmp, sd, offset);
		offset += 4;
		SystemClock.writeInt(fewestDeaths[mode], tmp, 0);
		SystemClock.writeBytes(tmp, sd, offset);
		offset += 4;
		SystemClock.writeInt(bestStreak[mode], tmp, 0);
		SystemClock.writeBytes(tmp, sd, offset);
		offset += 4;
		writeRecord(recordBase + mode, sd);
	}

	/**
	 * Inserts into the descending list of five. A score of 0 is ignored, and a score not above the
	 * lowest entry is dropped. A tie goes below the existing entry because the test is strict:
	 * with {900,500,300,0,0}, 500 lands at index 2, giving {900,500,500,300,0}.
	 */
	public void addHighScore(String name, int score, int mode) {
		if (score == 0) {
			return;
		}
		int idx;
		for (idx = 0; idx < 5; idx++) {
			if (highScoreValues[mode][idx] < score) {
				shiftScoresDown(idx, mode);
				highScoreValues[mode][idx] = score;
				highScoreNames[mode][idx] = name;
				break;
			}
		}

	}

	/**
	 * Moves entries idx through 3 down one slot, starting from the bottom so that nothing is
	 * overwritten before it is copied; the entry at index 4 is discarded.
	 */
	public void shiftScoresDown(int idx, int mode) {
		for (int i = 3; i >= idx; --i) {
			highScoreValues[mode][i + 1] = highScoreValues[mode][i];
		}

		for (int i = 3; i >= idx; --i) {
			highScoreNames[mode][i + 1] = highScoreNames[mode][i];
		}

	}

	public String getHighScoreName(int idx, int mode) {
		return this.highScoreNames[mode][idx];
	}

	public String getHighScoreText(int idx, int mode) {
		return SystemClock.formatNumber(this.highScoreValues[mode][idx]);
	}

	public int getHighScore(int idx, int mode) {
		return this.highScoreValues[mode][idx];
	}

	public String getEntryName(int index, int mode) {
		return this.highScoreNames[mode][index];
	}

	/**
	 * Translates device key codes, including the standard digit, star and pound keys, into the
	 * game's internal codes; any other key maps to 28.
	 */
	public byte mapKeyCode(int keyCode) {
		switch (keyCode) {
			case 1:
				return 18;
			case 6:
				return 24;
			case 8:
				return 4;
			case KEY_POUND:
				return 3;
			case KEY_STAR:
				return 10;
			case KEY_NUM0:
				return 16;
			case KEY_NUM1:
				return 17;
			case KEY_NUM2:
				return 18;
			case KEY_NUM3:
				return 19;
			case KEY_NUM4:
				return 20;
			case KEY_NUM5:
				return 21;
			case KEY_NUM6:
				return 22;
			case KEY_NUM7:
				return 23;
			case KEY_NUM8:
				return 24;
			case KEY_NUM9:
				return 25;
			case 111:
				return 29;
			case 113:
				return 27;
			default:
				return 28;
		}
	}

	public void keyPressed(int keyCode) {
		this.keyPressQueue[++this.keyPressHead] = this.mapKeyCode(keyCode);
	}

	public void keyReleased(int keyCode) {
		this.keyReleaseQueue[++this.keyReleaseHead] = this.mapKeyCode(keyCode);
	}

	/**
	 * Writes the names and scores for one mode to record 20 plus the mode. The first pass sizes
	 * the buffer from the name bytes of each entry before the first "UNKNOWN", plus one byte for
	 * the zero terminator when there is one. The 25 covers five length bytes and five 4-byte
	 * scores. For example, names of 3 and 5 bytes followed by UNKNOWN give 25 + 9 = 34 bytes.
	 */
	public void saveNames(int mode) {
		int namesLength = 0;

		for (int i = 0; i < 5; ++i) {
			if (this.highScoreNames[mode][i].equals("UNKNOWN")) {
				namesLength = namesLength + 1;
				break;
			}

			namesLength += this.highScoreNames[mode][i].getBytes().length;
		}

		// each entry: name length byte, name bytes, 4-byte score; a zero length ends the list
		byte[] data = new byte[25 + namesLength];
		int offset = 0;

		for (int i = 0; i < 5; ++i) {
			// Names are encoded with the platform default charset, which is the one the String
			// constructor in loadNames decodes with.
			byte[] nameBytes = this.highScoreNames[mode][i].getBytes();
			int length = nameBytes.length;
			if (this.highScoreNames[mode][i].equals("UNKNOWN")) {
				data[offset] = 0;
				break;
			}

			data[offset] = (byte) length;
			++offset;
			SystemClock.writeBytes(nameBytes, data, offset);
			offset += length;
			SystemClock.writeInt(this.highScoreValues[mode][i], data, offset);
			offset += 4;
		}

		writeRecord(20 + mode, data);
	}

	/**
	 * A missing record sets every name to "UNKNOWN" and writes a fresh record. Otherwise entries
	 * are read until a zero length byte, the remaining names become "UNKNOWN", and the table is
	 * written back in every case.
	 */
	public void loadNames(int mode) {
		int index = 0;
		byte[] data = readRecord(20 + mode);
		if (data == null) {
			for (index = 0; index < 5; this.highScoreNames[mode][index++] = "UNKNOWN") {
			}

			saveNames(mode);
		} else {
			int offset = 0;

			for (int entry = 0; entry < 5; ++entry) {
				byte length = data[offset];
				if (length == 0) {
					for (int rest = entry; rest < 5; this.highScoreNames[mode][rest++] = "UNKNOWN") {
					}

					saveNames(mode);
					return;
				}

				++offset;
				this.highScoreNames[mode][entry] = new String(data, offset, length);
				offset += length;
				this.highScoreValues[mode][entry] = SystemClock.readInt(data, offset);
				offset += 4;
			}

			saveNames(mode);
		}
	}

	public void setVibrationEnabled(boolean vibrationEnabled) {
		this.vibrationEnabled = vibrationEnabled;
	}

	public boolean isVibrationEnabled() {
		return this.vibrationEnabled;
	}

	public RaceScene getPlayfield() {
		return this.playfield;
	}

	/**
	 * Settings record 1, 11 bytes: vibration, musicMode, pauseMode, three table lock flags,
	 * languagePending, then a 4-byte language code.
	 */
	public void saveState() {
		byte[] data = new byte[11];
		int offset = 0;
		data[offset] = (byte) (this.vibrationEnabled ? 1 : 0);
		++offset;
		data[offset] = this.musicMode;
		++offset;
		data[offset] = this.pauseMode;
		++offset;

		for (int i = 0; i < 3; ++i) {
			data[offset++] = (byte) (this.lockedTables[i] ? 1 : 0);
		}

		data[offset++] = (byte) (this.languagePending ? 1 : 0);
		SystemClock.writeInt(this.languageCode, data, offset);
		writeRecord(1, data);
	}

	public void loadState() {
		byte[] data = readRecord(1);
		int offset = 0;
		if (data == null) {
			this.resetState();
			// Without a record, the defaults apply and languageCode ends up -1, overriding the 0
			// set by resetState.
			this.languageCode = -1;

		} else {
			this.vibrationEnabled = data[offset] == 1;
			++offset;
			this.musicMode = data[offset];
			++offset;
			// The stored pause byte is skipped, so play always starts unpaused after loading.
			this.pauseMode = 0;
			++offset;

			for (int i = 0; i < 3; ++i) {
				this.lockedTables[i] = data[offset++] == 1;
			}

			this.languagePending = data[offset++] == 1;
			this.languageCode = SystemClock.readInt(data, offset);
			this.setLanguage(this.languageCode);
		}
	}

	public void resetState() {
		this.vibrationEnabled = false;
		this.resetFlag = 0;
		this.musicMode = 0;
		this.pauseMode = 0;
		this.languageCode = 0;
		lockedTables[0] = false;
		lockedTables[1] = true;
		lockedTables[2] = true;

	}

	/**
	 * Restores the initial unlocks, zeroes every statistic and score, and sets every name to
	 * "UNKNOWN". It then rewrites the stats and name records of all three modes and the settings
	 * record.
	 */
	public void resetAllStats() {
		int row = 0;
		this.lockedTables[0] = false;
		this.lockedTables[1] = true;
		this.lockedTables[2] = true;

		int i;
		for (i = 0; i < this.bestTimeMs.length; this.bestTimeMs[i++] = 0L) {
		}

		for (i = 0; i < this.longestBallLife.length; this.longestBallLife[i++] = 0L) {
		}

		for (i = 0; i < this.bestBallScore.length; this.bestBallScore[i++] = 0) {
		}

		for (i = 0; i < this.bestBonus.length; this.bestBonus[i++] = 0L) {
		}

		for (i = 0; i < this.bestBonusTotal.length; this.bestBonusTotal[i++] = 0) {
		}

		for (i = 0; i < this.bestChain.length; this.bestChain[i++] = 0) {
		}

		for (i = 0; i < this.fastestTime.length; this.fastestTime[i++] = 0L) {
		}

		for (i = 0; i < this.fewestDeaths.length; this.fewestDeaths[i++] = 0) {
		}

		for (i = 0; i < this.bestStreak.length; this.bestStreak[i++] = 0) {
		}

		for (i = 0; i < this.highScoreValues[0].length; ++i) {
			for (row = 0; row < this.highScoreValues.length; ++row) {
				this.highScoreValues[row][i] = 0;
			}
		}

		for (i = 0; i < this.highScoreNames[0].length; ++i) {
			for (row = 0; row < this.highScoreNames.length; ++row) {
				this.highScoreNames[row][i] = "UNKNOWN";
			}
		}

		for (i = 0; i < 3; ++i) {
			instance.saveStats(i);
			instance.saveNames(i);
		}

		this.saveState();
	}

	/**
	 * flipperVariant is chosen from the MIDlet-Name property and changes the title background
	 * colour; the object also publishes itself through the static instance and midlet fields.
	 */
	public PacmanGame(PacmanMIDlet midlet) {
		super(midlet);
		this.flipperVariant = false;
		this.music = null;
		this.SPACE = 32;
		this.languagePending = true;
		description = midlet.getAppProperty("MIDlet-Description");
		if (midlet.getAppProperty("MIDlet-Name").equals("PAC-MAN Flipper")) {
			this.flipperVariant = true;
		}

		PacmanGame.midlet = midlet;
		instance = this;
	}

	public Menu getMusic() {
		return this.music;
	}

	/**
	 * Called from the first entry to state 23, after loadState has restored musicMode.
	 */
	public void setupMenu() {
		this.music.setVolume(0, this.musicMode * 25);
		this.music.addMusic(0, 12288, -1, 0);
		this.music.addMusic(1, 12289, -1, 0);
	}

	/**
	 * Event 0 starts in the EN language code, enables cheats when the CHEATS property exists and
	 * shows the splash. Event 1 pauses the playfield when in play and stops the logic timer. Event
	 * 2 sets frameTimer to a full period so the next updateGame produces a frame, and resets
	 * lastTickTime so the paused time is not counted. Event 5 restarts music only once a language
	 * is chosen and outside the listed menu states. Every event then reaches the superclass.
	 */
	public void handleEvent(int event) {
		switch (event) {
			case 0:
				this.setLanguage(13317);
				if (midlet.getAppProperty("CHEATS") != null) {
					cheatsEnabled = true;
				}

				this.setScreenState(10);
				lastTickTime = System.currentTimeMillis();
				break;

			case 1:
				if (this.screenState == 12) {
					this.playfield.pauseGame();
				}

				this.timerPaused = true;
				break;

			case 2:
				frameTimer = framePeriod;
				lastTickTime = System.currentTimeMillis();
				skipFrame = false;
				this.timerPaused = false;
				this.needsClip = true;
				break;

			case 5:
				if (this.pacman != null && !this.languagePending && this.pacman.menuKind != 1 && this.pacman.screenState != 5 && this.pacman.screenState != 7 && this.pacman.screenState != 6 && this.screenState != 23) {
					this.playMusic();
				}
		}

		super.handleEvent(event);
	}

	/**
	 * Adds real elapsed time to frameTimer and marks a frame due once it reaches framePeriod. A
	 * backlog of more than one period is dropped instead of replayed: with a period of 25 and 60
	 * ms elapsed, 60 - 25 = 35 exceeds 25, so the timer becomes 0.
	 */
	public void updateGame() {
		frameTimer = (int) (frameTimer + (System.currentTimeMillis() - lastTickTime));
		lastTickTime = System.currentTimeMillis();
		if (frameTimer < framePeriod) {
			skipFrame = true;
		} else {
			skipFrame = false;
			frameTimer = (short) (frameTimer - framePeriod);
			if (frameTimer > framePeriod) {
				frameTimer = 0;
			}

			frameIndex = ++frameIndex & 3;
			frameDelta = (int) (System.currentTimeMillis() - lastFrameTime);
			lastFrameTime = System.currentTimeMillis();
			this.fpsAccumulator += frameDelta;
			if (frameIndex == 0) {
				fps = this.fpsAccumulator >> 2;
				this.fpsAccumulator = 0;
			}

			// lastFrameCount becomes the number of due frames counted in the last window of just
			// over one second.
			if (System.currentTimeMillis() - this.fpsWindowStart > 1000L) {
				this.lastFrameCount = this.frameCount;
				this.frameCount = 0;
				this.fpsWindowStart = System.currentTimeMillis();
			} else {
				++this.frameCount;
			}

			if (!this.timerPaused) {
				elapsedSinceUpdate = System.currentTimeMillis() - lastUpdateTime;
				// Logic runs at most once per frameMillis (1000 / 60 = 16 ms) and takes at most
				// one pressed and one released key per run, so extra queued keys wait for later
				// runs.
				if (elapsedSinceUpdate > frameMillis) {
					this.nextPressedKey = instance.popPressedKey();
					this.nextReleasedKey = instance.popReleasedKey();
					switch (this.screenState) {
						case 0:
							this.pacman.handleTick();
							break;
						case 10:
							if (lastUpdateTime - splashStartTime > 2000L) {
								this.setScreenState(11);
							}
							break;
						case 11:
							if (lastUpdateTime - titleStartTime > 2000L) {
								this.setScreenState(23);
							}

							break;
						case 12:
							this.playfield.updateTick();
							break;
						case 23:
							if (!this.pacman.updateState(0, -1)) {
								this.pacman.loadStep = 0;
								this.setScreenState(0);
							}
							break;
						case 24:
							// advanceLoading is called only after the menu's updateState returns
							// false, and play starts once both return false.
							if (!this.pacman.updateState(1, this.pacman.selectedTable) && !this.playfield.advanceLoading()) {
								this.pacman.loadStep = 0;
								this.playfield.stage = 0;
								this.setScreenState(12);
							}
					}

					lastUpdateTime = SystemClock.currentTimeMillis();
				}

			}
		}
	}

	public int popPressedKey() {
		return this.keyPressHead >= 0 ? this.keyPressQueue[this.keyPressHead--] : -1;
	}

	public int popReleasedKey() {
		return this.keyReleaseHead >= 0 ? this.keyReleaseQueue[this.keyReleaseHead--] : -1;
	}

	public void paintOverlay(Graphics g) {
	}

	public void paintScreen(Graphics g) {
		// Resets the clip to the full 240x260 area once after a resume event.
		if (this.needsClip) {
			g.setClip(0, 0, 240, 260);
			this.needsClip = false;
		}

		if (this.suspended) {
			;
		} else {
			if (!skipFrame) {
				switch (this.screenState) {
					case 0:
						this.pacman.paint(g);
						break;
					case 10:
						g.setColor(16777215);
						g.fillRect(0, 0, 240, 260);
						g.drawImage(this.splashImage, (240 - this.splashImage.getWidth()) / 2, (260 - this.splashImage.getHeight()) / 2, 0);
						break;
					case 11:
						if (this.flipperVariant) {
							g.setColor(247, 140, 0);
						} else {
							g.setColor(255, 255, 255);
						}

						g.fillRect(0, 0, 240, 260);
						g.drawImage(this.titleImage, (240 - this.titleImage.getWidth()) / 2, (260 - this.titleImage.getHeight()) / 2, 0);
						break;
					case 12:
						this.playfield.paintOverlay(g);
						this.paintOverlay(g);
						break;
					case 23:
						if (this.titleImage != null) {
							if (this.flipperVariant) {
								g.setColor(247, 140, 0);
							} else {
								g.setColor(255, 255, 255);
							}

							g.fillRect(0, 0, 240, 260);
							g.drawImage(this.titleImage, (240 - this.titleImage.getWidth()) / 2, (260 - this.titleImage.getHeight()) / 2, 0);
						}

						// Menu loading has five steps and table loading eight; for example,
						// loadStep 3 gives 60 percent and stage 2 gives 25.
						this.drawProgressBar(g, this.pacman.loadStep * 100 / 5);
						break;
					case 24:
						this.drawProgressBar(g, this.playfield.stage * 100 / 8);
				}
			}

		}
	}

	/**
	 * The first call opens menu page 7; later calls stop and replay the music.
	 */
	public void restartIfNeeded() {
		if (!this.firstRun) {
			this.music.stop(0);
			this.playMusic();
		}

		if (this.firstRun) {
			this.pacman.setScreenState(7);
			this.firstRun = false;
		}

	}

	/**
	 * Stores the state and then does that state's entry work; only states 0, 10, 11, 12, 23 and 24
	 * have any.
	 */
	public void setScreenState(int state) {
		this.screenState = state;
		switch (this.screenState) {
			case 0:
				// Splash, title and loading sprites are released when the menu opens; a pending
				// language choice shows menu page 6 instead of restarting the music.
				this.splashImage = null;
				this.titleImage = null;
				this.sprites = null;
				framePeriod = 25;
				this.pacman.initScreen(0);
				if (this.languagePending) {
					this.pacman.setPage(6);
				} else {
					this.restartIfNeeded();
				}
				break;
			case 10:
				// music stays null until this state is entered, and every music call depends on
				// it.
				this.music = new Menu(this, 2);
				splashStartTime = SystemClock.currentTimeMillis();

				try {
					// A load failure is ignored and leaves the image null.
					this.splashImage = Image.createImage("/namco.png");
				} catch (Exception e) {
				}
				break;
			case 11:
				titleStartTime = SystemClock.currentTimeMillis();

				try {
					this.titleImage = Image.createImage("/splash.png");
				} catch (Exception e) {
				}
				break;
			case 12:
				this.playMusic();
				this.sprites = null;
				framePeriod = 38;
				break;
			case 23:
				int i;
				// Saved data is read only on the first entry; later entries skip it.
				if (!dataLoaded) {
					dataLoaded = true;
					loadState();

					for (i = 0; i < 3; ++i) {
						this.loadStats(i);
						this.loadNames(i);
					}

					this.setupMenu();
				}

				// Leaving play frees the table's resources and drops the playfield, so state 24
				// builds a new one.
				if (this.playfield != null) {
					this.playfield.releaseAll(this.pacman.selectedTable);
					this.playfield = null;
					MenuScreen.resetPanels(1);
				}

				if (this.pacman == null) {
					this.pacman = new MenuScreen(this);
				}

				// The progress bar drawn in states 23 and 24 uses these sprites.
				this.loadSprites();
				instance.loadAnimation(17408);
				break;
			case 24:
				this.stopMusic();
				MenuScreen.resetPanels(0);
				if (this.playfield == null) {
					this.playfield = new RaceScene(this, this.pacman.selectedTable, this.pacman);
				}

				this.loadSprites();
		}

	}

	/**
	 * Picks one of four font sprite sets from MenuScreen, falling back to the last set for unknown
	 * values, and installs it with setFont.
	 */
	public void applySpriteSet(PacmanGame game, int set) {
		Sprite[] selected;
		switch (set) {
			case 0:
				selected = MenuScreen.splashSprites;
				break;
			case 1:
				selected = MenuScreen.splashSprites2;
				break;
			case 2:
				selected = MenuScreen.iconSprites;
				break;
			case 3:
				selected = MenuScreen.iconSprites2;
				break;
			default:
				selected = MenuScreen.iconSprites2;
		}

		game.setFont(selected);
	}

	public void loadSprites() {
		// Sprite 0 is drawn as the progress bar, and its height also sets lineHeight.
		this.sprites = ResourceLoader.loadSprites(19456);
		this.lineHeight = this.sprites[0].getHeight(0);
	}

	/**
	 * Fills a frame 3 px larger than the sprite on each side, centred horizontally, then clips the
	 * sprite to a width proportional to progress. "240 - barWidth >> 1" means (240 - barWidth) /
	 * 2, because shift binds more loosely than minus. With a sprite width of 100 the frame is 106
	 * wide, and progress 60 gives a clip width of 63.
	 */
	public void drawProgressBar(Graphics g, int progress) {
		int border = 3;
		int barWidth = this.sprites[0].width + (border << 1);
		int barHeight = this.sprites[0].height + (border << 1);
		g.setColor(3552822);
		// The bar sits at y 230 when a title image is shown and at 202 when there is none.
		int yPos = this.titleImage != null ? 230 : 202;
		g.fillRect(240 - barWidth >> 1, yPos, barWidth, barHeight);
		g.setClip(240 - barWidth >> 1, 0, (this.sprites[0].width + (border << 1)) * progress / 100, 260);
		this.sprites[0].draw(g, 240 - barWidth >> 1, yPos, 0);
	}

	/**
	 * Maps the language resource codes to two-letter codes; unset (-1) or unknown codes fall back
	 * to "EN".
	 */
	public String getLanguageCode() {
		String code = "";
		switch (this.languageCode) {
			case 13317:
				code = "EN";
				break;
			case 13318:
				code = "FR";
				break;
			case 13319:
				code = "DE";
				break;
			case 13320:
				code = "IT";
				break;
			case 13321:
				code = "ES";
				break;
			default:
				code = "EN";
		}

		return code;
	}

}
