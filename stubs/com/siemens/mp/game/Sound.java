/*
 * Stand-in for the phone's tone generator (com.siemens.mp.game.Sound): it plays nothing.
 */
package com.siemens.mp.game;

public class Sound {
	public static void playTone(int frequency, int duration) {
	}
}
