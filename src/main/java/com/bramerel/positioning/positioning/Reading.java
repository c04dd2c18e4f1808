/*
 * Base class for timestamped sensor readings, built through a self-typed builder. Subclass
 * builders set timestamp and may set systemTime and scannedTimestamp, and the Reading constructor
 * copies these values across, replacing unset optional fields with -1. self() lets chained setters
 * return the concrete builder type, and build() produces the concrete reading.
 */
package com.bramerel.positioning.positioning;

public abstract class Reading{
    public long timestamp;
    public long systemTime;
    public long scannedTimestamp;

    /**
     * Default values (-1) used when systemTime or scannedTimestamp is not set.
     */
    public static long defaultSystemTime() { return -1L; }
    public static long defaultScannedTimestamp() { return -1L; }

    /**
     * C is the reading type produced and B is the concrete builder, so calls such as
     * timestamp(...).systemTime(...) keep returning B through self().
     */
    public abstract static class ReadingBuilder <C extends Reading, B extends ReadingBuilder<C, B>> {
        public long timestamp;
        /**
         * The $set flags tell an explicit value, even 0, apart from a setter that was never
         * called, because a long field defaults to 0.
         */
        public boolean systemTime$set;
        public long systemTime$value;
        public boolean scannedTimestamp$set;
        public long scannedTimestamp$value;

        protected abstract B self();

        public abstract C build();

        /**
         * timestamp has no flag, so a builder that never calls this produces a reading with
         * timestamp 0.
         */
        public B timestamp(long timestamp) {
            this.timestamp = timestamp;
            return self();
        }

        public B systemTime(long systemTime) {
            this.systemTime$value = systemTime;
            this.systemTime$set = true;
            return self();
        }

        public B scannedTimestamp(long scannedTimestamp) {
            this.scannedTimestamp$value = scannedTimestamp;
            this.scannedTimestamp$set = true;
            return self();
        }

        @Override
        public String toString() {
            return "Reading.ReadingBuilder(timestamp=" + this.timestamp + ", systemTime$value=" + this.systemTime$value + ", scannedTimestamp$value=" + this.scannedTimestamp$value + ")";
        }
    }


    /**
     * Unset systemTime and scannedTimestamp resolve to -1.
     */
    public Reading(ReadingBuilder<?, ?> b) {
        timestamp = b.timestamp;
        long systemTimeValue;
        if (b.systemTime$set) {
            systemTimeValue = b.systemTime$value;
        } else {
            systemTimeValue = defaultSystemTime();
        }
        long scannedTimestampValue;
        if (b.scannedTimestamp$set) {
            scannedTimestampValue = b.scannedTimestamp$value;
        } else {
            scannedTimestampValue = defaultScannedTimestamp();
        }
        systemTime = systemTimeValue;
        scannedTimestamp = scannedTimestampValue;
    }

    public abstract SensorType getSensorType();

    public long getTimestamp() {
        return timestamp;
    }
}
