package ch.miretec.ilp.base.he;

import java.util.HashMap;

/**
 * A HashMap whose get can fall back to a default value, e.g. for the parameters of a command URL.
 */
public class ExtendedHashMap<K, V> extends HashMap<K, V> {

	private static final long serialVersionUID = 5018357712730431911L;

	/**
	 * Returns the value stored for the key, or defaultValue when there is none (or it is null).
	 */
	public V get(Object key, V defaultValue) {
		V value = get(key);
		return value != null ? value : defaultValue;
	}

	/**
	 * @return the entries as URL query "name=value&name=value" (without "?"), names and values
	 *         percent-encoded; "" when empty
	 */
	public String buildQueryParams() {
		StringBuilder sb = new StringBuilder();
		for (Entry<K, V> entry : entrySet()) {
			sb.append(sb.length() > 0 ? "&" : "").append(StringHelper.encodeToPercentEscapeString(String.valueOf(entry.getKey()))).append('=')
					.append(StringHelper.encodeToPercentEscapeString(entry.getValue() == null ? "" : entry.getValue().toString()));
		}
		return sb.toString();
	}
}
