package com.gamelion.framework;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.PacmanGame;

public class PacmanMIDlet extends MIDlet {
	private PacmanGame game;

	protected void startApp() {
		if (this.game == null) {
			this.game = new PacmanGame(this);
			Display.getDisplay(this).setCurrent(this.game);
			// starts the game loop once the game has set itself up
			this.game.handleEvent(0);
		} else {
			this.game.handleEvent(2);
			this.game.handleEvent(5);
		}
	}

	protected void pauseApp() {
		this.game.handleEvent(1);
	}

	protected void destroyApp(boolean unconditional) {
		if (this.game != null) {
			// stops the game loop
			this.game.handleEvent(4);
		}
	}
}
