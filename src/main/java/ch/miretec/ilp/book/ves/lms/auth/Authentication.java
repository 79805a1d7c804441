package ch.miretec.ilp.book.ves.lms.auth;

import ch.miretec.ilp.book.ves.lms.Pair;

import java.util.List;
import java.util.Map;

/**
 * Implementations add their credentials by changing the passed query list and header map in place.
 */
public interface Authentication {
    /**
     * Apply authentication settings to header and query params.
     *
     * @param queryParams Query parameters.
     * @param headerParams Header parameters.
     */
    void applyToParams(List<Pair> queryParams, Map<String, String> headerParams);
}
