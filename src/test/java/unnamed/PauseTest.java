/*
 * Plays the pause menu of table 0 in play, reached from the first-run main menu. The tests run in
 * name order and hand state on. a_ resumes play, and b_ pauses again and leaves the pause menu
 * open for c_'s restart. d_ pauses through the system calls, and e_ quits from that menu.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu on table 0: continue, current game, restart, the system pause and quit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
	private static PacmanGame game;

	@BeforeClass
	public static void toTable() throws Exception {
		game = Phone.toMainMenu();
		Phone.toTable(0);
	}

	/**
	 * Back during play moves the table to state 2 and shows page 0 of the pause menu.
	 */
	private static void pause() throws InterruptedException {
		Phone.key(Phone.KEY_BACK);
		Phone.waitForTable(2);
		Phone.waitForMenu(0);
	}

	@Test
	public void a_pauseShowsTheMenuAndContinueResumes() throws Exception {
		pause();
		// menuKind 1 is the pause menu; e_ checks it returns to 0 on the main menu.
		assertEquals(1, game.pacman.menuKind);
		// The two toggle rows are built as name, ": ", then the state text 18.
		assertArrayEquals(new String[] {game.getText(22), game.getText(23), game.getText(24), game.getText(15) + ": " + game.getText(18),
				game.getText(16) + ": " + game.getText(18), game.getText(25)},
				game.pacman.labels);
		Phone.pick(0);
		Phone.waitForTable(1);
	}

	@Test
	public void b_currentGameShowsTheScore() throws Exception {
		// Touching zone 14 directly adds 85,000, which the popup shows with a thousands comma.
		Phone.zone(14).tick(Phone.ball(), 0);
		pause();
		Phone.pick(1);
		Phone.waitForPopup(1);
		assertEquals("<Y>" + game.getText(39), game.pacman.infoRows.elementAt(0));
		assertEquals("85,000", game.pacman.infoRows.elementAt(1));
		Phone.back(0);
	}

	@Test
	public void c_restartAfterYesStartsANewGame() throws Exception {
		Phone.pick(2);
		Phone.answer(Phone.KEY_SELECT);
		Phone.waitForTable(1);
		// After two ticks the new game has score 0 and the ball back in the lane at x 227.
		Phone.ticks(2);
		assertEquals(0, game.playfield.getScore());
		assertEquals(227, Phone.ball().getX());
	}

	@Test
	public void d_aSystemPausePausesTheTable() throws Exception {
		// hideNotify followed by showNotify, as the system sends around an interruption, leaves
		// the table paused with the menu showing.
		game.hideNotify();
		game.showNotify();
		Phone.waitForTable(2);
		Phone.waitForMenu(0);
	}

	@Test
	public void e_quitAfterYesGoesToTheMainMenu() throws Exception {
		Phone.pick(5);
		Phone.answer(Phone.KEY_SELECT);
		Phone.waitForState(0);
		// Quitting restores the main menu, whose first row is text 7.
		assertEquals(0, game.pacman.menuKind);
		assertEquals(game.getText(7), game.pacman.labels[0]);
	}
}
