/*
 * Stand-in for the phone's com.siemens.mp.color_game.GameCanvas: a plain MIDP Canvas, the
 * only part of the phone's game API that the game uses from it being its constructor.
 */
package com.siemens.mp.color_game;

import javax.microedition.lcdui.Canvas;

public abstract class GameCanvas extends Canvas {
	protected GameCanvas(boolean suppressKeyEvents) {
	}
}
