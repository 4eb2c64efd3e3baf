/*
 * Stand-in for the phone's melody player (com.siemens.mp.game.Melody): it plays nothing.
 */
package com.siemens.mp.game;

public class Melody {
	public void play() {
	}

	public static void stop() {
	}
}
