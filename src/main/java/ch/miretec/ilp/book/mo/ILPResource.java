/*
 * Maps one course resource to an ORMLite row: its text columns, integer codes for group, reference
 * and location, foreign keys to the issue, topic, exercise and definition rows, and two byte-array
 * payload columns. On Android, a payload of at least MAX_BLOB_SIZE is written to an external blob
 * file instead of the column, and the stored sizeBytes later decides whether the getters read that
 * file. The nested enums turn the stored integer codes back into constants, and ResourceLocation
 * also supplies the workspace root folder against which href is resolved into a file path. Topic
 * and exercise links are queried or created through ILPPersistenceManager, and download state is
 * asked of ILPResourceManager. Because setMediaType recomputes the resource group, any group set
 * by hand must come after the media type.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.fo.NSMutableData;
import ch.miretec.ilp.base.fo.NSScanner;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.base.he.HTMLUtils;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.co.ILPResourceHtmlEmbedder;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.rm.ILPResourceManager;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

@DatabaseTable(tableName = ILPResource.TABLE_NAME)
public class ILPResource extends AbstractCoreDataModel {

	/**
	 * Static, so the nested enums' lookup methods log through this same logger.
	 */
	private static ILogger logger = ILPLogManager.getLogger(ILPResource.class);

	public static final String TABLE_NAME = "ZILPRESOURCE";

	public static final String IDENTIFIER_FIELD_NAME = "ZIDENTIFIER";
	public static final String HREF_FIELD_NAME = "ZHREF";
	public static final String LOCAL_RELATIVE_PATH_NAME = "ZLOCALPATH";
	public static final String MEDIATYPE_FIELD_NAME = "ZMEDIATYPE";
	public static final String TITLE_FIELD_NAME = "ZTITLE";
	public static final String SIZEBYTES_FIELD_NAME = "ZSIZEBYTES";
	public static final String ORDER_FIELD_NAME = "ZORDER";
	public static final String EXERCISE_FK_FIELD_NAME = "ZEXERCISE";
	public static final String TOPIC_FK_FIELD_NAME = "ZTOPIC";
	public static final String EXERCISE_DEFINITION_FK_FIELD_NAME = "ZEXERCISEDEFINITION";
	public static final String TOPIC_DEFINITION_FK_FIELD_NAME = "ZTOPICDEFINITION";
	public static final String ISSUE_FK_FIELD_NAME = "ZISSUE";
	public static final String RESOURCE_GROUP_FIELD_NAME = "ZGROUP";
	public static final String RESOURCE_REFERENCE_FIELD_NAME = "ZREFERENCETYPE";
	public static final String RESOURCE_LOCATION_FIELD_NAME = "ZRESOURCELOCATION";
	public static final String LASTUPDATE_FIELD_NAME = "ZLASTUPDATE";
	public static final String ASSET_DEFINITION_FK_FIELD_NAME = "ZASSETDEFINITION";
	public static final String DATA_FIELD_NAME = "ZDATA";
	public static final String PLAINDATA_FIELD_NAME = "ZPLAINDATA";
	
	/**
	 * 1048576 bytes is 1 MiB. On Android, a payload of this size or larger goes to an external
	 * file, and sizeBytes at or above this value makes getData and getPlainData look for that
	 * file.
	 */
	private static final int MAX_BLOB_SIZE = 1048576;


	@DatabaseField(columnName = TITLE_FIELD_NAME, canBeNull = true, index = true)
	private String title;
	@DatabaseField(columnName = IDENTIFIER_FIELD_NAME, canBeNull = true, index = true)
	private String identifier;
	@DatabaseField(columnName = HREF_FIELD_NAME, canBeNull = true, index = true)
	private String href;
	@DatabaseField(columnName = LOCAL_RELATIVE_PATH_NAME, canBeNull = true, index = false)
	private String localRelativePath;
	@DatabaseField(columnName = MEDIATYPE_FIELD_NAME, canBeNull = true, index = true)
	private String mediaType;
	/**
	 * Holds the code of a ResourceGroup; setMediaType overwrites it with the group detected from
	 * the new media type.
	 */
	@DatabaseField(columnName = RESOURCE_GROUP_FIELD_NAME, canBeNull = true, index = true)
	private Integer resourceGroupType;
	@DatabaseField(columnName = RESOURCE_REFERENCE_FIELD_NAME, canBeNull = true, index = true)
	private Integer resourceReferenceType;
	/**
	 * Holds the code of a ResourceLocation; getResourceLocation reads null as
	 * RESOURCE_LOCATION_UNDEFINED.
	 */
	@DatabaseField(columnName = RESOURCE_LOCATION_FIELD_NAME, canBeNull = true, index = true)
	private Integer resourceLocation;
	/**
	 * Besides reporting size, this value is the switch that sends Android reads to the external
	 * blob file.
	 */
	@DatabaseField(columnName = SIZEBYTES_FIELD_NAME, canBeNull = true)
	private Long sizeBytes;
	@DatabaseField(columnName = ORDER_FIELD_NAME, canBeNull = true, index = true)
	private Long order;

	/**
	 * When a resource is loaded, ORMLite refreshes each of these foreign objects automatically,
	 * following further foreign links up to three levels deep.
	 */
	@DatabaseField(columnName = ISSUE_FK_FIELD_NAME, canBeNull = true, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel=3, index = true)
	private ILPIssueDef issue;

	@DatabaseField(columnName = TOPIC_FK_FIELD_NAME, canBeNull = true, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel=3, index = true)
	private ILPTopic topic;

	@DatabaseField(columnName = EXERCISE_FK_FIELD_NAME, canBeNull = true, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel=3, index = true)
	private ILPExercise exericse;

	@DatabaseField(columnName = EXERCISE_DEFINITION_FK_FIELD_NAME, canBeNull = true, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel=3, index = true)
	private ILPExerciseDefinition exerciseDefinition;

	@DatabaseField(columnName = TOPIC_DEFINITION_FK_FIELD_NAME, canBeNull = true, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel=3, index = true)
	private ILPTopicDefinition topicDefinition;

	@DatabaseField(columnName = ASSET_DEFINITION_FK_FIELD_NAME, canBeNull = true, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel=3, index = true)
	private ILPAssetDefinition assetDefinition;

	@DatabaseField(columnName = LASTUPDATE_FIELD_NAME, canBeNull = true)
	private DateTime lastUpdate;
	
	/**
	 * Null when setData has moved a large Android payload out to a blob file.
	 */
	@DatabaseField(columnName = DATA_FIELD_NAME, canBeNull = true, dataType = DataType.BYTE_ARRAY)
	private byte[] data;

	@DatabaseField(columnName = PLAINDATA_FIELD_NAME, canBeNull = true, dataType = DataType.BYTE_ARRAY)
	private byte[] plainData;

	@ForeignCollectionField(orderColumnName = EXERCISE_FK_FIELD_NAME)
	private ForeignCollection<ILPScenarioElement> scenarioElements;

	private Boolean selected;

	/**
	 * Only the location code is set; every other column stays null until its setter is called.
	 */
	public ILPResource(ResourceLocation resourceLocation) {
		super();
		setResourceLocation(resourceLocation.getCode());		
	}

	public ILPResource() {
		super();
	}

	/**
	 * @return the topicDefinition
	 */
	public ILPTopicDefinition getTopicDefinition() {
		return topicDefinition;
	}

	/**
	 * @param topicDefinition the topicDefinition to set
	 */
	public void setTopicDefinition(ILPTopicDefinition topicDefinition) {
		this.topicDefinition = topicDefinition;
	}

	/**
	 * @return the exerciseDefinition
	 */
	public ILPExerciseDefinition getExerciseDefinition() {
		return exerciseDefinition;
	}

	/**
	 * @param exerciseDefinition the exerciseDefinition to set
	 */
	public void setExerciseDefinition(ILPExerciseDefinition exerciseDefinition) {
		this.exerciseDefinition = exerciseDefinition;
	}

	/**
	 * @return the assetDefinition
	 */
	public ILPAssetDefinition getAssetDefinition() {
		return assetDefinition;
	}

	/**
	 * @param assetDefinition the assetDefinition to set
	 */
	public void setAssetDefinition(ILPAssetDefinition assetDefinition) {
		this.assetDefinition = assetDefinition;
	}

	/**
	 * @return the scenarioElements
	 */
	public ForeignCollection<ILPScenarioElement> getScenarioElements() {
		// An instance built with new instead of loaded by ORMLite has no collection yet. The DAO
		// assigns an empty one to the field named "scenarioElements", which must match the Java
		// field name, and a refresh then loads the rows. On SQLException the error is logged, a
		// notice is shown, and the field may still be null.
		if(scenarioElements==null){
			try
			{
				ILPPersistenceManager.instance().getResourceDao().assignEmptyForeignCollection(this, "scenarioElements");
				scenarioElements.refreshCollection();
			} catch (SQLException e)
			{
				logger.error("Could not create empty foreign collection for resource.scenarioElements",e);
				ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
			}
			
		}
		return scenarioElements;
	}

	/**
	 * Replaces the collection returned by getScenarioElements, which then no longer creates its
	 * own.
	 */
	public void setScenarioItems(ForeignCollection<ILPScenarioElement> scenarioItems) {
		this.scenarioElements = scenarioItems;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;		
	}

	public ResourceLocation getResourceLocation(){
		// A stored code with no matching constant is logged by ResourceLocation.get, which also
		// maps it to RESOURCE_LOCATION_UNDEFINED.
		if(getResourceLocationType()==null) return ResourceLocation.RESOURCE_LOCATION_UNDEFINED;
		return ResourceLocation.get(getResourceLocationType());
	}

	public Integer getResourceLocationType() {
		return resourceLocation;
	}

	public void setResourceLocation(Integer resourceLocation) {
		this.resourceLocation = resourceLocation;
	}

	/**
	 * Stores only the enum's code, the same value the Integer overload takes.
	 */
	public void setResourceLocation(ResourceLocation resourceLocation) {
		this.resourceLocation = resourceLocation.getCode();
	}

	public String getLocalRelativePath() {
		return localRelativePath;
	}

	public void setLocalRelativePath(String localRelativePath) {
		this.localRelativePath = localRelativePath;		
	}

	/**
	 * localRelativePath only chooses the branch. The local URL itself is built from the location's
	 * root folder plus href. A resource kept in the database (an e-book's own, which has no local
	 * path) gets its pk URL, which the web views serve from any page; its href alone resolves only
	 * against the e-book page's base.
	 */
	public String downloadOrHrefUrl() {
		String url = null;
		if(getLocalRelativePath()!=null)
		{
			// This is an absolute file-system path, not a URL with a scheme. For example, an
			// ASSET_LOCAL resource with href "img/a.png" gives the workspace assets folder
			// followed by img/a.png. It is null when the location has no root folder.
			url = getLocalUrlString();
		}
		else if(getResourceLocation()==ResourceLocation.RESOURCE_LOCATION_DATABASE)
		{
			url = ILPResourceHtmlEmbedder.formatResourcePkUrl(this);
		}
		else
		{
			url = getHref();
		}
		return url;
	}

	public String getLocalUrlString() {
		// Both conditions must hold. Note that the returned path is built from href;
		// localRelativePath only has to be non-null.
		if(getLocalRelativePath()!=null && getAbsolutPath()!=null)
		{
			return getAbsolutPath().getAbsolutePath();
		}
		else
		{
			return null;
		}
	}

	public String getMediaType() {
		return mediaType;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
		// Recomputing here overwrites any group set earlier; to keep a hand-set group, call
		// setResourceGroup after setMediaType.
		fixResourceGroup();
	}

	public Integer getResourceGroupType() {
		return resourceGroupType;
	}

	public void setResourceGroupType(Integer resourceGroupType) {
		this.resourceGroupType = resourceGroupType;

	}

	public ResourceGroup getResourceGroup() {
		// A null code yields UNDEFINED directly; a code with no constant is logged by getByCode
		// and also yields UNDEFINED.
		ResourceGroup result = ResourceGroup.RESOURCE_GROUP_UNDEFINED;
		if(getResourceGroupType()!=null)
		{
			result = ResourceGroup.getByCode(getResourceGroupType());
		}
		return result;
	}

	public void setResourceGroup(ResourceGroup resourceGroup) {
		setResourceGroupType(resourceGroup.getCode());

	}
	
	public ResourceGroup detectResourceGroup(){
		return ResourceGroup.fromMimeType(getMediaType());
	}
	
	public void fixResourceGroup(){
		setResourceGroup(detectResourceGroup());
	}

	public Integer getResourceReferenceType() {
		return resourceReferenceType;
	}

	public void setResourceReferenceType(Integer resourceReferenceType) {
		this.resourceReferenceType = resourceReferenceType;

	}

	public ResourceReference getResourceReference() {
		// A null code yields UNDEFINED without consulting the lookup map.
		if(resourceReferenceType!=null){
			return ResourceReference.get(getResourceReferenceType().intValue());
		} else {
			return ResourceReference.RESOURCE_REFERENCE_UNDEFINED;
		}
		
	}

	public void setResourceReference(ResourceReference resourceReference) {
		setResourceReferenceType(resourceReference.getCode());

	}

	/**
	 * return referencing topics
	 * @return referencing topics
	 */
	public List<ILPTopic> getReferencingTopics() {
		try
		{
			// Delegates the query; a SQLException is logged and turned into a null result, which
			// callers must handle.
			return ILPPersistenceManager.instance().lookupTopicsForReferencingResource(this);
		} catch (SQLException e)
		{
			logger.error("Could not fetch referencingTopics",e);
			return null;
		}
	}

	/**
	 * return first referencing topics preferring issue if one exists
	 * @param issue issue that is preferred
	 * @return first referencing topic preferring given issue
	 */
	public ILPTopic getFirstReferencingTopicPreferringIssue(ILPIssueDef issue){
		List<ILPTopic> referencing = getReferencingTopics();
		// A null here means the query failed, not that nothing references this resource; both
		// cases return null to the caller.
		if(referencing==null){
			return null;
		}
		// The first topic in query order whose issue equals the argument wins; otherwise the first
		// topic is returned, or null for an empty list. With topics [A in issue 1, B in issue 2],
		// asking for issue 2 gives B and asking for issue 3 gives A.
		for (ILPTopic t : referencing)
		{
			if(t.getIssue().equals(issue))
			{
				return t;
			}
		}
		return referencing.size()>0?referencing.get(0):null;
	}


	/**
	 * return referencing exercises
	 * @return referencing exercises
	 */

	public List<ILPExercise> getReferencingExercises() {
		try
		{
			return ILPPersistenceManager.instance().lookupExercisesForReferencingResource(this);
		} catch (SQLException e)
		{
			logger.error("Could not fetch referencingExercises",e);
			return null;
		}

	}

	/**
	 * return first referencing exercise preferring a certain issue
	 * @param issue issue that is preferred
	 * @return first referencing exercise preferring given issue
	 */
	public ILPExercise getFirstReferencingExercisePreferringIssue(ILPIssueDef issue){
		List<ILPExercise> referencing = getReferencingExercises();
		if(referencing==null){
			return null;
		}
		// Same choice as for topics: a matching issue first, else the first exercise, else null.
		for (ILPExercise e : referencing)
		{
			if(e.getIssue().equals(issue))
			{
				return e;
			}
		}
		return referencing.size()>0?referencing.get(0):null;
	}


	public DateTime getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(DateTime lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public void setLastUpdate(Date lastUpdate) {
		// A null Date leaves the current lastUpdate in place, whereas the DateTime overload stores
		// null as given.
		if(lastUpdate!=null){
			this.lastUpdate = new DateTime(lastUpdate);
		}
	}

    /**
	 * @return the data
	 */
	public byte[] getData() {
		//read data from external blob 
		if(SystemHelper.isAndroidSystem() && sizeBytes!=null && sizeBytes>=MAX_BLOB_SIZE){
			// Taken only on Android when sizeBytes is at least 1 MiB. The per-resource blob path
			// is tried first, then the blob stored under the same href for the first issue of the
			// course, and finally the column value. That column value is null if setData moved the
			// payload out.
			try {
				File blobFile = ILPBookSettingsHelper.instance().blobFilepathForResourceData(this);
				if(blobFile.exists()){
					return FileHelper.readFile(blobFile);
				} else {
					// check for blob in resource folder
					blobFile = ILPBookSettingsHelper.instance().blobFilepathForResourceData(ILPCourseManager.instance().fetchFirstIssueInCourse(getIssue().getCourse()), getHref());
					if(blobFile.exists()){
						return FileHelper.readFile(blobFile);	
					} else {
						logger.warn("No external blob found for data with href: "+href);
						return data;
					}
				}
			} catch (Exception e) {
				// Any failure while reading, including a missing issue, falls back to the column
				// value rather than propagating.
				logger.error("Could not read resource data in external blob for href: "+getHref(),e);
				return data;
			}
		} 
		return this.data;
	}

	public String getDataString() {
		byte[] data = getData();
		// A null payload gives an empty string, so callers cannot tell "no data" from "empty
		// data". Bytes are decoded as UTF-8.
		return data!=null?new String(data, Charset.forName("UTF-8")):"";
	}

	public void setDataString(String dataString) {
		// dataString must not be null; the UTF-8 bytes then follow the same column-or-blob rule as
		// setData.
		byte[] data = dataString.getBytes(Charset.forName("UTF-8"));
		setData(data);
	}

	/**
	 * @param data the data to set
	 */
	public void setData(byte[] data) {
		// At or above MAX_BLOB_SIZE on Android, the column value is cleared before the file write
		// is tried and restored if the write fails. For such a payload sizeBytes is set only after
		// the write succeeds; a smaller payload replaces a size at or above MAX_BLOB_SIZE. getData
		// checks sizeBytes to decide whether to read the file.
		if(SystemHelper.isAndroidSystem() && data!=null && data.length>=MAX_BLOB_SIZE){
			// write data to external blob
			this.data = null;
			try {
				// sizeBytes is set only after writeFile returns, so a failed write leaves the old
				// size in place while the bytes go back into the column.
				FileHelper.writeFile(ILPBookSettingsHelper.instance().blobFilepathForResourceData(this) , data);
				setSizeBytes(Long.valueOf(data.length));
			} catch (IOException e) {
				logger.error("Could not store resource data in external blob for href: "+getHref(),e);
				this.data = data;
			}
		} else {
			this.data = data;
			// Example: a stored size of 2,000,000 followed by a 500-byte payload sets the size to
			// 500, so getData reads the column again. A stored size below 1 MiB, or a null
			// payload, leaves sizeBytes unchanged.
			if(data!=null && sizeBytes!=null && sizeBytes>=MAX_BLOB_SIZE) setSizeBytes(Long.valueOf(data.length));
		}
	}

	public void setData(NSMutableData data) {
		// Unwraps the NSMutableData bytes and applies the byte-array rules above.
		setData(data.getData());
	}
	
	
	/**
	 * @return the plainData
	 */
	public byte[] getPlainData() {
		//read data from external blob 
		if(SystemHelper.isAndroidSystem() && sizeBytes!=null && sizeBytes>=MAX_BLOB_SIZE){
			// sizeBytes is set by setData and fillData_mediaType_plainText, not by setPlainData,
			// so whether plain text is read from a file depends on the size recorded for the main
			// data.
			try {
				File blobFile = ILPBookSettingsHelper.instance().blobFilepathForResourcePlainData(this);
				if(blobFile.exists()){
					return FileHelper.readFile(blobFile);
				} else {
					// check for blob in resource folder
					blobFile = ILPBookSettingsHelper.instance().blobFilepathForResourcePlainData(ILPCourseManager.instance().fetchFirstIssueInCourse(getIssue().getCourse()), getHref());
					if(blobFile.exists()){
						return FileHelper.readFile(blobFile);	
					} else {
						// A missing file is expected when the plain text is small enough to live
						// in the column, so the warning fires only when the column is empty too.
						if(plainData==null){
							// only warn if no data is internally in plainData
							logger.warn("No external blob found for plain data with href: "+href);
						}
						return plainData;
					}
				}
			} catch (Exception e) {
				logger.error("Could not read resource plain data in external blob for href: "+getHref(),e);
				return plainData;
			}
		} 
		return this.plainData;
	}


	public String getPlainDataString() {
		byte[] plainData = getPlainData();
		return plainData!=null?new String(plainData, Charset.forName("UTF-8")):"";
	}
	

	/**
	 * @param plainData the plainData to set
	 */
	public void setPlainData(byte[] plainData) {
		// On Android, plain text of at least 1 MiB is cleared from the column and written to its
		// own blob path, separate from the data blob.
		if(SystemHelper.isAndroidSystem() && plainData!=null && plainData.length>=MAX_BLOB_SIZE){
			// write plainData to external blob
			this.plainData = null;
			try {
				FileHelper.writeFile(ILPBookSettingsHelper.instance().blobFilepathForResourcePlainData(this) , plainData);
			} catch (IOException e) {
				logger.error("Could not store resource plain data in external blob for href: "+getHref(),e);
			}
		} else {
			this.plainData = plainData;
		}
	}
	
	public void setPlainDataString(String plainDataString) {
		// plainDataString must not be null; its UTF-8 bytes go through setPlainData.
		byte[] plainData = plainDataString.getBytes(Charset.forName("UTF-8"));
		setPlainData(plainData);
	}
	
	public void fillData_mediaType_plainText(NSMutableData data,  String mediaType, String plainText){
		// setData runs first; the explicit setSizeBytes then records the full byte count even
		// below 1 MiB. That count is what later getData and getPlainData calls test.
		setData(data);
		setSizeBytes((long) data.byteCount());
			
		try {
			// Only these three exact media types get plain text derived; for any other type,
			// plainData is left as it was.
			if(mediaType != null && (mediaType.equals("text/html") || mediaType.equals("text/plain") || mediaType.equals("application/xhtml+xml")) ){
				// A caller-supplied plainText is stored as given, without the HTML conversion or
				// trimming.
				if(plainText==null){
					// complete content is used if no body tag is found
					String content = data.toString();
					
					// The scan ignores case, so "<BODY" matches too. Only when the scan reaches
					// "<body" and consumes it is the text after the end of the opening tag taken.
					// Otherwise the whole document is converted.
					NSScanner parser = NSScanner.scannerWithString(content);
					parser.setCaseSensitive(false);
					if (parser.scanUpToString_intoString("<body",  null)){
						
						if(parser.scanString_intoString("<body",  null)){
							String bodyContent = null;
							parser.scanUpToString_intoString(">", null);
							// The +1 skips the closing ">" of the body tag. For "<html><body
							// class=x>Hi</body></html>" the result is "Hi</body></html>", whose
							// trailing tags the HTML conversion then removes.
							bodyContent = parser.string().substring(parser.scanLocation()+1);
							// Body text of one character or less is ignored, and the whole
							// document is used instead.
							if(bodyContent!=null && bodyContent.length()>1){
								content = bodyContent;							
							}
						}
					}


					// text/plain content also passes through the HTML-to-text conversion before
					// trimming.
					plainText = StringHelper.trim(HTMLUtils.stringByConvertingHTMLToPlainText(content));
				}
				// Stored through setPlainData, so large plain text follows the same blob rule on
				// Android.
				setPlainData(plainText.getBytes(Charset.forName("UTF-8")));
			}
		} catch (Exception e) {
			// A failure here does not undo the data and size already set above; only the plain
			// text is missing.
			logger.error("Could not fillData for resource: "+this,e);
		}
	}

	public ILPIssueDef getIssue() {
		return issue;
	}

	public void setIssue(ILPIssueDef issue) {
		this.issue = issue;
	}

	public ILPTopic getTopic() {
		return topic;
	}

	public void setTopic(ILPTopic topic) {
		this.topic = topic;
	}

	public boolean isAssetDownloaded(){
		
		// The decision rests entirely with ILPResourceManager.
		return ILPResourceManager.instance().isResourceDownloadedLocal(this);
	}
	
	public boolean isAssetResource(){
		return getAssetDefinition()!=null;
	}
	
	// external downloadable resource : resource hosted from external origin apart from localhost, youtube.com, youtu.be or vimeo.com having an existing mediaType which is not of type database
	public boolean isExternalDownloadable(){
		if(StringHelper.isEmpty(href)){
			return false;
		} else if(href.startsWith("http://localhost")){ 
			return false;
		} else if(href.contains("www.youtube.com") || href.contains("youtu.be") || href.contains("vimeo.com")){
			return false;
		} else if(StringHelper.isEmpty(getMediaType())){
			return false;
		} else if(!getResourceLocation().equals(ResourceLocation.RESOURCE_LOCATION_DATABASE)){
			return true;
		} else {
			return false;
		}
	}

	public ResourceDetailState getResourceState() {
		// The branches are tried in order, and every one assigns a state, so this method never
		// returns UNDEFINED or INVALID_SOURCE. A locally saved resource reports SAVED_LOCALLY even
		// if it could also be downloaded.
		ResourceDetailState state = ResourceDetailState.RESOURCE_STATE_UNDEFINED;
		ILPResourceManager resourceManager = ILPResourceManager.instance();
		if(resourceManager.isResourceDownloadedLocal(this)){
			state=ResourceDetailState.RESOURCE_STATE_SAVED_LOCALLY;
		} else if((resourceManager.isDownloadable(this) && isAssetResource())||isExternalDownloadable()) {
			state=ResourceDetailState.RESOURCE_STATE_READY_TO_DOWNLOAD;
		} else if(getResourceLocation()==ResourceLocation.RESOURCE_LOCATION_DATABASE) {
			state=ResourceDetailState.RESOURCE_STATE_EMBEDDED;
		} else {
			state=ResourceDetailState.RESOURCE_STATE_ONLY_STREAM_AVAILABLE;
		}
		return state;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Long getSizeBytes() {
		// Null is reported as 0, so callers never see null, even though the field itself may hold
		// null.
		return sizeBytes!=null?sizeBytes:0L;
	}

	public void setSizeBytes(Long sizeBytes) {
		this.sizeBytes = sizeBytes;
	}

	public Long getOrder(){
		return order;
	}
	
	public void setOrder(Long order){
		this.order = order;
	}

	public Boolean isSelected() {
		// Null counts as not selected.
		return selected!=null&&selected;
	}

	public void setSelected(Boolean selected) {
		this.selected = selected;
	}
	
	public void addTopicObject(ILPTopic topic) throws SQLException{
		// Writes the join row at once through the DAO. No duplicate check is made here, and a
		// SQLException reaches the caller.
		ILPTopic_Resource topic_resource = new ILPTopic_Resource(topic, this);
		ILPPersistenceManager.instance().getTopicResourceDao().create(topic_resource);
	}

	public void addExerciseObject(ILPExercise exercise) throws SQLException{
		ILPExercise_Resource topic_resource = new ILPExercise_Resource(exercise, this);
		ILPPersistenceManager.instance().getExerciseResourceDao().create(topic_resource);
	}
	
	public String getResourceIconCss(){
		// Groups other than DOCUMENT use their own CSS class. Documents are told apart by file
		// extension, taken from localRelativePath, else href, else the asset definition's relative
		// file path.
		ResourceGroup resourceGroup = getResourceGroup();
		if(!resourceGroup.equals(ResourceGroup.RESOURCE_GROUP_DOCUMENT)){
			return resourceGroup.getCssClass();
		} else {
			String path = (getLocalRelativePath()!=null? 
					getLocalRelativePath() : getHref());
			if(path==null){
				path = getAssetDefinition().getRelativeFilePath();
			}
			// An empty extension gives an empty class string, so no icon is shown.
			String suffix = StringHelper.pathExtension(path);
			if(StringHelper.isEmpty(suffix)){
				logger.warn("Could not extract suffix from resource with identifier: "+getIdentifier() + " No icon will be displayed");
				return "";
			} else {
				return getResourceCssClassFromSuffix(suffix);
			}
		}
	}

	public String getExternalVideoIconCss() {
		return "resourceVideoExternal";
	}
	
	public static String getResourceCssClassFromSuffix(String suffix) {
		// The extension is lower-cased before the check, so "PDF" gives "resourcePdf", while "txt"
		// is not in the list and gives "resourceOther".
		List<String> suffixList = Arrays.asList("doc","docx","dot","dotx","odt","ost","ott","pdf","pot","ppt","pptx","pst","xls","xlsx","xlt","xltx");
		return suffixList.contains(suffix.toLowerCase())?"resource"+StringHelper.capitalizeFirstLetter(suffix.toLowerCase()):"resourceOther";
	}
	
	@Override
	public String toString()
	{
		// Includes issue and topic, so their own toString output is embedded here.
		return "ILPResource [identifier=" + identifier + ", href=" + href + ", mediaType=" + mediaType + ", pk=" + pk + ", issue=" + issue + ", topic=" + topic + "]";
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		// Combines the superclass hash with identifier and issue, the same fields equals compares.
		int result = super.hashCode();
		result = prime * result + ((identifier == null) ? 0 : identifier.hashCode());
		result = prime * result + ((issue == null) ? 0 : issue.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if(this == obj) return true;
		// The superclass check runs first, then the exact class; identifier and issue must then
		// both match, with two nulls counting as equal.
		if(!super.equals(obj)) return false;
		if(getClass() != obj.getClass()) return false;
		ILPResource other = (ILPResource) obj;
		if(identifier == null)
		{
			if(other.identifier != null) return false;
		}
		else if(!identifier.equals(other.identifier)) return false;
		if(issue == null)
		{
			if(other.issue != null) return false;
		}
		else if(!issue.equals(other.issue)) return false;
		return true;
	}

	/**
	 * Files of ILPResource are distributed by different resource types. See root path of ResourceLocation enum.
	 * @return Absolute folder of the root location
	 */
	public File getRootPath(){
		// Null for locations without a workspace folder, such as DATABASE or WEB.
		return getResourceLocation().getRootPath();
	}

	/**
	 * Absolute path of files from ILPresource. The path depends on ILPResource.ResourceLocation to locate the files.
	 * @return Absolute full path
	 */
	public File getAbsolutPath(){
		try
		{
			// The path is always root folder plus href. A null root gives null, and any exception,
			// such as the NullPointerException java.io.File throws for a null href, is logged and
			// also gives null.
			File rootPath = getRootPath();
			if(rootPath==null) return null;
			return new File(rootPath, this.getHref());
			
		} catch (Exception e)
		{
			logger.error("Could not detect localPath of resource: "+this,e);
			return null;
		}
	}

	public ILPCourseDef getCourse(){
		// The issue is preferred. Otherwise the course is reached through the topic definition's
		// product chain, then through the exercise definition's, and null is returned if none of
		// the three is set.
		if(getIssue() != null) {
			return getIssue().getCourse();
		} else if(getTopicDefinition() != null) {
			return getTopicDefinition().getTopicProduct().getEProduct().determineCourseProduct().getCourse();
		} else if(getExerciseDefinition() != null) {
			return getExerciseDefinition().getExerciseProduct().getEProduct().determineCourseProduct().getCourse();
		} else {
			return null;
		}
	}

	/**
	 * Pairs a localization key for the status label with a CSS class for its styling.
	 */
	public enum ResourceDetailState{
		RESOURCE_STATE_UNDEFINED("resourceDetail.label.status.undefined","statusUndefined"),
		RESOURCE_STATE_READY_TO_DOWNLOAD("resourceDetail.label.status.readyToDownload","statusReadyToDownload"),
		RESOURCE_STATE_ONLY_STREAM_AVAILABLE("resourceDetail.label.status.onlyStreamAvailable","statusOnlyStreamAvailable"),
		RESOURCE_STATE_SAVED_LOCALLY("resourceDetail.label.status.savedLocally","statusSavedLocally"),
		RESOURCE_STATE_INVALID_SOURCE("resourceDetail.label.status.invalidSource","statusInvalidSource"),
		RESOURCE_STATE_EMBEDDED("resourceDetail.label.status.embedded","statusEmbeddedSource");
		
		private String localizable;
		private String cssClass;
		
		private ResourceDetailState(String localizable,String cssClass) {
			this.localizable=localizable;
			this.cssClass=cssClass;
		}
		
		public String getLocalizable(){
			return localizable;
		}
		
		public String getCssClass(){
			return cssClass;
		}
	}
	
	/**
	 * The integer code is what the ZRESOURCELOCATION column stores, so codes must stay stable. The
	 * flags mark file access, URL access and download support for each location.
	 */
	public enum ResourceLocation{
		RESOURCE_LOCATION_UNDEFINED(0,false, false, false),
		RESOURCE_LOCATION_DATABASE(1,false, false, false),
		RESOURCE_LOCATION_ASSET_LOCAL(2, true, true, false),
		RESOURCE_LOCATION_ASSET_SERVER(3,false, true, true),
		RESOURCE_LOCATION_FILE_SYSTEM(4,true, false, false),
		RESOURCE_LOCATION_CLOUD_DATA(5,true, true, false),
		RESOURCE_LOCATION_SHARED_DATA(6,true, true, false),		
		RESOURCE_LOCATION_WEB(7,false, true, false),
		RESOURCE_LOCATION_WEB_MEDIA(8,false, true, true),
		RESOURCE_LOCATION_INTERNAL_LINK(9,false, true, false),
		RESOURCE_LOCATION_MEDIA_EDIT_LOCAL(10,true, false, false),
		RESOURCE_LOCATION_MEDIA_EDIT_SERVER(11,false, false, true);

		int code;
		boolean supportsFileAccess;
		boolean supportsUrlAccess;
		boolean supportsDownload;

		private ResourceLocation(int code, boolean supportsFileAccess, boolean supportsUrlAccess, boolean supportsDownload) {
			this.code = code;
			this.supportsFileAccess = supportsFileAccess;
			this.supportsUrlAccess = supportsUrlAccess;
			this.supportsDownload = supportsDownload;
		}
		
		/**
		 * Built once in the static block from every constant; two constants sharing a code would
		 * leave only the later one in the map.
		 */
		private static final Map<Integer, ResourceLocation> lookup = new HashMap<Integer, ResourceLocation>();

		static {
			for (ResourceLocation d : EnumSet.allOf(ResourceLocation.class)) {
				lookup.put(d.getCode(), d);
			}
		}

		public static ResourceLocation get(int code) {
			// An unknown code is logged and mapped to UNDEFINED. The catch logs the same message
			// and keeps UNDEFINED.
			ResourceLocation result = ResourceLocation.RESOURCE_LOCATION_UNDEFINED;
			try
			{
				if(lookup.containsKey(code))
				{
					result = lookup.get(code);
				}
				else
				{
					logger.error("Undefined resourceLocation code: "+code+", defaulting to "+result.name());
				}
			} catch (Exception e)
			{
				logger.error("Undefined resourceLocation code: "+code+", defaulting to "+result.name());
			}
			return result;
		}
		
		

		/**
		 * @return the code
		 */
		public int getCode()
		{
			return code;
		}

		/**
		 * @param code the code to set
		 */
		public void setCode(int code)
		{
			this.code = code;
		}

		/**
		 * @return the supportsFileAccess
		 */
		public boolean isSupportsFileAccess()
		{
			return supportsFileAccess;
		}

		/**
		 * @return the supportsUrlAccess
		 */
		public boolean isSupportsUrlAccess()
		{
			return supportsUrlAccess;
		}
		
		/**
		 * @return the supportsDownload
		 */
		public boolean isSupportsDownload() {
			return supportsDownload;
		}

		/**
		 * Determine filesystem root folder
		 * @return Absolute folder of the resource type.
		 */
		public File getRootPath(){
			// WEB_MEDIA and ASSET_LOCAL share the assets folder. Locations not listed here return
			// null, which makes getAbsolutPath and getLocalUrlString return null as well.
			switch (this) {
				case RESOURCE_LOCATION_WEB_MEDIA:
				case RESOURCE_LOCATION_ASSET_LOCAL:
					return ILPBaseTypes.getWorkspaceAssetsFolder();
				case RESOURCE_LOCATION_CLOUD_DATA:
					return ILPBaseTypes.getWorkspaceCloudDataFolder();
				case RESOURCE_LOCATION_SHARED_DATA:
					return ILPBaseTypes.getWorkspaceSharedDataFolder();
				case RESOURCE_LOCATION_MEDIA_EDIT_LOCAL:
					return ILPBaseTypes.getWorkspaceMediaEdit();
				default:
					return null;
			}
		}
	}
	
	public enum MediaType
	{
		IMAGE_TOPIC,
		IMAGE_EXERCISE,
		VIDEO,
		AUDIO,
		DOCUMENT;
	}
	
	/**
	 * The code is stored in ZGROUP, the key allows lookup by name, and the CSS class selects the
	 * icon used by getResourceIconCss.
	 */
	public enum ResourceGroup
	{
		RESOURCE_GROUP_UNDEFINED(0, "undefined", "resourceUndefined"),
		RESOURCE_GROUP_AUDIO(1, "audio", "resourceAudio"),
		RESOURCE_GROUP_VIDEO(2, "video", "resourceVideo"),
		RESOURCE_GROUP_IMAGE(3, "image", "resourceImage"),
		RESOURCE_GROUP_DOCUMENT(4, "document", "resourceDocument"),
		RESOURCE_GROUP_FONT(5, "font", "resourceFont"),
		RESOURCE_GROUP_HTML(6, "html", "resourceHtml"),
		RESOURCE_GROUP_CSS(7, "css", "resourceCss"),
		RESOURCE_GROUP_PLAINTEXT(8, "plaintext", "resourcePlaintext"),
		RESOURCE_GROUP_JS(9, "js", "resourceJS"),
		RESOURCE_GROUP_ZIP(10, "zip", "resourceZip");
		
		private int code;
		private String key;
		private String cssClass;

		private ResourceGroup(int code, String key, String cssClass)
		{
			this.code = code;
			this.key = key;
			this.cssClass = cssClass;
		}

		public int getCode()
		{
			return code;
		}

		public String getKey()
		{
			return key;
		}
		
		/**
		 * @return the cssClass
		 */
		public String getCssClass() {
			return cssClass;
		}

		public String localizedName(){
			LocalizedString stringRegistry = LocalizedString.getInstance();
			// The message key uses the numeric code, not the key string; RESOURCE_GROUP_VIDEO
			// looks up "label.resourceGroup.2".
			return stringRegistry.lookup("label.resourceGroup."+getCode());
		}
		
		public String localizedPluralName(){
			LocalizedString stringRegistry = LocalizedString.getInstance();
			return stringRegistry.lookup("label.resourceGroup.plural."+getCode());
		}

		/**
		 * Both maps are filled from every constant in the static block below, one by code and one
		 * by key.
		 */
		private static final Map<Integer, ResourceGroup> lookupCode = new HashMap<Integer, ResourceGroup>();
		private static final Map<String, ResourceGroup> lookupKey = new HashMap<String, ResourceGroup>();

		static
		{
			for(ResourceGroup d : EnumSet.allOf(ResourceGroup.class))
			{
				lookupCode.put(d.getCode(), d);
				lookupKey.put(d.getKey(), d);
			}
		}

		public static ResourceGroup getByCode(int codeType)
		{
			// Same pattern as ResourceLocation.get: an unknown code is logged and UNDEFINED is
			// returned.
			ResourceGroup result = ResourceGroup.RESOURCE_GROUP_UNDEFINED;
			try
			{
				if(lookupCode.containsKey(codeType))
				{
					result = lookupCode.get(codeType);
				}
				else
				{
					logger.error("Undefined resourceGroup code: "+codeType+", defaulting to "+result.name());
				}

			} catch (Exception e)
			{
				logger.error("Undefined resourceGroup code: "+codeType+", defaulting to "+result.name());
			}
			return result;
		}

		public static ResourceGroup getByKey(String keyString)
		{
			ResourceGroup result = ResourceGroup.RESOURCE_GROUP_UNDEFINED;
			try
			{
				// Looks the string up in lookupKey; "video" gives RESOURCE_GROUP_VIDEO.
				result = lookupKey.get(keyString);
			} catch (Exception e)
			{
				logger.error("Undefined resourceGroup key: "+keyString+", defaulting to "+result.name());
			}
			return result;
		}


		public static ResourceGroup getByCodeString(String codeString)
		{
			// The conversion is passed 0 as its default value, and code 0 is
			// RESOURCE_GROUP_UNDEFINED.
			int codeInt = ConverterUtil.convertToInteger_defaultValue(codeString, 0);
			return lookupCode.get(codeInt);
		}
		
		public static ResourceGroup fromMimeType(String mimeType){
			// Comparisons are exact and case-sensitive, and the first matching branch wins. So
			// "application/vnd.ms-opentype" is classed as FONT, because that branch comes before
			// the "application/vnd." document rule. Null or empty input gives UNDEFINED without a
			// warning; any other unmatched type logs one.
			if(mimeType == null || mimeType.isEmpty()) return ResourceGroup.RESOURCE_GROUP_UNDEFINED;
			
			if(mimeType.equals("text/html") 
					|| mimeType.equals("application/xhtml+xml")
					|| mimeType.equals("application/x-httpd-php")){
				return ResourceGroup.RESOURCE_GROUP_HTML;
			} else 	if(mimeType.equals("text/css")){
				return ResourceGroup.RESOURCE_GROUP_CSS;
			} else if(mimeType.equals("text/plain")){
				return ResourceGroup.RESOURCE_GROUP_PLAINTEXT;
			} else if(mimeType.equals("text/javascript") || mimeType.equals("application/javascript")){
				return ResourceGroup.RESOURCE_GROUP_JS;
			} else if(mimeType.startsWith("audio/") 
					|| mimeType.equals("application/mp3")){
				return ResourceGroup.RESOURCE_GROUP_AUDIO;
			} else if(mimeType.startsWith("video/")
					|| mimeType.equals("application/mp4")){
				return ResourceGroup.RESOURCE_GROUP_VIDEO;
			} else if(mimeType.startsWith("image/")){
				return ResourceGroup.RESOURCE_GROUP_IMAGE;
			} else if(mimeType.startsWith("font/") || mimeType.equals("application/font-woff") 
					|| mimeType.equals("application/font-ttf")
					|| mimeType.equals("application/x-font-ttf") 
					|| mimeType.equals("application/vnd.ms-opentype")){
				return ResourceGroup.RESOURCE_GROUP_FONT;
			} else if(mimeType.equals("application/msword") 
					|| mimeType.equals("application/pdf") 
					|| mimeType.equals("text/richtext") 
					|| mimeType.startsWith("application/vnd.")){
				return ResourceGroup.RESOURCE_GROUP_DOCUMENT;
			} else if(mimeType.equals("application/zip")){
				return ResourceGroup.RESOURCE_GROUP_DOCUMENT;
			} else {
				logger.warn("Unrecognized mimeType for resourceGroup: "+mimeType);
				return ResourceGroup.RESOURCE_GROUP_UNDEFINED;
			}
		}
		
	}

	/**
	 * Codes are stored in ZREFERENCETYPE and must stay stable.
	 */
	public enum ResourceReference
	{
		RESOURCE_REFERENCE_UNDEFINED(0),
		RESOURCE_REFERENCE_TOPIC(1),
		RESOURCE_REFERENCE_USER_TOPIC(2),
		RESOURCE_REFERENCE_EXERCISE_TEXT(3),
		RESOURCE_REFERENCE_QUESTION_TEXT(4),
		RESOURCE_REFERENCE_ANSWER_TEMPLATE(5),
		RESOURCE_REFERENCE_ANSWER_CORRECT(6),
		RESOURCE_REFERENCE_ANSWER_USER(7),
		RESOURCE_REFERENCE_ISSUE(8);

		private int code;

		private ResourceReference(int code)
		{
			this.code = code;
		}

		public int getCode()
		{
			return code;
		}

		private static final Map<Integer, ResourceReference> lookup = new HashMap<Integer, ResourceReference>();

		static
		{
			for(ResourceReference d : EnumSet.allOf(ResourceReference.class))
			{
				lookup.put(d.getCode(), d);
			}
		}

		public static ResourceReference get(int code)
		{
			ResourceReference result = ResourceReference.RESOURCE_REFERENCE_UNDEFINED;
			try
			{
				result = lookup.get(code);
			} catch (Exception e)
			{
				logger.error("Undefined resourceReference code: "+code+", defaulting to "+result.name());
			}
			return result;

		}

		public static ResourceReference get(String codeString)
		{
			// Integer.parseInt throws NumberFormatException for null or non-numeric input; nothing
			// here catches it.
			int codeInt = Integer.parseInt(codeString);
			return lookup.get(codeInt);
		}
		
		public boolean showInTopicToc(){
			// Only TOPIC and USER_TOPIC show in the topic contents. Every other constant,
			// including UNDEFINED and ISSUE, goes to the exercise contents.
			return equals(ResourceReference.RESOURCE_REFERENCE_TOPIC)||equals(ResourceReference.RESOURCE_REFERENCE_USER_TOPIC);
		}
		
		public boolean showInExerciseToc(){
			return !showInTopicToc();
		}
	}

}
