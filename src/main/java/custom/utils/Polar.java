package custom.utils;

/** A polar offset: radius r and angle in radians. */
public class Polar {
    public float r;
    public float angle;

    public Polar(float r, float angle) {
        this.r = r;
        this.angle = angle;
    }
}
