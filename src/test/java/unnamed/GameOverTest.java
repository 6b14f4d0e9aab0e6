/*
 * Plays a single game over on table 0 as a chain of steps run in name order, since each test
 * starts from the screen and saved state the previous one left. All tests share one static game,
 * opened on table 0 with cheats on. The steps go from draining three balls, to entering a name and
 * saving a score of 30,000,000, to reading that score on the high score page, and finally to
 * checking that the score, the unlock and the statistics are restored after a restart.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Game over on table 0 with 30,000,000 points (the cheat key): name entry, the saved score, the unlock. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameOverTest {
	private static PacmanGame game;

	@BeforeClass
	public static void toTable() throws Exception {
		Phone.cheats();
		game = Phone.toMainMenu();
		Phone.toTable(0);
	}

	@Test
	public void a_theThirdDrainedBallEndsTheGame() throws Exception {
		for (int i = 0; i < 3; i++) {
			// Three presses of '0' are expected to bring the score to 30,000,000.
			Phone.key('0');
		}
		Phone.ticks(2);
		assertEquals(30000000, game.playfield.getScore());
		for (int ball = 1; ball <= 3; ball++) {
			// Each ball has to be in play, state 1, before it is drained.
			assertEquals(1, RaceScene.state);
			Phone.drain();
		}
		Phone.waitForTable(5);
		// The expected banner joins three texts with nine-space gaps and shows the score with
		// thousands commas.
		Phone.waitForMessage(game.getText(61) + "         " + game.getText(59) + " 30,000,000         " + game.getText(97) + "!!");
	}

	@Test
	public void b_aTopScoreAsksForANameAndSavesIt() throws Exception {
		assertEquals(5, game.pacman.screenState);
		Phone.key('5');
		Phone.waitForTable(2);
		Phone.key('8');
		// The entry popup is kept so the wait below can tell when a different popup has replaced
		// it.
		final TextPanel entry = game.pacman.popup;
		Phone.settle();
		Phone.key(Phone.KEY_SELECT);
		// saved, and above 20,000,000 on table 0: table 1 unlocks with a message
		Phone.waitFor("the unlock message", new Phone.Check() {
			public boolean done() {
				return game.pacman.popup != entry;
			}
		}, 3000);
		Phone.ticks(1);
		assertEquals(5, game.pacman.screenState);
		assertEquals("BAAAA", game.getHighScoreName(0, 0));
		assertEquals(30000000, game.getHighScore(0, 0));
		byte[] names = game.readRecord(20);
		// Record 20 starts with the name length, then the name, then the score as a big-endian int
		// at offset 6.
		assertArrayEquals(new byte[] {5, 'B', 'A', 'A', 'A', 'A'}, java.util.Arrays.copyOf(names, 6));
		assertEquals(30000000, SystemClock.readInt(names, 6));
		assertFalse(game.lockedTables[1]);
		assertEquals(0, game.readRecord(1)[4]);
		Phone.settle();
		Phone.key(Phone.KEY_SELECT);
		// then the pause menu, without Continue
		Phone.waitForMenu(0);
		// The first label of the pause menu is expected to be text 23 instead of Continue.
		assertEquals(game.getText(23), game.pacman.labels[0]);
	}

	@Test
	public void c_theHighScorePageShowsTheName() throws Exception {
		Phone.pick(4);
		Phone.answer(Phone.KEY_SELECT);
		Phone.waitForState(0);
		Phone.pick(1);
		Phone.waitForMenu(3);
		Phone.pick(0);
		Phone.waitForMenu(4);
		Phone.pick(0);
		Phone.waitForPopup(4);
		// the ranking of table 0 draws its first row from here
		assertEquals("BAAAA", game.getHighScoreName(0, 0));
		assertEquals("30,000,000", game.getHighScoreText(0, 0));
	}

	@Test
	public void d_theScoreTheUnlockAndTheStatisticsOutliveARestart() throws Exception {
		// the statistics were saved at game over
		assertTrue(game.getBestTimeMs(0) > 0);
		Phone.restart();
		// The restored name, score, lock flag of table 1 and best time must all match what was
		// saved before the restart.
		assertEquals("BAAAA 30000000 false " + game.getBestTimeMs(0), Phone.restoredRecords);
	}
}
