/*
 * Holds one Wi-Fi scan as a Reading: MAC addresses mapped to their signal attributes in insertion
 * order, plus a flag that PositioningManager uses to skip readings marked as partial duplicates.
 * It is built through a self-typed builder, like the other readings.
 */
package com.bramerel.positioning.positioning;

import java.util.LinkedHashMap;
import java.util.Set;

import lombok.Getter;

public class WifiReading extends Reading {
  /**
   * Keys compare by MAC string, so two entries for the same address collapse into one. The map is
   * taken from the builder by reference.
   */
  public LinkedHashMap<MacAddress, SignalAttributes> macSignalMap;
  public boolean partialDuplicated;


  public WifiReading(WifiReadingBuilder<?, ?> wifiReadingBuilder) {
    super(wifiReadingBuilder);
    this.macSignalMap = wifiReadingBuilder.macSignalMap;
    this.partialDuplicated = wifiReadingBuilder.partialDuplicated;
  }


  public static WifiReadingBuilder<?, ?> builder() {
    return new WifiReadingBuilderImpl();
  }

  @Override
  public SensorType getSensorType() {
    return SensorType.Wifi;
  }

  public Set<MacAddress> getMacAddresses() {
    // Returns the map's live key view in insertion order, so removing an address through it also
    // removes that address's signal entry.
    return macSignalMap.keySet();
  }

  public SignalAttributes getSignal(MacAddress macAddress) {
    // Returns null for an address that is not in the map. WifiDataConverter only asks for keys
    // taken from this same map.
    return macSignalMap.get(macAddress);
  }

  public boolean isPartialDuplicated() {
    return partialDuplicated;
  }

  public void setPartialDuplicated(boolean partialDuplicated) {
    this.partialDuplicated = partialDuplicated;
  }

  public static final class WifiReadingBuilderImpl extends
    WifiReadingBuilder<WifiReading, WifiReadingBuilderImpl> {
    @Override
    public WifiReading build() {
      return new WifiReading(this);
    }

    @Override
    public WifiReadingBuilderImpl self() {
      return this;
    }
  }

  /**
   * C is the built reading and B is the concrete builder. Each setter returns B, so chained calls
   * keep the subclass's type.
   */
  public abstract static class WifiReadingBuilder<C extends WifiReading, B extends WifiReadingBuilder<C, B>>
    extends ReadingBuilder<C, B> {
    public LinkedHashMap<MacAddress, SignalAttributes> macSignalMap;
    public boolean partialDuplicated;

    @Override
    public String toString() {
      return "WifiReading.WifiReadingBuilder(super=" + super.toString()
        + ", macAddressSignalAttributesMap=" + this.macSignalMap + ", isPartialDuplicated="
        + this.partialDuplicated + ")";
    }

    public B macSignalMap(LinkedHashMap<MacAddress, SignalAttributes> macSignalMap) {
      this.macSignalMap = macSignalMap;
      return self();
    }

    public B partialDuplicated(boolean partialDuplicated) {
      this.partialDuplicated = partialDuplicated;
      return self();
    }

    @Override
    public abstract B self();

    public abstract C build();
  }

  @Getter
  public static class SignalAttributes {
    public Integer rssi;

    public SignalAttributes(Integer rssi, Integer channel, Long rxTime, Long lastSeen) {
      this.rssi = rssi;
    }
  }
}
