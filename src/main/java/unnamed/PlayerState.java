package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class PlayerState {
	public static Sprite[] ballSprites;
	public int posX;
	public int posY;
	public int vx;
	public int vy;
	public int width;
	public int jumpOffset;

	public PlayerState(int kind, PacmanGame game) {
	}

	public void initPhysics() {
	}

	public void updateState() {
	}

	public void setPosition(int x, int y) {
	}

	public void copyPosition(int[] out) {
	}

	public void getPosition(int[] out) {
	}

	public int getX() {
		return 0;
	}

	public int getY() {
		return 0;
	}

	public void move(int dx, int dy) {
	}

	public void setVelocity(int sx, int sy) {
	}

	public void jump() {
	}

	public void applyForce(int fx, int fy, int dtMs) {
	}

	public void applyImpulse(int[] impulse) {
	}

	public void endMove() {
	}

	public void collide(HitZone[] zones, Vector pieces, int dtMs) {
	}

	public void updateMotion() {
	}

	public void updateTimer() {
	}

	public boolean isIdle(long ms) {
		return true;
	}

	public void resetFlags() {
	}

	public boolean shouldBounce() {
		return false;
	}

	public void bounce() {
	}

	public void freeze() {
	}

	public void setMode(int mode, boolean held, Route route, HitZone zone) {
	}

	public long getLastTouch() {
		return 0L;
	}

	public int getBonus() {
		return 0;
	}

	public int getDistance() {
		return 0;
	}

	public void addPoints(int points) {
	}

	public void readPosition(int[] out) {
	}

	public void resetMultiplier() {
	}

	public void draw(Graphics graphics, int x, int y, int layer) {
	}
}
