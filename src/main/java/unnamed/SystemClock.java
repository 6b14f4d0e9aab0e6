package unnamed;

import java.util.Vector;

/**
 * Static utilities: the game clock (which leaves stopped time out), animation handles, number
 * formatting, small maths, big-endian record fields and the table loader.
 */
public class SystemClock {
	// game time = system time - offset; offset grows by every stopped span
	private static long offset = 0L;
	private static long stopTime = 0L;
	private static boolean stopped = false;
	private static int lastId = 0;

	/**
	 * Keeps running while the timers are stopped (the pause menu waits on it); on resume the
	 * stopped span is taken out, so game times skip it. Never ahead of System.currentTimeMillis().
	 */
	public static long currentTimeMillis() {
		return System.currentTimeMillis() - offset;
	}

	// Records the stop once; further calls while stopped change nothing.
	public static void stopTimers() {
		if (!stopped) {
			stopped = true;
			stopTime = System.currentTimeMillis();
		}
	}

	public static void resumeTimers() {
		if (stopped) {
			stopped = false;
			offset += System.currentTimeMillis() - stopTime;
		}
	}

	public static void resetTimers() {
		offset = 0L;
		stopped = false;
	}

	// A new animation handle. 5000 is skipped: RaceScene uses it as a literal handle.
	public static int nextId() {
		++lastId;
		if (lastId == 5000) {
			++lastId;
		}
		return lastId;
	}

	// 755000 -> "755,000"
	public static String formatNumber(long value) {
		String digits = String.valueOf(value < 0L ? -value : value);
		StringBuffer text = new StringBuffer();
		if (value < 0L) {
			text.append('-');
		}
		for (int i = 0; i < digits.length(); i++) {
			if (i > 0 && (digits.length() - i) % 3 == 0) {
				text.append(',');
			}
			text.append(digits.charAt(i));
		}
		return text.toString();
	}

	/**
	 * The squared length of a velocity in 1/1024 px per step, scaled down by 1024 so that 25600
	 * means 5 px per step. Saturates instead of overflowing.
	 */
	public static int lengthSquared(int x, int y) {
		long squared = ((long)x * x + (long)y * y) >> 10;
		return squared > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)squared;
	}

	/**
	 * The value at time t on the line through (fromTime, fromValue) and (toTime, toValue); t is
	 * clamped to the span between the two times.
	 */
	public static int interpolate(int fromValue, int fromTime, int toValue, int toTime, int t) {
		if (fromTime == toTime) {
			return toValue;
		}
		int low = Math.min(fromTime, toTime);
		int high = Math.max(fromTime, toTime);
		if (t < low) {
			t = low;
		} else if (t > high) {
			t = high;
		}
		return toValue + (int)((long)(fromValue - toValue) * (t - toTime) / (fromTime - toTime));
	}

	public static long readLong(byte[] src, int offset) {
		return ((long)readInt(src, offset) << 32) | ((long)readInt(src, offset + 4) & 0xFFFFFFFFL);
	}

	public static int readInt(byte[] src, int offset) {
		return (src[offset] & 0xFF) << 24 | (src[offset + 1] & 0xFF) << 16 | (src[offset + 2] & 0xFF) << 8 | src[offset + 3] & 0xFF;
	}

	public static void writeLong(long value, byte[] dst, int offset) {
		writeInt((int)(value >> 32), dst, offset);
		writeInt((int)value, dst, offset + 4);
	}

	public static void writeInt(int value, byte[] dst, int offset) {
		dst[offset] = (byte)(value >> 24);
		dst[offset + 1] = (byte)(value >> 16);
		dst[offset + 2] = (byte)(value >> 8);
		dst[offset + 3] = (byte)value;
	}

	// Copies all of src into dst at offset.
	public static void writeBytes(byte[] src, byte[] dst, int offset) {
		System.arraycopy(src, 0, dst, offset, src.length);
	}

	/**
	 * Builds the world of table levelId from /res/tables/<levelId>.txt (format in the file's header).
	 * Zone ids are the element lines in file order. The left and the right flippers, the switches
	 * and buttons, and the lights must each be on consecutive lines.
	 */
	public static Achievements createWorld(PacmanGame game, int levelId, RaceScene scene) {
		// the construction reset of the switches and buttons comes before any Group is made
		Group.resetGlobals();
		for (int i = 0; i < Group.colorSwitchIds.length; i++) {
			Group.colorSwitchIds[i] = -1;
		}
		for (int i = 0; i < Group.pacManSwitchIds.length; i++) {
			Group.pacManSwitchIds[i] = -1;
		}

		Achievements world = new Achievements(levelId, game);
		Group.initFrames(world);

		RaceScene.leftFlipperBase = 0;
		RaceScene.leftFlipperCount = 0;
		RaceScene.rightFlipperBase = 0;
		RaceScene.rightFlipperCount = 0;
		RaceScene.blockBase = 0;
		RaceScene.blockCount = 0;
		world.firstIndex = 0;
		world.count = 0;
		HitZone.targetIndex = 0;
		HitZone.capturePending = false;

		String path = "/res/tables/" + levelId + ".txt";
		Vector zones = new Vector();
		Vector rows = ResourceLoader.readRows(path);
		for (int row = 0; row < rows.size(); row++) {
			String[] words = (String[]) rows.elementAt(row);
			int id = zones.size();
			String kind = words[0];
			HitZone zone;
			if (kind.equals("wall")) {
				zone = new HitZone(id, 1, toInt(words[1]), toInt(words[2]), points(words, 3));
			} else if (kind.equals("gate")) {
				zone = new HitZone(id, 2, toInt(words[1]), toInt(words[2]), points(words, 4));
				zone.limitX = toInt(words[3]);
				HitZone.targetIndex = id;
			} else if (kind.equals("flipper")) {
				zone = new Ghost(id, toInt(words[2]), toInt(words[3]), new int[] {0, 0, toInt(words[4]), toInt(words[5])});
				if (words[1].equals("left")) {
					if (RaceScene.leftFlipperCount++ == 0) {
						RaceScene.leftFlipperBase = id;
					}
				} else if (RaceScene.rightFlipperCount++ == 0) {
					RaceScene.rightFlipperBase = id;
				}
			} else if (kind.equals("ramp")) {
				int active = 5;
				int idle = next(words, active) + 1;
				int route = next(words, idle) + 1;
				zone = new BonusAward(world, id, toInt(words[3]), toInt(words[4]), points(words, active), points(words, idle), points(words, route), toInt(words[1]), toInt(words[2]));
				zone.solid = false;
			} else if (kind.equals("switch")) {
				zone = new Group(world, id, toInt(words[2]), toInt(words[3]), points(words, 4), words[1], game);
				zone.solid = false;
			} else if (kind.equals("button")) {
				zone = new Group(world, id, toInt(words[3]), toInt(words[4]), points(words, 5), words[1], game, 1, toInt(words[2]));
			} else if (kind.equals("light")) {
				zone = new HitZone(id, 9, toInt(words[1]), toInt(words[2]), points(words, 3));
				if (world.count++ == 0) {
					world.firstIndex = id;
				}
			} else {
				throw new RuntimeException(path + ": unknown element " + kind);
			}
			zones.addElement(zone);
		}

		HitZone[] array = new HitZone[zones.size()];
		zones.copyInto(array);
		world.setZones(array);
		return world;
	}

	private static int toInt(String word) {
		return Integer.parseInt(word);
	}

	// Index of the "|" that ends the list starting at from (or the word count).
	private static int next(String[] words, int from) {
		while (from < words.length && !words[from].equals("|")) {
			from++;
		}
		return from;
	}

	// The numbers from words[from] up to the next "|".
	private static int[] points(String[] words, int from) {
		int[] values = new int[next(words, from) - from];
		for (int i = 0; i < values.length; i++) {
			values[i] = toInt(words[from + i]);
		}
		return values;
	}
}
