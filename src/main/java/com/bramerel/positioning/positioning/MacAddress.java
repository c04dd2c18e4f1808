/*
 * Wraps a MAC string so that equality and hashing compare that string.
 */
package com.bramerel.positioning.positioning;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public class MacAddress {
  public String mac;

  public MacAddress(String mac, String vbssid) {
    this.mac = mac;
  }
}
