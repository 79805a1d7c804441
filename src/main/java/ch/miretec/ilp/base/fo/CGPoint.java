/*
 * Mutable point with public double coordinates; toString gives e.g. "CGPoint [x=1.0, y=2.0]".
 */
package ch.miretec.ilp.base.fo;

/**
 * A point, as CoreGraphics' CGPoint.
 */
public class CGPoint {

	public double x;
	public double y;

	public CGPoint(double x, double y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public String toString() {
		return "CGPoint [x=" + x + ", y=" + y + "]";
	}
}
