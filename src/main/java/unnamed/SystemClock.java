package unnamed;

public class SystemClock {
	public static long currentTimeMillis() {
		return 0L;
	}

	public static void stopTimers() {
	}

	public static void resumeTimers() {
	}

	public static void resetTimers() {
	}

	public static int nextId() {
		return 0;
	}

	public static String formatNumber(long value) {
		return null;
	}

	public static int lengthSquared(int x, int y) {
		return 0;
	}

	public static int interpolate(int a, int b, int c, int d, int t) {
		return 0;
	}

	public static long readLong(byte[] src, int offset) {
		return 0L;
	}

	public static int readInt(byte[] src, int offset) {
		return 0;
	}

	public static void writeLong(long value, byte[] dst, int offset) {
	}

	public static void writeInt(int value, byte[] dst, int offset) {
	}

	public static void writeBytes(byte[] src, byte[] dst, int offset) {
	}

	public static Achievements createWorld(PacmanGame game, int levelId, RaceScene scene) {
		return null;
	}
}
