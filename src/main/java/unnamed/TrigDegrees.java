package unnamed;

public class TrigDegrees {
    /** Computes the trigonometric sine from the specified angle. */
    public static double sinDegrees(double degrees)
    {
        // Degrees are converted to radians first, e.g. 90 gives sin 1.0.
        return Math.sin(Math.toRadians(degrees));
    }

    /** Computes the trigonometric cosine from the specified angle. */
    public static double cosDegrees(double degrees)
    {
        return Math.cos(Math.toRadians(degrees));
    }
}
