/*
 * Represents one user profile and the settings that belong to it. The identity fields go to and
 * from a JSON file, wrapped in a "profile" object, through parse and serializeIntoFile. The
 * navigation state (current course, issue, exercise group, mandant and agent) is kept in the
 * profile UserDefaults and cached in maps on this object: each getter reads the defaults on a
 * cache miss, and each setter writes the cache, then the defaults, then synchronizes. The current
 * course, issue and topic are resolved by asking ILPCourseManager through a chain of fallbacks.
 * LMS passwords and auth tokens go into the keychain returned by ILPBookRegistry.
 */
package ch.miretec.ilp.book.co;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPBaseTypes.AssetStageType;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.UserDefaults;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.base.he.ILPLogHelper;
import ch.miretec.ilp.base.he.Keychain;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.au.ILPLicensePermissionManager;
import ch.miretec.ilp.book.co.ILPProfileManager.ProfileState;
import ch.miretec.ilp.book.mo.ILPAccount;
import ch.miretec.ilp.book.mo.ILPAgent;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPEnvironment;
import ch.miretec.ilp.book.mo.ILPEnvironmentConfig;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPMandant;
import ch.miretec.ilp.book.mo.ILPProperty;
import ch.miretec.ilp.book.mo.ILPScenario;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import com.j256.ormlite.dao.CloseableIterator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.ionesoft.JSONArray;
import org.json.ionesoft.JSONException;
import org.json.ionesoft.JSONObject;

/**
 * Two profiles are equal when their ids are equal, and hashCode follows the same rule. So ids must
 * be unique for profiles kept in sets or used as map keys.
 */
public class ILPProfile {

    /**
     * isInitialProfile compares against this id. The initial profile gets no missing-user warning
     * in getCurrentUser and no automatic cloud flag in isUseCloud.
     */
    public static final String INITIAL_PROFILE_ID = "0";

    private static ILogger logger = ILPLogManager.getLogger(ILPProfile.class);

    /**
     * Written as an ISO timestamp. When parse reads a stored value starting with "00", it takes
     * the file creation date of the profile JSON instead.
     */
    private Date creationDate;

    private String id;
    private String subject;
    /**
     * When the JSON has no reference, parse fills this with a random UUID. The new value is
     * written out only by a later serializeIntoFile.
     */
    private String reference;
    private String profileName;
    private String firstname;
    private String lastname;
    private String colorIndex;
    /**
     * May be null. getAssetStage then reports ASSET_STAGE_PROD.
     */
    private AssetStageType assetStage;

    private String email;

    /**
     * Has three states: null means the JSON had no readable flag. isUseCloud may turn null into
     * true and save the profile.
     */
    private Boolean useCloud;

    /**
     * Stays false when the JSON has no readable value.
     */
    private boolean resynchConfig;

    private boolean stayLoggedIn;

    private boolean deleted;
    
    /**
     * Maps an identity provider key to a username. getUsername and getProviderNameAndUsername read
     * only the first entry the HashMap iterator returns.
     */
    private Map<String, String> accounts = new HashMap<>();

    /**
     * currentCourse and currentIssue live only in memory; serializeIntoFile writes neither. Their
     * setters persist the matching ids and references to the defaults instead.
     */
    private ILPCourseDef currentCourse;

    private ILPIssueDef currentIssue;

    /**
     * Lazy cache of the defaults key "course.currentCourseId". A null value means the defaults are
     * read again on the next call.
     */
    private String currentCourseId;

    private String currentCourseReference;
    /**
     * Cache keyed by course id, filled from "course.<courseId>.currentCourseReference".
     */
    private Map<String, String> currentCourseReferences = new HashMap<>(4);

    /**
     * Both issue maps are keyed by courseId + "_" + courseReference. For example, course "c1" with
     * reference "r2" uses the key "c1_r2".
     */
    private Map<String, String> currentIssueIds = new HashMap<>(4);
    private Map<String, String> currentIssueReferences = new HashMap<>(4);

    /**
     * Keyed by course id. A value is cached only when the stored integer is not negative.
     */
    private Map<String, Integer> currentExerciseGroupReferences = new HashMap<>(4);

    /**
     * Fetched lazily by subject in getCurrentUser. getCloudEncryptionKey reads this field
     * directly.
     */
    private ILPUser currentUser;

    private ILPMandant currentMandant;
    private String currentMandantId;
    /**
     * Filled lazily from the defaults key "environment.mandant.<mandantId>.currentAgentId".
     */
    private Map<String, String> currentAgentIds = new HashMap<>();// KEY: mandantId, VALUE: agentId

    /**
     * Created on first use by getProfileKeychain. The token and LMS password methods go through
     * ILPBookRegistry's keychain, not through this field.
     */
    private Keychain profileKeychain;
    
    /**
     * Identity provider identifiers. serializeIntoFile writes them only when the list is not
     * empty.
     */
    private List<String> providers = new ArrayList<>();

    /**
     * Cached decrypted value. A blank value makes getCloudEncryptionKey scan the user properties
     * again.
     */
    private String cloudEncryptionKey;

    private ILPEnvironmentConfig environmentConfig;

	private ILPLicensePermissionManager licensePermissionManager;

	private ProfileState profileState;
    
	/**
	 * Leaves every field null or empty. parse fills the fields directly afterwards.
	 */
	public ILPProfile() {
        
    }

    public ILPProfile(Date creationDate) {
        this();
        this.setCreationDate(creationDate);
    }

    /**
     * The keys "id", "subject", "stayLoggedIn" and "deleted" are read with throwing getters, so a
     * JSONException from any of them, or from malformed text or a missing "profile" object, makes
     * the method return null. The other keys are optional and are read with optString or inside
     * their own try blocks, so a missing or bad value leaves the field unset instead of aborting.
     */
    public static ILPProfile parse(String jsonStr) {
        try {
        	JSONObject rootJson = new JSONObject(jsonStr);
            JSONObject json = rootJson.getJSONObject("profile");
            ILPProfile profile = new ILPProfile();
            profile.id = json.getString("id");
            // A profile stored without a reference gets a new random one here. Because of that,
            // the result of parse always has a reference.
            try {
            	profile.reference = json.getString("reference");
            } catch (Exception e) {
            	profile.reference = UUID.randomUUID().toString();
            	logger.info("Successfully created reference: " + profile.reference + " for profile: " +  profile);
            }
            profile.subject = json.getString("subject");
            profile.profileName = json.optString("profileName");
            profile.email = json.optString("email");
            profile.firstname = json.optString("firstname");
            profile.lastname = json.optString("lastname");
            profile.colorIndex = json.optString("colorIndex");
            // The stage name is mapped back through getByName. The base registry is not updated
            // here, unlike in setAssetStage.
            profile.assetStage = AssetStageType.getByName(json.optString("assetStage"));
            profile.stayLoggedIn = json.getBoolean("stayLoggedIn");
            profile.deleted = json.getBoolean("deleted");
            // Any failure, including a missing key, leaves useCloud null so that isUseCloud can
            // tell "never set" apart from false.
            try {
            	profile.useCloud = json.getBoolean("useCloud");
            } catch (Exception e) {
            	profile.useCloud = null;
            }
            // A JSONException, such as for a missing key, is taken to mean no providers. Other
            // exceptions are logged. Entries added before a failure stay in the list.
            try {
            	JSONArray providersArray = json.getJSONArray("providers");
                for (int i = 0; i < providersArray.length(); i++) {
                	profile.providers.add(providersArray.getString(i));
                }
			} catch (JSONException e) {
				// assume no providers
			} catch (Exception e) {
                logger.warn("Could not get providers from json.", e);
            }
            // An empty catch: resynchConfig keeps its default of false.
            try {
            	profile.resynchConfig = json.getBoolean("resynchConfig");
            } catch (Exception e) {
            }
            // Blank values leave creationDate null. A parse failure is only logged and also leaves
            // it null.
            String creationDateStr = json.optString("creationDate");
            if (StringUtils.isNotEmpty(creationDateStr)) {
                try {
                	// Values starting with "00" are not parsed as timestamps. The file creation
                	// date of the profile JSON for this id is used instead.
                	if (creationDateStr.startsWith("00")) {
                		profile.setCreationDate(FileHelper.getFileCreationDate(ILPBaseTypes.getProfileJson(profile.id)));
                	} else {
                		profile.setCreationDate(ConverterUtil.parseTimestampFromAnyFormat(creationDateStr));
                	}
                } catch (Exception e) {
                    logger.warn("Could not parse creationDate: " + creationDateStr);
                }
            }
            
            // The cast to JSONObject and the cast of each value to String can throw. The catch
            // logs the failure and keeps the accounts already copied.
            try {
                JSONObject accounts = (JSONObject) json.get("accounts");
                Iterator<?> keys = accounts.keys();
                while( keys.hasNext() ){
                    String key = (String) keys.next();
                    String value = (String) accounts.get(key);
                    profile.accounts.put(key, value);
                }
            } catch (Exception e) {
                logger.warn("Could not read accounts from profile.json. ");
            }

            return profile;
        } catch (JSONException e) {
            logger.error("Could not parse profile json", e);
            return null;
        }
    }

    /**
     * IOException from reading the file propagates to the caller. Bad JSON gives null, as in
     * parse(String).
     */
    public static ILPProfile parse(File f) throws IOException {
        return parse(FileHelper.contentsOfFile(f));
    }

    /**
     * Writes the same structure that parse reads: a root object holding "profile". Errors are
     * logged and not thrown, so the caller cannot tell whether the file was written.
     */
    public void serializeIntoFile(File f) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", this.id);
            // A blank reference is left out. The next parse then generates a fresh UUID.
            if (StringHelper.isNotBlank(this.reference)) {
            	json.put("reference", this.reference);
            }
            json.put("subject", this.subject);
            json.put("profileName", this.profileName);
            json.put("email", this.email);
            json.put("firstname", this.firstname);
            json.put("lastname", this.lastname);
            json.put("colorIndex", this.colorIndex);
            json.put("assetStage", this.assetStage);
            json.put("useCloud", this.useCloud);
            json.put("stayLoggedIn", this.stayLoggedIn);
            json.put("deleted", this.deleted);
            json.put("resynchConfig", this.resynchConfig);
            // Providers, accounts and creationDate are written only when present, and parse treats
            // each of them as optional.
            if (!this.providers.isEmpty()) {    
            	json.put("providers", this.providers);
            }
            if (this.getCreationDate() != null) {
            	json.put("creationDate", ConverterUtil.formatISOTimestamp(this.getCreationDate()));
            }
            if (!this.accounts.isEmpty()) {
                json.put("accounts", this.accounts);
            }
            
            JSONObject rootJson = new JSONObject();
            rootJson.put("profile", json);
            FileHelper.writeFile(f, rootJson.toString());
		} catch (JSONException e) {
			logger.error("Could not serialize ILPProfile into json", e);
		} catch (IOException e) {
			logger.error("Could not write ILPProfile into file: " + f, e);
		}
    }
    
    /**
     * Rebuilds providers from the accounts of this profile's currentUser field. The guard instead
     * calls getCurrentUser on the manager's current profile, which may load that user lazily.
     * Nothing is saved; the caller must serialize the profile to keep the list.
     */
    public void addProvidersToJson() {
    	try {
    		ILPProfileManager profileManager = ILPProfileManager.instance();
	        if (profileManager.getCurrentProfile().getCurrentUser() == null) {
	        	// current user could not be found
	        	return;
	        }
	        // The list is cleared before the fetch, so an exception during the fetch leaves it
	        // empty.
	        providers.clear();
	        final List<ILPAccount> accounts = ILPCourseManager.instance().fetchAccountsOfUser(this.currentUser);
	        for (ILPAccount a : accounts) {
	        	this.providers.add(a.getIdentityProvider().getIdentityProviderIdentifier());
	        }
    	} catch (Exception e) {
    		logger.error("Could not add providers to json: ", e);
    	}
    }

    /**
     * Requires a non-null id.
     */
    public boolean isInitialProfile() {
        return getId().equals(INITIAL_PROFILE_ID);
    }

    public String getId() {
        return this.id;
    }
    public void setId(String id) {
        this.id = id;
    }

    public String getReference() {
        return this.reference;
    }
    public void setReference(String reference) {
        this.reference = reference;
    }

    /**
     * The string getters return "" instead of null, so callers can use them without null checks.
     */
    public String getSubject() {
        return this.subject == null ? "" : this.subject;

    }
    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getProfileName() {
        return this.profileName == null ? "" : this.profileName;
    }
    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public String getContactEmail() {
        return this.email == null ? "" : this.email;
    }
    public void setContactEmail(String contactEmail) {
        this.email = contactEmail;
    }

	/**
	 * With more than one account, the value returned follows HashMap iteration order. With no
	 * accounts, it returns the contact email, which is "" when unset.
	 */
	public String getUsername() {
		Iterator<Entry<String, String>> it = this.accounts.entrySet().iterator();
		if (it.hasNext()) {
			return it.next().getValue();
		}
		return this.getContactEmail();
	}
	
	/**
	 * Returns "key, username" for the first map entry; for example, {"idpA": "user1"} gives "idpA,
	 * user1". Returns "" when there are no accounts.
	 */
	public String getProviderNameAndUsername() {
		Iterator<Entry<String, String>> it = this.accounts.entrySet().iterator();

		String result = "";
		if (it.hasNext()) {
			Entry<String, String> entry = it.next();
			result += entry.getKey() + ", " + entry.getValue();
		}
		return result;
	}

	/**
	 * Returns the live map, so changes made through it are written by the next serializeIntoFile.
	 */
	public Map<String, String> getAccounts() {
		return this.accounts;
	}
	
    public String getFirstname() {
        return this.firstname == null ? "" : this.firstname;
    }
    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return this.lastname == null ? "" : this.lastname;
    }
    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public boolean isResynchConfig() {
        return resynchConfig;
    }

    public void setResynchConfig(boolean resynchConfig) {
        this.resynchConfig = resynchConfig;
    }

    /**
     * A null result is not cached, so every call retries the lookup while the user is missing.
     * Outside the initial profile, each miss logs a warning with the current stack trace. A
     * PersistenceException returns null and keeps nothing.
     */
    public ILPUser getCurrentUser() {
        if (this.currentUser == null) {
            ILPCourseManager pm = ILPCourseManager.instance();
            try {
                this.currentUser = pm.fetchUserBySubject(this.subject);
				if (this.currentUser == null && !isInitialProfile()) {
                    logger.warn("CurrentUser with subject: " + this.subject + " not found in current database. Be aware the right database is connected (not working during login)");
					ILPLogHelper.printStackTrace(Thread.currentThread(), logger);
                }
            } catch (PersistenceException e) {
                logger.error("Could not fetch current user with subject: " + this.subject, e);
                return null;
            }
        }
        return this.currentUser;
    }

    /**
     * Always queries again and overwrites the cache, even with null. On a PersistenceException the
     * previous user is kept.
     */
    public void loadCurrentUserFromDatabase() {
        ILPCourseManager pm = ILPCourseManager.instance();
        try {
            this.currentUser = pm.fetchUserBySubject(this.subject);
        } catch (PersistenceException e) {
            logger.error("Could not load current user from database: ", e);
        }
    }

    /**
     * Reads the defaults only while the field is null, so after the first non-null read a later
     * change in the defaults is not seen here.
     */
    public String currentCourseId() {
		if (this.currentCourseId == null) {
			this.currentCourseId = UserDefaults.profileDefaults().stringForKey("course.currentCourseId");
		}
		return this.currentCourseId;
	}

	/**
	 * Write-through: updates the cache, writes the defaults, then synchronizes them so the value
	 * is on disk.
	 */
	public void setCurrentCourseId(String courseId) {
		this.currentCourseId = courseId;
		UserDefaults.profileDefaults().setObject_forKey(courseId,
                "course.currentCourseId");
		UserDefaults.profileDefaults().synchronizeUserDefaults();
    }

    /**
     * Not cached; reads the defaults on every call. The elapsed-time keys depend on this value.
     */
    public String getCurrentETestingUser() {
    	return UserDefaults.profileDefaults()
                .stringForKey("etest.username");
    }
    
    public void setCurrentETestingUser(String etestUsername) {
        UserDefaults.profileDefaults().setObject_forKey(etestUsername,
                "etest.username");
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }
    
    /**
     * Clears the user by storing null under "etest.username".
     */
    public void clearCurrentEtestingUser() {
		setCurrentETestingUser(null);
	}
    
    /**
     * The key combines the e-testing user and the scenario id; for example, user "u1" and scenario
     * id 7 give "etest.elapsedTime.u1.7". A blank stored value gives 0.
     */
    public Integer getCurrentETestingTime(ILPScenario scenario) {
		if (StringHelper.isNotBlank(UserDefaults.profileDefaults().stringForKey(getElapesdTimeUserKey(scenario)))) {
			return UserDefaults.profileDefaults().integerForKey(getElapesdTimeUserKey(scenario));
		}
		return 0;
    }
    
    public void setCurrentETestingTime(Integer etestUserTime, ILPScenario scenario) {
    	// The time is stored as a string, and getCurrentETestingTime reads it back with
    	// integerForKey.
    	UserDefaults.profileDefaults().setObject_forKey(String.valueOf(etestUserTime), getElapesdTimeUserKey(scenario));
		UserDefaults.profileDefaults().synchronizeUserDefaults();
    }
    
    /**
     * Tells "never stored" apart from a stored 0, which getCurrentETestingTime cannot do.
     */
    public boolean hasUserETestTimeSetForScenario(ILPScenario scenario) {
    	return StringHelper.isNotBlank(UserDefaults.profileDefaults().stringForKey(getElapesdTimeUserKey(scenario)));
    }
    
    private String getElapesdTimeUserKey(ILPScenario scenario) {
    	return "etest.elapsedTime" + "." + getCurrentETestingUser() + "." + scenario.getId();
    }
    
	/**
	 * Global current course reference, separate from the per-course references in
	 * currentCourseReferences.
	 */
	public String currentCourseReference() {
		if (this.currentCourseReference == null) {
			this.currentCourseReference = UserDefaults.profileDefaults().stringForKey("course.currentCourseReference");
		}
		return this.currentCourseReference;
	}

    public void setCurrentCourseReference(String courseReference) {
        this.currentCourseReference = courseReference;
        UserDefaults.profileDefaults().setObject_forKey(courseReference,
                "course.currentCourseReference");
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }

    /**
     * Only non-null values are cached, so a course with no stored reference is looked up in the
     * defaults on every call.
     */
    private String currentCourseReferenceForCourseId(String courseId) {
		String courseReference = this.currentCourseReferences.get(courseId);
		if (courseReference == null) {
			courseReference = UserDefaults.profileDefaults().stringForKey(String.format(Locale.ENGLISH, "course.%s.currentCourseReference", courseId));
			if (courseReference != null) {
				this.currentCourseReferences.put(courseId, courseReference);
			}
		}
		return courseReference;
	}

	private void setCurrentCourseReference_forCourseId(String courseReference, String courseId) {
		this.currentCourseReferences.put(courseId, courseReference);
		// Uses setObject with the key first and the value second, the reverse of setObject_forKey.
		UserDefaults.profileDefaults().setObject(String.format(Locale.ENGLISH, "course.%s.currentCourseReference", courseId), courseReference);
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }

    /**
     * Two-level lookup: the in-memory map first, then
     * "course.<courseId>.reference.<courseReference>.currentIssueId". For example, "c1" and "r2"
     * use the cache key "c1_r2".
     */
    public String currentIssueIdForCourseId_courseReference(String courseId, String courseReference) {
		String issueId = this.currentIssueIds.get(courseId + "_" + courseReference);
		if (issueId == null) {
			issueId = UserDefaults.profileDefaults().stringForKey(String.format(Locale.ENGLISH, "course.%s.reference.%s.currentIssueId", courseId, courseReference));
			if (issueId != null) {
				this.currentIssueIds.put((courseId + "_" + courseReference), issueId);
			}
		}
		return issueId;
	}

    public void removeAllAccounts() {
    	this.accounts.clear();
	}
	
	/**
	 * A second call with the same identity provider replaces the username stored for it.
	 */
	public void addAccount(String idp, String username) {
		this.accounts.put(idp, username);
	}

    /**
     * A missing stored value reads as -1. Any negative value returns null without caching, so the
     * defaults are read again next time. A stored 3 is cached and returned as 3.
     */
    public Integer currentExerciseGroup(String courseId) {
		Integer exerciseGroupRef = this.currentExerciseGroupReferences.get(courseId);
		if (exerciseGroupRef == null) {
			exerciseGroupRef = UserDefaults.profileDefaults().integerForKey(String.format(Locale.ENGLISH, "course.%s.currentExerciseGroupReference", courseId), -1);
			if (exerciseGroupRef < 0) {
				return null;
			}
			this.currentExerciseGroupReferences.put(courseId, exerciseGroupRef);
		}
		return exerciseGroupRef;
	}

	/**
	 * Write-through to the cache and to "course.<courseId>.currentExerciseGroupReference".
	 */
	public void setCurrentExerciseGroupReference_forCourseId(int exerciseGroupReference, String courseId) {
		this.currentExerciseGroupReferences.put(courseId, exerciseGroupReference);
		UserDefaults.profileDefaults().setObject(String.format(Locale.ENGLISH, "course.%s.currentExerciseGroupReference", courseId), exerciseGroupReference);
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }

    /**
     * Stores the issue id under both the composite cache key and the defaults key built from the
     * same course id and reference.
     */
    private void setCurrentIssueId_forCourseId_courseReference(String issueId, String courseId, String courseReferenced) {
		this.currentIssueIds.put(courseId + "_" + courseReferenced, issueId);
		UserDefaults.profileDefaults().setObject_forKey(issueId, String.format(Locale.ENGLISH, "course.%s.reference.%s.currentIssueId", courseId, courseReferenced));
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }

    /**
     * Same two-level lookup as the issue id, using the "currentIssueReference" defaults key.
     */
    private String currentIssueReferenceForCourseId_courseReference(String courseId, String courseReference) {
		String issueReference = this.currentIssueReferences.get(courseId + "_" + courseReference);
		if (issueReference == null) {
			issueReference = UserDefaults.profileDefaults().stringForKey(String.format(Locale.ENGLISH, "course.%s.reference.%s.currentIssueReference", courseId, courseReference));
			if (issueReference != null) {
				this.currentIssueReferences.put(courseId + "_" + courseReference, issueReference);
			}
		}
		return issueReference;
	}

	public void setCurrentIssueReference_forCourseId_courseReference(String issueReference, String courseId, String courseReference) {
		this.currentIssueReferences.put(courseId + "_" + courseReference, issueReference);
		UserDefaults.profileDefaults().setObject_forKey(issueReference, String.format(Locale.ENGLISH, "course.%s.reference.%s.currentIssueReference", courseId, courseReference));
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }


    /**
     * Clears the cache entries and the defaults keys for both the issue id and the issue
     * reference, then synchronizes once.
     */
    public void removeCurrentIssueForCourseId_courseReference(String courseId, String courseReference) {
		this.currentIssueIds.remove(courseId + "_" + courseReference);
		this.currentIssueReferences.remove(courseId + "_" + courseReference);
		UserDefaults.profileDefaults().removeObjectForKey(String.format(Locale.ENGLISH, "course.%s.reference.%s.currentIssueId", courseId, courseReference));
		UserDefaults.profileDefaults().removeObjectForKey(String.format(Locale.ENGLISH, "course.%s.reference.%s.currentIssueReference", courseId, courseReference));
        UserDefaults.profileDefaults().synchronizeUserDefaults();
	}

    /**
     * Writes the mandant, the course id, the global course reference and the per-course reference.
     * A null course changes nothing.
     */
    public void updateSettingsForCurrentCourse(ILPCourseDef course) {
        if (course != null) {
            setCurrentMandantId(course.getMandantId());
            setCurrentCourseId(course.getCourseId());
            setCurrentCourseReference(course.getReference());
            setCurrentCourseReference_forCourseId(course.getReference(), course.getCourseId());
        }
    }

    /**
     * Issues without an id are ignored. Unlike the course variant, it leaves the mandant unchanged
     * and also stores the issue id and reference for that course.
     */
    public void updateSettingsForCurrentIssue(ILPIssueDef issue) {
        if (issue != null && issue.getIssueId() != null) {
            setCurrentCourseId(issue.getCourse().getCourseId());
            setCurrentCourseReference(issue.getCourse().getReference());
            setCurrentCourseReference_forCourseId(issue.getCourse().getReference(), issue.getCourse().getCourseId());
            setCurrentIssueId_forCourseId_courseReference(issue.getIssueId(), issue.getCourse().getCourseId(), issue.getCourse().getReference());
            setCurrentIssueReference_forCourseId_courseReference(issue.getReference(), issue.getCourse().getCourseId(), issue.getCourse().getReference());
        }
    }

    /**
     * Prefers a lookup by id and reference, then falls back to id alone. Any exception is logged
     * and gives null.
     */
    public ILPCourseDef currentCourseFromSettings() {
        ILPCourseManager pm = ILPCourseManager.instance();
        String currentCourseId = currentCourseId();
        String currentCourseReference = currentCourseReference();

        ILPCourseDef currentCourse = null;

        try {
            if (currentCourseReference != null && currentCourseReference.length() > 0) {
                currentCourse = pm.fetchCourseWithId_reference(currentCourseId, currentCourseReference);
            }

            if (currentCourse == null && currentCourseId != null && currentCourseId.length() > 0) {
                currentCourse = pm.fetchCourseWithId(currentCourseId);
            }
        } catch (Exception e) {
            logger.error("Could not fetch course from settings", e);
        }

        return currentCourse;

    }

    public ILPIssueDef currentIssueFromSettings() throws PersistenceException {
        ILPCourseManager pm = ILPCourseManager.instance();

        // These keys use currentCourseId() and currentCourseReference(), which fill the fields from
        // the defaults when they are not yet cached.
        String currentIssueId = currentIssueIdForCourseId_courseReference(currentCourseId(), currentCourseReference());
        String currentIssueReference = currentIssueReferenceForCourseId_courseReference(currentCourseId(), currentCourseReference());

        ILPCourseDef currentCourse = currentCourseFromSettings();
        ILPIssueDef currentIssue = null;

        // The first lookup needs a non-empty course reference and a stored issue reference. The
        // second lookup is used when only the issue id is known, or when the first finds nothing.
        if (currentCourse != null && currentCourse.getReference().length() > 0 && StringUtils.isNotEmpty(currentIssueReference)) {
            currentIssue = pm.fetchIssueWithId_issueReference_courseId_courseReference(currentIssueId, currentIssueReference, currentCourse.getCourseId(), currentCourse.getReference());
        }

        if (currentIssue == null && currentCourse != null && StringUtils.isNotBlank(currentIssueId)) {
            currentIssue = pm.fetchIssueWithId_courseId_courseReference(currentIssueId, currentCourse.getCourseId(), currentCourse.getReference());
        }

        return currentIssue;
    }

    /**
     * Passes null as the default issue id, so the step that uses a caller-supplied id is skipped.
     */
    public ILPIssueDef currentIssueFromSettingsForCourse(ILPCourseDef course) throws PersistenceException {
        return this.currentIssueFromSettingsForCourseId_courseReference_defaultIssueId(course.getCourseId(), course.getReference(), null);
    }

    /**
     * Resolves the course first, using the given reference, then the stored per-course reference,
     * then the most appropriate course. A missing course returns null. The issue is then looked up
     * in this order: stored id plus reference, stored id alone, the course's default issue, the
     * caller's issueId, and finally the first installed or first issue of the course.
     * courseReference must not be null, because its length is read.
     */
    public ILPIssueDef currentIssueFromSettingsForCourseId_courseReference_defaultIssueId(String courseId, String courseReference, String issueId) throws PersistenceException {
        ILPCourseManager pm = ILPCourseManager.instance();
        ILPCourseDef currentCourse = null;
        ILPIssueDef currentIssue = null;
        String currentCourseReference = courseReference;
        if (currentCourseReference.length() == 0) {
            currentCourseReference = currentCourseReferenceForCourseId(courseId);
        }
        if (currentCourseReference != null && currentCourseReference.length() > 0) {
            currentCourse = pm.fetchCourseWithId_reference(courseId, currentCourseReference);
        } else {
            currentCourse = pm.fetchMostAppropriateCourseWithId(courseId);
        }
        if (currentCourse == null) {
            return null;
		}
		String currentIssueIdToSearch = currentIssueIdForCourseId_courseReference(courseId, currentCourseReference);
        String currentIssueReference = currentIssueReferenceForCourseId_courseReference(courseId, currentCourseReference);

        // A blank stored id skips the lookup by id and reference.
        if (!StringUtils.isNotBlank(currentIssueIdToSearch)) {
        	// nothing found is settings
        } else {
        	currentIssue = pm.fetchIssueWithId_issueReference_courseId_courseReference(currentIssueIdToSearch, currentIssueReference, currentCourse.getCourseId(), currentCourse.getReference());
        }
        // Runs when the lookup by id and reference found nothing but a stored id exists.
        if (currentIssue == null && StringUtils.isNotBlank(currentIssueIdToSearch)) {
            currentIssue = pm.fetchIssueWithId_courseId_courseReference(currentIssueIdToSearch, currentCourse.getCourseId(), currentCourse.getReference());
        }
        if (currentIssue == null) {// still none found, take the default issue
            currentIssue = pm.fetchDefaultIssueWithCourseId_courseReference(currentCourse.getCourseId(), currentCourse.getReference());
			if (currentIssue != null && pm.countTopicsOfIssue(currentIssue) == 0) {
				// default issue has no topics, take the first loaded issue of the course instead
				currentIssue = pm.fetchFirstLoadedIssueOfCourse(currentCourse);
            }
        }

        // The caller's default id is tried only when the stored settings and the course's default
        // issue give nothing.
        if (currentIssue == null && StringUtils.isNotBlank(issueId)) {
            currentIssue = pm.fetchIssueWithId_courseId_courseReference(issueId, currentCourse.getCourseId(), currentCourse.getReference());
        }

        if (currentIssue == null || currentIssue.getCourse() == null || !currentIssue.getCourse().equals(currentCourse)) {
            // either currentIssue == null or currentIssue is not in currentCourse
            // find any issue from this course as last resort
            currentIssue = pm.fetchFirstInstalledIssueInCourse_courseReference(currentCourse.getCourseId(), currentCourse.getReference());
            if (currentIssue == null) {
                // could not find an installed issue -> fetch an uninstalled issue
                currentIssue = pm.fetchFirstIssueInCourse_courseReference(currentCourse.getCourseId(), currentCourse.getReference());
            }
        }

        return currentIssue;
    }

    /**
     * With useForceLoad, the course's force-load issue takes priority. A course that cannot be
     * found causes an exception, which is logged and gives null. Passing "" as the default id
     * means the step in the chain that uses that id never runs.
     */
    public ILPIssueDef currentIssueForCourseId_courseReference(String courseId, String courseReference, boolean useForceLoad) {
        ILPIssueDef currentIssue = null;

        try {
            ILPCourseDef currentCourse = ILPCourseManager.instance().fetchCourseWithId_reference(courseId, courseReference);

            if (useForceLoad) {
                // check if current course has a force load issue
                currentIssue = currentCourse.getForceLoadIssue();
            }
            if (currentIssue == null) {
                currentIssue = this.currentIssueFromSettingsForCourseId_courseReference_defaultIssueId(courseId, courseReference, "");
            }
        } catch (Exception e) {
            logger.error("Could not detect current issue for courseId: " + courseId + ", courseReference: " + courseReference + ". Reason: " + e, e);
        }

        return currentIssue;
    }
    
    /**
     * The issue's selected topic is skipped only when a force-load issue is in effect, meaning
     * both the issue's flag and useForceLoad are true. Otherwise the selected topic is tried
     * first, then the first topic of the issue.
     */
    public ILPTopic currentTopicForCourseId_courseReference(String courseId, String courseReference, boolean useForceLoad) {
        ILPTopic currentTopic = null;

        try {
            ILPIssueDef currentIssue = this.currentIssueForCourseId_courseReference(courseId, courseReference, useForceLoad);

            if (currentIssue != null) {

                if (!currentIssue.isForceLoad() || !useForceLoad) {
                    currentTopic = ILPCourseManager.instance().fetchSelectedTopicFromIssue(currentIssue);
                }
                if (currentTopic == null) {
                	currentTopic = ILPCourseManager.instance().fetchFirstTopicInIssue(currentIssue);
                }
            }
        } catch (Exception e) {
            logger.error("Could not detect current topic for courseId: " + courseId + ", courseReference: " + courseReference + ". Reason: " + e, e);
        }

        return currentTopic;
    }
    

    public ILPCourseDef getCurrentCourse() {
        return this.currentCourse;
    }

    /**
     * Acts only when the course differs by equals from the current one. Setting null clears the
     * field but writes no settings. Settings are written before configureForNewCourse runs.
     */
    public void setCurrentCourse(ILPCourseDef currentCourse) {
        ILPCourseDef oldCourse = getCurrentCourse();
        if (oldCourse == null || !oldCourse.equals(currentCourse)) {
            this.currentCourse = currentCourse;
            if (currentCourse != null) {
                updateSettingsForCurrentCourse(currentCourse);
                ILPInitializer.instance().configureForNewCourse(currentCourse);
            }
        }
    }

    /**
     * Compares by reference, not equals. Null always clears the field. A non-null issue is applied
     * again when its course is not the same instance as the current course. The course is
     * configured through setCurrentCourse before configureForNewIssue runs.
     */
    public void setCurrentIssue(ILPIssueDef currentIssue) {
        ILPIssueDef oldIssue = getCurrentIssue();
        if (currentIssue == null || (oldIssue != currentIssue) || (this.getCurrentCourse() != currentIssue.getCourse())) {
            this.currentIssue = currentIssue;
            if (currentIssue != null) {
                updateSettingsForCurrentIssue(currentIssue);
                setCurrentCourse(currentIssue.getCourse());
                ILPInitializer.instance().configureForNewIssue(currentIssue);
            }
        }
    }

    public ILPIssueDef getCurrentIssue() {
        return this.currentIssue;
    }

    /**
     * True only when both a stored username and a non-empty keychain password exist for the
     * current agent.
     */
    @Deprecated
    public boolean hasLmsLoginProvided() {
        return !this.lmsUsernameForCurrentAgent().isEmpty()
                && !this.lmsPasswordForCurrentAgent().isEmpty();
    }

    /**
     * The current agent id comes from currentMandant(), so a mandant must be resolvable.
     */
    public String lmsUsernameForCurrentAgent() {
        return this.lmsUsernameForAgentId(this.currentAgentId());
    }

    /**
     * Reads "login.lms.username.<agentId>" and returns "" when it is missing.
     */
    public String lmsUsernameForAgentId(String agentId) {
        String username = UserDefaults.profileDefaults().stringForKey(String.format("login.lms.username.%s", agentId));
        if (username == null)
            return "";
        return username;
    }

    public String lmsSuccessfullLoginCookie() {
        return ILPBookSettingsHelper.instance().lmsSuccessfullLoginCookie();
    }

    public void setLmsUsernameForCurrentAgent(String username) {
        this.setLmsUsernameForAgentId(username, this.currentAgentId());
    }

    /**
     * An empty username or agent id is logged and nothing is written.
     */
    public void setLmsUsernameForAgentId(String username, String agentId) {
        if (StringHelper.isEmpty(username) || StringHelper.isEmpty(agentId)) {
        	logger.warn("Could not save username for agent. Empty string");
            return;
        }
        UserDefaults.profileDefaults().setObject_forKey(username, String.format("login.lms.username.%s", agentId));
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }

    public void setLmsPasswordForCurrentAgent(String password) {
        this.setLmsPasswordForAgentId(password, this.currentAgentId());
    }


    /**
     * The password is stored under the username and agent id, so setLmsUsernameForAgentId must
     * have run first; without a stored username, nothing happens. The keychain's store() is not
     * called here.
     */
    public void setLmsPasswordForAgentId(String password, String agentId) {
        String username = this.lmsUsernameForAgentId(agentId);
        if (username.length() == 0)
            return;
        ILPBookRegistry.instance().getProfileKeychain().addPassword(username, agentId, password.toCharArray());
    }

    public String lmsPasswordForCurrentAgent() {
        return this.lmsPasswordForAgentId(this.currentAgentId());
    }

    /**
     * Returns "" when no username is stored; otherwise returns whatever the keychain gives for
     * that username and agent.
     */
    public String lmsPasswordForAgentId(String agentId) {
        String username = this.lmsUsernameForAgentId(agentId);
        if (username.length() == 0)
            return "";
        String password = ILPBookRegistry.instance().getProfileKeychain().getPassword(username, agentId);
        return password;
    }

    // ------------------------------------------------------------------------------------------------------------------
    // MARK: MANDANT AND AGENT
    // ------------------------------------------------------------------------------------------------------------------

    public ILPMandant currentMandant() {
        // Resolves the environment again on every call and looks up the mandant by
        // currentMandantId(). Returns null when there is no environment.
        if (this.getEnvironment() != null) {
            return this.getEnvironment().mandantWithId(this.currentMandantId());
        } else {
            return null;
        }
    }

    /**
     * Reads the agent id from the manager's current profile, not from this one. When no mandant is
     * found, it logs and returns an empty ILPAgent instead of null.
     */
    public ILPAgent currentAgent() {
        ILPMandant mandantDef = currentMandant();
        if (mandantDef != null) {
            String mandantId = mandantDef.getMandantIdentifier();
            return mandantDef.agentWithId(ILPProfileManager.instance().getCurrentProfile().currentAgentIdForMandantId(mandantId));
        } else {
            logger.error("Could not find a mandant config for " + this.currentMandantId);
            return new ILPAgent();
        }
    }
    
    public UIImage getImageForCurrentAgent() {
    	return currentAgent().coverImageForAgent();
    }
    
    public UIImage getImageForCurrentMandant() {
    	return currentMandant().coverImageForMandant();
    }

    /**
     * Takes the mandant id from the agent's own mandant and persists the choice for that mandant.
     */
    public void setCurrentAgent(ILPAgent agent) {
        String agentId = agent.getAgentIdentifier();
        String mandantId = agent.getMandant().getMandantIdentifier();
        this.setCurrentAgentId_forMandantId(agentId, mandantId);
    }

    /**
     * Requires a resolvable environment.
     */
    public ILPMandant getMandantWithId(String mandantId) {
        return this.getEnvironment().mandantWithId(mandantId);
    }
    
    /**
     * An environment counts only when it exists and has a name.
     */
    public boolean hasEnvironment() {
    	ILPEnvironment environment = getEnvironment();
    	return environment != null && environment.getName() != null;
    }
    
    /**
     * Not cached; each call fetches by the registry's current environment file reference.
     */
    public ILPEnvironment getEnvironment() {
    	return ILPCourseManager.instance().fetchEnvironmentByFileReference(ILPBaseRegistry.instance().getEnvironmentFileReference());
    }

    public String getColorIndex() {
        return StringUtils.defaultIfEmpty(this.colorIndex, "");
    }
    
    public void setColorIndex(String colorIndex) {
        this.colorIndex = colorIndex;
    }
    
    /**
     * A profile without a stored stage is treated as production.
     */
    public AssetStageType getAssetStage() {
    	return assetStage == null ? AssetStageType.ASSET_STAGE_PROD : assetStage;
    }

    /**
     * Also sets the stage in the base registry, so the app-wide stage follows the profile.
     */
    public void setAssetStage(AssetStageType assetStage) {
        this.assetStage = assetStage;
        ILPBaseRegistry.instance().setCurrentAssetStage(assetStage);
    }

    /**
     * Has a side effect: for a non-initial production profile with no flag, it sets true and saves
     * the manager's current profile. In every other case a null flag reads as false. For example,
     * a test-stage profile with no flag returns false and saves nothing.
     */
    public Boolean isUseCloud() {
    	if (this.useCloud == null && getAssetStage() == AssetStageType.ASSET_STAGE_PROD && !isInitialProfile()) {
    		// profile had no cloud flag
    		this.setUseCloud(true);
    		// and save
    		ILPProfileManager.instance().saveCurrentProfile();
    	}
        return this.useCloud == null || !this.useCloud ?  false: true;
    }

    public void setUseCloud(Boolean useCloud) {
        this.useCloud = useCloud;
    }
    
    public boolean isStayLoggedIn() {
        return this.stayLoggedIn;
    }

    public void setStayLoggedIn(boolean stayLoggedIn) {
        this.stayLoggedIn = stayLoggedIn;
    }

    public boolean isDeleted() {
        return this.deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public ProfileState getProfileState() {
        return profileState;
    }

    public void setProfileState(ProfileState profileState) {
        this.profileState = profileState;
    }
    
    public ILPMandant getCurrentMandant() {
        return currentMandant;
    }

    public void setCurrentMandant(ILPMandant currentMandant) {
        this.currentMandant = currentMandant;
        if (currentMandant != null) {
            this.setCurrentMandantId(currentMandant.getMandantIdentifier());
        }
    }

    public String currentMandantId() {
        // Null and empty values both trigger a read from the defaults. An empty stored value is
        // then returned as is.
        if (this.currentMandantId == null || this.currentMandantId.length() == 0) {
            this.currentMandantId = UserDefaults.profileDefaults().stringForKey("environment.currentMandantId");
        }

        if (this.currentMandantId == null) {//e.g. currentMandantId is not yet set in user-defaults
        	// Used only when the defaults also hold no value. The result comes from the mandant
        	// the course manager returns.
        	this.currentMandantId = ILPCourseManager.instance().fetchMandantByIdentifier("").getMandantIdentifier();
        }
        return this.currentMandantId;
    }

    /**
     * Write-through to "environment.currentMandantId".
     */
    public void setCurrentMandantId(String currentMandantId) {
        this.currentMandantId = currentMandantId;
        UserDefaults.profileDefaults().setObject_forKey(currentMandantId, "environment.currentMandantId");
		UserDefaults.profileDefaults().synchronizeUserDefaults();
    }

    // KEY: mandantId, VALUE: agentId
    String currentAgentIdForMandantId(String mandantId) {
        // Cache first, then the defaults. Only non-null ids are cached, so a mandant without an
        // agent is read from the defaults on every call.
        String agentId = this.currentAgentIds.get(mandantId);
        if (agentId == null) {
            agentId = UserDefaults.profileDefaults().stringForKey(String.format(Locale.ENGLISH, "environment.mandant.%s.currentAgentId", mandantId));
            if (agentId != null) {
                this.currentAgentIds.put(mandantId, agentId);
            }
        }
        return agentId;
    }

    /**
     * Write-through to the cache and to "environment.mandant.<mandantId>.currentAgentId".
     */
    void setCurrentAgentId_forMandantId(String agentId, String mandantId) {
        this.currentAgentIds.put(mandantId, agentId);
        UserDefaults.profileDefaults().setObject_forKey(agentId, String.format(Locale.ENGLISH, "environment.mandant.%s.currentAgentId", mandantId));
		UserDefaults.profileDefaults().synchronizeUserDefaults();
    }

    private String currentAgentId() {
        // Same lookup as currentAgentIdForMandantId, with the mandant taken from currentMandant(),
        // which must not be null here.
        String mandantId = this.currentMandant().getMandantIdentifier();
        String agentId = this.currentAgentIds.get(mandantId);
        if (agentId == null) {
            agentId = UserDefaults.profileDefaults().stringForKey(String.format(Locale.ENGLISH, "environment.mandant.%s.currentAgentId", mandantId));
            if (agentId != null) {
                this.currentAgentIds.put(mandantId, agentId);
            }
        }
        return agentId;
    }
    
	// ------------------------------------------------------------------------------------------------------------------
    // MARK: INITIALS
    // ------------------------------------------------------------------------------------------------------------------
	
	public String getInitials() {
		// Takes the uppercase first letter of the first name and of the last name; for example,
		// "jo" and "ko" give "JK". Only when both are blank does it fall back to the first letter
		// of the email or subject. It returns "" when all of them are blank.
		String initStr = "";
		if (!StringHelper.isBlank(this.firstname)) {
			initStr += this.firstname.substring(0, 1).toUpperCase();
		}
		if (!StringHelper.isBlank(this.lastname)) {
			initStr += this.lastname.substring(0, 1).toUpperCase();
		}
		if (initStr.length() == 0 && !StringHelper.isBlank(this.getEmailOrSubject())) {
			initStr += this.getEmailOrSubject().substring(0, 1).toUpperCase();
    	}
		return initStr;
	}

	public String getEmailOrSubject() {
		// An empty email is kept. Only a null email falls back to the subject.
		String emailOrSubject = this.email;
		if (emailOrSubject == null) {
			emailOrSubject = this.subject;
			if (emailOrSubject == null) {
				emailOrSubject = "";
			}
		}
		return emailOrSubject;
	}
	
	// --- keychain integration

	public Keychain getProfileKeychain() {
        // Creates the keychain on the first call and returns the same instance afterwards.
        if (profileKeychain == null) {
        	logger.info("configure profile keychain");
            configureProfileKeychain();
        }
        return profileKeychain;
    }

    public void setProfileKeychain(Keychain profileKeychain) {
        this.profileKeychain = profileKeychain;
    }

    public void configureProfileKeychain() {
        // The keystore file ".profile.keystore" lives in the current profile's workspace folder.
        this.setProfileKeychain(
        		Keychain.configureKeychain(ILPBaseTypes.getWorkspaceCurrentProfileFolder(), ".profile.keystore"));
    }
	
	public ILPEnvironmentConfig getEnvironmentConfig() {
		return environmentConfig;
	}

	public void setEnvironmentConfig(ILPEnvironmentConfig environentConfig) {
		// The settings helper is notified after the field is assigned, so it sees the new config.
		this.environmentConfig = environentConfig;
		ILPBookSettingsHelper.instance().environmentConfigChanged();
	}

	/**
	 * Uses the currentUser field, not getCurrentUser, so the user must already be loaded;
	 * otherwise it returns null. It scans the user's properties for "cloud.encryptionKey" and
	 * caches the decrypted value.
	 */
	public String getCloudEncryptionKey() {
		if (this.currentUser == null) {
			logger.warn("Could not get cloudEncryptionKey, user is null");
			return null;
		}
		
		if (StringUtils.isBlank(this.cloudEncryptionKey)) {
			CloseableIterator<ILPProperty> it = this.currentUser.getProperties().closeableIterator();
			try {
				while (it.hasNext()) {
					ILPProperty property = it.next();
					if (property.getKey().equals("cloud.encryptionKey")) {
						this.cloudEncryptionKey = property.getValueDecrypted();
						break;
					}
				}
			} catch (Exception e) {
				logger.error("Could not get property: " + "cloud.encryptionKey", e);
			} finally {
				// The finally block always closes the database iterator, even when the loop breaks
				// early or throws.
				try {
					it.close();
				} catch (IOException e) {
					logger.error("Could not close iterator. ", e);
				}
			}
		}
		return this.cloudEncryptionKey;
	}
	
	public ILPLicensePermissionManager getLicensePermissionManager() {
		// Created on first use and reused afterwards.
		if (this.licensePermissionManager == null) {
			this.licensePermissionManager = new ILPLicensePermissionManager();
		}
		return licensePermissionManager;
	}

	// --- TOKENS
	protected static final String KEYCHAIN_AUTH_SERVICE = "IA.AUTH.SERVICE";
	/**
	 * Each token is stored as a keychain entry whose name is one of these keys and whose service
	 * is KEYCHAIN_AUTH_SERVICE.
	 */
	protected static final String KEYCHAIN_ID_TOKEN_KEY = "IA.ID_TOKEN.KEY";
	protected static final String KEYCHAIN_REFRESH_TOKEN_KEY = "IA.REFRESH_TOKEN.KEY";
    protected static final String KEYCHAIN_SUBJECT_KEY = "IA.AUTH.SUBJECT";
    protected static final String KEYCHAIN_CLIENT_ID_KEY = "IA.AUTH.CLIENT_ID";
    protected static final String KEYCHAIN_CLIENT_SECRET_KEY = "IA.AUTH.CLIENT_SECRET";

    /**
     * Removes the old entry first, so passing a blank token just clears it. store() persists the
     * change.
     */
    public void storeIdToken(String idToken) {
		try {
			final Keychain profileKeychain = ILPBookRegistry.instance().getProfileKeychain();
			profileKeychain.removePassword(KEYCHAIN_ID_TOKEN_KEY, KEYCHAIN_AUTH_SERVICE);
			if (StringUtils.isNotBlank(idToken)) {
				profileKeychain.addPassword(KEYCHAIN_ID_TOKEN_KEY, KEYCHAIN_AUTH_SERVICE, idToken.toCharArray());
			}
			profileKeychain.store();
		} catch (Exception e) {
			logger.error("Could not store id token in keychain", e);
		}
	}
	
	/**
	 * Returns null, after logging, when the registry has no keychain.
	 */
	public String loadIdToken() {
		final Keychain profileKeychain = ILPBookRegistry.instance().getProfileKeychain();
		if (profileKeychain != null) {
			return profileKeychain.getPassword(KEYCHAIN_ID_TOKEN_KEY, KEYCHAIN_AUTH_SERVICE);
		} else {
			logger.error("Could not load id token from keychain, keychain is null");
		}
		return null;
	}

	/**
	 * Always removes and adds the entry, with no blank check. Exceptions are logged and not
	 * thrown.
	 */
	public void storeRefreshToken(String refreshToken) {
		try {
			final Keychain profileKeychain = ILPBookRegistry.instance().getProfileKeychain();
			profileKeychain.removePassword(KEYCHAIN_REFRESH_TOKEN_KEY, KEYCHAIN_AUTH_SERVICE);
			profileKeychain.addPassword(KEYCHAIN_REFRESH_TOKEN_KEY, KEYCHAIN_AUTH_SERVICE, refreshToken.toCharArray());
	        profileKeychain.store();
		} catch (Exception e) {
			logger.error("Could not store refresh token in keychain", e);
		}
	}
	
	/**
	 * Same pattern as the refresh token, using the subject key.
	 */
	public void storeSubject(String subject) {
		try {
			final Keychain profileKeychain = ILPBookRegistry.instance().getProfileKeychain();
			profileKeychain.removePassword(KEYCHAIN_SUBJECT_KEY, KEYCHAIN_AUTH_SERVICE);
			profileKeychain.addPassword(KEYCHAIN_SUBJECT_KEY, KEYCHAIN_AUTH_SERVICE, subject.toCharArray());
	        profileKeychain.store();
		} catch (Exception e) {
			logger.error("Could not store refresh token in keychain", e);
		}
	}

	public String loadRefreshToken() {
		final Keychain profileKeychain = ILPBookRegistry.instance().getProfileKeychain();
		if (profileKeychain != null) {
			return profileKeychain.getPassword(KEYCHAIN_REFRESH_TOKEN_KEY, KEYCHAIN_AUTH_SERVICE);
		}
		logger.error("Coul not load refresh token from keychain, keychain is null");
		return null;
	}
	
	public String loadSubject() {
		final Keychain profileKeychain = ILPBookRegistry.instance().getProfileKeychain();
		if (profileKeychain != null) {
			return profileKeychain.getPassword(KEYCHAIN_SUBJECT_KEY, KEYCHAIN_AUTH_SERVICE);
		} else {
			logger.error("Could not load subject from keychain, keychain is null");
		}
		return null;
	}

	/**
	 * Removes all five auth entries, then persists once. Only IOException is caught.
	 */
	public void deleteTokensFromStore() {
		try {
			final Keychain profileKeychain = ILPBookRegistry.instance().getProfileKeychain();
			profileKeychain.removePassword(KEYCHAIN_REFRESH_TOKEN_KEY, KEYCHAIN_AUTH_SERVICE);
			profileKeychain.removePassword(KEYCHAIN_ID_TOKEN_KEY, KEYCHAIN_AUTH_SERVICE);
			profileKeychain.removePassword(KEYCHAIN_SUBJECT_KEY, KEYCHAIN_AUTH_SERVICE);
			profileKeychain.removePassword(KEYCHAIN_CLIENT_ID_KEY, KEYCHAIN_AUTH_SERVICE);
			profileKeychain.removePassword(KEYCHAIN_CLIENT_SECRET_KEY, KEYCHAIN_AUTH_SERVICE);
			profileKeychain.store();
		} catch (IOException e) {
			logger.error("Could not delete tokens in keychain", e);
		}
	}

    @Override
    public int hashCode() {
        // Uses only the id, matching equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same class, so a subclass instance is never equal to an ILPProfile.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ILPProfile other = (ILPProfile) obj;
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("ILPProfile [");
        builder.append("id=").append(id);
        builder.append(", reference=").append(reference);
        builder.append(", profileName=").append(profileName);
        builder.append(", created at: ").append(getCreationDate());
        builder.append(", email=").append(email);
        builder.append(", assetStage=").append(assetStage);
        builder.append(", subject=").append(subject);
        builder.append("]");
        return builder.toString();
    }

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	/**
	 * Returns the live list. addProvidersToJson and parse change it in place.
	 */
	public List<String> getProviders() {
		return providers;

	}
	public void setProviders(List<String> providers) {
		this.providers = providers;
	}

}
