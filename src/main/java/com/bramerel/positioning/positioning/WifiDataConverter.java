/*
 * Flattens a WifiReading into one WIFIData per MAC address, pairing the address string with its
 * RSSI in the map's insertion order. A null reading gives an empty list.
 */
package com.bramerel.positioning.positioning;

import com.bramerel.positioning.positioning.model.dto.WIFIData;

import java.util.ArrayList;
import java.util.List;

/**
 * Convert {@link WifiReading} to {@link WIFIData}.
 */
public class WifiDataConverter {
  public static List<WIFIData> toWifiData(WifiReading reading) {
    List<WIFIData> result = new ArrayList<>();
    if (reading != null) {
      for (MacAddress address : reading.getMacAddresses()) {
        WIFIData data = new WIFIData(address.getMac(), reading.getSignal(address).getRssi());
        result.add(data);
      }
    }
    return result;
  }
}
