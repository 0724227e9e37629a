package com.calbetra.component.router;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Converts query parameter values to and from URL-safe Base64 so that any text can be carried in a
 * route's query string.
 */
public final class EncodedQueryParameters implements Serializable {

    /**
     * default serial version UID.
     */
    private static final long serialVersionUID = -1312085644361648696L;

    /**
     * Encodes the provided map.
     *
     * @param pParameters the query parameters to encode
     */
    public final Map<String, List<String>> getEncodedQueryParameters(final Map<String, List<String>> pParameters) {
        // Rewrites the given map in place: each non-empty list is replaced by a new list of
        // encoded values, and the same map is returned. A null map, an empty map, and null or
        // empty lists pass through unchanged.
        if (pParameters != null && !pParameters.isEmpty()) {
            pParameters.keySet().forEach(key -> {
                final List<String> values = pParameters.get(key);
                if (values != null && !values.isEmpty()) {
                    final List<String> encodedValues = new ArrayList<>();
                    values.forEach(value -> {
                        encodedValues.add(this.encodeParameter(value));
                    });
                    // Replacing the value of an existing key does not change the key set, so this
                    // is allowed while iterating over it.
                    pParameters.put(key, encodedValues);
                }
            });
        }
        return pParameters;
    }

    /**
     * Decodes the provided map.
     *
     * @param pEncodedParameters the encoded query parameters
     */
    public final Map<String, List<String>> getDecodedQueryParameters(final Map<String, List<String>> pEncodedParameters) {
        // Unlike encoding, this builds a new map. Keys with null or empty lists are dropped, and a
        // null input gives an empty map.
        final Map<String, List<String>> params = new HashMap<>();
        if (pEncodedParameters != null && !pEncodedParameters.isEmpty()) {
            pEncodedParameters.keySet().forEach(key -> {
                final List<String> values = pEncodedParameters.get(key);
                if (values != null && !values.isEmpty()) {
                    final List<String> decodedValues = new ArrayList<>();
                    values.forEach(value -> {
                        decodedValues.add(this.decodeParameter(value));
                    });
                    params.put(key, decodedValues);
                }
            });
        }
        return params;
    }

    /**
     * According to new Vaadin api, the Router (actually QueryParameters) works with a Map<String, List<String>> of quuery parameters.
     */
    public final Map<String, List<String>> convertArraysToLists(final Map<String, String[]> pRequestParams) {
        // Arrays.asList wraps each array in a fixed-size list backed by that array. A null array
        // or a null map throws NullPointerException.
        return pRequestParams.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> Arrays.asList(e.getValue())));
    }

    /**
     * Encodes the value with a URL-safe Base64 encoder.
     */
    private final String encodeParameter(final String value) {
        // Example: "ab" becomes the UTF-8 bytes 0x61 0x62 and encodes to "YWI=". Padding is kept,
        // and '-' and '_' stand in for '+' and '/'.
        return new String(Base64.getUrlEncoder().encode(value.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    /**
     * Decodes a value encoded with a URL-safe Base64 encoder.
     */
    private final String decodeParameter(final String value) {
        // Input must use the URL-safe alphabet. A '+', a '/' or any other foreign character makes
        // the decoder throw IllegalArgumentException, and the whole decode call fails.
        return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
    }

}
