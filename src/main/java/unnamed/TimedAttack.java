/*
 * An animation that turns repeated updates into a timed strike. Two active updates arm it and mark
 * an overlay flag. The next update reads the body's velocity, and a strong enough downward reading
 * awards score, queues messages and starts a movement along the stored path. Gaps longer than two
 * seconds between updates drop it back to idle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

	public class TimedAttack extends Animation {
		public int direction;
		/**
		 * Velocity buffer filled by body.getVelocity; only index 1 is checked.
		 */
		public int[] readings = new int[2];
		private int[] pathX = null;
		private int[] pathY = null;
		private Animation upAnim = null;
		private Animation downAnim = null;
		/**
		 * -1 means idle (down frame shown), 0 means armed (up frame shown).
		 */
		private int state = -1;
		private long lastTime = 0L;
		private int speed = 0;
		private int lastStage = -1;
		private MessageOverlay overlay;
		private int hitCount = 0;
		
		public TimedAttack(MessageOverlay overlay, int animId, int animType, int objectType, int[] up, int[] down, int[] path, int direction, int speed) {
			super(animId, 3, animType, objectType, up);
			type = 3;
			this.overlay = overlay;
			this.direction = direction;
			upAnim = new Animation(-1, 1, animType, objectType, up);
			downAnim = new Animation(-1, 1, animType, objectType, down);
			// An odd-length path drops its last value. For example, {a,b,c,d} gives pathX={c,a}
			// and pathY={d,b}.
			int len = path.length >> 1;
			pathX = new int[len];
			pathY = new int[len];
			
			// path holds x/y pairs; stored in reverse order
			for(int i = 0; i < len; i++) {
				pathX[(len - i) - 1] = path[2 * i];
				pathY[(len - i) - 1] = path[2 * i + 1];
			}
			
			this.speed = speed;
		}
		
		public short[] getFrame() {
			 if(state == -1) {
				 return downAnim.getFrame();
			 }
			 
			 return upAnim.getFrame();
		}
		
		public void update(Body body, int tick) {
			// The timer is refreshed before the inactive check, so inactive updates still keep an
			// armed state alive.
			if(state != -1 && SysUtil.currentTimeMillis() - lastTime > 0x7D0) {
				state = -1;
				hitCount = 0;
			}
			
			lastTime = SysUtil.currentTimeMillis();
			
			if(isInactiveFor(body)) return;
			
			// The count cycles 1, 2, 0, and arming happens when it reaches 2, so two active
			// updates arm the strike.
			if(hitCount == 2) {
				hitCount = 0;
			} else {
				hitCount++;
			}
			
			if(state == -1 && hitCount == 2) {
				state = 0;
				hitCount = 0;
				
				if(overlay.getMode() == 0) {
					if(direction == 0) {
						MessageOverlay.shownFlags[MessageOverlay.firstFlag] = true;
					} else {
						MessageOverlay.shownFlags[MessageOverlay.secondFlag] = true;
					}
				} else if(overlay.getMode() == 1) {
					MessageOverlay.shownFlags[MessageOverlay.thirdFlag] = true;
				}
			} else if(state == 0) {
				body.getVelocity(readings);
				state = -1;
				
				// Idle returns only after the state has been cleared, so a weak reading disarms
				// without scoring.
				if(readings[1] > -2700) return;
				
				if(direction == 1) {
					body.reverse();
				}
				
				int bonus = MessageOverlay.scaleByLevel(direction == 0 ? 755000 : 0x5AD20);
				body.addScore(bonus);
				overlay.queueMessage(Message.create(new StringBuffer(String.valueOf(((GameLayer)overlay.getGame()).getText(0x51))).append(" +") .append(SysUtil.formatNumber(bonus)).toString(), 3000L));
				applyStrike(body);
				
				// The overlay timestamp is set to this strike's time just after this, so a second
				// strike within 15,000 ms of the previous one also earns the quick bonus.
				if(lastTime - overlay.getTimestamp() < 0x3A98) {	// 15,000
					int quickBonus = MessageOverlay.scaleByLevel(0x249f0);
					body.addScore(quickBonus);
					overlay.queueMessage(Message.create(new StringBuffer(String.valueOf(((GameLayer)overlay.getGame()).getText(0x4C))).append(" +").append(SysUtil.formatNumber(quickBonus)).toString(), 5000L));
				}
				
				hitCount = 0;
				overlay.setTimestamp(lastTime);
			}
		}
		
		/**
		 * Uses the reading stored by the last update, and a more negative reading gives a smaller
		 * speed value. For example, -15000 is not below -20000 but is below -13000, so speed
		 * becomes 1600. Readings still at zero give 3000.
		 */
		public void applyStrike(Body body) {
			if(readings[1] < -20000) {
				speed = 1000;
			} else if(readings[1] < -13000) {
				speed = 1600;
			} else if(readings[1] < -9000) {
				speed = 2100;
			} else {
				speed = 3000;
			}
			
			setMovement(new Movement(pathX, pathY, speed, 0, 0));
			startMovement(body);
		}
		
		public void paint(Graphics graphics, int l, int t) {
		}
	}
