/*
 * Declares an empty class with no fields or methods.
 */
package com.drabelio.sketch.views;

public class GradientView {
}
