package ch.miretec.ilp.book.aua.auth;

import ch.miretec.ilp.book.aua.Pair;

import java.util.List;
import java.util.Map;

/**
 * Implementations change the given list and map in place; the method returns nothing.
 */
public interface Authentication {
	/**
	 * Apply authentication settings to header and query params.
	 *
	 * @param params
	 *            Map of query parameters
	 * @param headers
	 *            Map of headers
	 */
	void applyToParams(List<Pair> params, Map<String, String> headers);
}
