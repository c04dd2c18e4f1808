package com.bramerel.positioning.positioning.model.dto;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A position in degrees.
 */
@Getter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
public class LatLon {
    private double lat;
    private double lon;

    /**
     * Each point weighs 1 / size of the list, so a point listed twice weighs twice as much and the
     * weights sum to 1.
     */
    public static Map<LatLon, Double> convertToLatLonDistribution(List<LatLon> latLons) {
        Map<LatLon, Double> distribution = new LinkedHashMap<>();
        for (LatLon latLon : latLons) {
            distribution.merge(latLon, 1.0 / latLons.size(), Double::sum);
        }
        return distribution;
    }
}
