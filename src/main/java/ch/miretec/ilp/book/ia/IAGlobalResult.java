package ch.miretec.ilp.book.ia;

import ch.miretec.ilp.book.osc.ApiException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Global result of an interface call.
 * <p>
 * Besides the state, code, message and attributes inherited from
 * {@link IAAbstractResult}, it carries a correlation id and an
 * <em>arbitrary number of optional {@link IADetailResult}s</em> that specify
 * the result in more detail.
 * </p>
 */
public class IAGlobalResult extends IAAbstractResult
{
    /** Sub-results: optional {@link IADetailResult}s */
    private List<IADetailResult> detailResults = new ArrayList<IADetailResult>();

    /** Correlation id of the result */
    private String correlationId;

    /**
     * Leaves the correlation id null; the detail list starts empty.
     */
    public IAGlobalResult()
    {
        super();
    }

    /**
     * Creates a {@link IAGlobalResult} from an exception thrown by the API.
     * 
     * @param apiException
     *            The exception containing result information.
     */
    public IAGlobalResult(ApiException apiException)
    {
        super(apiException);
    }

    /**
     * Creates a result with the given correlation id; the result attributes
     * are parsed from the given string.
     * 
     */
    public IAGlobalResult(String correlationId, IAAbstractResult.ResultState resultState, String resultCode,
            String localizableCode, String resultMessage, String resultAttributesString)
    {
        // The attributes are parsed through a static call because nothing may run on the instance
        // before the super constructor. The correlation id can only be set afterwards.
        super(resultState, resultCode, localizableCode, resultMessage, IAGlobalResult.parseResultAttributes(resultAttributesString));
        this.correlationId = correlationId;
    }

    /**
     * Creates a result with the given correlation id and result attributes.
     * 
     */
    public IAGlobalResult(String correlationId, IAAbstractResult.ResultState resultState, String resultCode,
            String localizableCode, String resultMessage, Map<String, String> resultAttributes)
    {
        super(resultState, resultCode, localizableCode, resultMessage, resultAttributes);
        this.correlationId = correlationId;
    }

    /**
     * Creates a {@link IAGlobalResult} from an exception thrown in the system.
     * 
     * @param correlationId
     *            The correlation id of the result.
     * @param localFileAccessException
     *            The exception containing result information.
     */
    public IAGlobalResult(String correlationId, Exception localFileAccessException)
    {
        // Any exception is accepted, whatever the parameter name says.
        super(localFileAccessException);
        this.correlationId = correlationId;
    }

    /**
     * Checks if <em>all</em> DetailResults have the given ResultState.
     * 
     * @param resultStateToCheck
     * @return true if no DetailResult has a different ResultState.
     */
    public boolean hasOnlyDetailResultsWithResultState(IAAbstractResult.ResultState resultStateToCheck)
    {
        // An empty list yields true. A detail result whose state is null counts as different,
        // since equals runs on the given state.
        for (IADetailResult detailResult : this.detailResults)
        {
            if (!resultStateToCheck.equals(detailResult.resultState))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks if <em>at least one</em> DetailResult has the given ResultState.
     * 
     * @param resultStateToCheck
     * @return true if a DetailResult with the ResultState exists.
     */
    public boolean hasAtLeastOneDetailResultsWithResultState(IAAbstractResult.ResultState resultStateToCheck)
    {
        // An empty list yields false. A null argument throws as soon as one detail result exists.
        for (IADetailResult detailResult : this.detailResults)
        {
            if (resultStateToCheck.equals(detailResult.resultState))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks that no DetailResult is an error and that every warning has the
     * given result code.
     * 
     * @param almostResultCode
     *            the only result code accepted for warnings
     * @return false if an error or a warning with another result code exists.
     */
    public boolean hasNothingWorseAsWarningWithResultCode(String almostResultCode)
    {
        for (IADetailResult detailResult : this.detailResults)
        {
            // && binds tighter than ||, so the test is: error, or warning with a different code.
            // Other states always pass, and an empty list yields true. Here equals runs on the
            // detail's state, so a detail with a null state throws. A null code throws only once a
            // warning is met.
            if (detailResult.resultState.equals(IAAbstractResult.ResultState.ResultStateError)
                    || detailResult.resultState.equals(IAAbstractResult.ResultState.ResultStateWarning)
                            && !almostResultCode.equals(detailResult.getResultCode()))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns all Detail results with the given ResultState.
     * 
     * @param resultState
     * @return all DetailResults containing the ResultState.
     */
    public List<IADetailResult> filterDetailResultsHavingResultState(IAAbstractResult.ResultState resultState)
    {
        // A new list is returned on each call. Changing it leaves this result untouched, though
        // the elements are shared.
        List<IADetailResult> filteredList = new ArrayList<IADetailResult>();

        for (IADetailResult detailResult : this.detailResults)
        {
            if (resultState.equals(detailResult.resultState))
            {
                filteredList.add(detailResult);
            }
        }

        return filteredList;
    }

    /**
     * Returns all Detail results not having the given ResultState.
     * 
     * @param resultState
     * @return all DetailResults with a different ResultState.
     */
    public List<IADetailResult> filterDetailResultsNotHavingResultState(IAAbstractResult.ResultState resultState)
    {
        List<IADetailResult> filteredList = new ArrayList<IADetailResult>();

        for (IADetailResult detailResult : this.detailResults)
        {
            if (!resultState.equals(detailResult.resultState))
            {
                filteredList.add(detailResult);
            }
        }

        return filteredList;
    }

    /**
     * Creates the result with the ResultState looked up from the given string.
     * 
     * @param correlationId
     * @param resultState
     * @param resultCode
     * @param localizableCode
     * @param resultMessage
     * @param resultAttributeList
     */
    public IAGlobalResult(String correlationId, String resultState, String resultCode, String localizableCode,
            String resultMessage, Map<String, String> resultAttributeList)
    {
        this(correlationId, IAAbstractResult.ResultState.get(resultState), resultCode, localizableCode, resultMessage, resultAttributeList);
    }

    /**
     * Creates the result with the ResultState looked up from the given string
     * and the result attributes parsed from the given string.
     * 
     * @param correlationId
     * @param resultState
     * @param resultCode
     * @param localizableCode
     * @param resultMessage
     * @param resultAttributeList
     */
    public IAGlobalResult(String correlationId, String resultState, String resultCode, String localizableCode,
            String resultMessage, String resultAttributeList)
    {
        this(correlationId, IAAbstractResult.ResultState.get(resultState), resultCode, localizableCode, resultMessage, IAGlobalResult
                .parseResultAttributes(resultAttributeList));
    }

    public void addDetailResult(IADetailResult detailResult)
    {
        this.detailResults.add(detailResult);
    }

    /**
     * Adds all entries to the member list.
     * 
     * @param detailResult
     */
    public void addAllDetailResult(List<IADetailResult> detailResult)
    {
        this.detailResults.addAll(detailResult);
    }

    /**
     * The {@link #detailResults} specify the global result in more detail.
     * 
     * @return the detailResults
     */
    public List<IADetailResult> getDetailResults()
    {
        // The live list is returned, not a copy, so changes through it alter this result.
        return this.detailResults;
    }

    /**
     * The {@link #detailResults} specify the global result in more detail.
     * 
     * @param detailResults
     *            the detailResults to set
     */
    public void setDetailResults(List<IADetailResult> detailResults)
    {
        // Stored as given, without copying. Only getFirstDetailResult and toString tolerate a null
        // list; the checks, filters and add methods iterate it directly.
        this.detailResults = detailResults;
    }

    /**
     * Returns the first of the {@link #detailResults}.
     * 
     * @return the first detailResult, or null if there is none
     */
    public IADetailResult getFirstDetailResult()
    {
        // Returns null for a null list, an empty list or a null first element.
        if (this.getDetailResults() == null)
        {
            return null;
        }

        if (this.getDetailResults().isEmpty())
        {
            return null;
        }

        if (this.getDetailResults().get(0) == null)
        {
            return null;
        }

        return this.getDetailResults().get(0);
    }

    /**
     * @return the correlationId
     */
    public String getCorrelationId()
    {
        return this.correlationId;
    }

    /**
     * @param correlationId
     *            the correlationId to set
     */
    public void setCorrelationId(String correlationId)
    {
        this.correlationId = correlationId;
    }

    @Override
    public String toString()
    {
        // 200 is only the initial capacity; the buffer grows as needed.
        StringBuffer refined = new StringBuffer(200);

        refined.append("IAGlobalResult [correlationId=" + this.correlationId + ", resultState=" + this.resultState + ", resultCode="
                + this.resultCode + ", resultMessage=" + this.internalResultMessage + ", resultAttributes=" + this.resultAttributes);

        // Guards the null that setDetailResults can store.
        if (this.detailResults != null)
        {
            int i = 0;

            for (IADetailResult detailResult : this.detailResults)
            {
                // The index matches the list position, and a null entry is written as "null".
                refined.append(", detailResult[" + i + "]=");
                refined.append(detailResult);

                i++;
            }
        }

        refined.append("]");

        return refined.toString();
    }
}
