/*
 * Plays table 0 through the keys, sharing one ball and life count across tests run in name order.
 * Helpers read the private lives field and a flipper's tip height, which is 418 at rest and under
 * 400 when raised. The tests cover the ball waiting in the lane, the flippers and the plunger
 * launch. They go on to a drained ball, then nudges and the tilt.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Table 0 played through the keys: plunger, flippers, a drained ball, nudges and the tilt. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	private static PacmanGame game;

	@BeforeClass
	public static void toTable() throws Exception {
		game = Phone.toMainMenu();
		Phone.toTable(0);
	}

	private static int lives() throws Exception {
		Field lives = RaceScene.class.getDeclaredField("lives");
		lives.setAccessible(true);
		return lives.getInt(game.playfield);
	}

	/**
	 * The tip height is element 3 of the zone's shape.
	 */
	private static int tipY(int zone) {
		return Phone.zone(zone).getShape()[3];
	}

	private static void waitForTip(final int zone, final boolean up) throws InterruptedException {
		Phone.waitFor("the flipper " + (up ? "up" : "down"), new Phone.Check() {
			public boolean done() {
				return up ? tipY(zone) < 400 : tipY(zone) == 418;
			}
		}, 3000);
	}

	@Test
	public void a_tableLoadsWithTheBallInTheLane() throws Exception {
		assertEquals(0, game.playfield.getWorld().getMode());
		assertEquals(227, Phone.ball().getX());
		assertEquals(390, Phone.ball().getY());
		Phone.waitForMessage(game.getText(62));
	}

	@Test
	public void b_flippersRiseWhileTheirKeyIsHeld() throws Exception {
		// Each pair is a key and its flipper zone. The keys go straight to keyPressed and
		// keyReleased so the tip can be checked while the key is held.
		int[][] flippers = {{'4', RaceScene.leftFlipperBase}, {'6', RaceScene.rightFlipperBase}};
		for (int[] flipper : flippers) {
			assertEquals(418, tipY(flipper[1]));
			game.keyPressed(flipper[0]);
			waitForTip(flipper[1], true);
			game.keyReleased(flipper[0]);
			waitForTip(flipper[1], false);
		}
	}

	@Test
	public void c_plungerLaunchesTheBallOutOfTheLane() throws Exception {
		// Holding '8' for 1.3 s charges the plunger; the release launches the ball, which counts
		// as out of the lane once y drops below 300.
		Phone.hold('8', 1300);
		Phone.waitFor("the ball to leave the lane", new Phone.Check() {
			public boolean done() {
				try {
					return Phone.ball().getY() < 300;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}, 3000);
		Phone.waitFor("the lane gate to close behind the ball", new Phone.Check() {
			public boolean done() {
				// The lane gate zone is highlighted once the ball has passed it.
				return Phone.zone(HitZone.targetIndex).highlighted;
			}
		}, 5000);
	}

	@Test
	public void d_aDrainedBallCostsALifeAndANewBallStarts() throws Exception {
		Phone.drain();
		assertEquals(1, RaceScene.state);
		assertEquals(227, Phone.ball().getX());
		assertEquals(390, Phone.ball().getY());
		// The new ball's HUD message joins texts 62 and 63 with nine spaces.
		Phone.waitForMessage(game.getText(62) + "         " + game.getText(63));
		// a fast ball drains in the first of its two half steps and costs one life, not two
		int lives = lives();
		Phone.drain(true);
		assertEquals(lives - 1, lives());
		assertEquals(1, RaceScene.state);
	}

	@Test
	public void e_nudgesPushTheBallAndTheThirdTilts() throws Exception {
		final PlayerState ball = Phone.ball();
		// '*' pushes the ball right and shakes the table. Two more nudges, '*' then '#', make the
		// third, which tilts.
		Phone.key('*');
		Phone.waitFor("the ball pushed right", new Phone.Check() {
			public boolean done() {
				return ball.getX() > 227;
			}
		}, 3000);
		assertTrue(game.playfield.shaking);
		Phone.key('*');
		Phone.key('#');
		Phone.waitForMessage(game.getText(65) + "!");
		Phone.ticks(1);
		// frozen where it was, with the last push (to the left) still to come
		int x = ball.posX;
		int y = ball.posY;
		assertTrue(ball.vx < 0);
		// During the tilt a held flipper key leaves the tip at 418, and the ball stays put over
		// three ticks.
		game.keyPressed('4');
		Phone.ticks(3);
		assertEquals(x, ball.posX);
		assertEquals(y, ball.posY);
		assertEquals("the flippers are locked", 418, tipY(RaceScene.leftFlipperBase));
		game.keyReleased('4');
		// The tilt ends with message text 64 followed by "!", and the flipper answers its key
		// again.
		Phone.waitForMessage(game.getText(64) + "!");
		game.keyPressed('4');
		waitForTip(RaceScene.leftFlipperBase, true);
		game.keyReleased('4');
	}
}
