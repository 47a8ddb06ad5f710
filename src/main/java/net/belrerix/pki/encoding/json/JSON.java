/*
 * Parses JSON text into a tree of JSON subclasses and declares the encode and normalize operations
 * that each node implements. The public decode(String) turns the text into a char array and a
 * shared cursor (InOutParam). The private decode then looks at the character at the cursor and
 * hands off to a decoder for that value type. Arrays and objects call back into it for each
 * element or member value. Each decoder moves the cursor past what it consumed. Any failure,
 * whether a null return or an exception thrown deep in the recursion, ends as null from
 * decode(String).
 */
package net.belrerix.pki.encoding.json;

import java.math.BigDecimal;

public abstract class JSON {
	/**
	 * 将对象编码为JSON格式字符串
	 * @return 编码后的JSON格式字符串
	 */
	public String encode() {
		// The no-argument form uses a newline, a starting indent of zero and one tab per level.
		return encode("\n",0,"\t");
	}
	/**
	 * 将对象编码为JSON格式字符串
	 * @param lf 换行符
	 * @param indent 缩进量
	 * @param indentString 缩进符
	 * @return 编码后的JSON格式字符串
	 */
	public abstract String encode(String lf, int indent, String indentString);
	/**
	 * 将本对象标准化
	 * @return 本对象标准化字节数组
	 */
	public abstract byte[] normalize();
	/**
	 * The text of a scalar value behind indent copies of indentString.
	 */
	static String indented(String text, int indent, String indentString) {
		// Example: indented("1", 2, tab) yields two tab characters followed by 1; with indent 0
		// the text comes back unchanged.
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < indent; i++) {
			sb.append(indentString);
		}
		return sb.append(text).toString();
	}
	/**
	 * A mutable cursor passed by reference, so every nested decoder advances one shared position
	 * in the char array.
	 */
	private static class InOutParam {
		public int value;
	}
	/**
	 * 解码字符串为JSON对象,若字符串不能被正确解码返回null
	 * @param str 待解码的字符串
	 * @return 解码得到的JSON对象
	 */
	public static JSON decode(String str) {
		try{
			// An empty input is rejected; a lone digit such as "5" decodes.
			if(str.length() < 1) return null;
			char[] chs = str.toCharArray();
			InOutParam pos = new InOutParam();
			pos.value = 0;
			JSON obj = JSON.decode(chs, pos);
			// The whole input must be consumed. Objects and arrays swallow whitespace after their
			// closing bracket but scalars do not, so "5 " or "[1] x" give null.
			if(pos.value != chs.length) return null;
			return obj;
		}catch(Exception e) {
			return null;
		}
	}
	/**
	 * Scalars are matched on the character at the cursor as it stands. Only when none matches is
	 * whitespace skipped before looking for '{' or '['. Returns null if nothing valid starts
	 * there.
	 */
	private static JSON decode(char[] chs,InOutParam param) {
		int pos = param.value;
		if(chs[pos] == 'f') {
			return decodeFalse(chs,param);
		}else if(chs[pos] == 't') {
			return decodeTrue(chs,param);
		}else if(chs[pos] == 'n') {
			return decodeNull(chs,param);
		}else if(chs[pos] == '"') {
			return decodeString(chs,param);
		}else if((chs[pos] == '-') || (chs[pos] >= '0' && chs[pos] <= '9')) {
			return decodeNumber(chs,param);
		}else {
			eatWs(chs,param);
			pos = param.value;
			if(pos == chs.length) return null;
			if(chs[pos] == '{') {
				return decodeObject(chs,param);
			}else if(chs[pos] == '[') {
				return decodeArray(chs,param);
			}else {
				return null;
			}
		}
	}
	private static JSONBoolean decodeFalse(char[] chs,InOutParam param) {
		int pos = param.value;
		
		// Needs five characters from the cursor on; input "fals" has only four, so it returns null
		// before any index can go out of range.
		if(chs.length - pos < 5) return null;
		pos++;
		if(chs[pos] != 'a') return null;
		pos++;
		if(chs[pos] != 'l') return null;
		pos++;
		if(chs[pos] != 's') return null;
		pos++;
		if(chs[pos] != 'e') return null;
		pos++;
		// The cursor is written back only after every letter matches, so a failed match leaves it
		// unchanged; true and null follow the same pattern.
		param.value = pos;
		return JSONBoolean.False;
	}
	private static JSONBoolean decodeTrue(char[] chs,InOutParam param) {
		int pos = param.value;
		if(chs.length - pos < 4) return null;
		pos++;
		if(chs[pos] != 'r') return null;
		pos++;
		if(chs[pos] != 'u') return null;
		pos++;
		if(chs[pos] != 'e') return null;
		pos++;
		param.value = pos;
		return JSONBoolean.True;
	}
	private static JSONNull decodeNull(char[] chs,InOutParam param) {
		int pos = param.value;
		if(chs.length - pos < 4) return null;
		pos++;
		if(chs[pos] != 'u') return null;
		pos++;
		if(chs[pos] != 'l') return null;
		pos++;
		if(chs[pos] != 'l') return null;
		pos++;
		param.value = pos;
		return JSONNull.Null;
	}
	/**
	 * Skips only space, tab, CR and LF. The cursor may end equal to chs.length, which callers test
	 * before indexing.
	 */
	private static void eatWs(char[] chs, InOutParam param) {
		int pos = param.value;
		while(pos < chs.length && isWs(chs[pos])) {
			pos++;
		}
		param.value = pos;
	}
	private static boolean isWs(char ch) {
		if(ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n') return true;
		return false;
	}
	private static JSONArray decodeArray(char[] chs,InOutParam param) {
		// Steps over '[' and allows whitespace before the first element, or an immediate ']' for
		// an empty array.
		param.value++;
		eatWs(chs,param);
		if(param.value == chs.length) return null;
		JSONArray array = new JSONArray();
		if(chs[param.value] == ']') {
			param.value++;
			eatWs(chs,param);
			return array;
		}
		while(true) {
			JSON obj = decode(chs,param);
			if(obj == null) return null;
			array.add(obj);
			eatWs(chs,param);
			if(param.value == chs.length) return null;
			if(chs[param.value] == ']') {
				param.value++;
				// Whitespace after ']' is consumed here, so the caller sees the next meaningful
				// character.
				eatWs(chs,param);
				return array;
			}
			// A ',' must be followed by another element, so "[1,]" fails when decode finds no
			// value at ']'.
			if(chs[param.value] != ',') return null;
			param.value++;
			eatWs(chs,param);
			if(param.value == chs.length) return null;
		}
	}
	private static JSONString decodeString(char[] chs,InOutParam param) {
		int pos = param.value;
		pos++;
		// Each input character yields at most one output character, so the remaining length is
		// always room enough for the decoded text.
		char[] ret = new char[chs.length - pos];
		int retPos = 0;
		while(pos < chs.length && chs[pos] != '"'){
			// Each simple escape maps to its control or literal character. Any letter after the
			// backslash other than the ones listed fails.
			if(chs[pos] == '\\'){
				pos++;
				if(pos == chs.length) return null;
				if(chs[pos] == '\\'){
					ret[retPos++] = '\\';
					pos++;
					continue;					
				}
				if(chs[pos] == '"'){
					ret[retPos++] = '"';
					pos++;
					continue;					
				}
				if(chs[pos] == '/'){
					ret[retPos++] = '/';
					pos++;
					continue;					
				}
				if(chs[pos] == 'b'){
					ret[retPos++] = '\b';
					pos++;
					continue;					
				}
				if(chs[pos] == 'f'){
					ret[retPos++] = '\f';
					pos++;
					continue;					
				}
				if(chs[pos] == 'r'){
					ret[retPos++] = '\r';
					pos++;
					continue;					
				}
				if(chs[pos] == 'n'){
					ret[retPos++] = '\n';
					pos++;
					continue;					
				}
				if(chs[pos] == 't'){
					ret[retPos++] = '\t';
					pos++;
					continue;					
				}
				if(chs[pos] == 'u'){
					pos++;
					// Four hex digits must remain, and hexDecode turns them into one UTF-16 code
					// unit; for example the digits 0041 give 'A'.
					if(pos + 4 > chs.length) return null;
					InOutParam charParam = new InOutParam();
					charParam.value = ret[retPos];
					if(!hexDecode(chs,pos,charParam)) return null;
					ret[retPos] = (char)charParam.value;
					pos += 4;
					// a high surrogate must be followed by an escaped low surrogate
					if(ret[retPos] >= 0xd800 && ret[retPos] < 0xdc00){
						// A high surrogate needs six more characters: a backslash, 'u' and four
						// hex digits that decode to a low surrogate from DC00 to DFFF. Both units
						// are stored, forming one supplementary character.
						if(pos + 6 > chs.length) return null;
						if(chs[pos] != '\\') return null;
						pos++;
						if(chs[pos] != 'u') return null;
						pos++;
						retPos++;						
						charParam.value = ret[retPos];
						if(!hexDecode(chs,pos,charParam)) return null;
						ret[retPos] = (char)charParam.value;
						pos += 4;
						if(ret[retPos] > 0xdfff || ret[retPos] < 0xdc00) return null;
						retPos++;						
					}else{
						// A low surrogate that is not preceded by a high one fails.
						if(ret[retPos] >= 0xdc00 && ret[retPos] <= 0xdfff) return null;
						retPos++;						
					}
					continue;					
				}else{
					return null;
				}
			}else{
				// Raw control characters up to 0x1F and raw surrogates fail, so characters outside
				// the BMP must arrive as an escaped surrogate pair.
				if(chs[pos] <= 0x1f || (chs[pos] >= 0xd800 && chs[pos] <= 0xdfff)) return null;
				ret[retPos++] = chs[pos];
				pos++;
			}
		}
		// Running off the end without a closing quote fails; otherwise the cursor moves past the
		// quote.
		if(pos == chs.length) return null;
		pos++;
		param.value = pos;
		return new JSONString(new String(ret,0,retPos));
	}
	/**
	 * Reads four hex digits, most significant first, into a 16-bit value; for example 00e9 gives
	 * 0xE9. Character.digit accepts either case and returns -1 for a non-hex character, which
	 * fails without writing param.
	 */
	private static boolean hexDecode(char[] hex,int pos,InOutParam param) {
		char value = 0;
		int decodeValue = Character.digit(hex[pos++], 16);
		if(decodeValue < 0) return false;
		value = (char)(decodeValue << 12);
		decodeValue = Character.digit(hex[pos++], 16);
		if(decodeValue < 0) return false;
		value |= (char)(decodeValue << 8);
		decodeValue = Character.digit(hex[pos++], 16);
		if(decodeValue < 0) return false;
		value |= (char)(decodeValue << 4);
		decodeValue = Character.digit(hex[pos++], 16);
		if(decodeValue < 0) return false;
		value |= (char)decodeValue;
		param.value = value;
		return true;
	}
	private static JSONObject decodeObject(char[] chs,InOutParam param) {
		param.value++;
		eatWs(chs,param);
		if(param.value == chs.length) return null;
		JSONObject obj = new JSONObject();
		if(chs[param.value] == '}') {
			param.value++;
			eatWs(chs,param);
			return obj;
		}
		while(true) {
			// Member names are parsed as strings at the cursor, and whitespace after the name and
			// around ':' is skipped.
			JSONString name = decodeString(chs,param);
			if(name == null) return null;
			eatWs(chs,param);
			if(param.value == chs.length) return null;
			if(chs[param.value] != ':') return null;
			param.value++;
			eatWs(chs,param);
			if(param.value == chs.length) return null;
			JSON value = decode(chs,param);
			if(value == null) return null;
			eatWs(chs,param);
			if(param.value == chs.length) return null;
			// Members go into a map, so a repeated name keeps the last value.
			obj.add(name.getString(), value);
			if(chs[param.value] == '}') {
				param.value++;
				eatWs(chs,param);
				return obj;
			}
			// As in arrays, a ',' must be followed by another member.
			if(chs[param.value] != ',') return null;
			param.value++;
			eatWs(chs,param);
			if(param.value == chs.length) return null;
		}
	}
	/**
	 * Collects the longest run of digits, signs, '.', 'e' and 'E' and lets BigDecimal judge it.
	 * "1-2" is collected but throws NumberFormatException, which only the top-level catch stops.
	 */
	private static JSONNumber decodeNumber(char[] chs,InOutParam param) {
		int i = param.value;
		while(i < chs.length && (
				chs[i] == 'e' 
				|| chs[i] == 'E'
				|| chs[i] == '-'
				|| chs[i] == '+'
				|| chs[i] == '.'
				|| (chs[i] >= '0' && chs[i] <= '9'))){
			i++;
		}
		String str = new String(chs,param.value, i - param.value);
		BigDecimal value = new BigDecimal(str);
		param.value = i;
		return new JSONNumber(value);
	}
}
