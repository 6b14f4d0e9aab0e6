package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A table element: a chain of segments the ball collides with (solid) or rolls over (not solid).
 * Types: 1 wall, 2 lane gate, 3 ramp entrance (BonusAward), 5 flipper (Ghost), 7 switch or button
 * (Group), 9 light. Coordinates are map pixels.
 */
public class HitZone {
	public static boolean capturePending;
	public static int targetIndex;
	public int type;
	public boolean highlighted;
	public long lastTouch;
	public int limitX;
	// false: the ball passes through and the contact only calls tick
	public boolean solid = true;
	protected int x;
	protected int y;
	// x0, y0, x1, y1, ... in map pixels; a closed shape repeats its first point at the end
	protected short[] shape;
	private Route route = null;
	// the highlight a light showed when last painted
	private boolean shownLit = false;

	// The shape's points are relative to (x, y).
	public HitZone(int id, int type, int x, int y, int[] shape) {
		this.type = type;
		this.x = x;
		this.y = y;
		this.shape = new short[shape.length];
		for (int i = 0; i < shape.length; i++) {
			this.shape[i] = (short)(shape[i] + ((i & 1) == 0 ? x : y));
		}
	}

	// What the ball collides with: nothing for a light or an open gate.
	public short[] getShape() {
		if (this.type == 9 || this.type == 2 && !this.highlighted) {
			return null;
		}
		return this.shape;
	}

	// Called by PlayerState.collide on each step the ball touches the shape.
	public void tick(PlayerState player, int value) {
		this.lastTouch = SystemClock.currentTimeMillis();
	}

	// True while this zone's route carries the player and for 500 ms after it let go.
	public boolean checkPlayer(PlayerState player) {
		return this.route != null && this.route.holds(player, 500L);
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public Route getRoute() {
		return this.route;
	}

	// Puts the ball on this zone's route, starting now.
	public void onHit(PlayerState player) {
		this.route.start(player);
		player.setMode(1, true, this.route, this);
	}

	// True while this zone's route carries the player.
	public boolean checkCollision(PlayerState player) {
		return this.route != null && this.route.holds(player, 0L);
	}

	/**
	 * Once per tick before the balls move. The lane gate opens for a ball inside the lane below it
	 * (a new ball) and arms the capture check that closes it once the ball has left the lane.
	 */
	public void updateBalls(Vector balls) {
		if (this.type != 2) {
			return;
		}
		for (int i = 0; i < balls.size(); i++) {
			PlayerState ball = (PlayerState)balls.elementAt(i);
			if ((ball.posX >> 10) - ball.radius > this.limitX && (ball.posY >> 10) > this.y) {
				this.highlighted = false;
				capturePending = true;
			}
		}
	}

	// Draws the shape with lines at -viewX, -viewY; a light is a filled shape, bright when lit.
	public void paint(Graphics graphics, int viewX, int viewY) {
		if (this.type == 9) {
			// the game-over sweep times its steps from the moment a light changes
			if (this.highlighted != this.shownLit) {
				this.shownLit = this.highlighted;
				this.lastTouch = SystemClock.currentTimeMillis();
			}
			graphics.setColor(this.highlighted ? 0xFFF060 : 0x705820);
			for (int i = 4; i + 1 < this.shape.length; i += 2) {
				graphics.fillTriangle(this.shape[0] - viewX, this.shape[1] - viewY, this.shape[i - 2] - viewX, this.shape[i - 1] - viewY, this.shape[i] - viewX, this.shape[i + 1] - viewY);
			}
			return;
		}

		short[] points = this.getShape();
		if (points == null) {
			return;
		}
		switch (this.type) {
		case 2:
			graphics.setColor(0xFF8030);
			break;
		case 3:
			graphics.setColor(0x40E070);
			break;
		case 7:
			graphics.setColor(this.solid ? 0xF0F0F0 : 0xE060C0);
			break;
		default:
			graphics.setColor(0x90A8FF);
			break;
		}
		for (int i = 2; i + 1 < points.length; i += 2) {
			graphics.drawLine(points[i - 2] - viewX, points[i - 1] - viewY, points[i] - viewX, points[i + 1] - viewY);
		}
	}

	// Back to the state at load: unlit (gate open), untouched, no route.
	public void reset() {
		this.highlighted = false;
		this.lastTouch = 0L;
		this.route = null;
	}
}
