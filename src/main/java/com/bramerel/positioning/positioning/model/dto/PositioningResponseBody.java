package com.bramerel.positioning.positioning.model.dto;

import com.bramerel.positioning.positioning.api.BramerelFloor;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Answer of POST v2/positioning: the building, its floors and the candidate positions, or a code
 * and message when the scan could not be placed.
 */
@Getter
@Builder
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class PositioningResponseBody {
    private Integer code;
    private String message;
    private String buildingId;
    private List<BramerelFloor> floors;
    private List<LatLon> latLons;
}
