/*
 * Holds one point and a linked list of further points.
 */
package com.drabelio.sketch;

import custom.utils.Point;

import java.util.LinkedList;
import java.util.List;

public class Skeleton {
	Point point;
	List<Point> points = new LinkedList<Point>();
}
