/*
 * Describes a rectangle of an image, which is either the whole image or a tile cut from it, and
 * draws it centred on a point.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A region of an image.
 */
public final class ImageFrame {
    private Image image;
    private int x;
    private int y;
    private int width;
    private int height;

    public ImageFrame(Image image) {
        // The frame spans the whole image.
        this(image, 0, 0, image.getWidth(), image.getHeight());
    }

    public ImageFrame(Image image, int x, int y, int width, int height) {
        this.image = image;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Image getImage() {
        return image;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Draws the frame centred on cx, cy; a frame running past the image edge is cut there.
     */
    public void draw(Graphics g, int cx, int cy) {
        // For example, a 32-pixel-wide image with a frame at x 24 and width 16 is drawn 8 pixels
        // wide.
        g.drawRegion(image, x, y, Math.min(width, image.getWidth() - x), Math.min(height, image.getHeight() - y),
                Sprite.TRANS_NONE, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
    }
}
