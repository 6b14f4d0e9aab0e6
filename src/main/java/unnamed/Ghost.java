package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A flipper: a rounded bar from its pivot (x, y) to its tip. The shape {0, 0, dx, dy} gives the tip
 * at rest; a tip right of the pivot makes a left flipper. Active, it swings up by SWING, moving
 * SPEED per ms; a ball it meets while moving gets the bar's surface speed (PlayerState.collide).
 */
public class Ghost extends HitZone {
	// half the bar's thickness, pixels
	public static final int RADIUS = 4;
	// swing from rest to up (radians, about 57 degrees) and turn speed (radians per ms)
	private static final double SWING = 1.0;
	private static final double SPEED = 0.016;
	private int restX;
	private int restY;
	// -1: swings up anticlockwise on screen (left flipper), 1: clockwise (right flipper)
	private int direction;
	private boolean active = false;
	// swing from rest in radians, and its change per ms during the last tick
	private double angle = 0.0;
	private double omega = 0.0;
	// the bar before the last turn
	private short[] lastShape;

	public Ghost(int id, int x, int y, int[] shape) {
		super(id, 5, x, y, shape);
		this.restX = shape[2] - shape[0];
		this.restY = shape[3] - shape[1];
		this.direction = this.restX > 0 ? -1 : 1;
		this.lastShape = new short[this.shape.length];
		System.arraycopy(this.shape, 0, this.lastShape, 0, this.shape.length);
	}

	public void activate() {
		this.active = true;
	}

	public void deactivate() {
		this.active = false;
	}

	// Down at once, at rest.
	public void resetState() {
		this.active = false;
		this.angle = 0.0;
		this.omega = 0.0;
		this.place();
		System.arraycopy(this.shape, 0, this.lastShape, 0, this.shape.length);
	}

	// Turns toward up (active) or rest by at most SPEED per ms of this tick.
	public void updateBalls(Vector balls) {
		int dt = PacmanGame.frameDelta;
		double last = this.angle;
		double target = this.active ? SWING : 0.0;
		double step = SPEED * dt;
		if (this.angle < target) {
			this.angle = Math.min(target, this.angle + step);
		} else {
			this.angle = Math.max(target, this.angle - step);
		}
		this.omega = dt > 0 ? (this.angle - last) / dt : 0.0;
		System.arraycopy(this.shape, 0, this.lastShape, 0, this.shape.length);
		this.place();
	}

	// The bar as it was before this tick's turn: a ball's side is judged against it.
	public short[] getLastShape() {
		return this.lastShape;
	}

	// Puts the tip of the shape where the swing angle has turned it.
	private void place() {
		double turn = this.direction * this.angle;
		double cos = Math.cos(turn);
		double sin = Math.sin(turn);
		this.shape[2] = (short)(this.x + Math.floor(this.restX * cos - this.restY * sin + 0.5));
		this.shape[3] = (short)(this.y + Math.floor(this.restX * sin + this.restY * cos + 0.5));
	}

	/**
	 * out = the speed of the bar's surface at (px, py) (1/1024 px) in 1/1024 px per step of dtMs:
	 * the turn rate times the distance from the pivot, across the radius.
	 */
	public void getSurfaceVelocity(int px, int py, int dtMs, int[] out) {
		double turn = this.direction * this.omega * dtMs;
		out[0] = (int)(-(py - (this.y << 10)) * turn);
		out[1] = (int)((px - (this.x << 10)) * turn);
	}

	// A filled bar with round ends.
	public void paint(Graphics graphics, int viewX, int viewY) {
		int ax = this.shape[0] - viewX;
		int ay = this.shape[1] - viewY;
		int bx = this.shape[2] - viewX;
		int by = this.shape[3] - viewY;
		double length = Math.sqrt((bx - ax) * (bx - ax) + (by - ay) * (by - ay));
		int nx = (int)Math.floor(-(by - ay) * RADIUS / length + 0.5);
		int ny = (int)Math.floor((bx - ax) * RADIUS / length + 0.5);
		graphics.setColor(0xFFD040);
		graphics.fillTriangle(ax + nx, ay + ny, bx + nx, by + ny, bx - nx, by - ny);
		graphics.fillTriangle(ax + nx, ay + ny, bx - nx, by - ny, ax - nx, ay - ny);
		graphics.fillArc(ax - RADIUS, ay - RADIUS, RADIUS * 2, RADIUS * 2, 0, 360);
		graphics.fillArc(bx - RADIUS, by - RADIUS, RADIUS * 2, RADIUS * 2, 0, 360);
	}
}
