/*
 * Persists the licensing status of one book as an ORMLite row and decides from it whether the book
 * may be used. Three nested enums map the stored integer columns for policy, strategy and state to
 * constants, with lookups by number or by name. A salted MD5 over the code, policy, state,
 * strategy, usage flag, expiration and overdue dates and the owning user's subject guards the row.
 * Most setters of hashed fields rehash, and isLicenseAuthorized refuses any license whose stored
 * hash no longer matches. Grace time starts when putInGraceTime stamps an overdue date and lasts
 * five days from it.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.he.DateHelper;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.ia.IACommunicationHelper;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * Licensing status of a concrete book.
 */
@DatabaseTable(tableName = "ZILPLICENSE")
public class ILPLicense extends AbstractCoreDataModel {

	public static final String EXPIRATION_DATE_FIELD_NAME = "ZEXPIRATIONDATE";

	/**
	 * Days after overdueDate during which isInGraceTime still reports true.
	 */
	private static final int GRACE_TIME_PERIOD_DAYS = 5;

	public static final String LAST_CONSOLIDATION_DATE_FIELD_NAME = "ZLASTCONSOLIDATIONDATE";

	public static final String LAST_VERIFICATION_DATE_FIELD_NAME = "ZLASTVERIFICATIONDATE";

	public static final String LEASE_DATE_FIELD_NAME = "ZLEASEDATE";

	public static final String LICENSE_CODE_FIELD_NAME = "ZLICENSECODE";

	public static final String LICENSE_POLICY_FIELD_NAME = "ZLICENSEPOLICY";

	public static final String LICENSE_STATE_FIELD_NAME = "ZLICENSESTATE";

	public static final String LICENSE_STRATEGY_FIELD_NAME = "ZLICENSESTRATEGY";

	public static final String LICENSE_USAGE_FIELD_NAME = "ZLICENSEUSAGE";

	public static final String MAX_CONCURRENT_USAGES_FIELD_NAME = "ZMAXCONCURRENTUSAGES";

	public static final String MAX_DEVICES_FIELD_NAME = "ZMAXDEVICES";

	public static final String MD5_FIELD_NAME = "ZMD5";

	public static final String OVERDUE_DATE_FIELD_NAME = "ZOVERDUEDATE";

	public static final String USED_CONCURRENT_USAGES_FIELD_NAME = "ZUSEDCONCURRENTUSAGES";

	public static final String USED_DEVICES_FIELD_NAME = "ZUSEDDEVICES";

	public static final String USER_FK_FIELD_NAME = "ZUSER";

	public static final String VALID_FROM_FIELD_NAME = "ZVALIDFROM";

	private static final long serialVersionUID = 1L;

	private static ILogger logger = ILPLogManager.getLogger(ILPLicense.class);

	/**
	 * Policy stored in the licensePolicy column as its code; get maps an unknown code to
	 * LICENSE_POLICY_UNDEFINED.
	 */
	public enum LicensePolicy {
		LICENSE_POLICY_UNDEFINED(0),
		LICENSE_POLICY_UNRESTRICTED(1),
		LICENSE_POLICY_RESTRICTED(2),
		LICENSE_POLICY_GRANTED(3);

		// enum variables
		private final int code;

		private static final Map<Integer, LicensePolicy> codeLookup = new HashMap<Integer, ILPLicense.LicensePolicy>();
		private static final Map<String, LicensePolicy> stringLookup = new HashMap<String, ILPLicense.LicensePolicy>();
		static {
			// Fills both lookups once at class load, keyed by numeric code and by constant name,
			// as read by get, getByStringCode and getByName.
			for (LicensePolicy l : EnumSet.allOf(LicensePolicy.class)) {
				codeLookup.put(l.getCode(), l);
				stringLookup.put(l.toString(), l);
			}
		}

		// Constructor
		LicensePolicy(final int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		public static LicensePolicy get(final int value) {
			final LicensePolicy result = codeLookup.get(value);
			if (result != null) {
				return result;
			}
			return LICENSE_POLICY_UNDEFINED;
		}
		/**
		 * Parses a decimal code: "3" gives GRANTED, while blank or unparsable text such as "x"
		 * gives LICENSE_POLICY_UNDEFINED. A well-formed number with no constant, such as "9",
		 * returns what the lookup holds for it, which is null.
		 */
		public static LicensePolicy getByStringCode(String policy) {
			try {
				if (StringUtils.isBlank(policy)) {
					return LICENSE_POLICY_UNDEFINED;
				}
				final int code = Integer.parseInt(policy);
				return codeLookup.get(code);
			} catch (final Exception e) {
				// no action needed
			}
			return LICENSE_POLICY_UNDEFINED;
		}
		/**
		 * Matches the exact constant name, such as "LICENSE_POLICY_GRANTED"; any other text gives
		 * null.
		 */
		public static LicensePolicy getByName(final String name) {
			return stringLookup.get(name);
		}

	}
	
	/**
	 * Strategy stored in the licenseStrategy column as its code; the short name forms the key for
	 * localized labels.
	 */
	public enum LicenseStrategy {

		LICENSE_STRATEGY_UNDEFINED(0, "undefined"),
		LICENSE_STRATEGY_DEVICE(1, "device"),
		LICENSE_STRATEGY_FLOATING(2, "floating"),
		LICENSE_STRATEGY_SITE(3, "site"),
		LICENSE_STRATEGY_USER(4, "user"),
		LICENSE_STRATEGY_CONCURRENT(5, "concurrent");

		// enum variables
		private final int code;

		private final String shortName;

		private static final Map<Integer, LicenseStrategy> codeLookup = new HashMap<Integer, ILPLicense.LicenseStrategy>();
		private static final Map<String, LicenseStrategy> stringLookup = new HashMap<String, ILPLicense.LicenseStrategy>();
		static {
			for (LicenseStrategy l : EnumSet.allOf(LicenseStrategy.class)) {
				codeLookup.put(l.getCode(), l);
				stringLookup.put(l.toString(), l);
			}
		}

		// Constructor
		LicenseStrategy(int code, String shortName) {
			this.code = code;
			this.shortName = shortName;
		}

		public int getCode() {
			return this.code;
		}

		/**
		 * Returns null for a code with no constant, for example 9.
		 */
		public static LicenseStrategy get(int value) {
			return codeLookup.get(value);
		}

		/**
		 * Unlike get, every failure ends in LICENSE_STRATEGY_UNDEFINED. An unknown number such as
		 * "9" is caught by the null check, and unparsable or null text is caught after the
		 * exception is logged.
		 */
		public static LicenseStrategy getByStringCode(String codeString) {
			try {
				int code = Integer.parseInt(codeString);
				LicenseStrategy result = codeLookup.get(code);
				return result == null ? LICENSE_STRATEGY_UNDEFINED : result;
			} catch (Exception e) {
				IACommunicationHelper.logger.error("LicenseStrategy not found: " + codeString + " return default. LICENSE_STRATEGY_UNDEFINED", e);
			}
			return LICENSE_STRATEGY_UNDEFINED;
		}

		public static LicenseStrategy getByName(String name) {

			try {
				LicenseStrategy result = stringLookup.get(name);
				return result == null ? LICENSE_STRATEGY_UNDEFINED : result;
			} catch (Exception e) {
				IACommunicationHelper.logger.error("LicenseStrategy not found: " + name + " return default. LICENSE_STRATEGY_UNDEFINED", e);
			}
			return LICENSE_STRATEGY_UNDEFINED;
		}

		public String getShortName() {
			return shortName;
		}

		/**
		 * Looks up the key "licensingStrategy." plus the short name, e.g.
		 * "licensingStrategy.floating".
		 */
		public String localizedName() {
			return LocalizedString.getInstance().lookup("licensingStrategy." + shortName);
		}
	}

	/**
	 * State stored in the licenseState column as its type number; the numbers are not contiguous,
	 * since DEVICE_FAILURE uses 10.
	 */
	public enum LicenseState {

		LICENSE_STATE_UNDEFINED(0, "undefined"),
		LICENSE_STATE_VALID(1, "valid"),
		LICENSE_STATE_EXPIRED(2, "expired"),
		LICENSE_STATE_WITHDRAWN(3, "withdrawn"),
		LICENSE_STATE_EXCEEDED(4, "exceeded"),
		LICENSE_STATE_NOT_YET_AVAILABLE(5, "notyetavailable"),
		LICENSE_STATE_OVERDUE(6, "overdue"),
		LICENSE_STATE_DEVICE_FAILURE(10, "devicefailure");

		// enum variables
		private int type;

		private String code;

		/**
		 * Three indexes: by short code string, by stored type number and by constant name.
		 */
		private static final Map<String, LicenseState> lookupCode = new HashMap<String, LicenseState>();
		private static final Map<Integer, LicenseState> lookupType = new HashMap<Integer, LicenseState>();
		private static final Map<String, LicenseState> lookupEnumString = new HashMap<String, LicenseState>();
		static {

			for (LicenseState l : EnumSet.allOf(LicenseState.class)) {

				lookupCode.put(l.getCode(), l);
				lookupType.put(l.getType(), l);
				lookupEnumString.put(l.toString(), l);
			}
		}

		// Constructor
		LicenseState(int type, String code) {
			this.type = type;
			this.code = code;
		}

		public String getCode() {

			return this.code;
		}

		public int getType() {

			return this.type;
		}

		/**
		 * Resolves the constant name; blank or unknown text gives LICENSE_STATE_UNDEFINED.
		 */
		public static LicenseState getByName(String value) {

			if (StringUtils.isBlank(value)) {
				return LICENSE_STATE_UNDEFINED;
			}

			LicenseState result = lookupEnumString.get(value);

			return null != result ? result : LICENSE_STATE_UNDEFINED;
		}

		/**
		 * Resolves the short code, e.g. "overdue" to LICENSE_STATE_OVERDUE; blank or unknown text
		 * gives LICENSE_STATE_UNDEFINED.
		 */
		public static LicenseState get(String value) {

			if (StringUtils.isBlank(value)) {
				return LICENSE_STATE_UNDEFINED;
			}

			LicenseState result = lookupCode.get(value);

			return null != result ? result : LICENSE_STATE_UNDEFINED;
		}

		/**
		 * A null or unknown type, e.g. 7, gives LICENSE_STATE_UNDEFINED, so an empty state column
		 * reads as undefined.
		 */
		public static LicenseState get(Integer type) {

			LicenseState result = lookupType.get(type);

			return null != result ? result : LICENSE_STATE_UNDEFINED;
		}

		public String localizedName() {
			// Unlike the strategy label, the localization key here is the constant name itself.
			return LocalizedString.getInstance().lookup(name());
		}
	}

	/**
	 * Unique and indexed, so no two rows can share a license code.
	 */
	@DatabaseField(index = true, unique = true, columnName = LICENSE_CODE_FIELD_NAME)
	private String licenseCode;

	@DatabaseField(columnName = MAX_DEVICES_FIELD_NAME)
	private Integer maxDevices;

	/**
	 * Required owner, which ORMLite refreshes on load up to three foreign levels deep; its subject
	 * enters the MD5.
	 */
	@DatabaseField(canBeNull = false, index = true, columnName = USER_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
	private ILPUser user;

	@DatabaseField(columnName = USED_DEVICES_FIELD_NAME)
	private Integer usedDevices;

	/**
	 * Holds LicenseState type numbers; read them through getLicenseStateType.
	 */
	@DatabaseField(columnName = LICENSE_STATE_FIELD_NAME)
	private Integer licenseState;

	/**
	 * Holds LicenseStrategy codes.
	 */
	@DatabaseField(columnName = LICENSE_STRATEGY_FIELD_NAME)
	private Integer licenseStrategy;

	@DatabaseField(columnName = LAST_VERIFICATION_DATE_FIELD_NAME)
	private DateTime lastVerificationDate;

	/**
	 * Defaults to false, so a new license grants no usage until the flag is set.
	 */
	@DatabaseField(columnName = LICENSE_USAGE_FIELD_NAME)
	private Boolean licenseUsage = false;

	/**
	 * Holds LicensePolicy codes.
	 */
	@DatabaseField(columnName = LICENSE_POLICY_FIELD_NAME)
	private Integer licensePolicy;

	@DatabaseField(columnName = VALID_FROM_FIELD_NAME)
	private DateTime validFrom;

	@DatabaseField(columnName = EXPIRATION_DATE_FIELD_NAME)
	private DateTime expirationDate;

	@DatabaseField(columnName = MAX_CONCURRENT_USAGES_FIELD_NAME)
	private Integer maxConcurrentUsages;

	@DatabaseField(columnName = USED_CONCURRENT_USAGES_FIELD_NAME)
	private Integer usedConcurrentUsages;

	@DatabaseField(columnName = LAST_CONSOLIDATION_DATE_FIELD_NAME)
	private DateTime lastConsolidationDate;

	/**
	 * Set when grace time starts; the five-day grace window is counted from this value.
	 */
	@DatabaseField(columnName = OVERDUE_DATE_FIELD_NAME)
	private DateTime overdueDate;

	@DatabaseField(columnName = LEASE_DATE_FIELD_NAME)
	private DateTime leaseDate;

	// MD5 checksum
	@DatabaseField(canBeNull = true, columnName = MD5_FIELD_NAME)
	private String md5;

	/**
	 * Is this license authorized
	 * 
	 * @return true if the license is authorized (it doesn't mean it can be used).
	 */
	public boolean isLicenseAuthorized() {

		// should we do the harder work and verify md5?
		if (!verifyMd5()) {
			// A missing or mismatching hash denies authorization before the state is even read.
			return false;
		}

		// Only LICENSE_STATE_VALID authorizes. Every other state, including undefined and device
		// failure, ends in false.
		LicenseState licenseStateType = getLicenseStateType();
		if (licenseStateType == LicenseState.LICENSE_STATE_VALID) {
			return true;
		}

		if (licenseStateType == LicenseState.LICENSE_STATE_OVERDUE) {
			return false;
		}

		if (licenseStateType == LicenseState.LICENSE_STATE_WITHDRAWN) {
			return false;
		}

		if (licenseStateType == LicenseState.LICENSE_STATE_EXPIRED) {
			return false;
		}

		if (licenseStateType == LicenseState.LICENSE_STATE_NOT_YET_AVAILABLE) {
			return false;
		}

		if (licenseStateType == LicenseState.LICENSE_STATE_EXCEEDED) {
			return false;
		}
		return false;
	}

	/**
	 * Is this license authorized and does it have usage.
	 */
	public boolean isLicenseUsageGranted() {

		// Requires an authorized state with a matching hash plus the usage flag; grace time is not
		// considered here.
		return isLicenseAuthorized() && hasLicenseUsage();
	}

	/**
	 * Is this license authorized and does it have usage, or did we mark it for grace period.
	 */
	public boolean isLicenseUsageGrantedOrGraceTime() {

		// Grace time is checked against network time only, so it yields false when no network time
		// is available. The call can also rewrite the state to OVERDUE.
		return (isLicenseAuthorized() && hasLicenseUsage()) || isInGraceTime(true);
	}

	public boolean isLicensePolicyGrantedAndUsageGranted() {

		// Requires policy GRANTED in addition to usage or grace time; any other policy, including
		// undefined, gives false.
		return getLicensePolicyEnum() == LicensePolicy.LICENSE_POLICY_GRANTED && isLicenseUsageGrantedOrGraceTime();
	}

	public boolean isNotExpired() {
		// No expiration date means the license never expires.
		if (expirationDate == null) {
			return true;
		}

		// Only a positive interval from DateHelper counts as not expired; an interval of zero
		// already counts as expired.
		double interval = DateHelper.timeIntervalSinceNow(expirationDate.toDate());
		return interval > 0;
	}

	public boolean isExpired() {

		return !isNotExpired();
	}

	public boolean isExpiredFreshly() {

		// True when the expiration date has passed but the state is still VALID with a matching
		// hash.
		return isExpired() && isLicenseAuthorized();
	}

	/**
	 * Here you can add also a test on LicenseState. In case just decided to overwrite the method.
	 */
	public boolean isVerificationNeededAnytime() {

		// Only the USER and SITE strategies need verification at any time; the null check keeps a
		// missing strategy at false.
		return (licenseStrategy != null && ((getLicenseStrategyType() == LicenseStrategy.LICENSE_STRATEGY_USER) || (getLicenseStrategyType() == LicenseStrategy.LICENSE_STRATEGY_SITE)));
	}

	/**
	 * Do we need to verify the device on this state.
	 */
	public boolean needsDeviceVerification() {

		// The exact complement of USER and SITE: the device, floating, concurrent and undefined
		// strategies need device verification.
		return (getLicenseStrategyType() != LicenseStrategy.LICENSE_STRATEGY_SITE && getLicenseStrategyType() != LicenseStrategy.LICENSE_STRATEGY_USER);
	}

	public boolean isFloatingLicense() {
		return getLicenseStrategyType() != null && getLicenseStrategyType() == LicenseStrategy.LICENSE_STRATEGY_FLOATING;
	}

	/**
	 * Is the current course in extended without authorization period.
	 * 
	 * @param useNetworkTime
	 *            Set to true if you want to use networkTime.
	 * @return true if the current course is in grace period false otherwise.
	 */
	public boolean isInGraceTime(boolean useNetworkTime) {

		// Check if we do have an overDueDate. If we have an overdue date we set the status.
		// In case the status has been changed in the meantime. We do a warning.
		if (overdueDate == null && LicenseState.LICENSE_STATE_OVERDUE != getLicenseStateType()) {
			// There is neither an overdue date nor an overdue state, so the license was never put
			// in grace time.
			return false;
		}

		// The state is overdue but the date is missing, so there is no start to count the window
		// from.
		if (overdueDate == null) {
			// something went wrong
			logger.warn("Cannot check if grace time is active on license: " + this);
			return false;
		}

		// The overdue date decides: a stale state is rewritten to OVERDUE, and that setter also
		// rehashes the MD5.
		if (!getLicenseStateType().equals(LicenseState.LICENSE_STATE_OVERDUE)) {
			// The state should be overdue
			setLicenseState(LicenseState.LICENSE_STATE_OVERDUE);
		}

		Date d;
		if (useNetworkTime) {

			d = SystemHelper.currentNetworkTime();

		} else {
			d = SystemHelper.currentNetworkOrClockTime();
		}

		if (d == null) {
			logger.warn("Did not get networktime, so grace time will be over (temorarily)");
			// With no time available, now becomes the far future, so the check below fails and
			// grace time reads as over until a time can be obtained.
			d = new Date(Long.MAX_VALUE);
		}
		DateTime now = new DateTime(d);

		// Example: overdue at noon on day 10 gives a window until noon on day 15. On day 14 this
		// returns true; at exactly noon on day 15 isAfter is false.
		return overdueDate.plusDays(GRACE_TIME_PERIOD_DAYS).isAfter(now.getMillis());
	}

	/**
	 * Set the grace time for the current license.
	 */
	public void putInGraceTime() {

		// An existing overdue date is kept, so calling again cannot restart the grace window.
		if (overdueDate != null) {

			logger.warn("License has already in overdueDate set, ignoring: " + overdueDate);
			return;
		}

		// Starts the window at the current clock time. Each of the two setters rehashes, and the
		// second hash covers both changes.
		setOverdueDate(new DateTime());
		setLicenseState(LicenseState.LICENSE_STATE_OVERDUE);
	}

	public String getLicenseCode() {
		return licenseCode;
	}

	/**
	 * licenseCode is part of the hash but is not rehashed here; call updateMd5 after changing it,
	 * or verifyMd5 will fail.
	 */
	public void setLicenseCode(String licenseCode) {
		this.licenseCode = licenseCode;
	}

	public DateTime getLastConsolidationDate() {
		return lastConsolidationDate;
	}

	public void setLastConsolidationDate(DateTime lastConsolidationDate) {
		this.lastConsolidationDate = lastConsolidationDate;
	}

	public Integer getMaxDevices() {
		return maxDevices;
	}

	public void setMaxDevices(Integer maxDevices) {
		this.maxDevices = maxDevices;
	}

	/**
	 * Every call refreshes the user through the persistence manager, including the two calls made
	 * by buildMd5.
	 */
	public ILPUser getUser() {

		// Refresh the user before returning it
		ILPPersistenceManager.instance().refreshUser(user);
		return user;
	}

	public void setUser(ILPUser user) {
		this.user = user;
		// Rehashes because the user's subject is part of the MD5.
		updateMd5();
	}

	public ILPEProduct getEProduct() {
		// Fetched from the course manager on every call, not cached.
		return ILPCourseManager.instance().fetchEProductWithLicense(this);
	}

	public Integer getUsedDevices() {
		return usedDevices;
	}

	public Integer getLicenseState() {

		return licenseState;
	}

	/**
	 * Writes the raw type without rehashing. Unless the value is unchanged, call updateMd5
	 * afterwards or verifyMd5 fails, because the state is hashed.
	 */
	public void setLicenseState(Integer state) {
		this.licenseState = state;
	}

	public LicenseState getLicenseStateType() {

		// A null column resolves to LICENSE_STATE_UNDEFINED.
		return LicenseState.get(getLicenseState());
	}

	public void setLicenseState(LicenseState state) {

		this.licenseState = state.getType();
		updateMd5();
	}

	public void setUsedDevices(Integer usedDevices) {
		this.usedDevices = usedDevices;
	}

	public Integer getLicenseStrategy() {
		return licenseStrategy;
	}

	public void setLicenseStrategy(Integer licenseStrategy) {
		this.licenseStrategy = licenseStrategy;
		updateMd5();
	}

	public LicenseStrategy getLicenseStrategyType() {
		// A code with no constant resolves to null here, unlike getLicenseStateType.
		return LicenseStrategy.get(getLicenseStrategy());
	}

	public DateTime getLastVerificationDate() {
		return lastVerificationDate;
	}

	public void setLastVerificationDate(DateTime lastVerificationDate) {
		this.lastVerificationDate = lastVerificationDate;
	}

	public Boolean getLicenseUsage() {
		return licenseUsage;
	}

	/**
	 * @return true in case license usage exists and is true.
	 */
	public boolean hasLicenseUsage() {

		// A null flag counts as no usage.
		return licenseUsage != null ? licenseUsage.booleanValue() : false;
	}

	public void setLicenseUsage(Boolean licenseUsage) {
		this.licenseUsage = licenseUsage;
		updateMd5();
	}

	public LicensePolicy getLicensePolicyEnum() {
		// Unknown codes resolve to LICENSE_POLICY_UNDEFINED.
		return LicensePolicy.get(licensePolicy);
	}

	public Integer getLicensePolicy() {
		return licensePolicy;
	}

	public void setLicensePolicy(Integer licensePolicy) {
		this.licensePolicy = licensePolicy;
		updateMd5();
	}

	public DateTime getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(DateTime validFrom) {
		this.validFrom = validFrom;
	}

	public DateTime getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(DateTime expireDate) {
		this.expirationDate = expireDate;
		updateMd5();
	}

	public Integer getMaxConcurrentUsages() {
		return maxConcurrentUsages;
	}

	public void setMaxConcurrentUsages(Integer maxConcurrentUsages) {
		this.maxConcurrentUsages = maxConcurrentUsages;
	}

	public Integer getUsedConcurrentUsages() {
		return usedConcurrentUsages;
	}

	public void setUsedConcurrentUsages(Integer usedConcurrentUsages) {
		this.usedConcurrentUsages = usedConcurrentUsages;
	}

	public DateTime getOverdueDate() {
		return overdueDate;
	}

	public void setOverdueDate(DateTime overdueDate) {
		this.overdueDate = overdueDate;
		updateMd5();
	}

	public DateTime getLeaseDate() {
		return leaseDate;
	}

	public void setLeaseDate(DateTime leaseDate) {
		this.leaseDate = leaseDate;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	protected String buildMd5() {

		// Concatenates the hashed fields between fixed salt strings. Any change to the order,
		// format or set of fields changes every hash, and all stored md5 values would then fail
		// verifyMd5.
		StringBuffer sb = new StringBuffer("_:söSN∑");
		sb.append(licenseCode);
		sb.append(String.format(Locale.ENGLISH, "nc;%d", licensePolicy));
		sb.append(String.format(Locale.ENGLISH, "é%dWS", licenseState));
		sb.append(String.format(Locale.ENGLISH, "-da%dW", licenseStrategy));
		sb.append(String.format(Locale.ENGLISH, "%s", licenseUsage));
		sb.append(String.format(Locale.ENGLISH, "S1%s", expirationDate));
		sb.append(String.format(Locale.ENGLISH, "?a%s", overdueDate));
		// A missing user contributes an empty subject.
		sb.append(String.format(Locale.ENGLISH, "?a%s", getUser() != null ? getUser().getSubject() : ""));
		sb.append("=owöS!¬s0l");

		String b = StringHelper.md5hash(sb.toString());
		return b;
	}

	public void updateMd5() {

		md5 = buildMd5();
	}

	public boolean verifyMd5() {

		// A license with no stored hash never verifies, so isLicenseAuthorized denies it.
		if (md5 == null) {
			// Look if it has been created outside. if not, then always return false
			return false;
		}

		String nmd5 = buildMd5();
		boolean isValid = md5.equals(nmd5);
		if (!isValid) {
			// Building this log message calls getEProduct, which queries the course manager.
			logger.warn(String.format("Internal verification failed on license: %s", this.getLicenseCode() + " of eProduct: " + getEProduct()));
		}
		return isValid;
	}

	public String getLocalizedLicensingStrategy() {
		return getLicenseStrategyType().localizedName();
	}

	public String getLocalizedLicenseState() {
		return getLicenseStateType().localizedName();
	}

	@Override
	public String toString() {
		// Leaves out the license code, user and MD5.
		return "ILPLicense [licenseState=" + licenseState + ", expirationDate=" + expirationDate + ", maxDevices=" + maxDevices + ", usedDevices=" + usedDevices
				+ ", licenseStrategy=" + licenseStrategy + ", overdueDate=" + overdueDate + "]";
	}
}
