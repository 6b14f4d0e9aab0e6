package unnamed;

/**
 * One line for the message panel: a text, an optional second part shown after a gap, and how long
 * it stays. No factory makes priority messages: a priority message clears the panel and drops
 * every other message until it shows.
 */
public class Message {
	private static final long DEFAULT_DURATION = 3000L;
	private static final String GAP = "         ";
	private String text;
	private String detail = null;
	private long duration;
	private boolean priority;

	private Message(String text, long duration, boolean priority) {
		this.text = text;
		this.duration = duration;
		this.priority = priority;
	}

	public static Message create(String text, long duration) {
		return new Message(text, duration, false);
	}

	public static Message createText(String text) {
		return new Message(text, DEFAULT_DURATION, false);
	}

	// Adds a second part; the first text stays.
	public void setText(String text) {
		this.detail = text;
	}

	public String getMessage() {
		return this.detail == null ? this.text : this.text + GAP + this.detail;
	}

	public long getDuration() {
		return this.duration;
	}

	public boolean isPriority() {
		return this.priority;
	}
}
