/*
 * Runs the in-play HUD and the table assets for modes 0, 1 and 2. The constructor loads the panel
 * sprite and calls prepare. In modes 0 and 1, load must run before loadAssets, which loads
 * textures and HUD sprites and starts the effect animations that load set up. Each frame,
 * paintWorld draws the panel with either the score or a message; a one-slot priority message wins
 * over the FIFO queue that addMessage feeds. paintPiece redraws only the decoration sprites under
 * a moving body's swept box, and static fields carry shared state such as mode, counter and the
 * sprite arrays.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

	public class Achievements {
		public static int markerImageId;
		public static int effectLayer;
		public static boolean[] effectActive = null;
		public static int[] effectIds = null;
		public static int[] effectSlots = null;
		public static int BONUS_A = 0;
		public static int BONUS_B = 1;
		public static int BONUS_C = 0;
		public static int stateTwo = 2;
		public static int activeIndex = 3;
		/**
		 * Static, so the constructor's this.mode assignment also sets what getIconSpritesId and
		 * getIconBank read, and a newer instance changes it for every user.
		 */
		public static int mode;
		public HitZone[] units;
		private Message pendingMessage;
		private long messageStartTime;
		private Vector messageQueue;
		private int panelX;
		private int panelY;
		private int textWidth;
		private int textOffset;
		public Sprite background;
		private int panelWidth;
		private int panelHeight;
		private int accumulated;
		/**
		 * Survives prepare; only advanceCounter raises it, and resetCounter or a mode-2 prepare
		 * copies it back into counter.
		 */
		private static int baseCounter;
		private static int counter;
		private int currentScore;
		private int bestScore;
		public static Sprite[] hudSprites = null;
		public int textureA;
		public int textureB;
		public int textureC;
		private String currentText;
		/**
		 * Set to -1 together with messageStartTime while no message shows; paintWorld's expiry
		 * test then always passes, so an idle panel stays cleared.
		 */
		private long messageDuration;
		private int elapsed;
		private int stage;
		private long timestamp = 0L;
		public static int maxCounter;
		public static Achievements instance;
		public static Sprite[] iconSprites = null;
		public static Sprite[] coinSprites = null;
		public static Sprite[] gemSprites = null;
		public static Sprite[] wallSprites = null;
		public static Sprite[] doorSprites = null;
		public static Sprite[] keySprites = null;
		public static Sprite[] spritesA = null;
		public static Sprite[] spritesB = null;
		public static Sprite[] spritesC = null;
		public static Sprite[] spritesD = null;
		public static Sprite[] spritesE = null;
		public static Sprite[] spritesF = null;
		public static Sprite[] spritesG = null;
		public static Sprite[] effectSprites = null;
		public static Sprite[] menuSprites = null;
		public static Sprite[] stageSpritesA = null;
		public static Sprite[] stageSpritesB = null;
		public static Sprite[] stageSpritesC = null;
		public static Sprite[] extraSprites = null;
		public static Sprite[] layerSprites = null;
		public int firstIndex;
		public int count;
		private int[] buttonIds = new int[3];
		// balls started since the world was made or reset (its constructor's prepare counts none)
		private int ballsServed = -1;
		public short[] spriteEntries;
		public int entryCount;
		public short[] spriteEntriesB;
		public int entryCountB;
		
		public void setStartTime(long timestamp) {
			this.timestamp = timestamp;
		}
		
		public long getStartTime() {
			return this.timestamp;
		}
		
		public PacmanGame getCanvas() {
			return PacmanGame.instance;
		}
		
		/**
		 * Re-arms each multiplier button by clearing its fired flag. Mode 2 has none. Unset slots
		 * hold 0 and so point at units[0], and every unit reached this way must be a Group or the
		 * cast fails.
		 */
		public void advanceStage() {
			Group btn;
			
			if(mode == 2) return;
			
			int[] levelData = getButtonIds();
			
			for(int i = 0; i < levelData.length; i++) {
				btn = (Group)units[levelData[i]];
				btn.setFired(false);
			}
		}
		
		public Achievements(int mode, PacmanGame game) {
			instance = this;
			// Must exist before prepare runs, because prepare calls stop, which empties the queue.
			messageQueue = new Vector();
			this.mode = mode;
			PacmanGame.instance = game;
			
			if(mode != 1) {
				background = ResourceLoader.loadSprites(14339)[0];
			} else {
				background = ResourceLoader.loadSpritesFrom(14339, ResourceLoader.getBytes(14348))[0];
			}
			
			panelWidth = background.originX;
			panelHeight = background.originY;
			panelX = background.anchorX;
			panelY = background.anchorY + 1;
			
			this.prepare();
		} // Achievements
		
		/**
		 * Readies a new ball: it drops all messages, zeroes elapsed, sets the counter and stage 1,
		 * and counts the ball served.
		 */
		public void prepare() {
			stop();
			
			elapsed = 0;
			if(mode == 2) {
				counter = baseCounter;
			} else {
				counter = 1;
			}
			
			stage = 1;
			ballsServed++;
		} // prepare
		
		public void setCurrentScore(int score) {
			currentScore = score;
		}
		
		public int getCurrentScore() {
			return currentScore;
		}
		
		public void setBestScore(int score) {
			bestScore = score;
		}
		
		public int getBestScore() {
			return bestScore;
		}
		
		public void resetCounter() {
			counter = baseCounter;
		}
		
		/**
		 * Raises both values, so the gain outlasts the next resetCounter or mode-2 prepare.
		 */
		public static void advanceCounter() {
			baseCounter++;
			counter++;
		}
		
		/**
		 * Floors at 0, so isCounterZero stays true until the counter is raised or reset.
		 */
		public static void decrementCounter() {
			if(counter > 0) {
				counter--;
			}
		}
		
		public boolean isCounterZero() {
			return (counter == 0);
		}
		
		public int getHudHeight() {
			return background.height;
		}
		
		public int getMode() {
			return mode;
		}
		
		public void setZones(HitZone[] units) {
			this.units = units;
		}
		
		public HitZone[] getZones() {
			return units;
		}
		
		public int getTitleTextId() {
			if(this.mode == 0) {
				return 14350;
			}
			if(this.mode == 1) {
				return 14351;
			}
			if(this.mode == 2) {
				return 14349;
			}
			// Any mode other than 0, 1 or 2 gets 0.
			return 0;
		}
		
		/**
		 * In modes 0 and 1 this picks the marker image, the effect bank and the animation index
		 * for each effect. It then takes a fresh animation handle per slot, giving 3 handles in
		 * mode 0 and 4 in mode 1. Mode 2 gets no effects.
		 */
		public void load() {
			if(this.mode == 2) {
				effectIds = null;
				return;
			}
			
			if(this.mode == 0) {
				markerImageId = 14342;
				effectLayer = 14338;
				effectSlots = new int[] { 0, 1, 2 };
			} else if(this.mode == 1) {
				markerImageId = 14340;
				effectLayer = 14336;
				effectSlots = new int[] { 1, 0, 3, 5 };
			}
			
			effectIds = new int[effectSlots.length];
			for(int i = 0; i < effectIds.length; i ++) {
				effectIds[i] = SystemClock.nextId();
			}
			effectActive = new boolean[effectIds.length];
		} // load
		
		/**
		 * Needs load first, since effectIds and effectSlots come from it. Each handle restarts its
		 * slot's animation at time 0, and every effect is marked active.
		 */
		public void startEffects(PacmanGame game) {
			if(mode == 2) return;
			
			game.loadAnimation(effectLayer);
			
			for(int i = 0; i < effectIds.length; i++) {
				effectActive[i] = true;
				
				game.setFrame(effectIds[i], effectLayer, effectSlots[i]);
			}
		}
		
		public static int getIconSpritesId() {
			if(mode == 0) {
				return 7172;
			}
			if(mode == 1) {
				return 6149;
			}
			if(mode == 2) {
				return 5124;
			}
			return 0;
		}
		
		public static int getIconBank() {
			if(mode == 0) {
				return 7169;
			}
			if(mode == 1) {
				return 6145;
			}
			if(mode == 2) {
				return 5121;
			}
			return 0;
		}
		
		public void paintWorld(Graphics graphics, RaceScene screen) {
			PacmanGame.instance.applySpriteSet(PacmanGame.instance, 3);
			
			long currentTimeMillis = SystemClock.currentTimeMillis();
			
			// An expired message frees the panel before the next one is chosen in the same frame,
			// so messages follow each other without a blank frame.
			if(currentTimeMillis - this.messageStartTime >= this.messageDuration) {
				this.messageDuration = -1L;
				this.messageStartTime = -1L;
				this.currentText = null;
			}
			if(currentText == null) {
				Message lastMessage = null;
				
				// A priority message always goes before the queue; taking it empties the slot so
				// it shows only once.
				if(pendingMessage != null) {
					lastMessage = pendingMessage;
					pendingMessage = null;
				} else if(messageQueue.size() > 0) {
					lastMessage = (Message)messageQueue.elementAt(0);
					messageQueue.removeElementAt(0);
				}
				if(lastMessage != null) {
					currentText = lastMessage.getMessage();
					messageStartTime = currentTimeMillis;
					messageDuration = lastMessage.getDuration();
					textWidth = PacmanGame.instance.stringWidth(currentText);
					// Starts the text with its right edge at panelX, just left of the panel, where
					// a scroll begins.
					textOffset = panelX - textWidth;
				}
			}
			
			background.draw(graphics, 0, 0, 0);
			
			if(currentText == null) {
				// Without a message the panel shows the score, centred at x 176.
				PacmanGame.instance.drawText(graphics, SystemClock.formatNumber(screen.getScore()), 176, panelY, Graphics.HCENTER | Graphics.TOP);
			}
			
			if(currentText != null) {
				int proportion = 0;
				
				// text wider than the panel scrolls through it over the message duration
				if(this.textWidth > this.panelWidth) {
					graphics.setClip(panelX, panelY, panelWidth, panelHeight);
					int elapsedMs = (int)(SystemClock.currentTimeMillis() - this.messageStartTime);
					
					proportion = SystemClock.interpolate(this.textOffset, (int)this.messageDuration, this.panelX + this.panelWidth, 0, elapsedMs);
				} else {
					// Text that fits is centred. For example, panelX 20, panelWidth 100 and
					// textWidth 60 give 20 + (40 >> 1) = 40.
					proportion = panelX + (this.panelWidth - this.textWidth >> 1);
				}
				
				PacmanGame.instance.drawText(graphics, currentText, proportion, panelY, 0);
			}
		} // paintWorld
		
		public void addMessage(Message msg) {
			// A priority message clears the shown text and the queue and takes the slot. An
			// ordinary one is dropped while a priority one waits.
			if(msg.isPriority()) {
				this.stop();
				pendingMessage = msg;
			} else {
				if(pendingMessage != null) {
					return;
				}
				// Trims the oldest entries down to 6 before adding, so the queue holds at most 7.
				// For example, 7 queued become 6 and then 7 again.
				while(messageQueue.size() > 6) {
					messageQueue.removeElementAt(0);
				}
				messageQueue.addElement(msg);
			}
		}
		
		public void stop() {
			currentText = null;
			pendingMessage = null;
			messageQueue.removeAllElements();
			messageDuration = -1L;
			messageStartTime = -1L;
		}
		
		public void addAccumulated(int next) {
			accumulated += next;
		}
		
		public int getAccumulated() {
			return this.accumulated;
		}
		
		public void paintLayer(Graphics graphics, Vector bodies, int x, int y, int z, int flag) {
			for(int i = 0; i < z; i++)
			{
				PlayerState body = (PlayerState)bodies.elementAt(i);
				body.draw(graphics, -x, -y, flag);
			}
		}
		
		public void paintPiece(Graphics graphics, int x, int y, PlayerState body) {
			// The body's box in screen pixels: position is in 1/1024 px, stretched by this step's
			// velocity on its moving side and padded by twice the radius. For example, posX 10240,
			// vx -2048, radius 4 and x 0 give l = (8192 >> 10) - 8 = 0 and r = 10 + 8 = 18.
			int l = (body.posX + (body.vx < 0 ? body.vx : 0) >> 10) - (body.radius << 1) - x;
			int t = (body.posY + (body.vy < 0 ? body.vy : 0) >> 10) - (body.radius << 1) - y;
			int r = (body.posX + (body.vx > 0 ? body.vx : 0) >> 10) + (body.radius << 1) - x;
			int b = (body.posY + (body.vy > 0 ? body.vy : 0) >> 10) + (body.radius << 1) - y;
			
			switch(mode) {
				case 0:
					drawSprites(graphics, 0, 0, l, t, r, b, x, y);
					drawSprites(graphics, 0, 1, l, t, r, b, x, y);
					break;
				case 1:	
					drawSprites(graphics, 1, 0, l, t, r, b, x, y);
					break;
				case 2:	
					drawSprites(graphics, 2, 0, l, t, r, b, x, y);
					break;
			}
		}
		
		/**
		 * The mode parameter hides the static field. Each entry's sprite is moved to its stored
		 * offset and drawn only if it overlaps the box l, t, r, b in view coordinates.
		 */
		public void drawSprites(Graphics graphics, int mode, int subtype, int l, int t, int r, int b, int x, int y) {
			Sprite[] sprites = null;
			short[] entries = null;
			int entryCount = 0;
			
			if(mode == 0)
			{
				if(subtype == 0)
				{
					sprites = Achievements.spritesA;
					entries = spriteEntries;
					entryCount = this.entryCount;
				} else
				{
					sprites = Achievements.spritesB;
					entries = spriteEntriesB;
					entryCount = entryCountB;
				}
			} else
			if(mode == 1)
			{
				sprites = Achievements.spritesG;
				entries = spriteEntries;
				entryCount = this.entryCount;
			} else
			{
				sprites = Achievements.spritesE;
				entries = spriteEntries;
				entryCount = this.entryCount;
			}
			// each entry is four shorts: sprite index, x, y, unused
			for(int i = 0; i < entryCount << 2; i += 4)
			{
				short index = entries[i];
				sprites[index].x = entries[i + 1];
				sprites[index].y = entries[i + 2];
				// Skips sprites that lie wholly right of, left of, below or above the box. Edges
				// that only touch count as no overlap.
				if(sprites[index].x - x >= r || l >= (sprites[index].x - x) + sprites[index].width || sprites[index].y - y >= b || t >= (sprites[index].y - y) + sprites[index].height)
				{
					continue;
				}
				sprites[index].draw(graphics, -x, -y, 0);
			}
		} // drawSprites
		
		public void loadHudSprites() {
			hudSprites = ResourceLoader.loadSprites(9218);
			
			PacmanGame.instance.loadAnimation(9216);
		}
		
		public void release() {
			hudSprites = null;
		}
		
		public void loadTextures() {
			if(mode == 0) {
				spritesA = ResourceLoader.loadSprites(10249);
				PacmanGame.instance.loadAnimation(10244);
				spritesB = ResourceLoader.loadSprites(10248);
				PacmanGame.instance.loadAnimation(10243);
				
				textureA = SystemClock.nextId();
				PacmanGame.instance.setFrame(textureA, 10244, 0);
				
				textureB = SystemClock.nextId();
				PacmanGame.instance.setFrame(textureB, 10243, 0);
				
				// Room for 100 parts. The frame collected below must have no more parts than that.
				spriteEntries = new short[400];	// 100 * 4
				spriteEntriesB = new short[400];	// 100 * 4
				
				// The handle was just started at time 0, so this takes the parts of the
				// animation's first frame.
				entryCount = PacmanGame.instance.collectEntries(spriteEntries, textureA, 0);
				entryCountB = PacmanGame.instance.collectEntries(spriteEntriesB, textureB, 0);
			} else
			if(mode == 2) {
				spritesE = ResourceLoader.loadSprites(10247);
	      PacmanGame.instance.loadAnimation(10242);
	      
				textureC = SystemClock.nextId();
				
	      PacmanGame.instance.setFrame(textureC, 10242, 0);
	      
	      spriteEntries = new short[400];
	      entryCount = PacmanGame.instance.collectEntries(spriteEntries, textureC, 0);
			} else
			if(mode == 1) {
				spritesG = ResourceLoader.loadSprites(10246);
	      PacmanGame.instance.loadAnimation(10241);
	      
				textureC = SystemClock.nextId();
				
	      PacmanGame.instance.setFrame(textureC, 10241, 0);
	      
				spriteEntries = new short[400];
				entryCount = PacmanGame.instance.collectEntries(spriteEntries, textureC, 0);
			}
		}
		
		public void dispose() {
			spritesA = null;
			spritesB = null;
			spritesG = null;
			spriteEntries = null;
			spriteEntriesB = null;
		}
		
		public void reset() {
			// Unlike prepare, this sets the count to 0 instead of adding one, and it resets every
			// unit. units must already be set through setZones.
			ballsServed = 0;
			for(int i = 0, unitLength = units.length; i < unitLength; i++) {
				units[i].reset();
			}
		}
		
		public int getElapsed() {
			return this.elapsed;
		}
		
		/**
		 * Scales a value by the current multiplier level. For example, scaled(100) gives 200, 400
		 * or 800 at levels 0, 1 and 2, and 100 otherwise.
		 */
		public static int scaled(int v) {
			switch(Group.multiplierLevel) {
				case 0:
					return v * 2;
				case 1:
					return v * 4;
				case 2:
					return v * 8;
				default:
					return v;
			}
		}
		
		public void setStage(int stage) {
			this.stage = stage;
		}
		
		/**
		 * Textures and HUD sprites load before the effects start. markerImageId must already come
		 * from load, so outside mode 2 load has to run first.
		 */
		public void loadAssets() {
			loadTextures();
			loadHudSprites();
			startEffects(PacmanGame.instance);
			if(mode != 2) {
				effectSprites = ResourceLoader.loadSprites(markerImageId);
			}
		}
		
		public int getFirstIndex() {
			return firstIndex;
		}
		
		public int getCount() {
			return count;
		}
		
		// balls lost before this one: the start message then says "ball lost" too
		public int getBallsLost() {
			return ballsServed - 1;
		}
		
		public int getScoreValue() {
			return PacmanGame.instance.getPlayfield().getScore();
		}
		
		public void setMultiplierButton(int index, int id) {
			buttonIds[index] = id;
		}
		
		public int[] getButtonIds() {
			return buttonIds;
		}
		
		// raising the multiplier starts its 10 s
		public void raiseMultiplier() {
			PacmanGame.instance.getPlayfield().markTickTime();
		}
		
		public void finishSequence() {
			Group.countdownActive = false;
		}
		
		public boolean isSwitchPairReady() {
			// True only when both switches named in Group.pacManSwitchIds are on.
			return ((Group)units[Group.pacManSwitchIds[0]]).isOn() && ((Group)units[Group.pacManSwitchIds[1]]).isOn();
		}
		
		/**
		 * Modes 0 and 2 give 2500 for slot 0 and 1800 for any other slot. Mode 1 gives 4000 for
		 * slot 0 and 0 otherwise.
		 */
		public int getTimeLimit(int slot) {
			int timeLimit = 0;
			
			if(mode == 0 || mode == 2) {
				if(slot == 0) {
					timeLimit = 2500;
				} else {
					timeLimit = 1800;
				}
			} else if(slot == 0) {
				timeLimit = 4000;
			}
			
			return timeLimit;
		}
	}
