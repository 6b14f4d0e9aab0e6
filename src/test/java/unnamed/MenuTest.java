/*
 * Plays the main menu and its sub-pages on one game reached through the first-run path. JUnit runs
 * the tests in name order, and they share the game's state. Each test starts and ends on main menu
 * page 0, so the next one can begin there. z_ runs last because it ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The menus of one run, played in order from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	private static PacmanGame game;

	@BeforeClass
	public static void firstRun() throws Exception {
		game = Phone.toMainMenu();
	}

	/**
	 * Reads slot 0 of the private players array of the Menu that getMusic() returns; it is null
	 * while no menu music player exists.
	 */
	private static Player music() throws Exception {
		Field players = Menu.class.getDeclaredField("players");
		players.setAccessible(true);
		return ((Player[]) players.get(game.getMusic()))[0];
	}

	@Test
	public void a_mainMenuMovesSelectsAndGoesBack() throws Exception {
		assertArrayEquals(new String[] {"Play", "Records", "Options", "Help", "About", "Exit"}, game.pacman.labels);
		// '8' moves the cursor down one row; Options (row 2) opens page 1.
		Phone.key('8');
		assertEquals(1, game.pacman.cursorIndex);
		Phone.pick(2);
		Phone.waitForMenu(1);
		Phone.back(0);
	}

	@Test
	public void b_languageChangesEveryTextAndIsSaved() throws Exception {
		Phone.language(1);
		assertEquals("Langue", game.pacman.labels[2]);
		Phone.back(0);
		assertEquals("Jouer", game.pacman.labels[0]);
		// Record 1 holds the language as an int at offset 7; 13318 is the same value RestartTest
		// expects the restarted game to report as its language code.
		assertEquals(13318, SystemClock.readInt(game.readRecord(1), 7));
		// and back to English
		Phone.language(0);
		Phone.back(0);
		assertEquals("Play", game.pacman.labels[0]);
	}

	@Test
	public void c_musicPlaysWhenOnAndStopsWhenOff() throws Exception {
		Phone.pick(2);
		Phone.waitForMenu(1);
		// toMainMenu answered No to the music question, so no player exists yet.
		assertNull(music());
		Phone.key('6');
		assertEquals(1, game.getMusicMode());
		// The player is built and started after the key is handled, so this polls for up to 10 s
		// instead of asserting at once.
		Phone.waitFor("the menu music", new Phone.Check() {
			public boolean done() {
				try {
					return music() != null && music().getState() == Player.STARTED;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}, 10000);
		// The menus drop presses made within actionDelay of the last action; without this wait the
		// '4' could be ignored.
		Phone.settle();
		Phone.key('4');
		assertEquals(0, game.getMusicMode());
		assertNull(music());
		Phone.back(0);
	}

	@Test
	public void d_vibrationTurnsOnAndIsSavedOnBack() throws Exception {
		Phone.pick(2);
		Phone.waitForMenu(1);
		// '8' moves to the vibration row and '6' turns it on; the setting reaches byte 0 of record
		// 1 only once Back leaves the page.
		Phone.key('8');
		Phone.key('6');
		assertTrue(game.isVibrationEnabled());
		assertTrue(game.canVibrate());
		Phone.back(0);
		assertEquals(1, game.readRecord(1)[0]);
	}

	@Test
	public void e_resetAllDataAfterYes() throws Exception {
		// Seeds a named high score so the reset has something to clear.
		game.addHighScore("ACE", 5000, 0);
		game.saveNames(0);
		Phone.pick(2);
		Phone.waitForMenu(1);
		// Row 3 asks Yes/No in popup state 2; Yes clears the scores and returns to the options
		// page.
		Phone.pick(3);
		Phone.answer(Phone.KEY_SELECT);
		Phone.waitForMenu(1);
		assertEquals(0, game.getHighScore(0, 0));
		assertEquals("UNKNOWN", game.getHighScoreName(0, 0));
		Phone.back(0);
	}

	@Test
	public void f_recordsShowHighScoresAndStatistics() throws Exception {
		// Records is page 3; its row 0 leads to page 4, whose row 1 opens popup state 4. Row 1
		// leads to page 5, whose row 0 opens popup state 1.
		Phone.pick(1);
		Phone.waitForMenu(3);
		Phone.pick(0);
		Phone.waitForMenu(4);
		Phone.pick(1);
		Phone.waitForPopup(4);
		Phone.back(4);
		Phone.back(3);
		Phone.pick(1);
		Phone.waitForMenu(5);
		Phone.pick(0);
		Phone.waitForPopup(1);
		assertTrue(game.pacman.infoRows.contains("<Y>" + game.getText(41)));
		Phone.back(5);
		Phone.back(3);
		Phone.back(0);
	}

	@Test
	public void g_helpPagesThroughAndAboutShowsTheJad() throws Exception {
		Phone.pick(3);
		Phone.waitForMenu(2);
		// Each of the three help items opens a popup on its first page with more to follow; '8'
		// turns forward and '2' back.
		for (int item = 0; item < 3; item++) {
			Phone.pick(item);
			Phone.waitForPopup(1);
			assertFalse(game.pacman.popup.hasPreviousPage());
			assertTrue(game.pacman.popup.hasNextPage());
			Phone.key('8');
			assertTrue(game.pacman.popup.hasPreviousPage());
			Phone.key('2');
			assertFalse(game.pacman.popup.hasPreviousPage());
			Phone.settle();
			Phone.key(Phone.KEY_BACK);
			Phone.waitForMenu(2);
		}
		// a word wider than the line is cut where it overflows, at the start and after a wrapped line
		int five = 5 * game.charWidth('A');
		assertEquals("[ABCDE, FGHIJ, AB]", TextPanel.wrapText("ABCDEFGHIJ AB", five, game, 0).toString());
		assertEquals("[AB, ABCDE, FGHIJ, AB]", TextPanel.wrapText("AB ABCDEFGHIJ AB", five, game, 0).toString());
		Phone.back(0);
		Phone.pick(4);
		Phone.waitForPopup(1);
		// The About text starts with the JAD's MIDlet-Description in quotes, followed by the
		// literal "$1.0.0$$".
		assertTrue(game.pacman.infoText.startsWith("\"" + PacmanGame.midlet.getAppProperty("MIDlet-Description") + "\"$1.0.0$$"));
		Phone.back(0);
	}

	@Test
	public void z_exitAsksThenEndsTheMidlet() throws Exception {
		// No keeps the MIDlet running, so its context stays registered; Yes ends it, and its
		// context becomes null within 5 s.
		Phone.pick(5);
		Phone.answer(Phone.KEY_BACK);
		Phone.waitForMenu(0);
		assertNotNull(MIDletBridge.getMIDletContext(PacmanGame.midlet));
		Phone.pick(5);
		Phone.answer(Phone.KEY_SELECT);
		Phone.waitFor("the MIDlet to end", new Phone.Check() {
			public boolean done() {
				return MIDletBridge.getMIDletContext(PacmanGame.midlet) == null;
			}
		}, 5000);
	}
}
