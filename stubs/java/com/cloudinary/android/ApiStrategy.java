/*
 * Stand-in for cloudinary-android's admin-API adapter (cloudinary-core needs one to start). The app
 * calls no admin API, so every call is refused.
 */
package com.cloudinary.android;

import com.cloudinary.Api;
import com.cloudinary.api.ApiResponse;
import com.cloudinary.strategies.AbstractApiStrategy;

import java.util.Map;

public class ApiStrategy extends AbstractApiStrategy {

    @Override
    public ApiResponse callApi(Api.HttpMethod method, Iterable<String> uri, Map<String, ? extends Object> params, Map options) throws Exception {
        throw new UnsupportedOperationException("the admin API is not available here");
    }
}
