package ch.miretec.ilp.book.dit.auth;

import ch.miretec.ilp.book.dit.Pair;

import java.util.List;
import java.util.Map;

/**
 * Implementations add their credentials by changing the two passed collections in place.
 */
public interface Authentication {
    /**
     * Apply authentication settings to header and query params.
     *
     * @param params The query parameters for the request
     * @param headerParams The header parameters for the request
     */
    void applyToParams(List<Pair> params, Map<String, String> headerParams);
}
