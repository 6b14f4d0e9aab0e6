package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class HitZone {
	public static boolean capturePending;
	public static int targetIndex;
	public int id;
	public int type;
	public boolean highlighted;
	public long lastTouch;
	public int limitX;

	public HitZone(int id, int type, int x, int y, int[] shape) {
		this.id = id;
		this.type = type;
	}

	public short[] getShape() {
		return null;
	}

	public void tick(PlayerState player, int value) {
	}

	public boolean checkPlayer(PlayerState player) {
		return false;
	}

	public void setRoute(Route route) {
	}

	public Route getRoute() {
		return null;
	}

	public void onHit(PlayerState player) {
	}

	public boolean checkCollision(PlayerState player) {
		return false;
	}

	public void updatePieces(Vector pieces) {
	}

	public void paint(Graphics graphics, int viewX, int viewY) {
	}

	public void reset() {
	}
}
