package com.bramerel.positioning.positioning.model.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of POST v2/positioning. buildingId and floorId are set only to locate on one floor.
 */
@Getter
@Setter
public class PositioningRequestBody {
    private List<WIFIData> wifiDataList;
    private String buildingId;
    private String floorId;
}
