/*
 * Shows text in a box as a window of whole lines that can be scrolled. A string is first broken
 * into lines by wrapText, measured in the font picked by style; a prepared Vector of lines can
 * also be passed in. The constructor works out how many lines fit in the inner height and centres
 * that block vertically. Then paint draws the window starting at pageIndex, plus up and down
 * arrows whose touch areas send keys 18 and 24. Those keys come back through handleKey, which
 * moves the window one line at a time.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

	public class TextPanel {
		private int innerHeight = 0;
		private int innerWidth = 0;
		private int paddingTop;
		private int paddingLeft;
		/**
		 * Taken once in the constructor, so lines added to the Vector later are never scrolled to.
		 */
		private int lineCount;
		private Vector lines;
		private PacmanGame game;
		/**
		 * Capped at the line count, so a short text shows every line and none can be scrolled.
		 */
		private int linesPerPage;
		/**
		 * Vertical gap that centres the block of shown lines inside the inner height.
		 */
		private int topOffset;
		private int lineSpacing;
		/**
		 * Index of the first shown line, kept between 0 and lineCount - linesPerPage.
		 */
		private int pageIndex;
		private Sprite[] scrollSprites = null;
		private Sprite[] scrollSpritesB = null;	// unused
		private int totalWidth;
		private int totalHeight;
		/**
		 * Each arrow registers its touch area only once per panel, the first time it is painted,
		 * because these flags are never cleared.
		 */
		private boolean upArrowShown = false;
		private boolean downArrowShown = false;
		
		/**
		 * Style 0 uses sets 0 and 1, and any other style uses 2 and 3; lines marked with '<' use
		 * the normal set, and all others use the highlight set.
		 */
		public int normalColorIndex = 0;
		public int highlightColorIndex = 1;
		/**
		 * The line painted most recently, with any '<' prefix already removed.
		 */
		public String currentLine = null;
		public int extraOffset = 0;
		
		public TextPanel(PacmanGame game, String text, int width, int height, int lineSpacing, int style) {
			this(game, text, width, height, lineSpacing, 0, 0, style);
		} // TextPanel
		
		public TextPanel(PacmanGame game, String text, int width, int height, int lineSpacing, int paddingLeft, int paddingTop, int style) {
			// Lines are wrapped to the inner width; for example, width 200 with paddingLeft 10
			// wraps at 180.
			this(game, wrapText(text, width - (paddingLeft << 1), game, style), width, height, lineSpacing, paddingLeft, paddingTop, style);
		} // TextPanel
		
		public TextPanel(PacmanGame game, Vector lines, int width, int height, int lineSpacing, int paddingLeft, int paddingTop, int style) {
			this.game = game;
			
			if(style == 0) {
				normalColorIndex = 0;
				highlightColorIndex = 1;
			} else {
				normalColorIndex = 2;
				highlightColorIndex = 3;
			}
			
			// The highlight font is applied before getFontHeight is read, so the page is laid out
			// with that font's height.
			game.applySpriteSet(game, highlightColorIndex);
			scrollSprites = MenuScreen.borderSprites;	// scroll arrows
			
			this.lineSpacing = lineSpacing;
			
			innerWidth = width - (paddingLeft << 1);
			innerHeight = height - (paddingTop << 1);
			
			this.lines = lines;
			totalWidth = width;
			totalHeight = height;
			
			this.paddingLeft = paddingLeft;
			this.paddingTop = paddingTop;
			
			lineCount = lines.size();
			linesPerPage = innerHeight / (game.getFontHeight() + lineSpacing);
			
			if(linesPerPage > this.lines.size()) {
				linesPerPage = this.lines.size();
			}
			
			// Example: innerHeight 100, font height 12 and spacing 4 give linesPerPage 100 / 16 =
			// 6 and topOffset (100 - 72 - 20) >> 1 = 4.
			topOffset = (innerHeight - (linesPerPage * game.getFontHeight()) - ((linesPerPage - 1) * lineSpacing)) >> 1;
		} // TextPanel
		
		public void paint(Graphics graphics, int x, int y) {
			int margin = 10;
			int centerX = x + (getWidth() >> 1);
			
			if(hasPreviousPage()) {
				scrollSprites[0].draw(graphics, centerX, y + paddingTop + lineSpacing + extraOffset, 0);	// on-screen up arrow
				
				if(!upArrowShown) {
					// The tap area is the arrow's box grown by margin on every side; its key 18 is
					// mapped to previousPage by handleKey.
					PacmanGame.instance.addTouchKey(centerX - (scrollSprites[1].getWidth(0) >> 1) - margin, y + paddingTop + lineSpacing - scrollSprites[1].getHeight(0) + 2 - margin, scrollSprites[1].getWidth(0) + (margin << 1), scrollSprites[1].getHeight(0) + (margin << 1), (byte)18);
					upArrowShown = true;
				}
			}
			
			int lineY = y + topOffset;
			
			for(int i = pageIndex; i < pageIndex + linesPerPage; i++) {
				currentLine =  (String)lines.elementAt(i);
				
				// lines starting with '<' use the other font and drop their three-character prefix
				if(currentLine.length() > 0 && currentLine.charAt(0) == '<') {
					 // The font changes for each line, so any text drawn after paint uses
					 // whichever set the last line left in place.
					 game.applySpriteSet(game, normalColorIndex);
					 currentLine = currentLine.substring(3, currentLine.length());
				} else {
					game.applySpriteSet(game, highlightColorIndex);
				}
				
				// Each row is one font height plus lineSpacing below the one before it.
				game.drawText(graphics, currentLine, centerX, lineY + paddingTop + ((i - pageIndex) * (game.getFontHeight() + lineSpacing)), Graphics.HCENTER | Graphics.TOP);
			}
			
			if(hasNextPage()) {
				// The down arrow sits one row-step below the last shown row; its key 24 is mapped
				// to nextPage.
				scrollSprites[1].draw(graphics, centerX, lineY + paddingTop + (linesPerPage * (game.getFontHeight() + lineSpacing)), 0);	// on-screen down arrow
				
				if(!downArrowShown) {
					PacmanGame.instance.addTouchKey(centerX - (scrollSprites[1].getWidth(0) >> 1) - margin, lineY + paddingTop + (linesPerPage * (game.getFontHeight() + lineSpacing)) - margin, scrollSprites[1].getWidth(0) + (margin << 1), scrollSprites[1].getHeight(0) + (margin << 1), (byte)24);
					downArrowShown = true;
				}
			}
		} // paint
		
		public void handleKey(int key) {
			// Keys 18 and 24 are the codes paint registers for the arrows.
			if(key == 1 || key == 18 || key == 30) {
				previousPage();
			} else if(key == 6 || key == 24 || key == 31) {
				nextPage();
			}
		} // handleKey
		
		public boolean hasNextPage() {
			if(pageIndex < (lineCount - linesPerPage)) {
				return true;
			}
			return false;
		} // hasNextPage
		
		public boolean hasPreviousPage() {
			if(pageIndex > 0) {
				return true;
			}
			return false;
		} // hasPreviousPage
		
		public void nextPage() {
			if(hasNextPage()) {
				pageIndex++;
			}
		} //nextPage
		
		public void previousPage() {
			if(hasPreviousPage()) {
				pageIndex--;
			}
		} // previousPage
		
		public int getWidth() {
			return totalWidth;
		} // getWidth
		
		// splits text into lines no wider than width; '$' forces a line break
		public static Vector wrapText(String text, int width, GameCanvas canvas, int style) {
			// The font is set before measuring, because charWidth and stringWidth measure the
			// current font.
			if(style == 0) {
				PacmanGame.instance.applySpriteSet(PacmanGame.instance, 1);
			} else {
				PacmanGame.instance.applySpriteSet(PacmanGame.instance, 3);
			}
			
			String trimmedText = text.trim();
			Vector wrapped = new Vector();
			int lineWidth = 0;
			int lineStart = 0;
			int breakIndex = -1;
			int spare = 0;
			// the last space or forced break: past it the rest of the text is one word
			int lastSpace = Math.max(trimmedText.lastIndexOf(' '), trimmedText.lastIndexOf('$'));
			
			// The loop stops before the last character because each step looks ahead at i + 1.
			for(int i = 0; i < trimmedText.length() - 1; i++) {
				char charAt = trimmedText.charAt(i);
				int charSize = canvas.charWidth(charAt);
				
				if(charAt == ' ') {
					breakIndex = i;
				}
				// A space at the start of a line adds no width.
				if(!(charAt == ' ' && lineWidth == 0)) {
					lineWidth += charSize;
				}
				// Text before '$' becomes a line of its own, and the next line starts after the
				// '$'.
				if(charAt == '$') {
					lineWidth = 0;
					wrapped.addElement(trimmedText.substring(lineStart, i));
					lineStart = i + 1;
					breakIndex = i - 1;
				}
				// A break is due when the next character would push the line past width.
				if(lineWidth + canvas.charWidth(trimmedText.charAt(i + 1)) > width) {
					if(trimmedText.charAt(i + 1) == ' ') {
						breakIndex = i + 1;
					}
					if(breakIndex < lineStart) {
						// no space on this line: a word wider than the line is cut where it overflows
						wrapped.addElement(trimmedText.substring(lineStart, i + 1));
						lineStart = i + 1;
						lineWidth = 0;
						continue;
					}
					// The trimmed form is used when a space lies next to the break or at the line
					// start.
					if(trimmedText.charAt(breakIndex - 1) != ' ' && trimmedText.charAt(lineStart) != ' ') {
						wrapped.addElement(trimmedText.substring(lineStart, breakIndex));
					} else {
						wrapped.addElement(trimmedText.substring(lineStart, breakIndex).trim());
					}
					lineStart = breakIndex + 1;
					lineWidth = 0;
					// Setting i to the break, followed by the loop's increment, resumes scanning
					// just after the break.
					i = breakIndex;
				} else if(i + 1 > lastSpace){
					if(canvas.stringWidth(trimmedText.substring(lineStart, trimmedText.length())) < width) {
						wrapped.addElement(trimmedText.substring(lineStart, trimmedText.length()));
					} else if(lastSpace < lineStart) {
						continue;	// one word wider than the line: the loop cuts it
					} else {
						wrapped.addElement(trimmedText.substring(lineStart, lastSpace));
						wrapped.addElement(trimmedText.substring(lastSpace + 1, trimmedText.length()));
					}
					
					return wrapped;
				}
			}
			// the rest when the loop ends before it: a text of one character, or the last one left by a break
			if(lineStart < trimmedText.length()) {
				wrapped.addElement(trimmedText.substring(lineStart));
			}
			
			return wrapped;
		} // wrapText
	}
