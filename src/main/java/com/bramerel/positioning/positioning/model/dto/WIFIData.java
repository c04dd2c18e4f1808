package com.bramerel.positioning.positioning.model.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One access point of a Wi-Fi scan in a positioning request.
 */
@Getter
@AllArgsConstructor
public class WIFIData {
    private String mac;
    private Integer rssi;
}
