/*
 * Persists an agent in table ZILPAGENT with its address, support contacts, cover file name,
 * default flag, owning mandant and key/value properties, and orders agents by name. Property
 * values by key are fetched through ILPCourseManager instead of the loaded properties collection.
 * The cover image path combines the synch folder of the linked image zip descriptor with the cover
 * file name. getProperties fills a null collection lazily through the agent DAO, so callers can
 * iterate it even on an instance not loaded by ORMLite.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.book.co.ILPAbstractPropertyModel;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;

/**
 * ILPAgent: represents an agent (customer) with its cover image.
 * 
 * Some agents have additional attributes managed in the properties.
 * The property keys used for agents are defined below.
 */
@DatabaseTable(tableName = "ZILPAGENT")
public class ILPAgent extends ILPAbstractPropertyModel implements Comparable<ILPAgent> {

	private static ILogger logger = ILPLogManager.getLogger(ILPAgent.class);

	public static final String NAME_FIELD_NAME = "ZNAME";
	public static final String ADDRESS_NAME_FIELD_NAME = "ZADDRESSNAME";
	public static final String STREET_FIELD_NAME = "ZSTREET";
	public static final String CITY_FIELD_NAME = "ZCITY";
	public static final String COUNTRY_FIELD_NAME = "ZCOUNTRY";
	public static final String ZIPCODE_FIELD_NAME = "ZZIPCODE";
	public static final String SUPPORT_PHONE_FIELD_NAME = "ZSUPPORTPHONE";
	public static final String SUPPORT_MAIL_FIELD_NAME = "ZSUPPORTMAIL";
	public static final String SUPPORT_WEBSITE_FIELD_NAME = "ZSUPPORTWEBSITE";
	private static final String MANDANT_FK_FIELD_NAME = "ZMANDANT";
	public static final String COVER_FILENAME_FIELD_NAME = "ZCOVERFILENAME";
	public static final String DEFAULT_FIELD_NAME = "ZDEFAULT";
	public static final String IMAGE_ZIP_DESCRIPTOR_FK_FIELD_NAME = "ZIMAGEZIPDESCRIPTOR";
	public static final String AGENT_IDENTIFIER_FIELD_NAME = "ZAGENTIDENTIFIER";

	/**
	 * Non-null column; an agent cannot be stored without an identifier.
	 */
	@DatabaseField(columnName = AGENT_IDENTIFIER_FIELD_NAME, canBeNull = false)
	private String agentIdentifier;

	@DatabaseField(columnName = NAME_FIELD_NAME, canBeNull = false)
	private String name;

	@DatabaseField(columnName = ADDRESS_NAME_FIELD_NAME)
	private String addressName;

	@DatabaseField(columnName = STREET_FIELD_NAME)
	private String street;

	@DatabaseField(columnName = CITY_FIELD_NAME)
	private String city;

	@DatabaseField(columnName = COUNTRY_FIELD_NAME)
	private String country;

	@DatabaseField(columnName = ZIPCODE_FIELD_NAME)
	private String zipCode;

	@DatabaseField(columnName = SUPPORT_PHONE_FIELD_NAME)
	private String supportPhone;

	@DatabaseField(columnName = SUPPORT_MAIL_FIELD_NAME)
	private String supportMail;

	@DatabaseField(columnName = SUPPORT_WEBSITE_FIELD_NAME)
	private String supportWebsite;

	@DatabaseField(columnName = COVER_FILENAME_FIELD_NAME)
	private String coverFilename;

	/**
	 * A primitive boolean, so an agent is not the default unless set explicitly.
	 */
	@DatabaseField(columnName = DEFAULT_FIELD_NAME)
	private boolean defaultAgent;

	/**
	 * Indexed foreign key without auto-refresh, so ORMLite fills only the mandant's id when an
	 * agent is loaded.
	 */
	@DatabaseField(columnName = MANDANT_FK_FIELD_NAME, foreign = true, index = true)
	private ILPMandant mandant;

	/**
	 * ORMLite fills this with the property rows whose foreign key points to this agent; it may be
	 * null on an instance not obtained from a DAO, which getProperties handles.
	 */
	@ForeignCollectionField
	private ForeignCollection<ILPProperty> properties;
	
	/**
	 * Auto-refreshed so the descriptor's file reference is available to pathCoverImage right after
	 * loading.
	 */
	@DatabaseField(columnName = IMAGE_ZIP_DESCRIPTOR_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
	private ILPImageZipDescriptor imageZipDescriptor;
	
	/**
	 * Property keys looked up through propertyStringById_defaultValue.
	 */
	public static final String kAgentPropertyLmsNameKey = "LMS_NAME";
	public static final String kAgentPropertyLmsUrlKey = "LMS_URL";
	public static final String kAgentPropertyLmsLoginUrlKey = "LMS_LOGIN_URL";
	public static final String kAgentPropertyLmsLogoutUrlKey = "LMS_LOGOUT_URL";
	public static final String kAgentPropertyLmsTypeKey = "LMS_TYPE";
	public static final String kAgentPropertyLmsCookieKey = "LMS_COOKIE";
	public static final String kAgentPropertyPasswortResetUrl = "PASSWORD_RESET_URL";
	
	public static final String kAgentPropertyWebshopUrlKey = "WEBSHOP_URL";
	public static final String kAgentPropertyRecipientsGeneralFeedbackTo = "RECIPIENTS_FEEDBACK_GENERAL_TO";
	public static final String kAgentPropertyRecipientsGeneralFeedbackCC = "RECIPIENTS_FEEDBACK_GENERAL_CC";
	public static final String kAgentPropertyRecipientsContactTo= "RECIPIENTS_FEEDBACK_CONTACT_TO";
	public static final String kAgentPropertyRecipientsTechnicalFeedbackTo= "RECIPIENTS_FEEDBACK_TECHNICAL_TO";
	public static final String kAgentPropertyRecipientsTechnicalFeedbackCC= "RECIPIENTS_FEEDBACK_TECHNICAL_CC";
	
	/**
	 * Runs a lookup through the course manager on every call for the property matching this agent
	 * and key; a found property's value is returned as is, even if null, and defaultValue only
	 * when no property exists.
	 */
	@Override
	public String propertyStringById_defaultValue(String propertyKey, String defaultValue) {
		ILPProperty property = ILPCourseManager.instance().fetchPropertyByAgentAndPropertyKey(this, propertyKey);
		if (property != null) {
			return property.getValue();
		} else {
			return defaultValue;
		}
	}
	
	/**
	 * Joins the descriptor's synch folder with the cover file name; a descriptor with a null cover
	 * file name makes the File constructor throw, and no descriptor gives null.
	 */
	private String pathCoverImage() {
		if (getImageZipDescriptor() != null) {
			File file = new File(ILPBaseTypes.getWorkspaceFileSynchFolder(getImageZipDescriptor().getImageZipFileReference()), getCoverFilename());
			return file.getAbsolutePath();
		} else {
			return null;
		}
	}

	/**
	 * Plain String ordering is case-sensitive, so "Beta" sorts before "alpha" because uppercase
	 * letters have lower code points; a null name throws.
	 */
	@Override
	public int compareTo(ILPAgent s) {
		return getName().compareTo(s.getName());
	}
	
	/**
	 * The path comes from pathCoverImage and is null when no image zip descriptor is linked.
	 */
	public UIImage coverImageForAgent() {
		return UIImage.imageFromPath(pathCoverImage());
	}

	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// Getter/Setter
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++

	public String getAgentIdentifier() {
		return agentIdentifier;
	}

	public void setAgentIdentifier(String agentIdentifier) {
		this.agentIdentifier = agentIdentifier;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public boolean isDefaultAgent() {
		return defaultAgent;
	}
	
	public void setDefaultAgent(boolean defaultAgent) {
		this.defaultAgent = defaultAgent;
	}

	public String getAddressName() {
		return addressName;
	}

	public void setAddressName(String addressName) {
		this.addressName = addressName;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getSupportMail() {
		return supportMail;
	}

	public void setSupportMail(String supportMail) {
		this.supportMail = supportMail;
	}

	public String getSupportPhone() {
		return supportPhone;
	}

	public void setSupportPhone(String supportPhone) {
		this.supportPhone = supportPhone;
	}

	public String getSupportWebsite() {
		return supportWebsite;
	}

	public void setSupportWebsite(String supportWebsite) {
		this.supportWebsite = supportWebsite;
	}
	
	public ILPImageZipDescriptor getImageZipDescriptor() {
		return imageZipDescriptor;
	}
	
	public void setImageZipDescriptor(ILPImageZipDescriptor imageZipDescriptor) {
		this.imageZipDescriptor = imageZipDescriptor;
	}
	
	/**
	 * assignEmptyForeignCollection sets the field named "properties" through the agent DAO, so
	 * that string must match the field name, and refreshCollection then loads the rows. On
	 * SQLException the error is logged and a notice shown, and the result may still be null.
	 */
	public ForeignCollection<ILPProperty> getProperties() {
		if (properties == null) {
			try {
				ILPPersistenceManager.instance().getAgentDao().assignEmptyForeignCollection(this, "properties");
				properties.refreshCollection();
			} catch (SQLException e) {
				logger.error("Could not create empty foreign collection for ilpagent.properties", e);
				ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
			}
		}
		return properties;
	}
	
	public void setProperties(ForeignCollection<ILPProperty> properties) {
		this.properties = properties;
	}

	public String getCoverFilename() {
		return coverFilename;
	}

	public void setCoverFilename(String coverFilename) {
		this.coverFilename = coverFilename;
	}

	public ILPMandant getMandant() {
		return mandant;
	}

	public void setMandant(ILPMandant mandant) {
		this.mandant = mandant;
	}

}
