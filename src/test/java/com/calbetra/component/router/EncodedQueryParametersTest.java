/*
 * Checks that encoding query parameters changes them, and that decoding the encoded map gives back
 * the original map.
 */
package com.calbetra.component.router;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EncodedQueryParametersTest {

	@Test
	void encodedParametersDecodeToTheOriginals() {
		final EncodedQueryParameters parameters = new EncodedQueryParameters();
		// The value holds a space, a slash and an ampersand, all of which need encoding in a query
		// string.
		final Map<String, List<String>> query = new HashMap<>(Map.of("product", List.of("tax 2021/Ann & Lea")));

		// A copy is passed in, so query still holds the originals whatever the encoder does with
		// its argument.
		final Map<String, List<String>> encoded = parameters.getEncodedQueryParameters(new HashMap<>(query));

		assertNotEquals(query, encoded);
		assertEquals(query, parameters.getDecodedQueryParameters(encoded));
	}
}
