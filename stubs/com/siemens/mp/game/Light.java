/*
 * Stand-in for the phone's backlight (com.siemens.mp.game.Light): there is no light to switch
 * here, so it does nothing.
 */
package com.siemens.mp.game;

public class Light {
	public static void setLightOn() {
	}

	public static void setLightOff() {
	}
}
