/*
 * Checks SpriteBox's hit tests: containsPoint against the frame, and collision against the
 * collision rectangles.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SpriteBoxTest {
	@Test
	public void containsPointCountsBothEdgesOfTheFrame() {
		SpriteBox box = new SpriteBox(null, 16, 8);
		box.setPosition(10, 20);
		box.setCollisionRectangle(4, 2, 2, 2);
		// The 16 by 8 frame at (10, 20) reaches x 26 and y 28, and both edges count as inside.
		assertTrue(box.containsPoint(10, 20));
		assertTrue(box.containsPoint(26, 28));
		assertFalse(box.containsPoint(27, 28));
		assertFalse(box.containsPoint(9, 20));
		assertFalse(box.containsPoint(26, 29));
	}

	@Test
	public void collisionUsesTheCollisionRectangles() {
		SpriteBox a = new SpriteBox(null, 16, 16);
		SpriteBox b = new SpriteBox(a);
		b.setPosition(15, 0);
		assertTrue(a.collidesWithSprite(b));
		// At x 16 the boxes only touch, which is no collision.
		b.setPosition(16, 0);
		assertFalse(a.collidesWithSprite(b));
		a.setCollisionRectangle(0, 0, 4, 4);
		b.setPosition(3, 3);
		assertTrue(a.collidesWithSprite(b));
		b.setCollisionRectangle(2, 0, 4, 4);
		// b's rectangle now starts at x 5, just past a's right edge at 4.
		assertFalse(a.collidesWithSprite(b));
		assertEquals(0, new SpriteBox(a).collisionWidth);
		assertFalse(new SpriteBox(a).collidesWithSprite(b));
	}
}
