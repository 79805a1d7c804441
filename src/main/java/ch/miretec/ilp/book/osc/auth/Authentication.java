package ch.miretec.ilp.book.osc.auth;

import ch.miretec.ilp.book.osc.Pair;

import java.util.List;
import java.util.Map;

/**
 * Implementations add their credentials by changing the two passed collections in place, since
 * nothing is returned.
 */
public interface Authentication {
    /**
     * Apply authentication settings to header and / or query parameters.
     * @param queryParams The query parameters for the request
     * @param headerParams The header parameters for the request
     */
    void applyToParams(List<Pair> queryParams, Map<String, String> headerParams);
}
