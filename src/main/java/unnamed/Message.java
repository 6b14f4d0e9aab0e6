package unnamed;

public class Message {
	public static Message create(String text, long duration) {
		return null;
	}

	public static Message createText(String text) {
		return null;
	}

	public static Message timed(String text, long duration) {
		return null;
	}

	public static Message popup(String text) {
		return null;
	}

	public void setText(String text) {
	}

	public String getMessage() {
		return null;
	}

	public long getDuration() {
		return 0L;
	}

	public boolean isPriority() {
		return false;
	}
}
