/*
 * Holds JSON values in insertion order and encodes them in two forms. One is indented text, with
 * each element on its own line one level deeper than the brackets. The other is compact normalized
 * bytes built from each element's own normalize().
 */
package net.belrerix.pki.encoding.json;

import java.util.ArrayList;

public final class JSONArray extends JSON {
	private ArrayList<JSON> list;
	public JSONArray() {
		list = new ArrayList<JSON>();
	}
	
	public void add(JSON obj) {
		list.add(obj);
	}
	
	public int size() {
		return list.size();
	}
	
	public JSON get(int index) {
		// An out-of-range index gives null instead of throwing.
		if(index < 0 || index >= list.size()) return null;
		return list.get(index);
	}

	@Override
	public String encode(String lf, int indent, String indentString) {
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < indent; i++) {
			sb.append(indentString);
		}
		sb.append('[');
		sb.append(lf);
		for(int i = 0; i < list.size(); i++) {
			sb.append(list.get(i).encode(lf,indent + 1,indentString));
			if(i != list.size() - 1) {
				sb.append(',');
			}
			sb.append(lf);
		}
		for(int i = 0; i < indent; i++) {
			sb.append(indentString);
		}
		sb.append(']');
		return sb.toString();
	}

	@Override
	public byte[] normalize() {
		ArrayList<byte[]> byteList = new ArrayList<byte[]>();
		int length = 0;
		for(int i = 0; i < list.size(); i++){
			JSON obj = list.get(i);
			byte[] data = obj.normalize();
			length += data.length;
			byteList.add(data);
		}
		// The size is the elements' bytes plus n-1 commas and two brackets, that is sum + n + 1.
		// Three one-byte elements give 3 + 4 = 7 bytes, and an empty array gives exactly "[]".
		if(list.size() == 0){
			length = 2;
		}else{
			length += list.size() + 1;
		}
		byte[] ret = new byte[length];
		ret[0] = '['; 
		int pos = 1;
		for(int i = 0; i < byteList.size(); i++){
			byte[] item = byteList.get(i);
			System.arraycopy(item, 0, ret, pos, item.length);
			pos += item.length;
			if(i != byteList.size() - 1){
				ret[pos++] = ',';
			}
		}
		ret[pos] = ']';
		return ret;
	}
}
