/*
 * Carries the outcome of fetching sharing transactions. A failure holds only a non-null message. A
 * success holds a non-null unmodifiable transaction list plus a highest index. faultless tells the
 * two apart by whether the message is null.
 */
package ch.miretec.ilp.book.ia.gres;

import ch.miretec.ilp.book.mo.ILPSharingTransaction;

import java.util.Collections;
import java.util.List;

/**
 * Describes the result of a gres get transactions operation.
 */
public class ILPGresTransactionsResult {

    private final String errorMessage;
    private final List<ILPSharingTransaction> transactions;
    /**
     * Null on every failure, and on success it is stored as given, so it can still be null there.
     */
    private final Integer highestIndex;


    private ILPGresTransactionsResult(String errorMessage) {
        if (errorMessage == null) {
            throw new NullPointerException("Can't init ILPGresTransactionsResult "
                    + "with global result that is null");
        }

        this.errorMessage = errorMessage;
        this.transactions = null;
        this.highestIndex = null;
    }

    private ILPGresTransactionsResult(List<ILPSharingTransaction> transactions,
                                      Integer highestIndex) {
        if (transactions == null) {
            throw new NullPointerException("Can't init ILPGresTransactionsResult "
                    + "with transactions array list that is null");
        }
        // Read-only view over the caller's list, not a copy; a null list is rejected just above
        // instead of failing inside the wrapper.
        this.transactions = Collections.unmodifiableList(transactions);
        this.errorMessage = null;
        this.highestIndex = highestIndex;
    }

    public static ILPGresTransactionsResult failure(String errorMessage) {
        return new ILPGresTransactionsResult(errorMessage);
    }

    public static ILPGresTransactionsResult success(List<ILPSharingTransaction> transactions,
                                                    Integer highestIndex) {
        return new ILPGresTransactionsResult(transactions, highestIndex);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Integer getHighestIndex() {
        return highestIndex;
    }

    public List<ILPSharingTransaction> getTransactions() {
        return transactions;
    }

    /**
     * The only reliable test before calling getTransactions or getHighestIndex, which both return
     * null on failure.
     */
    public boolean faultless() {
        return this.errorMessage == null;
    }
}
