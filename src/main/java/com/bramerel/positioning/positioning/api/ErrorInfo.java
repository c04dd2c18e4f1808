package com.bramerel.positioning.positioning.api;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An error reported to {@link BramerelPositioningListener#onError}: a numeric code and its message.
 */
@Getter
@AllArgsConstructor
public class ErrorInfo {
    private final int errorCode;
    private final String errorMessage;
}
