/*
 * Mutable size with public float fields, unlike CGPoint's doubles; toString gives e.g. "CGSize
 * [width=3.0, height=4.0]".
 */
package ch.miretec.ilp.base.fo;

/**
 * Width and height, as CoreGraphics' CGSize.
 */
public class CGSize {

	public float width;
	public float height;

	public CGSize(float width, float height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public String toString() {
		return "CGSize [width=" + width + ", height=" + height + "]";
	}
}
