/*
 * A band of a gauge, running from from to to and drawn in the given colour.
 */
package unnamed;

/** One coloured band of a gauge. */
public class GaugeRange {
    public int color;
    public double from;
    public double to;
}
