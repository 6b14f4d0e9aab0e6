package com.gamelion.framework;

import javax.microedition.midlet.MIDlet;

import unnamed.PacmanGame;

public class PacmanMIDlet extends MIDlet {
	private PacmanGame game;

	protected void startApp() {
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
