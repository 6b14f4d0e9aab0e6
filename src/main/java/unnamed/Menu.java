package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music player over MMAPI: slots hold music resources (/res/music/<id>.mid) with their loop counts,
 * channels play one slot at a time. Without a sound device the music is simply not heard.
 */
public class Menu {
	private int[] resIds;
	private int[] loopCounts;
	// per channel (there are as many channels as slots)
	private Player[] players;
	private int[] volumes;
	private boolean active;

	public Menu(PacmanGame canvas, int count) {
		this.resIds = new int[count];
		this.loopCounts = new int[count];
		this.players = new Player[count];
		this.volumes = new int[count];
	}

	/** Registers music resId in slot; loops -1 plays it forever. */
	public void addMusic(int slot, int resId, int loops, int unused) {
		this.resIds[slot] = resId;
		this.loopCounts[slot] = loops;
	}

	/** Plays slot on channel, stopping what the channel played before. */
	public synchronized void play(int channel, int slot) {
		stop(channel);
		if (!this.active) {
			return;
		}

		try {
			Player player = Manager.createPlayer(getClass().getResourceAsStream("/res/music/" + this.resIds[slot] + ".mid"), "audio/midi");
			player.setLoopCount(this.loopCounts[slot]);
			player.realize();
			player.prefetch();
			this.players[channel] = player;
			applyVolume(channel);
			player.start();
		} catch (MediaException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Stops the channel. */
	public synchronized void stop(int channel) {
		if (this.players[channel] != null) {
			this.players[channel].close();
			this.players[channel] = null;
		}
	}

	/** Enables playback; disabling stops every channel. */
	public void setActive(boolean active) {
		this.active = active;
		if (!active) {
			for (int channel = 0; channel < this.players.length; channel++) {
				stop(channel);
			}
		}
	}

	/** Sets the channel's volume (0..100) for the music playing now and the music it starts next. */
	public synchronized void setVolume(int channel, int volume) {
		this.volumes[channel] = volume;
		if (this.players[channel] != null) {
			applyVolume(channel);
		}
	}

	private void applyVolume(int channel) {
		VolumeControl control = (VolumeControl) this.players[channel].getControl("VolumeControl");
		if (control != null) {
			control.setLevel(this.volumes[channel]);
		}
	}
}
