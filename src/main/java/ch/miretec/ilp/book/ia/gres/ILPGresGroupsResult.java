/*
 * Carries the outcome of fetching groups. It is built only through failure or success, and holds
 * either an error message or an unmodifiable group list, never both. Callers check faultless
 * before reading the groups.
 */
package ch.miretec.ilp.book.ia.gres;

import ch.miretec.ilp.book.mo.ILPGroup;

import java.util.Collections;
import java.util.List;

/**
 * Describes the result of a gres get groups operation.
 */
public class ILPGresGroupsResult {

    /**
     * Exactly one of these two fields is non-null, and getGroups returns null on a failure result.
     */
    private final String errorMessage;
    private final List<ILPGroup> groups;


    private ILPGresGroupsResult(String errorMessage) {
        if (errorMessage == null) {
            throw new NullPointerException("Can't init GresGroupResult with global result that is null");
        }

        this.errorMessage = errorMessage;
        this.groups = null;
    }

    private ILPGresGroupsResult(List<ILPGroup> groups) {
        if (groups == null) {
            throw new NullPointerException("Can't init GresGroupResult " +
                    "with groups array list that is null");
        }
        // The wrapper is a read-only view, not a copy, so later changes the caller makes to the
        // passed list still show through.
        this.groups = Collections.unmodifiableList(groups);
        this.errorMessage = null;
    }

    public static ILPGresGroupsResult failure(String errorMessage) {
        return new ILPGresGroupsResult(errorMessage);
    }

    public static ILPGresGroupsResult success(List<ILPGroup> groups) {
        return new ILPGresGroupsResult(groups);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public List<ILPGroup> getGroups() {
        return groups;
    }

    public boolean faultless() {
        return this.errorMessage == null;
    }
}
