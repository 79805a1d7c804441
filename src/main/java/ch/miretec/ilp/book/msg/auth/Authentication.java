package ch.miretec.ilp.book.msg.auth;

import ch.miretec.ilp.book.msg.Pair;

import java.util.List;
import java.util.Map;

/**
 * An interface to allow auth methods to operate on models
 */
public interface Authentication {

	/**
     * Apply authentication to the request signature
     * @param queryParams query parameters
     * @param headerParams header parameters
     */
    public void applyToParams(List<Pair> queryParams, Map<String, String> headerParams);
}
