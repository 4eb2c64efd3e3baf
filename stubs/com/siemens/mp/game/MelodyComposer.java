/*
 * Stand-in for the phone's com.siemens.mp.game.MelodyComposer: it takes the tempo and notes and
 * hands on a Melody stand-in that plays nothing.
 */
package com.siemens.mp.game;

public class MelodyComposer {
	public void setBPM(int bpm) {
	}

	public void appendNote(int note, int length) {
	}

	public Melody getMelody() {
		return new Melody();
	}
}
