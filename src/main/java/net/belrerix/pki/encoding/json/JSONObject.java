/*
 * Maps member names to JSON values and encodes them in two forms. The readable text lists members
 * in the HashMap's iteration order. The normalized bytes sort the names, so insertion order does
 * not affect the output.
 */
package net.belrerix.pki.encoding.json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class JSONObject extends JSON {
	private HashMap<String,JSON> map;
	public JSONObject() {
		map = new HashMap<String,JSON>();
	}

	public JSON getValue(String name) {
		return map.get(name);
	}
	
	public void add(String name,JSON value) {
		map.put(name,value);
	}
	
	public Set<String> nameSet() {
		return map.keySet();
	}
	
	@Override
	public String encode(String lf, int indent, String indentString) {
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < indent; i++) {
			sb.append(indentString);
		}
		sb.append('{');
		sb.append(lf);
		Set<Map.Entry<String,JSON>> set = map.entrySet();
		Iterator<Map.Entry<String,JSON>> it = set.iterator();
		while(it.hasNext()) {
			Map.Entry<String,JSON> item = it.next();
			sb.append(new JSONString(item.getKey()).encode(lf,indent + 1,indentString));
			sb.append(':');
			JSON value = item.getValue();
			// Nested objects and arrays start on a new line at indent+1. Other values are appended
			// right after the colon through the no-argument encode(), which starts at indent zero.
			if((value instanceof JSONObject) 
					|| (value instanceof JSONArray)) {
				sb.append(lf);
				sb.append(value.encode(lf,indent + 1,indentString));
			}else {
				sb.append(value.encode());
			}
			sb.append(',');
			sb.append(lf);
		}
		// drop the trailing comma after the last member
		if(!map.isEmpty()) {
			// Each member ended with ',' plus lf. With lf "\n" this deletes the newline, then the
			// comma, then restores the newline before the closing brace.
			for(int i = 0; i < lf.length(); i++) {
				sb.deleteCharAt(sb.length() - 1);
			}
			sb.deleteCharAt(sb.length() - 1);
			sb.append(lf);
		}
		for(int i = 0; i < indent; i++) {
			sb.append(indentString);
		}
		sb.append('}');
		return sb.toString();
	}

	@Override
	public byte[] normalize() {
		Set<String> names = nameSet();
		ArrayList<String> sortNames = new ArrayList<String>();
		Iterator<String> it = names.iterator();
		while(it.hasNext()){
			String name = it.next();
			sortNames.add(name);
		}
		// Names are sorted by String's natural order (UTF-16 code units) and written with no
		// whitespace.
		Collections.sort(sortNames);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try{
			byte[] data = new byte[1];
			data[0] = '{';
			out.write(data);
			for(int i = 0; i < sortNames.size(); i++){
				String name = sortNames.get(i);
				out.write(new JSONString(name).normalize());
				data[0] = ':';
				out.write(data);
				out.write(getValue(name).normalize());
				if(i != sortNames.size() - 1){
					data[0] = ',';
					out.write(data);
				}
			}
			data[0] = '}';
			out.write(data);
			return out.toByteArray();
		}catch(IOException e){
			return null;
		}
	}
}
