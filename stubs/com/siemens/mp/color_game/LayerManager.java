/*
 * Stand-in for the phone's com.siemens.mp.color_game.LayerManager: paints its layers, offset by
 * (x, y), the first appended on top.
 */
package com.siemens.mp.color_game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class LayerManager {
	Vector layers = new Vector();

	public void append(Layer layer) {
		this.layers.addElement(layer);
	}

	public void paint(Graphics g, int x, int y) {
		g.translate(x, y);
		for (int i = this.layers.size() - 1; i >= 0; i--) {
			((Layer) this.layers.elementAt(i)).paint(g);
		}
		g.translate(-x, -y);
	}
}
