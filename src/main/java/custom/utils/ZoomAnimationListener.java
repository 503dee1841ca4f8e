/*
 * Callback for animated zoom steps (scale, pivot) and for when the animation completes.
 */
package custom.utils;

public interface ZoomAnimationListener {

    public void onZoom(float scaleFactor, float pivotX, float pivotY);

    public void onComplete();
}
