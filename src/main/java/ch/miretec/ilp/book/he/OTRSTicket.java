/*
 * Holds the form values for one support ticket, with every id kept as a string because the
 * connector posts them as text fields. The constructor first fills defaults, then overwrites them
 * from its arguments and from the running system, so a new ticket is ready to send. The mandant
 * argument becomes both the MANDANT keyword tag and the ioneAgent value. The nested ProblemType
 * enum maps numeric codes to types and supplies a fixed display order and localized labels, both
 * cached in static lists.
 */
package ch.miretec.ilp.book.he;

import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.fo.UIDevice;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;

public class OTRSTicket {
	
	private static OTRSTicket.ProblemType DEFAULT_TYPE = ProblemType.none;
	/**
	 * Integer defaults become strings by concatenation in the constructor, so DEFAULT_OWNER 2 is
	 * stored as "2".
	 */
	private static int DEFAULT_OWNER = 2;
	private static int DEFAULT_QUEUE = 6;
	static String DEFAULT_AUTORESPONSE = "";
	private static int DEFAULT_PRIORITY = 3;
	private static int DEFAULT_LOCKID = 1;
	private static int DEFAULT_SERVICEID = 1;
	static String DEFAULT_STATE = "new";
	static String DEFAULT_AGENT = "AppInbox";
	
	private String ownerId;
	private String ioneAgent;
	private String customerEmail;
	/**
	 * getAttachments returns this list itself, not a copy, so callers can add to it directly.
	 * setAttachments may replace it with null, and addAttachment then recreates it.
	 */
	public List<File> attachments;
	private String customerUserName;
	private String queueId;
	private String priorityId;
	private String autoResponse;
	private String lockId;
	private String serviceId;
	private String state;
	private String title;
	private String subject;
	private String deviceInfos;
	private String description;
	private String keywords;
	private String userAgent;
	private String platform;
	private OTRSTicket.ProblemType problemType;
	
	public OTRSTicket(String customerEmail, String customerUserName, String title, String description, OTRSTicket.ProblemType problemType, String mandant){
		
		// defaults
		attachments = new ArrayList<File>();
		// Defaults are assigned before the setters below, which overwrite title, description,
		// keywords, platform, ioneAgent, device info and problem type.
		ownerId = "" + DEFAULT_OWNER;
		ioneAgent = DEFAULT_AGENT;
		queueId = "" + DEFAULT_QUEUE;
		this.problemType = DEFAULT_TYPE;
		autoResponse = DEFAULT_AUTORESPONSE; 
		priorityId = "" + DEFAULT_PRIORITY;
		lockId = "" + DEFAULT_LOCKID;
		serviceId = "" + DEFAULT_SERVICEID;
		state = DEFAULT_STATE;
		keywords = "";
		deviceInfos = "";
		platform = "";
		
		if (userAgent == null) {
			userAgent = SystemHelper.userAgent();
		}
				
		setCustomerEmail(customerEmail);
		setCustomerUserName(customerUserName);
		setTitle(title);
		setDescription(description);
		setSubject(title);
		// Android is tested first, then Windows, and any other desktop system falls to "RCP_Mac".
		setPlatform(SystemHelper.isAndroidSystem() ? "Android" : SystemUtils.IS_OS_WINDOWS ? "RCP_Windows" : "RCP_Mac");
		// Runs after setPlatform because keywordIdentifierForMandant reads the platform field.
		// problemType must be non-null here, since its name() is read.
		setKeywords(keywordIdentifierForMandantAndProblem(mandant, problemType));
		// Overwrites DEFAULT_AGENT with the mandant value.
		set_ioneAgent(mandant);
		setDeviceInfos(deviceInfoString());
		setUserAgent(userAgent);
		setProblemType(problemType);
	}
	
	/**
	 * Builds one line of "label: value | " segments. The unique device identifier is passed
	 * through StringHelper.md5hash before it is added. The capacity of 200 is only an initial
	 * size, and the buffer grows as needed.
	 */
	public String deviceInfoString() {
		return new StringBuffer(200)
				.append(String.format("App: %s %sb%s | ", SystemHelper.applicationName(), SystemHelper.programVersion(), SystemHelper.programBuild()))
				.append(String.format("Model: %s | ", UIDevice.currentDevice().model()))
				.append(String.format("Platform: %s %s | ", UIDevice.currentDevice().platform(), SystemHelper.is32BitSystem() ? "32bit" : "64bit"))
				.append(String.format("System Name: %s | ", UIDevice.currentDevice().systemName()))
				.append(String.format("System Version: %s | ", UIDevice.currentDevice().systemVersion()))
				.append(String.format("First install: %s | ", SystemHelper.firstInstallationDateAsString()))
				.append(String.format("Last install: %s | ", SystemHelper.lastInstallationDateAsString()))
				.append(String.format("Application starts: %d | ", SystemHelper.startCount()))
				.append(String.format("Unique Device : %s | ", StringHelper.md5hash( ILPBaseSettingsHelper.instance().uniqueDeviceIdentifier() )))
				.toString();
	}
	
	/**
	 * Result looks like "[MANDANT=x][LANGUAGE=de][PLATFORM=RCP_Mac][SUBJECT=...]". The LICENSE_USR
	 * tag with the user's email is added only when the registry has a current user.
	 */
	public String keywordIdentifierForMandant(String mandant) {
		
		// base settings
		String str = "[MANDANT=" + mandant + "]";
		str += "[LANGUAGE=" + ILPBaseSettingsHelper.instance().appLanguageCode() + "]";
		str += "[PLATFORM=" + platform + "]";
		
		// user settings
		str += "[SUBJECT=" + ILPBookSettingsHelper.instance().currentUserSubject() + "]";
		if (ILPBookRegistry.instance().getCurrentUser() != null) {
			str += "[LICENSE_USR=" + ILPBookRegistry.instance().getCurrentUser().getEmail() + "]";
		}
		return str;
	}
	
	/**
	 * Appends the constant's name, not its code, so CRASH adds "[TYPE=CRASH]" rather than 4.
	 */
	public String keywordIdentifierForMandantAndProblem(String mandant, OTRSTicket.ProblemType problem) {
		return keywordIdentifierForMandant(mandant) + "[TYPE=" + problem.name() + "]";
	}
	
	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public String getCustomerUserName() {
		return customerUserName;
	}

	public void setCustomerUserName(String customerUserName) {
		this.customerUserName = customerUserName;
	}

	public String getQueueId() {
		return queueId;
	}

	/**
	 * Sole setter for queueId, whose value the connector posts as queue_id.
	 */
	public void settQueue_id(String queue_id) {
		this.queueId = queue_id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public String getDeviceInfos() {
		return deviceInfos;
	}

	public void setDeviceInfos(String plist) {
		this.deviceInfos = plist;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCustomerEmail() {
		return customerEmail;
	}

	public void setCustomerEmail(String customerEmail) {
		this.customerEmail = customerEmail;
	}
	
	/**
	 * Returns priorityId, which the connector posts as priority_id.
	 */
	public String getPriority() {
		return priorityId;
	}

	public void setPriority(String priority) {
		this.priorityId = priority;
	}

	public String getAutoResponse() {
		return autoResponse;
	}

	public void setAutoResponse(String autoResponse) {
		this.autoResponse = autoResponse;
	}

	public String get_ioneAgent() {
		return ioneAgent;
	}

	public void set_ioneAgent(String _ioneAgent) {
		this.ioneAgent = _ioneAgent;
	}

	public String getLockId() {
		return lockId;
	}

	public void setLockId(String lockId) {
		this.lockId = lockId;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
	
	public List<File> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<File> attachments) {
		this.attachments = attachments;
	}

	public void addAttachment(File file) {
		if (attachments == null) {
			attachments = new ArrayList<File>();
		}
		attachments.add(file);
	}
	
	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
	
	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public OTRSTicket.ProblemType getProblemType() {
		return problemType;
	}

	public void setProblemType(OTRSTicket.ProblemType problemType) {
		this.problemType = problemType;
	}

	/**
	 * Codes are not contiguous: 1, 4, 6, 7 and 8.
	 */
	public enum ProblemType {
		none(1),
		CRASH(4),
		LOGIN(6),
		MAXDEVICE(7),
		CONTENT(8);

		private int code;
		private static List<ProblemType> problemTypes;
		private static List<String> problemTypesLocalized;
		/**
		 * Filled once in the static block from every constant, keyed by code.
		 */
		private static final Map<Integer, ProblemType> lookup = new HashMap<Integer, ProblemType>();
		static {
			for (ProblemType s : EnumSet.allOf(ProblemType.class)) {
				lookup.put(s.getCode(), s);
			}
		}

		private ProblemType(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Returns null for a code with no constant, for example 2.
		 */
		public static ProblemType get(int code) {
			return lookup.get(code);
		}

		/**
		 * Integer.parseInt throws NumberFormatException for non-numeric input such as "abc". A
		 * numeric string is then looked up like get(int).
		 */
		public static ProblemType get(String code) {
			int intCode = Integer.parseInt(code);
			return lookup.get(intCode);
		}
		
		/**
		 * Display order is none, CONTENT, LOGIN, MAXDEVICE, CRASH, which differs from declaration
		 * order. The same cached list instance is returned on every call.
		 */
		public static List<ProblemType> problemTypes() {
			
			if (problemTypes == null) {
				problemTypes = new ArrayList<OTRSTicket.ProblemType>();
				problemTypes.add(none);
				problemTypes.add(CONTENT);
				problemTypes.add(LOGIN);
				problemTypes.add(MAXDEVICE);
				problemTypes.add(CRASH);
			}
			return problemTypes;
		}
		
		/**
		 * Builds one label per type in the order of problemTypes(), so index i here names the same
		 * type as index i there. Each label comes from the prefix "ticket.problemType." and the
		 * constant name, for example CRASH. The list is cached after the first call.
		 */
		public static List<String> problemTypesLocalized() {
			
			if (problemTypesLocalized == null) {
				problemTypesLocalized = new ArrayList<String>(problemTypes().size());
				for (ProblemType pt : problemTypes()) {
					String st = ILPBaseSettingsHelper.localizedStringForKey_appendedKey("ticket.problemType.", pt.name());
					problemTypesLocalized.add(st);
				}
			}
			return problemTypesLocalized;
		}
		
		/**
		 * Copies the cached labels into a new array on each call, keeping the same order.
		 */
		public static String[] problemTypesLocalizedAsArray() {
			
			return problemTypesLocalized().toArray(new String[problemTypesLocalized().size()]);
		}
	}
}
