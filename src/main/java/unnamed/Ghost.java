package unnamed;

public class Ghost extends HitZone {
	public Ghost(int id, int x, int y, int[] shape) {
		super(id, 5, x, y, shape);
	}

	public void activate() {
	}

	public void deactivate() {
	}

	public void resetState() {
	}
}
