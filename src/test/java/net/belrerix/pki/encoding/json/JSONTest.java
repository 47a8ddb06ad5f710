/*
 * Parses one JSON text covering escapes, a surrogate pair, an exponent number and nested empty
 * containers, and checks that it survives encode and normalize; malformed inputs must decode to
 * null.
 */
package net.belrerix.pki.encoding.json;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class JSONTest {
	/**
	 * -12.5e2 is -1250, and the name string mixes each escape kind the parser must handle,
	 * including a UTF-16 surrogate pair.
	 */
	private static final String TEXT = "{\"name\":\"a\\\"b\\\\c\\n\\f\\u00e9\\ud83d\\ude00\", \"n\":-12.5e2,"
			+ " \"list\":[1, true, false, null, {\"x\":[]}], \"empty\":{}}";

	private static void check(JSON json) {
		JSONObject obj = (JSONObject) json;
		assertEquals("a\"b\\c\n\f\u00e9\ud83d\ude00", ((JSONString) obj.getValue("name")).getString());
		// compareTo, not equals, since BigDecimal equality counts scale and -12.5e2 need not come
		// out with the same scale as -1250.
		assertEquals(0, new BigDecimal("-1250").compareTo(((JSONNumber) obj.getValue("n")).getValue()));
		JSONArray list = (JSONArray) obj.getValue("list");
		assertEquals(5, list.size());
		assertEquals(0, BigDecimal.ONE.compareTo(((JSONNumber) list.get(0)).getValue()));
		// Booleans and null decode to shared instances, so identity is checked.
		assertSame(JSONBoolean.True, list.get(1));
		assertSame(JSONBoolean.False, list.get(2));
		assertSame(JSONNull.Null, list.get(3));
		assertEquals(0, ((JSONArray) ((JSONObject) list.get(4)).getValue("x")).size());
		assertTrue(((JSONObject) obj.getValue("empty")).nameSet().isEmpty());
	}

	@Test
	public void parseEncodeAndParseAgain() {
		JSON json = JSON.decode(TEXT);
		check(json);
		check(JSON.decode(json.encode()));
		// normalize returns UTF-8 bytes with members sorted by name and no whitespace, so "empty"
		// and "list" come first.
		String normal = new String(json.normalize(), StandardCharsets.UTF_8);
		check(JSON.decode(normal));
		assertTrue(normal.startsWith("{\"empty\":{},\"list\":[1,true,false,null,{\"x\":[]}],"));
	}

	@Test
	public void malformedTextDecodesToNull() {
		// A trailing comma, trailing text, a lone low surrogate escape and an unterminated string
		// each yield null rather than an exception.
		assertNull(JSON.decode("{\"a\":1,}"));
		assertNull(JSON.decode("[1,2] x"));
		assertNull(JSON.decode("\"\\ude00\""));
		assertNull(JSON.decode("\"abc"));
	}

	@Test
	public void oneCharacterNumber() {
		// A number that ends the input after one character must still be read.
		assertEquals(0, new BigDecimal("5").compareTo(((JSONNumber) JSON.decode("5")).getValue()));
	}
}
