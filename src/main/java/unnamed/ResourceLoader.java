package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Reads the classpath resources under /res: raw bytes, sprite sets (frame table + flat PNG) and
 * their images. A missing resource is a programming error and throws.
 */
public class ResourceLoader {
	// The whole content of /res/bytes/<id>.
	public static byte[] getBytes(int id) {
		return read("/res/bytes/" + id);
	}

	public static Sprite[] loadSprites(int id) {
		return loadSpritesFrom(id, null);
	}

	// Geometry from /res/sprites/<id>.txt; the image from alt (a whole PNG) or, when alt is null,
	// from /res/sprites/<id>.png.
	public static Sprite[] loadSpritesFrom(int id, byte[] alt) {
		String name = "/res/sprites/" + id + ".txt";
		Vector frames = new Vector();
		String text;
		try {
			text = new String(read(name), "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(name + ": " + e);
		}
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end == -1) {
				end = text.length();
			}
			String line = text.substring(start, end).trim();
			start = end + 1;
			if (line.length() == 0 || line.charAt(0) == '#') {
				continue;
			}
			frames.addElement(parseFrame(line, name));
		}
		Sprite[] sprites = new Sprite[frames.size()];
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = new Sprite();
			sprites[i].readData((short[])frames.elementAt(i));
		}
		Sprite.loadImage(sprites, id, alt);
		return sprites;
	}

	public static Image createImage(int imageId, byte[] src) {
		if (src != null) {
			return Image.createImage(src, 0, src.length);
		}
		String name = "/res/sprites/" + imageId + ".png";
		try {
			return Image.createImage(name);
		} catch (IOException e) {
			throw new RuntimeException(name + ": " + e);
		}
	}

	// One frame line: 10 numbers separated by spaces, in Sprite.readData order.
	private static short[] parseFrame(String line, String name) {
		short[] data = new short[10];
		int count = 0;
		int start = 0;
		while (start < line.length()) {
			int end = line.indexOf(' ', start);
			if (end == -1) {
				end = line.length();
			}
			if (end > start) {
				if (count == 10) {
					break;
				}
				data[count++] = (short)Integer.parseInt(line.substring(start, end));
			}
			start = end + 1;
		}
		if (count != 10 || start < line.length()) {
			throw new RuntimeException(name + ": bad frame line \"" + line + "\"");
		}
		return data;
	}

	private static byte[] read(String name) {
		InputStream in = ResourceLoader.class.getResourceAsStream(name);
		if (in == null) {
			throw new RuntimeException("missing resource " + name);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(name + ": " + e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
}
