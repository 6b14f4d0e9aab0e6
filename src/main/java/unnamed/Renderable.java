/*
 * Abstract drawable item whose offset, width and height depend on the same transform value that
 * draw is given.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Renderable {
	public abstract int getDrawX(int transform);

	public abstract int getDrawY(int transform);

	public abstract int getWidth(int transform);

	public abstract int getHeight(int transform);

	public abstract void draw(Graphics graphics, int baseX, int baseY, int transform);
}
