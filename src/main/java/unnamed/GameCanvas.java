package unnamed;

import com.gamelion.framework.PacmanMIDlet;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The framework canvas: the game loop, records, texts, the bitmap font, animation banks, vibration and touch.
 * The game (PacmanGame) paces itself inside updateGame, so the loop only spins and sleeps a little.
 */
public abstract class GameCanvas extends javax.microedition.lcdui.game.GameCanvas {
	/** Font frame i is the glyph of CHARSET.charAt(i). */
	public static final String CHARSET = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~«»↑↓ÀÁÂÄÇÈÉÊËÌÍÎÏÑÒÓÔÖÙÚÛÜßàáâäçèéêëìíîïñòóôöùúûü¡¿";
	public static Sprite[] tempSprites;
	public static int tempCount;
	private static final int LOOP_SLEEP_MS = 5;
	private PacmanMIDlet midlet;
	private boolean started;
	private volatile boolean stopped;
	private String[] texts;
	private Sprite[] font;
	// bank id -> int[anim][frame][]: {ms, sprite, x, y, flags, sprite, x, y, flags, ...}
	private Hashtable banks = new Hashtable();
	// handle -> int[] {bank id, animation index, elapsed ms}
	private Hashtable instances = new Hashtable();
	private Vector residentBanks = new Vector();
	private boolean vibrationOn;
	// game key -> int[] {x, y, w, h}
	private Hashtable buttons = new Hashtable();
	private int pointerKey = -1;

	public GameCanvas(PacmanMIDlet midlet) {
		super(false);
		// the game draws the whole 240x260 screen
		setFullScreenMode(true);
		this.midlet = midlet;
	}

	public abstract void updateGame();

	public abstract void paintScreen(Graphics g);

	/** The game loop: runs from handleEvent(0) until exit (3) or destroyApp (4). */
	private void runLoop() {
		while (!this.stopped) {
			updateGame();
			// an exit in this update has closed the display: nothing more to draw
			if (!this.stopped) {
				paintScreen(getGraphics());
				flushGraphics();
				try {
					Thread.sleep(LOOP_SLEEP_MS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** 0 start, 1 pause, 2 resume, 3 exit, 4 stop the loop (destroyApp), 5 menu music; PacmanGame handles its part first. */
	public void handleEvent(int event) {
		switch (event) {
			case 0:
				this.started = true;
				new Thread() {
					public void run() {
						runLoop();
					}
				}.start();
				break;
			case 1:
				PacmanGame.instance.stopMusic();
				break;
			case 3:
				this.stopped = true;
				this.midlet.notifyDestroyed();
				break;
			case 4:
				this.stopped = true;
				break;
		}
	}

	protected void hideNotify() {
		if (this.started) {
			handleEvent(1);
		}
	}

	protected void showNotify() {
		if (this.started) {
			handleEvent(2);
			handleEvent(5);
		}
	}

	// Records: one record store "r<id>" holding one record per id.

	public byte[] readRecord(int id) {
		try {
			RecordStore store = RecordStore.openRecordStore("r" + id, false);
			try {
				return store.getRecord(1);
			} finally {
				store.closeRecordStore();
			}
		} catch (RecordStoreNotFoundException e) {
			return null;
		} catch (RecordStoreException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void writeRecord(int id, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore("r" + id, true);
			try {
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	public void clearRecord(int id) {
		try {
			RecordStore.deleteRecordStore("r" + id);
		} catch (RecordStoreNotFoundException e) {
			// nothing stored yet
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	// Texts

	/** Loads string table langId (13317..13321); any other id (-1, 0 from a fresh save) means English. */
	public void setLanguage(int langId) {
		if (langId < 13317 || langId > 13321) {
			langId = 13317;
		}

		Vector lines = ResourceLoader.readLines("/res/strings/" + langId + ".txt");
		this.texts = new String[lines.size()];
		lines.copyInto(this.texts);
	}

	public String getText(int id) {
		return this.texts[id];
	}

	public static String toText(byte[] data) {
		try {
			return new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.toString());
		}
	}

	// Bitmap font: frame i of the current font is the glyph of CHARSET.charAt(i).

	public void setFont(Sprite[] glyphs) {
		this.font = glyphs;
	}

	private Sprite glyph(char c) {
		int index = CHARSET.indexOf(c);
		return this.font[index >= 0 ? index : CHARSET.indexOf('?')];
	}

	/** x of the left edge for a text of width w drawn at x with anchor (HCENTER 1, RIGHT 8, else LEFT). */
	private static int leftX(int x, int w, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			return x - (w >> 1);
		}
		if ((anchor & Graphics.RIGHT) != 0) {
			return x - w;
		}
		return x;
	}

	public void drawText(Graphics g, String s, int x, int y, int anchor) {
		x = leftX(x, stringWidth(s), anchor);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			glyph(c).draw(g, x, y, 0);
			x += charWidth(c);
		}
	}

	public void drawChar(Graphics g, char c, int x, int y, int anchor) {
		glyph(c).draw(g, leftX(x, charWidth(c), anchor), y, 0);
	}

	public int stringWidth(String s) {
		int w = 0;
		for (int i = 0; i < s.length(); i++) {
			w += charWidth(s.charAt(i));
		}
		return w;
	}

	/** The glyph width plus 1 px spacing. */
	public int charWidth(char c) {
		return glyph(c).width + 1;
	}

	public int charsWidth(char[] chars, int offset, int length) {
		return stringWidth(new String(chars, offset, length));
	}

	public int getFontHeight() {
		return glyph('A').height;
	}

	/** The baseline below the row top: the glyph height minus the descent (a fifth of it). */
	public int getBaselineOffset() {
		return getFontHeight() - getFontHeight() / 5;
	}

	// Animation banks (/res/anims/<bank>.txt) and instances on arbitrary int handles

	public void loadAnimation(int bankId) {
		Integer key = new Integer(bankId);
		if (this.banks.containsKey(key)) {
			return;
		}

		String path = "/res/anims/" + bankId + ".txt";
		Vector rows = ResourceLoader.readRows(path);
		Vector anims = new Vector();
		Vector frames = null;
		for (int i = 0; i < rows.size(); i++) {
			String[] words = (String[]) rows.elementAt(i);
			if (words[0].equals("anim") && words.length == 1) {
				frames = new Vector();
				anims.addElement(frames);
			} else if (words[0].equals("frame") && words.length % 4 == 2 && frames != null) {
				int[] frame = new int[words.length - 1];
				for (int j = 0; j < frame.length; j++) {
					frame[j] = Integer.parseInt(words[j + 1]);
				}
				frames.addElement(frame);
			} else {
				throw new RuntimeException(path + ": bad line " + i);
			}
		}

		int[][][] bank = new int[anims.size()][][];
		for (int a = 0; a < bank.length; a++) {
			frames = (Vector) anims.elementAt(a);
			bank[a] = new int[frames.size()][];
			frames.copyInto(bank[a]);
		}
		this.banks.put(key, bank);
	}

	/** (Re)starts animation animIndex of bankId on handle at time 0. */
	public void setFrame(int handle, int bankId, int animIndex) {
		loadAnimation(bankId);
		this.instances.put(new Integer(handle), new int[]{bankId, animIndex, 0});
	}

	/** Jumps the handle's animation to the start of frame (clamped to the last frame). */
	public void setFrame(int handle, int frame) {
		int[] instance = (int[]) this.instances.get(new Integer(handle));
		if (instance == null) {
			return;
		}

		int[][] frames = frames(instance);
		int elapsed = 0;
		for (int i = 0; i < frame && i < frames.length - 1; i++) {
			elapsed += frames[i][0];
		}
		instance[2] = elapsed;
	}

	/** Advances the handle by dtMs; true while its animation still runs. */
	public boolean animate(int handle, int dtMs) {
		int[] instance = (int[]) this.instances.get(new Integer(handle));
		if (instance == null) {
			return false;
		}

		int[][] frames = frames(instance);
		int total = 0;
		for (int i = 0; i < frames.length; i++) {
			total += frames[i][0];
		}
		instance[2] += dtMs;
		if (instance[2] >= total) {
			instance[2] = total;
			return false;
		}
		return true;
	}

	public int getTick() {
		return PacmanGame.frameDelta;
	}

	private int[][] frames(int[] instance) {
		return ((int[][][]) this.banks.get(new Integer(instance[0])))[instance[1]];
	}

	/** The handle's current frame, or null (unknown handle, empty animation). */
	private int[] currentFrame(int handle) {
		int[] instance = (int[]) this.instances.get(new Integer(handle));
		if (instance == null) {
			return null;
		}

		int[][] frames = frames(instance);
		int time = instance[2];
		for (int i = 0; i < frames.length - 1; i++) {
			if (time < frames[i][0]) {
				return frames[i];
			}
			time -= frames[i][0];
		}
		return frames.length > 0 ? frames[frames.length - 1] : null;
	}

	/** Part p's offsets in a frame; flags 2 mirrors the frame horizontally, 1 vertically. */
	private static int partX(int[] frame, int p, int flags) {
		return (flags & 2) == 0 ? frame[p + 1] : -frame[p + 1];
	}

	private static int partY(int[] frame, int p, int flags) {
		return (flags & 1) == 0 ? frame[p + 2] : -frame[p + 2];
	}

	private static void drawParts(Graphics g, Sprite[] sprites, int[] frame, int x, int y, int flags) {
		for (int p = 1; frame != null && p < frame.length; p += 4) {
			sprites[frame[p]].draw(g, x + partX(frame, p, flags), y + partY(frame, p, flags), frame[p + 3] ^ flags);
		}
	}

	public void drawFrame(Graphics g, Sprite[] sprites, int handle, int x, int y, int flags) {
		drawParts(g, sprites, currentFrame(handle), x, y, flags);
	}

	/** Draws the first frame of animation index of bankId, with no instance. */
	public void drawFrameAt(Graphics g, Sprite[] sprites, int bankId, int index, int x, int y, int flags) {
		int[][] frames = ((int[][][]) this.banks.get(new Integer(bankId)))[index];
		drawParts(g, sprites, frames.length > 0 ? frames[0] : null, x, y, flags);
	}

	/** out = {left, top, right, bottom} of the current frame's parts drawn at (x, y); {x, y, x, y} if none. */
	public void measureFrame(Sprite[] sprites, int handle, int x, int y, int flags, int[] out) {
		out[0] = out[2] = x;
		out[1] = out[3] = y;
		int[] frame = currentFrame(handle);
		for (int p = 1; frame != null && p < frame.length; p += 4) {
			Sprite sprite = sprites[frame[p]];
			int transform = frame[p + 3] ^ flags;
			int left = x + partX(frame, p, flags) + sprite.getDrawX(transform);
			int top = y + partY(frame, p, flags) + sprite.getDrawY(transform);
			int right = left + sprite.getWidth(transform);
			int bottom = top + sprite.getHeight(transform);
			if (p == 1 || left < out[0]) {
				out[0] = left;
			}
			if (p == 1 || top < out[1]) {
				out[1] = top;
			}
			if (p == 1 || right > out[2]) {
				out[2] = right;
			}
			if (p == 1 || bottom > out[3]) {
				out[3] = bottom;
			}
		}
	}

	/** Writes the current frame's parts as (sprite, x, y, flags) shorts; returns the part count. */
	public int collectEntries(short[] out, int handle, int flags) {
		int[] frame = currentFrame(handle);
		int count = 0;
		for (int p = 1; frame != null && p < frame.length; p += 4) {
			out[count * 4] = (short) frame[p];
			out[count * 4 + 1] = (short) partX(frame, p, flags);
			out[count * 4 + 2] = (short) partY(frame, p, flags);
			out[count * 4 + 3] = (short) (frame[p + 3] ^ flags);
			count++;
		}
		return count;
	}

	/** A resident bank stays loaded, with its instances, through clearResources. */
	public void setResident(int bankId, boolean resident) {
		Integer key = new Integer(bankId);
		this.residentBanks.removeElement(key);
		if (resident) {
			this.residentBanks.addElement(key);
		}
	}

	/** Drops every non-resident bank and every instance on one. */
	public void clearResources() {
		Hashtable keptBanks = new Hashtable();
		for (Enumeration e = this.banks.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			if (this.residentBanks.contains(key)) {
				keptBanks.put(key, this.banks.get(key));
			}
		}
		this.banks = keptBanks;

		Hashtable keptInstances = new Hashtable();
		for (Enumeration e = this.instances.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			int[] instance = (int[]) this.instances.get(key);
			if (this.residentBanks.contains(new Integer(instance[0]))) {
				keptInstances.put(key, instance);
			}
		}
		this.instances = keptInstances;
	}

	// Vibration

	public void setVibrationOn(boolean on) {
		this.vibrationOn = on;
	}

	/** Whether vibration is on and may buzz now (the canvas is shown). */
	public boolean canVibrate() {
		return this.vibrationOn && isShown();
	}

	public void startVibration(int durationMs) {
		Display.getDisplay(this.midlet).vibrate(durationMs);
	}

	// Touch: a press inside a registered rectangle is that game key, pushed like a key press.

	public void addTouchKey(int x, int y, int w, int h, byte gameKey) {
		this.buttons.put(new Integer(gameKey), new int[]{x, y, w, h});
	}

	protected void pointerPressed(int x, int y) {
		for (Enumeration e = this.buttons.keys(); e.hasMoreElements();) {
			Integer key = (Integer) e.nextElement();
			int[] r = (int[]) this.buttons.get(key);
			if (x >= r[0] && y >= r[1] && x < r[0] + r[2] && y < r[1] + r[3]) {
				this.pointerKey = key.intValue();
				PacmanGame.instance.keyPressQueue[++PacmanGame.instance.keyPressHead] = this.pointerKey;
				return;
			}
		}
	}

	protected void pointerReleased(int x, int y) {
		if (this.pointerKey >= 0) {
			PacmanGame.instance.keyReleaseQueue[++PacmanGame.instance.keyReleaseHead] = this.pointerKey;
			this.pointerKey = -1;
		}
	}

	/** Drops pending key presses and releases. */
	public void clearKeys() {
		PacmanGame.instance.keyPressHead = -1;
		PacmanGame.instance.keyReleaseHead = -1;
	}
}
