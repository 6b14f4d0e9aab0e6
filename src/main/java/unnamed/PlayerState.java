package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The ball. Position in 1/1024 px (map pixels << 10), velocity in 1/1024 px per physics step.
 * A step: beginStep (remember the start), applyForce (gravity), endMove (position += velocity),
 * collide (push out of shapes, bounce, call the zones' tick).
 */
public class PlayerState {
	public static Sprite[] ballSprites;
	public int posX;
	public int posY;
	public int vx;
	public int vy;
	// radius in pixels
	public int radius;
	// a vertical move (1/1024 px) still to make, applied by resetFlags: the launch
	public int launchOffset;

	private static final int RADIUS = 5;
	// part of the speed into a wall kept after the bounce, /1024
	private static final int RESTITUTION = 560;
	// a slower approach (1 px per step) stops against the wall instead of bouncing
	private static final int REST_SPEED = 1024;
	// x (pixels) right of which the ball is in the plunger lane
	private static final int LANE_X = 220;
	// a free ball that stays within 2 px this long, off the flippers and the lane, is pushed
	private static final long STUCK_TIME = 4000L;
	private int oldX;
	private int oldY;
	private long spawnTime;
	private long frozenAt;
	private boolean held;
	private Route route;
	private int score;
	private int bonus;
	private boolean pendingReset;
	private int stillX;
	private int stillY;
	private long stillSince;
	private HitZone lastContact;
	private int tickX;
	private int tickY;
	private int roll;
	private int frame;
	private int[] surface = new int[2];
	private boolean[] touched = null;

	public PlayerState(int kind, PacmanGame game) {
		this.radius = RADIUS;
		this.spawnTime = SystemClock.currentTimeMillis();
	}

	// At rest, free, untouched; the spawn time is now.
	public void initPhysics() {
		this.vx = 0;
		this.vy = 0;
		this.launchOffset = 0;
		this.spawnTime = SystemClock.currentTimeMillis();
		this.frozenAt = 0L;
		this.held = false;
		this.route = null;
		this.pendingReset = false;
		this.lastContact = null;
		this.stillSince = this.spawnTime;
	}

	// The start of a step: collide sees where the ball came from.
	public void beginStep() {
		this.oldX = this.posX;
		this.oldY = this.posY;
	}

	public void setPosition(int x, int y) {
		this.posX = x;
		this.posY = y;
		this.oldX = x;
		this.oldY = y;
		this.tickX = x;
		this.tickY = y;
		this.stillX = x;
		this.stillY = y;
	}

	// Fixed-point position.
	public void copyPosition(int[] out) {
		out[0] = this.posX;
		out[1] = this.posY;
	}

	// Pixel position.
	public void getPosition(int[] out) {
		out[0] = this.posX >> 10;
		out[1] = this.posY >> 10;
	}

	public int getX() {
		return this.posX >> 10;
	}

	public int getY() {
		return this.posY >> 10;
	}

	public void move(int dx, int dy) {
		this.posX += dx;
		this.posY += dy;
	}

	// Scales the velocity by sx/1024, sy/1024.
	public void scaleVelocity(int sx, int sy) {
		this.vx = (int)((long)this.vx * sx >> 10);
		this.vy = (int)((long)this.vy * sy >> 10);
	}

	// Stops the ball.
	public void stop() {
		this.vx = 0;
		this.vy = 0;
	}

	// A force (1/1024 px per step per ms) acting for dtMs.
	public void applyForce(int fx, int fy, int dtMs) {
		this.vx += (int)((long)fx * dtMs >> 10);
		this.vy += (int)((long)fy * dtMs >> 10);
	}

	// A nudge of the table: the impulse acts for one frame, like a force.
	public void applyImpulse(int[] impulse) {
		this.applyForce(impulse[0], impulse[1], PacmanGame.frameDelta);
	}

	public void endMove() {
		this.posX += this.vx;
		this.posY += this.vy;
	}

	/**
	 * Solid shapes push the ball out and bounce it (relative to a flipper's moving surface, which
	 * kicks it); shapes that are not solid only register. Each zone touched gets tick(this, 0).
	 * Touching balls swap their speeds along the line between them.
	 */
	public void collide(HitZone[] zones, Vector balls, int dtMs) {
		// a second pass undoes what a push out of one shape did against another (a narrow wedge)
		if (this.touched == null || this.touched.length != zones.length) {
			this.touched = new boolean[zones.length];
		}
		boolean[] touched = this.touched;
		for (int i = 0; i < zones.length; i++) {
			touched[i] = false;
		}
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < zones.length; i++) {
				if (this.collideZone(zones[i], dtMs)) {
					touched[i] = true;
				}
			}
		}
		for (int i = 0; i < zones.length; i++) {
			if (touched[i]) {
				this.lastContact = zones[i];
				zones[i].tick(this, 0);
			}
		}

		for (int i = 0; i < balls.size(); i++) {
			PlayerState other = (PlayerState)balls.elementAt(i);
			long dx = this.posX - other.posX;
			long dy = this.posY - other.posY;
			long reach = (long)(this.radius + other.radius) << 10;
			long distance = (long)Math.sqrt((double)(dx * dx + dy * dy));
			if (other == this || distance == 0L || distance >= reach) {
				continue;
			}
			long nx = dx * 1024L / distance;
			long ny = dy * 1024L / distance;
			long push = reach - distance >> 1;
			this.posX += (int)(nx * push >> 10);
			this.posY += (int)(ny * push >> 10);
			other.posX -= (int)(nx * push >> 10);
			other.posY -= (int)(ny * push >> 10);
			long approach = (this.vx - other.vx) * nx + (this.vy - other.vy) * ny >> 10;
			if (approach < 0L) {
				this.vx -= (int)(approach * nx >> 10);
				this.vy -= (int)(approach * ny >> 10);
				other.vx += (int)(approach * nx >> 10);
				other.vy += (int)(approach * ny >> 10);
			}
		}
	}

	// One zone against the ball; true when they touch.
	private boolean collideZone(HitZone zone, int dtMs) {
		short[] shape = zone.getShape();
		if (shape == null) {
			return false;
		}
		if (!zone.solid) {
			return this.overlaps(shape);
		}
		// a flipper turns at the tick's start: the ball's side is where it was then, seen from
		// the bar as it was before the turn
		boolean flipper = zone instanceof Ghost;
		short[] before = flipper ? ((Ghost)zone).getLastShape() : shape;
		boolean touched = false;
		for (int p = 2; p + 1 < shape.length; p += 2) {
			if (this.hitSegment(zone, shape, before, p - 2, flipper ? this.tickX : this.oldX, flipper ? this.tickY : this.oldY, dtMs)) {
				touched = true;
			}
		}
		// a small closed shape can still catch the ball inside: back to where the step began
		if (touched && shape[0] == shape[shape.length - 2] && shape[1] == shape[shape.length - 1] && this.inside(shape)) {
			this.posX = this.oldX;
			this.posY = this.oldY;
			this.vx = (int)((long)-this.vx * RESTITUTION >> 10);
			this.vy = (int)((long)-this.vy * RESTITUTION >> 10);
		}
		return touched;
	}

	/**
	 * The ball against the segment shape[p..p+3] (pixels), thickened by a flipper's radius. A ball
	 * that went from (fromX, fromY) (seen from the segment as it was in before) through the segment
	 * is put back on that side, so a fast ball or bar cannot pass through.
	 */
	private boolean hitSegment(HitZone zone, short[] shape, short[] before, int p, int fromX, int fromY, int dtMs) {
		boolean flipper = zone instanceof Ghost;
		long reach = (long)(this.radius + (flipper ? Ghost.RADIUS : 0)) << 10;
		this.surface[0] = 0;
		this.surface[1] = 0;
		if (flipper) {
			((Ghost)zone).getSurfaceVelocity(this.posX, this.posY, dtMs, this.surface);
		}
		long x0 = (long)shape[p] << 10;
		long y0 = (long)shape[p + 1] << 10;
		long dx = (long)(shape[p + 2] - shape[p]) << 10;
		long dy = (long)(shape[p + 3] - shape[p + 1]) << 10;
		long length = (long)Math.sqrt((double)(dx * dx + dy * dy));
		long cx = this.posX - x0;
		long cy = this.posY - y0;
		long along = length == 0L ? 0L : (cx * dx + cy * dy) / length;
		long across = length == 0L ? 0L : (cy * dx - cx * dy) / length;
		long bx = (long)(before[p + 2] - before[p]) << 10;
		long by = (long)(before[p + 3] - before[p + 1]) << 10;
		long beforeLength = before == shape ? length : (long)Math.sqrt((double)(bx * bx + by * by));
		long ox = fromX - ((long)before[p] << 10);
		long oy = fromY - ((long)before[p + 1] << 10);
		long oldAcross = beforeLength == 0L ? 0L : (oy * bx - ox * by) / beforeLength;
		long oldAlong = beforeLength == 0L ? 0L : (ox * bx + oy * by) / beforeLength;
		long side = across < 0L ? -1L : 1L;
		boolean through = false;
		if (oldAcross < 0L != across < 0L) {
			// crossed the line: through the segment the ball goes back, round an end it stays
			long crossing = oldAlong + (along - oldAlong) * oldAcross / (oldAcross - across);
			if (crossing >= -reach && crossing <= length + reach) {
				side = -side;
				through = true;
			}
		}

		long nx;
		long ny;
		long depth;
		if (length > 0L && (through || along >= 0L && along <= length && side * across < reach)) {
			// the face, on the side the ball came from
			nx = -dy * side * 1024L / length;
			ny = dx * side * 1024L / length;
			depth = reach - side * across;
		} else {
			// the nearer end, round
			long ex = along * 2L < length ? x0 : x0 + dx;
			long ey = along * 2L < length ? y0 : y0 + dy;
			long fx = this.posX - ex;
			long fy = this.posY - ey;
			long distance = (long)Math.sqrt((double)(fx * fx + fy * fy));
			if (distance >= reach || distance == 0L) {
				return false;
			}
			nx = fx * 1024L / distance;
			ny = fy * 1024L / distance;
			depth = reach - distance;
		}

		this.posX += (int)(nx * depth >> 10);
		this.posY += (int)(ny * depth >> 10);
		long rvx = this.vx - this.surface[0];
		long rvy = this.vy - this.surface[1];
		long normal = rvx * nx + rvy * ny >> 10;
		if (normal < 0L) {
			long change = normal < -REST_SPEED ? normal + normal * RESTITUTION / 1024L : normal;
			rvx -= change * nx >> 10;
			rvy -= change * ny >> 10;
			this.vx = (int)(this.surface[0] + rvx);
			this.vy = (int)(this.surface[1] + rvy);
		}
		return true;
	}

	// The ball's centre inside the closed shape.
	private boolean inside(short[] shape) {
		int px = this.posX >> 10;
		int py = this.posY >> 10;
		boolean inside = false;
		for (int p = 2; p + 1 < shape.length; p += 2) {
			int ax = shape[p - 2];
			int ay = shape[p - 1];
			int bx = shape[p];
			int by = shape[p + 1];
			if (ay > py != by > py && px < ax + (bx - ax) * (py - ay) / (by - ay)) {
				inside = !inside;
			}
		}
		return inside;
	}

	// The ball's centre inside the closed shape, or the ball touching one of its segments.
	private boolean overlaps(short[] shape) {
		int px = this.posX >> 10;
		int py = this.posY >> 10;
		for (int p = 2; p + 1 < shape.length; p += 2) {
			int ax = shape[p - 2];
			int ay = shape[p - 1];
			int bx = shape[p];
			int by = shape[p + 1];
			int dx = bx - ax;
			int dy = by - ay;
			int lengthSquared = dx * dx + dy * dy;
			int t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(lengthSquared, (px - ax) * dx + (py - ay) * dy));
			int qx = lengthSquared == 0 ? ax : ax + dx * t / lengthSquared;
			int qy = lengthSquared == 0 ? ay : ay + dy * t / lengthSquared;
			if ((px - qx) * (px - qx) + (py - qy) * (py - qy) < this.radius * this.radius) {
				return true;
			}
		}
		return this.inside(shape);
	}

	// Once per tick: the rolling frame follows the distance moved since the last tick.
	public void updateMotion() {
		// a frame per 8 px rolled
		this.roll = (this.roll + Math.abs(this.posX - this.tickX) + Math.abs(this.posY - this.tickY)) % (ballSprites.length << 13);
		this.tickX = this.posX;
		this.tickY = this.posY;
		this.frame = this.roll >> 13;
	}

	/**
	 * Once per tick: rolling friction, and the watch for a ball lying still where nothing will
	 * move it (flippers and the plunger lane excepted), which asks for a push (shouldBounce).
	 */
	public void updateTimer() {
		this.vx -= this.vx >> 8;
		this.vy -= this.vy >> 8;
		long now = SystemClock.currentTimeMillis();
		if (this.held || this.lastContact instanceof Ghost || (this.posX >> 10) > LANE_X || Math.abs(this.posX - this.stillX) > 2048 || Math.abs(this.posY - this.stillY) > 2048) {
			this.stillX = this.posX;
			this.stillY = this.posY;
			this.stillSince = now;
		} else if (now - this.stillSince > STUCK_TIME) {
			this.pendingReset = true;
		}
	}

	// False for ms after freeze (the tilt): the ball hangs still meanwhile.
	public boolean isThawed(long ms) {
		return SystemClock.currentTimeMillis() - this.frozenAt >= ms;
	}

	// The step's start: makes the pending launch move and forgets the last contact.
	public void resetFlags() {
		this.posY += this.launchOffset;
		this.launchOffset = 0;
		this.lastContact = null;
	}

	public boolean shouldBounce() {
		return this.pendingReset;
	}

	// Pushes a stuck ball up and toward the middle.
	public void bounce() {
		this.vy = -6144;
		this.vx = (this.posX >> 10) < 120 ? 2048 : -2048;
		this.pendingReset = false;
		this.stillSince = SystemClock.currentTimeMillis();
	}

	public void freeze() {
		this.vx = 0;
		this.vy = 0;
		this.frozenAt = SystemClock.currentTimeMillis();
	}

	// Mode 2 with no route: free. A route holds the ball (onHit) until it lets go (Route.follow).
	public void setMode(int mode, boolean held, Route route, HitZone zone) {
		this.held = held;
		this.route = route;
	}

	// The spawn time.
	public long getSpawnTime() {
		return this.spawnTime;
	}

	// The ball's score.
	public int getScore() {
		return this.score;
	}

	// The ball's bonus points: what the score multiplier added to its score.
	public int getBonus() {
		return this.bonus;
	}

	public void addPoints(int points) {
		this.score += points;
		if (Group.multiplierLevel >= 0) {
			this.bonus += points - (points >> Group.multiplierLevel + 1);
		}
	}

	// The velocity.
	public void readVelocity(int[] out) {
		out[0] = this.vx;
		out[1] = this.vy;
	}

	// Turns the ball back (the ramp of type 1); its route takes it over right after.
	public void reverse() {
		this.vx = -this.vx;
		this.vy = -this.vy;
	}

	// Layer 0 under the table's overlays, layer 1 above them: a ball on a route (a ramp) is above.
	public void draw(Graphics graphics, int x, int y, int layer) {
		if ((this.route != null ? 1 : 0) != layer) {
			return;
		}
		ballSprites[this.frame].draw(graphics, (this.posX >> 10) + x, (this.posY >> 10) + y, 0);
	}
}
