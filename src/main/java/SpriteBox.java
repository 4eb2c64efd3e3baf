/*
 * Wraps the color_game Sprite to keep its frame size and collision rectangle in fields that
 * callers can read. It adds helpers for drawing at an offset, rectangle-based collision checks and
 * point hit tests. The copy constructor copies the stored frame size from the source sprite.
 */
import com.siemens.mp.color_game.Layer;
import com.siemens.mp.color_game.Sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteBox extends Sprite {
    int width;
    int height;
    public int collisionX;
    public int collisionY;
    public int collisionWidth;
    public int collisionHeight;
    
    
    public SpriteBox(Image image, int width, int height) {
        super(image, width, height);
        this.width = width;
        this.height = height;
    }

    public SpriteBox(SpriteBox s) {
        super(s);
        this.width = s.width;
        this.height = s.height;
    }

    // Draws the sprite offset by (dx, dy), then restores its position
    public void paintShifted(Graphics g,int dx,int dy) {
        // The position is moved only for this paint call, and the opposite shift afterwards puts
        // the sprite back where it started.
        setPosition(getX()+dx, getY()+dy);
        paint(g);
        setPosition(getX()-dx, getY()-dy);
    }

    public int getSpriteWidth() {
        return width;
    }

    public int getSpriteHeight() {
        return height;
    }

    public boolean collidesWithSprite(SpriteBox other) {
        // Passing false turns off pixel-level checking, so only collision rectangles are compared.
        return super.collidesWith(other,false);
    }

    public boolean containsPoint(int x, int y) {
        // Both edges are inclusive, so a 16-pixel-wide sprite at x=10 accepts x from 10 through
        // 26.
        if ((x >= getX()) &&
                (x <= getX()+getSpriteWidth()) &&
                (y >= getY()) &&
                (y <= getY()+getSpriteHeight())) {
            return true;
        }
        return false;
    }

    /**
     * Keeps a copy of the values passed to the superclass in public fields so callers can read
     * them back; the copy constructor does not copy these fields.
     */
    public void setCollisionRectangle(int x, int y, int width, int height) {
        super.setCollisionRectangle(x, y, width, height);
        this.collisionX= x;
        this.collisionY= y;
        this.collisionWidth= width;
        this.collisionHeight= height;
    }
        
} /* end class SpriteBox */
