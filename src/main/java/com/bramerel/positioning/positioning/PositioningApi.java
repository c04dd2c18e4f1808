/*
 * Retrofit interface whose single call posts a PositioningRequestBody to v2/positioning, resolved
 * against the client's base URL, and returns a Call for the response body.
 */
package com.bramerel.positioning.positioning;

import com.bramerel.positioning.positioning.model.dto.PositioningRequestBody;
import com.bramerel.positioning.positioning.model.dto.PositioningResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface PositioningApi {
    @POST("v2/positioning")
    Call<PositioningResponseBody> postPositioning(@Body PositioningRequestBody worldCoordinateRequestBody);
}
