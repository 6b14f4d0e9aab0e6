/*
 * Table select with the JAD's cheats on, which cheats() must arrange before the game starts. Table
 * 1 starts locked, with no left command (-1). With the cheats on, '0' unlocks it, restoring
 * command 52, and selecting it starts table 1 in mode 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The table select, with the cheats of the JAD on. */
public class TableSelectTest {
	@Test
	public void table1IsLockedUntilTheCheatUnlocksIt() throws Exception {
		Phone.cheats();
		PacmanGame game = Phone.toMainMenu();
		Phone.pick(0);
		Phone.waitForPopup(3);
		assertEquals(0, game.pacman.selectedTable);
		assertEquals("table 0 can be selected", 52, game.pacman.leftCommandId);
		Phone.key('6');
		assertEquals(1, game.pacman.selectedTable);
		assertTrue(game.lockedTables[1]);
		assertEquals("table 1 is locked", -1, game.pacman.leftCommandId);
		// Select on the locked table does nothing: after 500 ms of game time the main screen still
		// shows table-select popup 3.
		Phone.key(Phone.KEY_SELECT);
		Phone.waitGameTime(500);
		assertEquals(0, game.screenState);
		assertEquals(3, game.pacman.screenState);
		Phone.key('4');
		assertEquals(0, game.pacman.selectedTable);
		Phone.key('0');
		assertTrue("table 1 is unlocked", !game.lockedTables[1]);
		Phone.key('6');
		assertEquals(52, game.pacman.leftCommandId);
		Phone.settle();
		Phone.key(Phone.KEY_SELECT);
		Phone.waitForState(12);
		Phone.waitForTable(1);
		assertEquals(1, game.playfield.getWorld().getMode());
		assertEquals(227, Phone.ball().getX());
	}
}
