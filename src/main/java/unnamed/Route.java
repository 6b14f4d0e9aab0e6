package unnamed;

/**
 * A path in map pixels that carries a held ball from its first point to its last in durationMs
 * (the time runs from start), then lets it go along the last segment.
 */
public class Route {
	// speed of the ball when the route lets it go, 1/1024 px per step
	private static final int EXIT_SPEED = 4096;
	private int[] xs;
	private int[] ys;
	// length of the path from the first point to point i, 1/1024 px
	private int[] lengths;
	private int duration;
	private PlayerState player = null;
	private long startTime;
	private long releaseTime;
	private boolean running = false;

	// The whole path is shifted by (dx, dy) pixels.
	public Route(int[] xs, int[] ys, int durationMs, int dx, int dy) {
		this.xs = new int[xs.length];
		this.ys = new int[ys.length];
		this.lengths = new int[xs.length];
		for (int i = 0; i < xs.length; i++) {
			this.xs[i] = xs[i] + dx;
			this.ys[i] = ys[i] + dy;
			if (i > 0) {
				this.lengths[i] = this.lengths[i - 1] + length(this.xs[i] - this.xs[i - 1], this.ys[i] - this.ys[i - 1]);
			}
		}
		this.duration = durationMs;
	}

	private static int length(int dx, int dy) {
		return (int)(Math.sqrt(dx * dx + dy * dy) * 1024.0);
	}

	public void start(PlayerState player) {
		this.player = player;
		this.startTime = SystemClock.currentTimeMillis();
		this.running = true;
	}

	// True while the route carries player, and for ms after it let the player go.
	public boolean holds(PlayerState player, long ms) {
		if (this.player != player) {
			return false;
		}
		return this.running || SystemClock.currentTimeMillis() - this.releaseTime < ms;
	}

	/**
	 * Moves the ball to where it is due now; its velocity is the move of this tick. At the end it
	 * sets the ball free at the last point, moving along the last segment.
	 */
	public void follow(PlayerState player) {
		int last = this.xs.length - 1;
		long elapsed = SystemClock.currentTimeMillis() - this.startTime;
		if (elapsed >= this.duration) {
			int dx = this.xs[last] - this.xs[last - 1];
			int dy = this.ys[last] - this.ys[last - 1];
			int segment = Math.max(1, this.lengths[last] - this.lengths[last - 1]);
			player.setPosition(this.xs[last] << 10, this.ys[last] << 10);
			player.vx = (int)((long)(dx << 10) * EXIT_SPEED / segment);
			player.vy = (int)((long)(dy << 10) * EXIT_SPEED / segment);
			player.setMode(2, false, null, null);
			this.running = false;
			this.releaseTime = SystemClock.currentTimeMillis();
			return;
		}

		int along = (int)(this.lengths[last] * elapsed / this.duration);
		int i = 0;
		while (i < last - 1 && this.lengths[i + 1] <= along) {
			i++;
		}
		int segment = Math.max(1, this.lengths[i + 1] - this.lengths[i]);
		int part = along - this.lengths[i];
		int x = (this.xs[i] << 10) + (int)((long)((this.xs[i + 1] - this.xs[i]) << 10) * part / segment);
		int y = (this.ys[i] << 10) + (int)((long)((this.ys[i + 1] - this.ys[i]) << 10) * part / segment);
		player.vx = x - player.posX;
		player.vy = y - player.posY;
		player.setPosition(x, y);
	}
}
