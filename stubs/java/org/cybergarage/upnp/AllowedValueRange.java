package org.cybergarage.upnp;

/** Stand-in for the UPnP library's range of a state variable's values, kept as the strings a device writes. */
public class AllowedValueRange {
    private final String minimum;
    private final String maximum;
    private final String step;

    public AllowedValueRange(String minimum, String maximum, String step) {
        this.minimum = minimum;
        this.maximum = maximum;
        this.step = step;
    }

    public String getMinimum() {
        return minimum;
    }

    public String getMaximum() {
        return maximum;
    }

    public String getStep() {
        return step;
    }
}
