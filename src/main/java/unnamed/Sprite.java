/*
 * Describes one rectangular cut from a shared image, together with its offsets. readData fills the
 * geometry from a ten-entry record, and loadImage then gives a whole batch of sprites the same
 * decoded image. draw mirrors the stored offset for each flip bit and copies the region to the
 * screen with drawRegion.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

	public class Sprite extends Renderable {
		public short x;
		public short y;
		public short width;
		public short height;
		public short anchorX;
		public short anchorY;
		public short originX;
		public short originY;
		public short regionX;
		public short regionY;
		private static int scrambleKey = 0xD8E4;	// 55524
		public Image image;
		
		public int getDrawX(int transform) {
			return (transform & 2) == 0 ? this.x : -(this.x + this.width);	// 2: flip horizontal
		}
		
		public int getDrawY(int transform) {
			return (transform & 1) == 0 ? this.y : -(this.y + this.height);	// 1: flip vertical
		}
		
		public int getWidth(int transform) {
			return this.width;	// transform unused
		}
		
		public int getHeight(int transform) {
			return this.height;	// transform unused
		}
		
		public void draw(Graphics graphics, int baseX, int baseY, int transform) {
			// Mirroring negates the far edge, so the flipped sprite lands on the opposite side of
			// the base point: x=3 and width=10 give -(3+10) = -13, covering -13..-3 instead of
			// 3..13.
			int drawX = baseX + ((transform & 2) == 0 ? this.x : -(this.x + this.width));	// 2: flip horizontal
			int drawY = baseY + ((transform & 1) == 0 ? this.y : -(this.y + this.height));	// 1: flip vertical
			
			short w = this.width;
			short h = this.height;
			short srcX = this.regionX;
			short srcY = this.regionY;
			
			// Skips drawing when either size is zero or negative.
			if(w > 0 && h > 0) {
				graphics.drawRegion(this.image, srcX, srcY, w, h, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
			}
		}
		
		public static void loadImage(Sprite[] sprites, int imageId, byte[] src) {
			// Decodes the image once and assigns the same instance to every element, so no element
			// may be null.
			Image image = ResourceLoader.createImage(imageId, src);
			
			for(int i = 0; i < sprites.length; i++) {
				sprites[i].image = image;
			}
		}
		
		/**
		 * Record order is x, y, regionX, regionY, width, height, anchorX, anchorY, originX,
		 * originY, and the array needs at least ten entries.
		 */
		public void readData(short[] data) {
			x = data[0];
			y = data[1];
			regionX = data[2];
			regionY = data[3];
			width = data[4];
			height = data[5];
			anchorX = data[6];
			anchorY = data[7];
			originX = data[8];
			originY = data[9];
			
		}
	}
