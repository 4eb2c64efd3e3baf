/*
 * Stand-in for the phone's com.siemens.mp.color_game.Layer: a position and a way to paint
 * itself there through MIDP's Graphics.
 */
package com.siemens.mp.color_game;

import javax.microedition.lcdui.Graphics;

public abstract class Layer {
	int x;

	int y;

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return this.x;
	}

	public int getY() {
		return this.y;
	}

	public abstract void paint(Graphics g);
}
