/*
 * Implements a scoring target with two outlines that arms itself and later pays out a bonus. tick
 * counts the calls on which checkPlayer returns false and arms the target on the second such call.
 * On the next such call it reads the player's velocity, and a fast enough vertical component
 * awards scaled points and posts messages. applyBonus then sends the object along its stored route
 * with a delay that depends on speed. The armed state lapses if ticks stop for more than two
 * seconds, and the owner's start time links one award to the next.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class BonusAward extends HitZone {
	public int bonusType;
	/**
	 * Filled by PlayerState.readVelocity; index 1 is the vertical component, which decides both
	 * whether a payout happens and, in applyBonus, the route delay.
	 */
	public int[] velocityBuffer = new int[2];
	private int[] routeX = null;
	private int[] routeY = null;
	private HitZone hitZoneA = null;
	private HitZone hitZoneB = null;
	/**
	 * -1 means idle; 0 means armed and waiting to pay out.
	 */
	private int phase = -1;
	private long lastUpdateTime = 0L;
	private int awardDelay = 0;
	private int lastHitIndex = -1;
	private Achievements owner;
	private int hitCount = 0;

	public BonusAward(Achievements owner, int id, int x, int y, int[] activeShape, int[] idleShape, int[] routePoints, int bonusType, int awardDelay) {
		super(id, 3, x, y, activeShape);
		this.type = 3;
		this.owner = owner;
		this.bonusType = bonusType;
		this.hitZoneA = new HitZone(-1, 1, x, y, activeShape);
		this.hitZoneB = new HitZone(-1, 1, x, y, idleShape);
		int count = routePoints.length >> 1;
		this.routeX = new int[count];
		this.routeY = new int[count];

		// route points are stored in reverse order
		for (int i = 0; i < count; ++i) {
			// For example, routePoints {1,2,3,4,5,6} gives routeX {5,3,1} and routeY {6,4,2}.
			this.routeX[count - i - 1] = routePoints[i * 2];
			this.routeY[count - i - 1] = routePoints[i * 2 + 1];
		}

		this.awardDelay = awardDelay;
	}

	public short[] getShape() {
		// Shows idleShape while idle and activeShape once armed.
		return this.phase == -1 ? this.hitZoneB.getShape() : this.hitZoneA.getShape();
	}

	public void tick(PlayerState player, int frame) {
		// A gap of more than 2000 ms between ticks disarms the target and restarts the count.
		if (this.phase != -1 && SystemClock.currentTimeMillis() - this.lastUpdateTime > 2000L) {
			this.phase = -1;
			this.hitCount = 0;
		}

		this.lastUpdateTime = SystemClock.currentTimeMillis();
		if (!this.checkPlayer(player)) {
			// hitCount cycles 0, 1, 2, 0 on each call where checkPlayer returns false.
			if (this.hitCount == 2) {
				this.hitCount = 0;
			} else {
				++this.hitCount;
			}

			// Arming raises one effect flag chosen by owner mode and, in mode 0, by bonusType; any
			// other mode sets none.
			if (this.phase == -1 && this.hitCount == 2) {
				this.phase = 0;
				this.hitCount = 0;
				if (this.owner.getMode() == 0) {
					if (this.bonusType == 0) {
						Achievements.effectActive[Achievements.BONUS_A] = true;
					} else {
						Achievements.effectActive[Achievements.BONUS_B] = true;
					}
				} else if (this.owner.getMode() == 1) {
					Achievements.effectActive[Achievements.BONUS_C] = true;
				}
			} else if (this.phase == 0) {
				player.readVelocity(this.velocityBuffer);
				this.phase = -1;
				// A vertical velocity of -2700 or higher disarms without a payout; for example
				// -3000 pays and -2000 does not.
				if (this.velocityBuffer[1] > -2700) {
					return;
				}

				if (this.bonusType == 1) {
					player.reverse();
				}

				int basePoints = 0;
				if (this.bonusType == 0) {
					basePoints = 755000;
				} else {
					basePoints = 372000;
				}

				int points = Achievements.scaled(basePoints);
				player.addPoints(points);
				Message message = Message.create(this.owner.getCanvas().getText(81) + " +" + SystemClock.formatNumber(points), 3000L);
				this.owner.addMessage(message);
				this.applyBonus(player);
				// extra award when this bonus follows the previous one quickly
				if (this.lastUpdateTime - this.owner.getStartTime() < 15000L) {
					int quickPoints = Achievements.scaled(150000);
					player.addPoints(quickPoints);
					message = Message.create(this.owner.getCanvas().getText(76) + " +" + SystemClock.formatNumber(quickPoints), 5000L);
					this.owner.addMessage(message);
				}

				this.hitCount = 0;
				this.owner.setStartTime(this.lastUpdateTime);
			}

		}
	}

	public void applyBonus(PlayerState player) {
		// Faster vertical speed gives a shorter delay: -25000 gives 1000 ms, -15000 gives 1600,
		// -10000 gives 2100, and anything from -9000 up gives 3000.
		if (this.velocityBuffer[1] < -20000) {
			this.awardDelay = 1000;
		} else if (this.velocityBuffer[1] < -13000) {
			this.awardDelay = 1600;
		} else if (this.velocityBuffer[1] < -9000) {
			this.awardDelay = 2100;
		} else {
			this.awardDelay = 3000;
		}

		this.setRoute(new Route(this.routeX, this.routeY, this.awardDelay, 0, 0));
		this.onHit(player);
	}

	public void paint(Graphics g, int x, int y) {
	}
}
