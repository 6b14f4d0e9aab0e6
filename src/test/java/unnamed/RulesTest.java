package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The scoring rules on the loaded table 0: the ball touches an element through the element's own
 * contact callback, and the score and the HUD show the award.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
	private static PacmanGame game;

	@BeforeClass
	public static void toTable() throws Exception {
		game = Phone.toMainMenu();
		Phone.toTable(0);
	}

	/** The ball touches zone: the score shows points more, and the HUD message (if any). */
	private static void touch(HitZone zone, int points, String message) throws Exception {
		int score = game.playfield.getScore() + points;
		zone.tick(Phone.ball(), 0);
		if (message != null) {
			Phone.waitForMessage(message);
		}
		Phone.ticks(2);
		assertEquals(score, game.playfield.getScore());
	}

	private static String award(int text, String points) {
		return game.getText(text) + " +" + points;
	}

	/** Freezes the ball as the tilt does, then gives it an upward speed for a ramp. */
	private static PlayerState aimUp() throws Exception {
		final PlayerState ball = Phone.ball();
		ball.freeze();
		Phone.ticks(1);
		Phone.waitFor("the ball moving up", new Phone.Check() {
			public boolean done() {
				ball.vy = -30000;
				return ball.vy < -2700;
			}
		}, 1000);
		return ball;
	}

	private static BonusAward ramp(int type) {
		for (HitZone zone : game.playfield.getWorld().getZones()) {
			if (zone instanceof BonusAward && ((BonusAward) zone).bonusType == type) {
				return (BonusAward) zone;
			}
		}
		throw new AssertionError("no ramp " + type);
	}

	@Test
	public void a_switchesScoreAndLightUp() throws Exception {
		HitZone red = Phone.zone(Group.colorSwitchIds[0]);
		touch(red, 25250, award(77, "25,250"));
		touch(red, 0, null);
		touch(Phone.zone(Group.colorSwitchIds[1]), 25250 + 120000, award(85, "120,000"));
		touch(Phone.zone(Group.colorSwitchIds[2]), 25250 + 200000, award(84, "200,000"));
		// red again after its cooldown: it goes out, with no lit-switches award
		Phone.waitGameTime(1100);
		touch(red, 25250, null);
		assertFalse("red is out", ((Group) red).isOn());
		// the switch of another name
		touch(Phone.zone(14), 85000, award(89, "85,000"));
		// pac and then man: the pair is lit
		touch(Phone.zone(Group.pacManSwitchIds[0]), 0, null);
		touch(Phone.zone(Group.pacManSwitchIds[1]), 0, game.getText(91));
	}

	@Test
	public void b_rampsArmThenAwardAndCarryTheBall() throws Exception {
		BonusAward left = ramp(0);
		// every second contact arms the ramp and the next one awards, but the ball at rest in the
		// lane is too slow for it
		for (int i = 0; i < 3; i++) {
			touch(left, 0, null);
		}
		final PlayerState ball = aimUp();
		touch(left, 0, null);
		touch(left, 755000, award(81, "755,000"));
		Phone.waitFor("the ramp to carry the ball", new Phone.Check() {
			public boolean done() {
				return ball.getX() < 60;
			}
		}, 3000);
		final BonusAward carrier = left;
		Phone.waitFor("the ramp to let the ball go", new Phone.Check() {
			public boolean done() {
				return !carrier.checkCollision(ball);
			}
		}, 3000);
		// the other ramp within 15 s
		BonusAward right = ramp(1);
		aimUp();
		for (int i = 0; i < 2; i++) {
			touch(right, 0, null);
		}
		touch(right, 372000 + 150000, award(81, "372,000"));
		Phone.waitForMessage(award(76, "150,000"));
	}

	@Test
	public void c_multiplierButtonsDoubleUpAndRunOut() throws Exception {
		Phone.drain();
		int[] buttons = game.playfield.getWorld().getButtonIds();
		for (int i = 0; i < 3; i++) {
			touch(Phone.zone(buttons[i]), 0, game.getText(90) + " " + (2 << i));
			assertEquals(i, Group.multiplierLevel);
		}
		// a fired button does nothing until the multiplier runs out
		touch(Phone.zone(buttons[0]), 0, null);
		assertEquals(2, Group.multiplierLevel);
		long touched = SystemClock.currentTimeMillis();
		touch(Phone.zone(14), 8 * 85000, award(89, "680,000"));
		Phone.waitFor("the multiplier to run out", new Phone.Check() {
			public boolean done() {
				return Group.multiplierLevel == -1;
			}
		}, 13000);
		// 10 s after the last touch of a switch or button
		assertTrue(SystemClock.currentTimeMillis() - touched >= 10000);
		touch(Phone.zone(buttons[0]), 0, game.getText(90) + " 2");
		assertEquals(0, Group.multiplierLevel);
	}
}
