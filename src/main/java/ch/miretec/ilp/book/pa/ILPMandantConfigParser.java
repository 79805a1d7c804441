/*
 * Imports a mandant configuration XML document into the persistent model. handleDocument finds the
 * stored mandant config by the root's file reference. For each courseProduct node it creates or
 * updates the e-product, its course product, image descriptor and course series, then hands the
 * node to ILPCourseConfigParser for its asset, exercise, SKU, classification and issue children.
 * Bundled images are downloaded and unzipped only when the stored config has no current version
 * yet, and that same first-import flag makes parseImageNode mark each product's image zip as
 * current. Errors are logged, not thrown, both per product node and for the document as a whole.
 */
package ch.miretec.ilp.book.pa;

import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.DataException;
import ch.miretec.ilp.base.gdata.AbstractXMLDOMParser;
import ch.miretec.ilp.base.gdata.GDataXMLDocument;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.DESEncrypter;
import ch.miretec.ilp.base.he.UnZip;
import ch.miretec.ilp.book.co.ILPBookTypes;
import ch.miretec.ilp.book.ia.atma.ILPAtmaClient;
import ch.miretec.ilp.book.ia.atma.ILPAtmaDownloadResult;
import ch.miretec.ilp.book.ia.atma.ILPBasicFileAccessDTO;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.mo.ILPCourseSeries;
import ch.miretec.ilp.book.mo.ILPEProduct;
import ch.miretec.ilp.book.mo.ILPImageZipDescriptor;
import ch.miretec.ilp.book.mo.ILPMandantConfig;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class ILPMandantConfigParser extends AbstractXMLDOMParser {

	private static ILogger logger = ILPLogManager.getLogger(ILPMandantConfigParser.class);
	
	//////////////////////////////////////////////////////////////////////
	//                      Constants                                   //
	//////////////////////////////////////////////////////////////////////
	private static final String ATTRIBUTE_TITLE = "title";	
	static final String ATTRIBUTE_SUBTITLE = "subtitle";	
	private static final String ATTRIBUTE_ABSTRACT = "abstract";	
	private static final String ATTRIBUTE_AUTHORS = "authors";

	private static final String ATTRIBUTE_MANDANT_ID = "mandantId";
	private static final String ATTRIBUTE_MANDANT_CONFIG_VERSION = "mandantConfigVersion";

	//Course
	private static final String ATTRIBUTE_COURSE_ID = "courseId";
	private static final String ATTRIBUTE_ISBN = "isbn";
	private static final String ATTRIBUTE_EDITION = "edition";
	private static final String ATTRIBUTE_PRINT_CODE = "printCode";
	private static final String ATTRIBUTE_LANGUAGE_CODE = "languageCode";
	private static final String ATTRIBUTE_HAS_EXCERPT = "hasExcerpt";
	private static final String ATTRIBUTE_COURSE_CONFIG_VERSION = "courseConfigVersion";
	private static final String ATTRIBUTE_COURSE_REFERENCE = "courseReference";
	private static final String ATTRIBUTE_PUBLISH_DATE = "publishDate";
	/**
	 * Publish dates must match this year-month-day pattern and are parsed in UTC, so each date
	 * means midnight UTC of that day.
	 */
	private static final String DATE_PATTERN_YYYY_MM_DD = "yyyy-MM-dd";
	
	//Product
	
	private static final String ATTRIBUTE_ACTIVE = "active";

	private static final String ATTRIBUTE_PRODUCT_REFERENCE = "productReference";

	private static final String ATTRIBUTE_FILE_REFERENCE = "fileReference";

	private static final String ATTRIBUTE_FILE_PATH = "filePath";

	private static final String ATTRIBUTE_FILE_TIMESTAMP = "fileTimestamp";

	private static final String ATTRIBUTE_AVAILABLE_FOR_FREE = "availableForFree";

	private static final String NODE_COURSE_SERIES = "courseSeries";

	/**
	 * These two values are the only model types that are recognised; any other value, or a missing
	 * courseSeries node, makes the series course-based and logs an error.
	 */
	private static final String MODEL_TYPE_ISSUE_BASED_VALUE = "MODEL_TYPE_ISSUE_BASED";
	private static final String MODEL_TYPE_COURSE_BASED_VALUE = "MODEL_TYPE_COURSE_BASED";

	private static final String ATTRIBUTE_MODEL_TYPE = "modelType";






	public ILPMandantConfigParser(){
		super();
	}

	public ILPMandantConfigParser(DESEncrypter secretKey) {
		super(secretKey);
	}

	
	/**
	 * Reads the root attributes first; a missing required attribute or a non-numeric version ends
	 * in the outer catch, so nothing is imported.
	 */
	@Override
	public void handleDocument(GDataXMLDocument document) throws DataException {
		ILPCourseManager courseManager = ILPCourseManager.instance();
		GDataXMLElement rootElement = document.getRootElement();
		
		// Declared outside the try so the outer catch can name them in its log message; they stay
		// null if reading fails before they are assigned.
		String mandantId = null;
		String filePath = null;
		try{
			mandantId = rootElement.attributeForName(ATTRIBUTE_MANDANT_ID).stringValue();
			filePath = rootElement.attributeForName(ATTRIBUTE_FILE_PATH).stringValue();

			String fileReference = rootElement.attributeForName(ATTRIBUTE_FILE_REFERENCE).stringValue();
			Integer newMandantConfigVersion =  Integer.valueOf(rootElement.attributeForName(ATTRIBUTE_MANDANT_CONFIG_VERSION).stringValue());
			// The stored config is found by file reference, not by mandantId, which is used here
			// only in log messages.
			ILPMandantConfig mandantConfig = courseManager.fetchMandantConfigByFileReference(fileReference);
			boolean updateImages = false;
			
			if(mandantConfig != null){
				logger.info("Start parsing mandantConfig: " + filePath + " with identifier: " + mandantId + ", current version: " + mandantConfig.getCurrentVersion() + ", new version: " + newMandantConfigVersion );
				//Download and unzip bundled images
				if(mandantConfig.getCurrentVersion() == null){
					// A null current version means this config was never imported, so the bundled
					// images are fetched once. updateImages is set even if the download or unzip
					// failed, because downloadAndUnzipImages only logs its errors.
					List<GDataXMLElement> imageNodes = rootElement.nodesForXPath("images");
					this.downloadAndUnzipImages(imageNodes, mandantConfig);
					updateImages = true;
				}
								
				
				//load courseProducts
				
				ILPCourseConfigParser courseConfigParser = new ILPCourseConfigParser(mandantConfig, null);
				// The parser created just above uses a null language code; each successful product
				// iteration replaces it with one that uses that product's language code.
				List<GDataXMLElement> courseProductNodes = rootElement.nodesForXPath("courseProducts/courseProduct");
				if(courseProductNodes != null && !courseProductNodes.isEmpty()){
					for (GDataXMLElement courseProductNode : courseProductNodes) {
						// Each product node has its own try, so one malformed node is logged and
						// skipped while the remaining nodes are still imported.
						try{
							// courseReference, productReference, fileReference and fileTimestamp
							// are read as required attributes. The others fall back to defaults:
							// languageCode "DE", availableForFree and hasExcerpt false, active
							// true, and null elsewhere.
							String courseReference = courseProductNode.attributeForName(ATTRIBUTE_COURSE_REFERENCE).stringValue();
							String courseIdentifier = courseProductNode.attributeForName_defaultValue(ATTRIBUTE_COURSE_ID, null);
							String productReference = courseProductNode.attributeForName(ATTRIBUTE_PRODUCT_REFERENCE).stringValue();
							String isbn = courseProductNode.attributeForName_defaultValue(ATTRIBUTE_ISBN, null);
							Integer edition = courseProductNode.attributeIntegerNumberForName_defaultValue(ATTRIBUTE_EDITION, null);
							String publishDateString = courseProductNode.attributeForName_defaultValue(ATTRIBUTE_PUBLISH_DATE, null);
							String printCode = courseProductNode.attributeForName_defaultValue(ATTRIBUTE_PRINT_CODE, null);
							String languageCode = courseProductNode.attributeForName_defaultValue(ATTRIBUTE_LANGUAGE_CODE, "DE");
							Boolean availableForFree = courseProductNode.attributeBooleanNumberForName_defaultValue(ATTRIBUTE_AVAILABLE_FOR_FREE, false);
							Integer courseConfigLatestVersion = courseProductNode.attributeIntegerNumberForName_defaultValue(ATTRIBUTE_COURSE_CONFIG_VERSION, null);
							Boolean hasExcerpt = courseProductNode.attributeBooleanNumberForName_defaultValue(ATTRIBUTE_HAS_EXCERPT, false);
							Boolean active = courseProductNode.attributeBooleanNumberForName_defaultValue(ATTRIBUTE_ACTIVE, true);
							String courseConfigFileReference = courseProductNode.attributeForName(ATTRIBUTE_FILE_REFERENCE).stringValue();
							String eProductFileTimestamp = courseProductNode.attributeForName(ATTRIBUTE_FILE_TIMESTAMP).stringValue();
							
							// Reusing the stored e-product by product reference makes a re-import
							// update the existing record instead of adding a second one.
							ILPEProduct eProduct = courseManager.fetchEProductByProductReference(productReference);
							if(eProduct == null){
								eProduct = new ILPEProduct();
							}
							eProduct.setActive(active);
							eProduct.setProductReference(productReference);
							eProduct.setTitle(this.getCdataStringFromXPathNode(courseProductNode, ATTRIBUTE_TITLE));
							eProduct.setProductTypeEnum(ILPEProduct.ProductType.PRODUCT_TYPE_COURSE_PRODUCT);
							
							// Only an undefined content state is reset to NOT_LOADED, so a state
							// reached by an earlier import is kept.
							if(eProduct.getContentStateEnum() == ILPBookTypes.ContentState.CONTENT_STATE_UNDEFINED){
								eProduct.setContentState(ILPBookTypes.ContentState.CONTENT_STATE_NOT_LOADED);
							}
							
							DateTime publishDate = null;
							if(publishDateString != null){
								publishDate = DateTimeFormat.forPattern(DATE_PATTERN_YYYY_MM_DD).withZoneUTC().parseDateTime(publishDateString);						
							}
							
							if(eProductFileTimestamp != null){
								//set release date..
								DateTime releaseDate = ConverterUtil.parseDateTimeFromAnyFormat(eProductFileTimestamp);
								// The file timestamp becomes the release date through
								// ConverterUtil, which parses it without a fixed pattern.
								eProduct.setReleaseDate(releaseDate);
							}
							eProduct.setAvailableForFree(availableForFree);
							eProduct.setLanguageCode(languageCode);
							eProduct.setMandantConfig(mandantConfig);
							
							// A new e-product is saved by adding it to the mandant config's
							// collection and updating the config. An existing one is updated
							// directly.
							if(eProduct.notInDatabase()){
								mandantConfig.getEProducts().add(eProduct);
								ILPPersistenceManager.instance().getMandantConfigDao().update(mandantConfig);
							}
							else{
								ILPPersistenceManager.instance().getEProductDao().update(eProduct);
							}							
							
							ILPCourseProduct courseProduct = eProduct.getCourseProduct();						
							if(courseProduct == null){
								courseProduct = new ILPCourseProduct();
							}
							courseProduct.setCourseIdentifier(courseIdentifier);
							courseProduct.setCourseReference(courseReference);
							courseProduct.setIsbn(isbn);
							courseProduct.setEdition(edition);
							courseProduct.setPrintCode(printCode);
							courseProduct.setConfigLatestVersion(courseConfigLatestVersion);
							courseProduct.setCourseConfigFileReference(courseConfigFileReference);
							courseProduct.setExcerpt(hasExcerpt);
							// If the node has no publishDate, the stored publish date is left
							// unchanged instead of being cleared.
							if(publishDate != null){
								courseProduct.setPublishDate(publishDate);
							}
							courseProduct.setSubTitle(this.getCdataStringFromXPathNode(courseProductNode, ATTRIBUTE_SUBTITLE));
							courseProduct.setAuthors(this.getCdataStringFromXPathNode(courseProductNode, ATTRIBUTE_AUTHORS));
							courseProduct.setAbstractText(this.getCdataStringFromXPathNode(courseProductNode, ATTRIBUTE_ABSTRACT));
								
							// Image data is applied before the course product is saved, so the
							// update or create calls below persist the file names set there.
							this.parseImageNode(courseProductNode, courseProduct, updateImages);
							
							// A new course product is only linked to its e-product here. It is
							// persisted further down, through the new series' product collection
							// or by an explicit create.
							if(courseProduct.notInDatabase()){
								courseProduct.setEProduct(eProduct);
							}
							else{
								ILPPersistenceManager.instance().getCourseProductDao().update(courseProduct);
							}
							
							//Parse courseSeries infos
							List<GDataXMLElement> courseSeriesNodes = courseProductNode.nodesForXPath(NODE_COURSE_SERIES);
							String seriesCourseIdentifier = null;
							String seriesTitle = null;
							String modelTypeConstant = null;
							// Only the first courseSeries node is used. Without one, the series
							// identifier, title and model type stay null, and the series lookup
							// runs with a null identifier.
							if(courseSeriesNodes != null && !courseSeriesNodes.isEmpty()){
								GDataXMLElement element = courseSeriesNodes.get(0);
								seriesCourseIdentifier = element.attributeForName(ATTRIBUTE_COURSE_ID).stringValue();
								seriesTitle = element.attributeForName(ATTRIBUTE_TITLE).stringValue();
								modelTypeConstant = element.attributeForName(ATTRIBUTE_MODEL_TYPE).stringValue();
							}
							ILPCourseSeries courseSeries = courseManager.fetchCourseSeriesByCourseIdentifier(seriesCourseIdentifier);
							if(courseSeries == null){
								courseSeries = new ILPCourseSeries();
							}
							courseSeries.setCourseIdentifier(seriesCourseIdentifier);
							
							// A product node without a courseId takes over the identifier of its
							// series.
							if(courseProduct.getCourseIdentifier() == null){
								courseProduct.setCourseIdentifier(seriesCourseIdentifier);
								ILPPersistenceManager.instance().getCourseProductDao().update(courseProduct);
							}
							
							courseSeries.setTitle(seriesTitle);
							if(MODEL_TYPE_COURSE_BASED_VALUE.equals(modelTypeConstant)){
								courseSeries.setCourseBased(true);
							}
							else if(MODEL_TYPE_ISSUE_BASED_VALUE.equals(modelTypeConstant)){
								courseSeries.setCourseBased(false);
							}
							else{
								courseSeries.setCourseBased(true);
								ILPMandantConfigParser.logger.error("Undefined model type in course series node: " + courseSeriesNodes);
							}
							
							// A new series is created first and receives the product through its
							// collection. For an existing series, only a product not yet in the
							// database is created here, with the series set on it.
							if(courseSeries.notInDatabase()){
								ILPPersistenceManager.instance().getCourseSeriesDao().create(courseSeries);
								courseProduct.setCourseSeries(courseSeries);
								courseSeries.getCourseProducts().add(courseProduct);
							}
							else{
								ILPPersistenceManager.instance().getCourseSeriesDao().update(courseSeries);
								if(courseProduct.notInDatabase()){
									courseProduct.setCourseSeries(courseSeries);
									ILPPersistenceManager.instance().getCourseProductDao().create(courseProduct);
								}
							}

							//Set current version
							mandantConfig.setCurrentVersion(newMandantConfigVersion);
							// The new version is written after every successfully processed
							// product. If every product node fails, the config keeps its old
							// version and the images are fetched again on the next import.
							ILPPersistenceManager.instance().getMandantConfigDao().update(mandantConfig);
							ILPPersistenceManager.instance().getEProductDao().update(eProduct);
							//Parse collections of subproducts
							courseConfigParser = new ILPCourseConfigParser(mandantConfig, courseProduct.getLanguageCode());
							courseConfigParser.parseAndCreateAssetProductsFromElement(courseProductNode, courseProduct, "assetProducts/assetProduct");
							courseConfigParser.parseAndCreateExerciseProductElement(courseProductNode, courseProduct, "exerciseProducts/exerciseProduct");
							courseConfigParser.parseSkuMappings(courseProductNode, courseProduct.getEProduct());							
							courseConfigParser.parseClassificationsFromElement(courseProductNode, courseProduct.getEProduct(), "classifications/classification");							
							// The MANDANT_CONFIG scope tells the course config parser that the
							// issue products come from a mandant config rather than from a course
							// config.
							courseConfigParser.parseAndCreateIssueProductsFromElement(courseProductNode, courseProduct, "issueProducts/issueProduct", ILPCourseConfigParser.CourseConfigParserScope.COURSE_CONFIG_PARSER_SCOPE_MANDANT_CONFIG);
							
							logger.info("Imported eProduct: " + eProduct.shortInfo());
						}
						catch (Exception e) {
							logger.error("Could not parse course product node: " + courseProductNode, e);
						}
					}
				}
				// Permission products are read from the root after the loop with whichever parser
				// was assigned last. If no product node succeeded, that is the initial parser with
				// a null language code. This step runs even if every product node failed.
				courseConfigParser.parseAndCreatePermissionProductsFromElement(rootElement, mandantConfig, "permissionProducts/permissionProduct");
			}
			else{
				logger.error("Could not parse mandant config. Mandant with identifier: " + mandantId + " not found.");
			}
		}
		catch (Exception exception) {
			logger.error("Could not parse mandantConfig: " + filePath + " for mandant: " + mandantId + ".", exception);
		}
	}
	
	/**
	 * The first images node is used. Its latest zip version is always recorded, but it becomes the
	 * current version only when updateImages marks a first import. The course product itself is
	 * not saved here; the caller persists it afterwards.
	 */
	private void parseImageNode(GDataXMLElement courseProductNode, ILPCourseProduct _courseProduct, boolean updateImages) {
		List<GDataXMLElement> imageNodes = courseProductNode.nodesForXPath("images");
		if(imageNodes != null){
			try {
				if(!imageNodes.isEmpty()){
					ILPImageZipDescriptor descriptor = _courseProduct.getImageZipDescriptor();
					if(descriptor == null){
						descriptor = new ILPImageZipDescriptor();
						// The descriptor is created and attached before its attributes are read,
						// so a node missing one of them leaves an empty persisted descriptor, and
						// the exception is only logged.
						ILPPersistenceManager.instance().getImageZipDescriptorDao().create(descriptor);
						_courseProduct.setImageZipDescriptor(descriptor);
					}
					GDataXMLElement descriptorElement = imageNodes.get(0);
					String imageZipFileReference = descriptorElement.attributeForName("imagesZipFileReference").stringValue();
					String imageZipFilePath = descriptorElement.attributeForName("filePath").stringValue();
					Integer imageZipVersion = Integer.valueOf(descriptorElement.attributeForName("imagesZipVersion").stringValue());
					
					descriptor.setImageZipFileReference(imageZipFileReference);
					descriptor.setImageZipFilePath(imageZipFilePath);
					descriptor.setImagesZipLatestVersion(imageZipVersion);
					if(updateImages == true){
						descriptor.setImagesZipCurrentVersion(imageZipVersion);
					}
					
					ILPPersistenceManager.instance().getImageZipDescriptorDao().update(descriptor);
					
					// Symbol, thumb and cover names each come from the first matching child only;
					// products without these children keep their previous file names.
					List<GDataXMLElement> symbolNodes = courseProductNode.nodesForXPath("images/symbol");
					if(symbolNodes != null && !symbolNodes.isEmpty()){
						GDataXMLElement symbolElement = symbolNodes.get(0);
						_courseProduct.setSymbolFileNameOn(symbolElement.attributeForName("fileNameLowResOn").stringValue());
						_courseProduct.setSymbolFileNameOff(symbolElement.attributeForName("fileNameLowResOff").stringValue());
					}
					
					List<GDataXMLElement> thumbNodes = courseProductNode.nodesForXPath("images/thumb");
					if(thumbNodes != null && !thumbNodes.isEmpty()){
						_courseProduct.setThumbFileName(thumbNodes.get(0).attributeForName("fileNameHighRes").stringValue());
					}
					
					List<GDataXMLElement> coverNodes = courseProductNode.nodesForXPath("images/cover");
					if(coverNodes != null && !coverNodes.isEmpty()){
						_courseProduct.setCoverFileName(coverNodes.get(0).attributeForName("fileNameHighRes").stringValue());
					}															
				}
			} catch (Exception exception) {
				logger.error("Could not parse parse images of courseProduct: " + _courseProduct, exception);
			}
		}	
	}

	/**
	 * Returns the text of the first node matching the XPath under the base node, or null when
	 * nothing matches, so optional text children become null fields.
	 */
	private String getCdataStringFromXPathNode(GDataXMLElement _baseNode, String _nodeXPath) {
		String returnString = null;
		List<GDataXMLElement> nodes = _baseNode.nodesForXPath(_nodeXPath);
		if(nodes != null && !nodes.isEmpty()){
			returnString = nodes.get(0).retrieveTextOfElement();
		}
		return returnString;
	}

	/**
	 * Only the first images node's file reference is requested. The download runs synchronously
	 * into the workspace sync folder, and each successful result is unzipped there and then
	 * deleted. Every failure is logged and never thrown, so the caller cannot tell whether the
	 * images arrived.
	 */
	private void downloadAndUnzipImages(List<GDataXMLElement> _bundledImagesNodeList, ILPMandantConfig _mandantConfig){
		if(_bundledImagesNodeList != null && !_bundledImagesNodeList.isEmpty()){
			ILPMandantConfigParser.logger.info("Downloading bundled images of mandant config: " + _mandantConfig.getMandant().getMandantIdentifier() + ", fileReference: " + _mandantConfig.getFileReference() + ", latestVersion: " + _mandantConfig.getLatestVersion());
			String fileReference = _bundledImagesNodeList.get(0).attributeForName(ATTRIBUTE_FILE_REFERENCE).stringValue();
			
			ILPAtmaClient client = new ILPAtmaClient();
			List<ILPBasicFileAccessDTO> downLoadRequests = new ArrayList<ILPBasicFileAccessDTO>();
			ILPBasicFileAccessDTO imagesAccessDto = new ILPBasicFileAccessDTO();
			imagesAccessDto.setFileReference(fileReference);
			imagesAccessDto.setVersion(0);
			imagesAccessDto.setLocalFolder(ILPBaseTypes.getWorkspaceFileSynchFolder().getAbsolutePath());
			downLoadRequests.add(imagesAccessDto);
			
			List<ILPAtmaDownloadResult> imageBundleDownloadResults = client.downloadAssetsSynch(imagesAccessDto, null, null);
			if(imageBundleDownloadResults != null && !imageBundleDownloadResults.isEmpty()){
				for (ILPAtmaDownloadResult ilpAtmaDownloadResult : imageBundleDownloadResults){
					if(ilpAtmaDownloadResult.isSucessfullyDownloaded() == true){
						// A result can be marked as downloaded while its local file is missing;
						// that case is logged and nothing is unzipped.
						if(ilpAtmaDownloadResult.getLocalFileName().exists()){
							try{
								UnZip.unzip(ilpAtmaDownloadResult.getLocalFileName(), ILPBaseTypes.getWorkspaceFileSynchFolder());
							}
							catch (Exception e) {
								ILPMandantConfigParser.logger.error("Could not unzip image bundle: " + ilpAtmaDownloadResult.getLocalFileName(), e);
							}
							finally{
								// The archive is removed even when unzipping failed, and a failed
								// delete is tried once more before it is logged.
								if(ilpAtmaDownloadResult.getLocalFileName().exists()){
									try {
										FileUtils.forceDelete(ilpAtmaDownloadResult.getLocalFileName());
									} catch (IOException e) {
										try {
											FileUtils.forceDelete(ilpAtmaDownloadResult.getLocalFileName());
										} catch (Exception e1) {
											ILPMandantConfigParser.logger.error("Could not delete image bundle: " + ilpAtmaDownloadResult.getLocalFileName(), e1);
										}
									}
								}
							}							
						}
						else{
							ILPMandantConfigParser.logger.error("File does not exist: " + ilpAtmaDownloadResult.getLocalFileName());
						}
					}
					else{
						ILPMandantConfigParser.logger.warn("Could not download mandantConfigImages: " + ilpAtmaDownloadResult);
					}
				}
			}
			else{
				ILPMandantConfigParser.logger.error("Could not download bundled image file of mandant: " + _mandantConfig.getFilePath());
			}		
		}
	}
}
