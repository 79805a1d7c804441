package ch.miretec.ilp.book.gres.auth;

import ch.miretec.ilp.book.gres.Pair;

import java.util.List;
import java.util.Map;

/**
 * Adds its credentials to the query parameters or headers of a request.
 */
public interface Authentication {
	void applyToParams(List<Pair> queryParams, Map<String, String> headerParams);
}
