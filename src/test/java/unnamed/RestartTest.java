/*
 * Sets French, music and vibration from the menus and saves them by going back. A second JVM on
 * the same record store must report them restored.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RestartTest {
	@Test
	public void languageMusicAndVibrationAreKeptAfterARestart() throws Exception {
		Phone.toMainMenu();
		Phone.language(1);
		Phone.settle();
		Phone.key('6');
		Phone.key('8');
		Phone.key('6');
		Phone.key(Phone.KEY_BACK);
		Phone.waitForMenu(0);
		assertEquals("13318 1 true Jouer", Phone.restart());
	}
}
