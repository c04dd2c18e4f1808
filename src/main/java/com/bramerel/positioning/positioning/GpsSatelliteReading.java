/*
 * Carries the satellites of one GPS status snapshot as a Reading. It is built through a self-typed
 * builder that subclasses can extend while chained calls stay typed to their own builder.
 */
package com.bramerel.positioning.positioning;

import android.location.GpsSatellite;

/**
 * A Reading holding a satellite snapshot; its sensor type is always GpsSatellite.
 */
public class GpsSatelliteReading extends Reading {
  public Iterable<GpsSatellite> satellites;

  /**
   * Keeps the builder's iterable by reference, so the reading yields whatever that iterable yields
   * when it is walked.
   */
  public GpsSatelliteReading(GpsSatelliteReadingBuilder<?, ?> gpsSatelliteReadingBuilder) {
    super(gpsSatelliteReadingBuilder);
    this.satellites = gpsSatelliteReadingBuilder.satellites;
  }

  public static GpsSatelliteReadingBuilder<?, ?> builder() {
    return new GpsSatelliteReadingBuilderImpl();
  }

  @Override
  public SensorType getSensorType() {
    return SensorType.GpsSatellite;
  }

  public static final class GpsSatelliteReadingBuilderImpl extends
    GpsSatelliteReadingBuilder<GpsSatelliteReading, GpsSatelliteReadingBuilderImpl> {
    @Override
    public GpsSatelliteReadingBuilderImpl self() {
      return this;
    }

    @Override
    public GpsSatelliteReading build() {
      return new GpsSatelliteReading(this);
    }
  }

  /**
   * C is the reading type that build returns and B is the concrete builder. Because self returns
   * B, satellites and the inherited setters can be chained in any order.
   */
  public static abstract class GpsSatelliteReadingBuilder<C extends GpsSatelliteReading, B extends GpsSatelliteReadingBuilder<C, B>> extends
    Reading.ReadingBuilder<C, B> {
    public Iterable<GpsSatellite> satellites;

    @Override
    public String toString() {
      return "GpsSatelliteReading.GpsSatelliteReadingBuilder(super=" + super.toString() + ", values=" + this.satellites + ")";
    }

    public B satellites(Iterable<GpsSatellite> satellites) {
      this.satellites = satellites;
      return self();
    }

    @Override
    public abstract B self();

    public abstract C build();
  }
}
