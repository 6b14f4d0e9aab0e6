package unnamed;

public class Menu {
	public Menu(PacmanGame canvas, int count) {
	}

	public void addItem(int slot, int resId, int loops, int unused) {
	}

	public void setOption(int channel, int slot) {
	}

	public void hide(int channel) {
	}

	public void setActive(boolean active) {
	}

	public void setSlider(int channel, int volume) {
	}

	public void setValue(int channel, int volume) {
	}
}
