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
		Vector rows = readRows(name);
		Sprite[] sprites = new Sprite[rows.size()];
		for (int i = 0; i < sprites.length; i++) {
			String[] words = (String[])rows.elementAt(i);
			short[] data = new short[10];
			for (int j = 0; j < 10; j++) {
				data[j] = Short.parseShort(words[j]);
			}
			sprites[i] = new Sprite();
			sprites[i].readData(data);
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

	// The lines of a UTF-8 text resource, without line ends.
	static Vector readLines(String name) {
		String text = GameCanvas.toText(read(name));
		Vector lines = new Vector();
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end);
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			lines.addElement(line);
			start = end + 1;
		}
		return lines;
	}

	// The data lines of a text resource split into words; blank lines and # comments are left out.
	static Vector readRows(String name) {
		Vector lines = readLines(name);
		Vector rows = new Vector();
		for (int i = 0; i < lines.size(); i++) {
			String line = (String)lines.elementAt(i);
			Vector words = new Vector();
			int start = -1;
			for (int c = 0; c <= line.length(); c++) {
				boolean blank = c == line.length() || line.charAt(c) == ' ' || line.charAt(c) == '\t';
				if (blank && start >= 0) {
					words.addElement(line.substring(start, c));
					start = -1;
				} else if (!blank && start < 0) {
					start = c;
				}
			}
			if (words.size() > 0 && !((String)words.elementAt(0)).startsWith("#")) {
				String[] row = new String[words.size()];
				words.copyInto(row);
				rows.addElement(row);
			}
		}
		return rows;
	}

	static byte[] read(String name) {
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
