package unnamed;

public class Route {
	public Route(int[] xs, int[] ys, int durationMs, int a, int b) {
	}

	public void follow(PlayerState player) {
	}
}
