/*
 * Stand-in for the phone's com.siemens.mp.color_game.Sprite: frames of equal size cut from an
 * image strip (left to right, then top to bottom), drawn with MIDP's Graphics, and a collision
 * rectangle relative to the sprite's position (the whole frame until one is set).
 */
package com.siemens.mp.color_game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends Layer {
	Image image;

	int frameWidth;

	int frameHeight;

	int frame;

	int collisionX;

	int collisionY;

	int collisionWidth;

	int collisionHeight;

	public Sprite(Image image, int frameWidth, int frameHeight) {
		this.image = image;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.collisionWidth = frameWidth;
		this.collisionHeight = frameHeight;
	}

	public Sprite(Sprite s) {
		this(s.image, s.frameWidth, s.frameHeight);
		this.x = s.x;
		this.y = s.y;
		this.frame = s.frame;
		this.collisionX = s.collisionX;
		this.collisionY = s.collisionY;
		this.collisionWidth = s.collisionWidth;
		this.collisionHeight = s.collisionHeight;
	}

	public void setFrame(int frame) {
		this.frame = frame;
	}

	public int getFrame() {
		return this.frame;
	}

	public void setCollisionRectangle(int x, int y, int width, int height) {
		this.collisionX = x;
		this.collisionY = y;
		this.collisionWidth = width;
		this.collisionHeight = height;
	}

	/** Compares collision rectangles; pixel-level tests are not made. */
	public boolean collidesWith(Sprite s, boolean pixelLevel) {
		int left = this.x + this.collisionX;
		int top = this.y + this.collisionY;
		int otherLeft = s.x + s.collisionX;
		int otherTop = s.y + s.collisionY;
		return left < otherLeft + s.collisionWidth
				&& otherLeft < left + this.collisionWidth
				&& top < otherTop + s.collisionHeight
				&& otherTop < top + this.collisionHeight;
	}

	public void paint(Graphics g) {
		int columns = this.image.getWidth() / this.frameWidth;
		g.drawRegion(this.image, this.frame % columns * this.frameWidth,
				this.frame / columns * this.frameHeight, this.frameWidth,
				this.frameHeight, 0, this.x, this.y, Graphics.TOP
						| Graphics.LEFT);
	}
}
