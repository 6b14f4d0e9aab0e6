package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The figures the HUD and the records show, and the game clock that leaves pauses out. */
public class ClockTest {
	@Test
	public void numbersAreGroupedInThousands() {
		String[] shown = {"0", "999", "1,000", "755,000", "30,000,000", "-1,234,567"};
		long[] values = {0, 999, 1000, 755000, 30000000, -1234567};
		for (int i = 0; i < values.length; i++) {
			assertEquals(shown[i], SystemClock.formatNumber(values[i]));
		}
	}

	private static long skipped() {
		return System.currentTimeMillis() - SystemClock.currentTimeMillis();
	}

	@Test
	public void stoppedTimeIsLeftOutOnceResumed() throws Exception {
		long before = skipped();
		SystemClock.stopTimers();
		Thread.sleep(100);
		// a second stop does not restart the stopped span
		SystemClock.stopTimers();
		Thread.sleep(100);
		// still running while stopped
		assertTrue(skipped() - before <= 1);
		SystemClock.resumeTimers();
		long span = skipped() - before;
		assertTrue("skipped " + span, span >= 200 && span < 400);
		SystemClock.resumeTimers();
		assertTrue(skipped() - before - span <= 1);
		SystemClock.resetTimers();
		assertTrue(skipped() <= 1);
	}
}
