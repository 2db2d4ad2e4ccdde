/*
 * Holds ImageFrame regions cut from one image, either a strip split into a given number of columns
 * or a grid of fixed-size cells, and tracks the largest frame size seen. Frames are read by index,
 * with an index out of range giving null, and can be copied into standalone images. fromResource
 * returns a set that stays empty if loading fails.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public class TileSet {
	public ImageFrame[] frames;
	protected int frameWidth;
	protected int frameHeight;

	public TileSet() {
		frameWidth = 0;
		frameHeight = 0;
	}

	public final ImageFrame getFrame(final int index) {
		if (index < this.getFrameCount() && index >= 0) {
			return this.frames[index];
		}
		return null;
	}

	/**
	 * Copies the frame's region with transform 0 (no rotation or mirroring) into a new immutable
	 * Image.
	 */
	public final Image createFrameImage(final int index) {
		final ImageFrame frame;
		if ((frame = this.getFrame(index)) != null) {
			return Image.createImage(frame.getImage(), frame.getX(),
					frame.getY(), frame.getWidth(), frame.getHeight(), 0);
		}
		return null;
	}

	/**
	 * index must lie within an existing frames array. The stored frame size only grows.
	 */
	public final void setFrame(final int index, final ImageFrame imageFrame) {
		this.frames[index] = imageFrame;
		this.frameWidth = Math.max(this.frameWidth, imageFrame.getWidth());
		this.frameHeight = Math.max(this.frameHeight, imageFrame.getHeight());
	}

	public final int getFrameCount() {
		if (this.frames != null) {
			return this.frames.length;
		}
		return 0;
	}

	public final int getFrameHeight() {
		return this.frameHeight;
	}

	/**
	 * Frame height is the full image height, so there is one row. Columns that do not fit whole
	 * are dropped; for example, 100 px split into 3 gives 33 px frames at x 0, 33 and 66.
	 */
	public final void loadStrip(final String path, final int columns) {
		final Image image;
		final int height = (image = Image.createImage(ResourceUtil.resolve(path)))
				.getHeight();
		final int width = image.getWidth();
		this.frameWidth = width / columns;
		this.frameHeight = height;
		final Vector vector = new Vector();
		for (int i = 0; i < height; i += this.frameHeight) {
			for (int j = 0; j + this.frameWidth <= width; j += this.frameWidth) {
				vector.addElement(new ImageFrame(image, j, i, this.frameWidth,
						this.frameHeight));
			}
		}
		this.frames = new ImageFrame[vector.size()];
		vector.copyInto(this.frames);
	}

	public void loadGrid(final String path, int frameWidth, int frameHeight) {
		final Image image;
		final int height = (image = Image.createImage(ResourceUtil.resolve(path)))
				.getHeight();
		final int width = image.getWidth();
		// -1 selects defaults: full-height frames whose width is the smaller image dimension, so a
		// 64x16 image gives four 16x16 frames.
		if (frameWidth == -1) {
			frameWidth = Math.min(height, width);
		}
		if (frameHeight == -1) {
			frameHeight = height;
		}
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		final Vector vector = new Vector();
		for (int i = 0; i < height; i += frameHeight) {
			for (int j = 0; j < width; j += frameWidth) {
				vector.addElement(new ImageFrame(image, j, i, frameWidth,
						frameHeight));
			}
		}
		this.frames = new ImageFrame[vector.size()];
		vector.copyInto(this.frames);
	}

	/**
	 * Load errors are swallowed, and the set then has no frames, so getFrame returns null.
	 */
	public static TileSet fromResource(final String path) {
		final TileSet set = new TileSet();
		try {
			set.loadGrid(path, -1, -1);
			return set;
		} catch (Exception ex) {
			return set;
		}
	}

	/**
	 * Returns null when the resource cannot be resolved or decoded.
	 */
	public static Image loadImage(final String path) {
		try {
			return Image.createImage(ResourceUtil.resolve(path));
		} catch (Exception ex) {
			return null;
		}
	}
}
