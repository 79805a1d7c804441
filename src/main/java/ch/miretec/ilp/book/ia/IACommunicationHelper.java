/*
 * Static helpers for the service layer. They test result states given as text or enum for error,
 * warning and ok, and check the result code of a file-access response. They also generate
 * correlation and DTO ids and convert between threeten, java.util and Joda date types.
 * IAResponseCode maps server response codes to constants with localization keys, through a table
 * that is built once when the enum loads.
 */
package ch.miretec.ilp.book.ia;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.book.ia.atma.ILPAtmaDownloadResult;

import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.RandomStringUtils;
import org.joda.time.DateTime;
import org.threeten.bp.DateTimeUtils;
import org.threeten.bp.LocalDate;
import org.threeten.bp.OffsetDateTime;
import org.threeten.bp.ZoneId;

public class IACommunicationHelper
{
	public static ILogger logger = ILPLogManager.getLogger(IACommunicationHelper.class);

	public static boolean isGlobalError(String resultState)
	{
		// A null state string counts as an error here, but as neither a warning nor ok in the
		// String overloads below.
		if (resultState == null)
		{
			return true;
		}
		return IAAbstractResult.ResultState.get(resultState) == IAAbstractResult.ResultState.ResultStateError;
	}

	public static boolean isGlobalError(IAAbstractResult.ResultState resultState)
	{
		return IAAbstractResult.ResultState.ResultStateError.equals(resultState);
	}

	public static boolean isGlobalWarning(String resultState)
	{
		if (resultState == null)
		{
			return false;
		}
		return IAAbstractResult.ResultState.get(resultState) == IAAbstractResult.ResultState.ResultStateWarning;
	}

	public static boolean isGlobalWarning(IAAbstractResult.ResultState resultState)
	{
		return IAAbstractResult.ResultState.ResultStateWarning.equals(resultState);
	}

	public static boolean isGlobalOk(String resultState)
	{
		if (resultState == null)
		{
			return false;
		}
		return IAAbstractResult.ResultState.get(resultState) == IAAbstractResult.ResultState.ResultStateOk;
	}

	public static boolean isGlobalOk(IAAbstractResult.ResultState resultState)
	{
		// Unlike the String overload, a null enum state counts as ok.
		if (resultState == null)
		{
			return true;
		}
		return IAAbstractResult.ResultState.ResultStateOk.equals(resultState);
	}

	public static boolean isValidAtmaResponse(ILPAtmaDownloadResult atmaResponse)
	{
		final String atmaResultCode = atmaResponse.getAtmaDetailResult().getResultCode();
		// Only the exact code IA_OK passes. The detail result must be non-null, since its code is
		// read at once.
		if (atmaResultCode.equals("IA_OK"))
		{
			return true;
		}

		logger.warn("Could not get tokenized URL for: " + atmaResponse.getFileAccessDTO().getFileReference()
		        + ", reason: " + atmaResultCode + " detail: " + atmaResponse.getAtmaDetailResult());

		return false;
	}

	public static String generateCorrelationId()
	{
		// A random type-4 UUID, so every call yields a new id.
		return UUID.randomUUID().toString();
	}

	public static String generateDtoId()
	{
		// Five characters from letters and digits give 62^5 = 916,132,832 values, so ids are
		// unique only with high probability.
		return RandomStringUtils.randomAlphanumeric(5);
	}

	public static DateTime toOffsetTime(OffsetDateTime offsetDate)
	{
		// Keeps the instant but uses the JVM default zone for the DateTime, so the original offset
		// is dropped.
		return new DateTime(offsetDate.toInstant().toEpochMilli());
	}

	public static DateTime toOffsetDate(LocalDate localDate)
	{
		if (localDate == null)
		{
			return null;
		}
		// toSqlDate gives midnight of that day in the JVM default zone.
		return new DateTime(DateTimeUtils.toSqlDate(localDate));
	}

	public static OffsetDateTime toOffsetDateTime(Date date)
	{
		if (date == null)
		{
			return null;
		}
		// Always converts to Europe/Zurich, whatever the JVM zone is. Example: 12:00Z in summer
		// becomes 14:00+02:00.
		return OffsetDateTime.ofInstant(DateTimeUtils.toInstant(date), ZoneId.of("Europe/Zurich"));
	}

	public enum IAResponseCode
	{
		RESPONSE_CODE_UNDEFINED("UNDEFINED", "undefined"), RESPONSE_CODE_SHARED_OK("SHARED_OK",
		        "label.response.code.shared.ok"), RESPONSE_CODE_SHARED_SYSTEM_ERROR("SHARED_ERROR_SYSTEM_ERROR",
		                "label.response.code.shared.system.error"), RESPONSE_CODE_SHARED_ERROR_INVALID_DTO(
		                        "SHARED_ERROR_INVALID_DTO", "label.response.code.shared.ivalid.dto"), RESPONSE_CODE_SHARED_ERROR_PERMISSION_DENIED(
		                                "SHARED_ERROR_PERMISSION_DENIED",
		                                "label.response.code.shared.permission.denied"), RESPONSE_CODE_SHARED_ERROR_DTO_ID_USED_MULTIPLE_TIMES(
		                                        "SHARED_ERROR_DTO_ID_USED_MULTIPLE_TIMES",
		                                        "label.response.code.shared.error.dto.id.used.multiple.times");

		private final String code;
		private final String localizedKey;
		/**
		 * Filled by the static block once all constants exist. get returns UNDEFINED for an
		 * unknown or null code instead of null.
		 */
		private static final Map<String, IAResponseCode> codeLookup = new HashMap<String, IAResponseCode>();

		private IAResponseCode(String code, String localizedKey)
		{
			this.code = code;
			this.localizedKey = localizedKey;
		}

		public String getCode()
		{
			return code;
		}

		public static IAResponseCode get(String code)
		{
			final IAResponseCode responseCode = codeLookup.get(code);
			if (responseCode == null)
			{
				return RESPONSE_CODE_UNDEFINED;
			}
			return responseCode;
		}

		public String localizedName()
		{
			// Resolves the key on each call, so the text follows the current localization.
			return LocalizedString.getInstance().lookup(localizedKey);
		}

		static
		{
			for (final IAResponseCode actionTag : EnumSet.allOf(IAResponseCode.class))
			{
				codeLookup.put(actionTag.getCode(), actionTag);
			}
		}
	}

}
