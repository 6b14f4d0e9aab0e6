package unnamed;

import com.gamelion.framework.PacmanMIDlet;

import javax.microedition.lcdui.Graphics;

public abstract class GameCanvas extends javax.microedition.lcdui.game.GameCanvas {
	public static Sprite[] tempSprites;
	public static int tempCount;

	public GameCanvas(PacmanMIDlet midlet) {
		super(false);
	}

	public abstract void updateGame();

	public abstract void paintScreen(Graphics g);

	public void handleEvent(int event) {
	}

	public byte[] readRecord(int id) {
		return null;
	}

	public void writeRecord(int id, byte[] data) {
	}

	public void clearRecord(int id) {
	}

	public void setLanguage(int langId) {
	}

	public String getText(int id) {
		return "";
	}

	public static String toText(byte[] data) {
		return "";
	}

	public void setSprites(Sprite[] glyphs) {
	}

	public void drawText(Graphics g, String s, int x, int y, int anchor) {
	}

	public void drawChar(Graphics g, char c, int x, int y, int anchor) {
	}

	public int stringWidth(String s) {
		return 0;
	}

	public int charWidth(char c) {
		return 0;
	}

	public int charsWidth(char[] chars, int offset, int length) {
		return 0;
	}

	public int getFontHeight() {
		return 0;
	}

	public int getBaselineOffset() {
		return 0;
	}

	public void loadAnimation(int bankId) {
	}

	public void setFrame(int handle, int bankId, int animIndex) {
	}

	public void setFrame(int handle, int frame) {
	}

	public boolean isReady(int handle, int dtMs) {
		return false;
	}

	public int getTick() {
		return 0;
	}

	public void drawFrame(Graphics g, Sprite[] sprites, int handle, int x, int y, int flags) {
	}

	public void drawFrameAt(Graphics g, Sprite[] sprites, int bankId, int index, int x, int y, int flags) {
	}

	public void measureFrame(Sprite[] sprites, int handle, int x, int y, int flags, int[] out) {
	}

	public int collectEntries(short[] out, int handle, int flags) {
		return 0;
	}

	public void setLayerVisible(int bankId, boolean resident) {
	}

	public void clearResources() {
	}

	public void setSoundOn(boolean on) {
	}

	public boolean isPaused() {
		return false;
	}

	public void handleKey(int durationMs) {
	}

	public void fillButton(int x, int y, int w, int h, byte gameKey) {
	}

	public void stopAll() {
	}
}
