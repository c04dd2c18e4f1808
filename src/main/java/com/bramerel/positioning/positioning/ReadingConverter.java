/*
 * Abstract mapping from a GNSS reading to an indoor or outdoor classification.
 */
package com.bramerel.positioning.positioning;

public abstract class ReadingConverter {
    public abstract Environment convert(GnssReading gnssReading);
}
