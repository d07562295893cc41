/*
 * Immutable pair of integer X and Y coordinates.
 */
package cn.alvonia.ccm.smserver.entitys;

/**
 * 靶心线上的一个点（X,Y 坐标）
 *
 */
public class Point {

	private int x;
	private int y;

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
