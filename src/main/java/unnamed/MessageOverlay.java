package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

	public class MessageOverlay {
		public static int markerImageId;
		public static int markerAnimationId;
		public static boolean[] shownFlags = null;
		public static int[] randomSeeds = null;
		public static int[] offsets = null;
		public static int firstFlag = 0;
		public static int secondFlag = 1;
		public static int thirdFlag = 0;
		public static int stateTwo = 2;
		public static int stateThree = 3;
		public static int mode;
		public Animation[] units;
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
		private static int baseCounter;
		private static int counter;
		private int currentScore;
		private int bestScore;
		public static Sprite[] hudSprites = null;
		public int textureA;
		public int textureB;
		public int textureC;
		private String currentText;
		private long messageDuration;
		private int elapsed;
		private int stage;
		private long timestamp = 0L;
		public static int maxCounter;
		public static MessageOverlay instance;
		public static Sprite[] trailSprites = null;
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
		public short[] spriteEntries;
		public int entryCount;
		public short[] spriteEntriesB;
		public int entryCountB;
		
		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}
		
		public long getTimestamp() {
			return this.timestamp;
		}
		
		public Game getGame() {
			return Game.instance;
		}
		
		public void deactivateUnits() {
			GameButton btn;
			
			if(mode == 2) return;
			
			int[] levelData = Game.instance.getLevel().getButtonIds();
			
			for(int i = 0; i < levelData.length; i++) {
				btn = (GameButton)units[levelData[i]];
				btn.setFired(false);
			}
		}
		
		public MessageOverlay(int mode, Game game) {
			instance = this;
			messageQueue = new Vector();
			this.mode = mode;
			Game.instance = game;
			
			if(mode != 1) {
				background = ResourceLoader.loadSprites(14339)[0];
			} else {
				background = ResourceLoader.loadSpritesWith(14339, ResourceLoader.loadData(14348))[0];
			}
			
			panelWidth = background.originX;
			panelHeight = background.originY;
			panelX = background.anchorX;
			panelY = background.anchorY + 1 + 0;
			
			this.reset();
		} // MessageOverlay
		
		public void reset() {
			clearMessages();
			
			elapsed = 0;
			if(mode == 2) {
				counter = baseCounter;
			} else {
				counter = 1;
			}
			
			stage = 1;
		} // reset
		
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
		
		public static void advanceCounter() {
			baseCounter++;
			counter++;
		}
		
		public static void decrementCounter() {
			if(counter > 0) {
				counter--;
			}
		}
		
		public boolean isCounterZero() {
			return (counter == 0);
		}
		
		public int getBackgroundHeight() {
			return background.height;
		}
		
		public int getMode() {
			return mode;
		}
		
		public void setUnits(Animation[] units) {
			this.units = units;
		}
		
		public Animation[] getUnits() {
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
			return 0;
		}
		
		public void initOffsetsAndSeeds() {
			if(this.mode == 2) {
				randomSeeds = null;
				return;
			}
			
			if(this.mode == 0) {
				markerImageId = 14342;
				markerAnimationId = 14338;
				offsets = new int[] { 0, 1, 2 };
			} else if(this.mode == 1) {
				markerImageId = 14340;
				markerAnimationId = 14336;
				offsets = new int[] { 1, 0, 3, 5 };
			}
			
			randomSeeds = new int[offsets.length];
			for(int i = 0; i < randomSeeds.length; i ++) {
				randomSeeds[i] = SysUtil.nextId();
			}
			shownFlags = new boolean[randomSeeds.length];
		} // initOffsetsAndSeeds
		
		public void sendRandomSeeds(Game game) {
			if(mode == 2) return;
			
			((GameLayer)game).loadAnimation(markerAnimationId);
			
			for(int i = 0; i < randomSeeds.length; i++) {
				shownFlags[i] = true;
				
				((GameLayer)game).startAnimation(randomSeeds[i], markerAnimationId, offsets[i]);
			}
		}
		
		public static int getTitleImageId() {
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
		
		public static int getBodyImageId() {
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
		
		public void drawMessageBox(Graphics graphics, Screen screen) {
			Game.instance.setFont(Game.instance, 3);
			
			long currentTimeMillis = SysUtil.currentTimeMillis();
			
			if(currentTimeMillis - this.messageStartTime >= this.messageDuration) {
				this.messageDuration = -1L;
				this.messageStartTime = -1L;
				this.currentText = null;
			}
			if(currentText == null) {
				Message lastMessage = null;
				
				if(pendingMessage != null) {
					lastMessage = pendingMessage;
				} else if(messageQueue.size() > 0) {
					lastMessage = (Message)messageQueue.elementAt(0);
					messageQueue.removeElementAt(0);
				}
				if(lastMessage != null) {
					currentText = lastMessage.getMessage();
					messageStartTime = currentTimeMillis;
					messageDuration = lastMessage.getDuration();
					textWidth = ((GameLayer)Game.instance).stringWidth(currentText);
					textOffset = panelX - textWidth;
				}
			}
			
			background.draw(graphics, 0, 0, 0);
			
			if(currentText == null) {
				((GameLayer)Game.instance).drawString(graphics, SysUtil.formatNumber(screen.getScore()), 176, panelY, 0x11);
			}
			
			if(currentText != null) {
				int proportion = 0;
				
				// text wider than the panel scrolls through it over the message duration
				if(this.textWidth > this.panelWidth) {
					graphics.setClip(panelX, panelY, panelWidth, panelHeight);
					int elapsedMs = (int)(SysUtil.currentTimeMillis() - this.messageStartTime);
					
					proportion = SysUtil.interpolate(this.textOffset, (int)this.messageDuration, this.panelX + this.panelWidth, 0, elapsedMs);
				} else {
					proportion = panelX + (this.panelWidth - this.textWidth >> 1);
				}
				
				((GameLayer)Game.instance).drawString(graphics, currentText, proportion, panelY, 0x0);
			}
		} // drawMessageBox
		
		public void queueMessage(Message msg) {
			if(msg.isPriority()) {
				this.clearMessages();
				pendingMessage = msg;
			} else {
				if(pendingMessage != null) {
					return;
				}
				while(messageQueue.size() > 6) {
					messageQueue.removeElementAt(0);
				}
				messageQueue.addElement(msg);
			}
		}
		
		public void clearMessages() {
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
		
		public void drawEntries(Graphics graphics, Vector bodies, int x, int y, int z, int flag) {
			for(int i = 0; i < z; i++)
			{
				Body body = (Body)bodies.elementAt(i);
				body.draw(graphics, -x, -y, flag);
			}
		}
		
		public void drawBody(Graphics graphics, int x, int y, Body body) {
			int l = (body.posX + (body.velX < 0 ? body.velX : 0) >> 10) - (body.radius << 1) - x;
			int t = (body.posY + (body.velY < 0 ? body.velY : 0) >> 10) - (body.radius << 1) - y;
			int r = (body.posX + (body.velX > 0 ? body.velX : 0) >> 10) + (body.radius << 1) - x;
			int b = (body.posY + (body.velY > 0 ? body.velY : 0) >> 10) + (body.radius << 1) - y;
			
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
		
		public void drawSprites(Graphics graphics, int mode, int subtype, int l, int t, int r, int b, int x, int y) {
			Sprite[] sprites = (Sprite[])null;
			short[] entries = (short[])null;
			int entryCount = 0;
			
			if(mode == 0)
			{
				if(subtype == 0)
				{
					sprites = MessageOverlay.spritesA;
					entries = spriteEntries;
					entryCount = this.entryCount;
				} else
				{
					sprites = MessageOverlay.spritesB;
					entries = spriteEntriesB;
					entryCount = entryCountB;
				}
			} else
			if(mode == 1)
			{
				sprites = MessageOverlay.spritesG;
				entries = spriteEntries;
				entryCount = this.entryCount;
			} else
			{
				sprites = MessageOverlay.spritesE;
				entries = spriteEntries;
				entryCount = this.entryCount;
			}
			// each entry is four shorts: sprite index, x, y, unused
			for(int i = 0; i < entryCount << 2; i += 4)
			{
				short index = entries[i];
				sprites[index].x = entries[i + 1];
				sprites[index].y = entries[i + 2];
				if(sprites[index].x - x >= r || l >= (sprites[index].x - x) + sprites[index].width || sprites[index].y - y >= b || t >= (sprites[index].y - y) + sprites[index].height)
				{
					continue;
				}
				sprites[index].draw(graphics, -x, -y, 0);
			}
		} // drawSprites
		
		public void loadHudSprites() {
			hudSprites = ResourceLoader.loadSprites(9218);
			
			((GameLayer)Game.instance).loadAnimation(9216);
		}
		
		public void unloadHudSprites() {
			hudSprites = null;
		}
		
		public void loadTextures() {
			if(mode == 0) {
				spritesA = ResourceLoader.loadSprites(10249);
				((GameLayer)Game.instance).loadAnimation(10244);
				spritesB = ResourceLoader.loadSprites(10248);
				((GameLayer)Game.instance).loadAnimation(10243);
				
				textureA = SysUtil.nextId();
				((GameLayer)Game.instance).startAnimation(textureA, 10244, 0);
				
				textureB = SysUtil.nextId();
				((GameLayer)Game.instance).startAnimation(textureB, 10243, 0);
				
				spriteEntries = new short[400];	// 100 * 4
				spriteEntriesB = new short[400];	// 100 * 4
				
				entryCount = ((GameLayer)Game.instance).collectEntries(spriteEntries, textureA, 0);
				entryCountB = ((GameLayer)Game.instance).collectEntries(spriteEntriesB, textureB, 0);
			} else
			if(mode == 2) {
				spritesE = ResourceLoader.loadSprites(10247);
	      ((GameLayer)Game.instance).loadAnimation(10242);
	      
				textureC = SysUtil.nextId();
				
	      ((GameLayer)Game.instance).startAnimation(textureC, 10242, 0);
	      
	      spriteEntries = new short[400];
	      entryCount = ((GameLayer)Game.instance).collectEntries(spriteEntries, textureC, 0);
			} else
			if(mode == 1) {
				spritesG = ResourceLoader.loadSprites(10246);
	      ((GameLayer)Game.instance).loadAnimation(10241);
	      
				textureC = SysUtil.nextId();
				
	      ((GameLayer)Game.instance).startAnimation(textureC, 10241, 0);
	      
				spriteEntries = new short[400];
				entryCount = ((GameLayer)Game.instance).collectEntries(spriteEntries, textureC, 0);
			}
		}
		
		public void releaseSprites() {
			spritesA = null;
			spritesB = null;
			spritesG = null;
			spriteEntries = null;
			spriteEntriesB = null;
		}
		
		public void resetUnits() {
			for(int i = 0, unitLength = units.length; i < unitLength; i++) {
				units[i].reset();
			}
		}
		
		public int getElapsed() {
			return this.elapsed;
		}
		
		public static int scaleByLevel(int v) {
			switch(GameButton.activeStep) {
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
