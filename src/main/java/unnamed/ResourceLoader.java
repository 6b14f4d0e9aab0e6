package unnamed;

import javax.microedition.lcdui.Image;

public class ResourceLoader {
	public static byte[] getBytes(int id) {
		return null;
	}

	public static Sprite[] loadSprites(int id) {
		return null;
	}

	public static Sprite[] loadSpritesFrom(int id, byte[] alt) {
		return null;
	}

	public static Image createImage(int imageId, byte[] src) {
		return null;
	}
}
