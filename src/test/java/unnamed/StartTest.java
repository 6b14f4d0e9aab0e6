/*
 * Starting the MIDlet passes screen states 10, 11 and 23 before reaching 0. It lands on the
 * language list, page 6, with the choice still pending.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashTitleLoadingThenLanguageList() throws Exception {
		final PacmanGame game = Phone.start();
		Phone.waitForState(10);
		Phone.waitForState(11);
		Phone.waitForState(23);
		Phone.waitForState(0);
		assertEquals(6, game.pacman.currentPage);
		assertTrue(game.languagePending);
	}
}
