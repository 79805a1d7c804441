package ch.miretec.ilp.book.etesting.auth;

import ch.miretec.ilp.book.etesting.Pair;

import java.util.List;
import java.util.Map;

/**
 * Implementations change the passed query list and header map in place and return nothing.
 */
public interface Authentication {

    /**
     * Apply authentication settings to header and / or query parameters.
     *
     * @param queryParams  The query parameters for the request to modify.
     * @param headerParams The header parameters for the request to modify.
     */
    void applyToParams(List<Pair> queryParams, Map<String, String> headerParams);
}
