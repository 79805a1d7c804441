/*
 * Runs a fixed sequence of environment checks and renders the outcome as an HTML report. The
 * checks cover plain HTTP and HTTPS reachability of a public site, license server reachability, a
 * test asset download, the cloud service, the catalog, an overridable HTTP server hook, JavaScript
 * in the web view and the database. runDiagnosis resets the hasErrors flag, stores the web view
 * adapter and calls runAndBuildHtml, which calls each test in turn. Every test writes its table
 * rows through formatSuccessLine or formatFailureLine, and formatFailureLine sets hasErrors. That
 * flag decides whether a further-help heading closes the report before the fragment is placed into
 * the diagnosis template.
 */
package ch.miretec.ilp.vc;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.fo.NSError;
import ch.miretec.ilp.base.fo.NSErrorHolder;
import ch.miretec.ilp.base.fo.NSHTTPURLResponse;
import ch.miretec.ilp.base.fo.NSMutableData;
import ch.miretec.ilp.base.fo.NSURLConnection;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.NSURLResponseHolder;
import ch.miretec.ilp.base.fo.UIWebViewSearchWeb;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.base.he.Helper;
import ch.miretec.ilp.base.he.ProxyConfigurator;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.cl.ILPCloudService;
import ch.miretec.ilp.book.cl.ILPCloudTypes;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.ia.atma.ILPAtmaClient;
import ch.miretec.ilp.book.ia.atma.ILPAtmaDownloadResult;
import ch.miretec.ilp.book.ia.atma.ILPBasicFileAccessDTO;
import ch.miretec.ilp.book.ia.aua.ILPAuaClient;
import ch.miretec.ilp.book.mo.ILPEnvironmentConfig;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/* ----------------------------------------------------------
 * ILPDiagnosisViewController
 *
 *  Test the basic environment setup of the client and network 
 * ----------------------------------------------------------
 *
 */ 
public class ILPDiagnosisViewController {

	/* ----------------------------------------------------------
	 * shared
	 * ---------------------------------------------------------- */ 

	private final static int kDownloadTimeoutSecs = 30;
	/**
	 * Used as both the connect and read timeout of the plain HTTP check, converted there to
	 * milliseconds (10 × 1000 = 10000 ms). It is also passed unconverted as the request timeout of
	 * the HTTPS check.
	 */
	private final static int kReadTimeoutSecs = 10;
	/**
	 * Target of the plain HTTP check; success requires a non-blank body containing "google".
	 */
	private final static String HTTP_WWW_GOOGLE_COM = "http://www.google.com";
	/**
	 * Target of the HTTPS check, with the same body rule plus a required status of 200.
	 */
	private final static String HTTPS_WWW_GOOGLE_COM = "https://www.google.com";

    private static ILogger logger = ILPLogManager.getLogger(ILPDiagnosisViewController.class);
    
    
    /* ----------------------------------------------------------
	 * attr. 
	 * ---------------------------------------------------------- */ 
    
	private UIWebViewSearchWeb webViewAdapter;
	/**
	 * Set only by formatFailureLine and reset at the start of each runDiagnosis. It is read once,
	 * after all tests, to choose between the help heading and the all-fine log line.
	 */
	private boolean hasErrors = false;
	
	
	/* ----------------------------------------------------------
	 * run diagnosis
	 * ---------------------------------------------------------- */ 
	
	public String runDiagnosis(UIWebViewSearchWeb viewAdapter) {
		logger.info("Running diagnosis");
		// Must be cleared before the tests run, or a failure from an earlier run on this instance
		// would still add the help heading.
		this.hasErrors = false;
		// The JavaScript test reads this field from inside its Runnable, so it has to be set
		// before runAndBuildHtml starts.
		this.webViewAdapter = viewAdapter;
		return formatTemplate(runAndBuildHtml());
	}

    
    /* ----------------------------------------------------------
	 * runAndBuildHtml
	 * ---------------------------------------------------------- */ 
    
	private String runAndBuildHtml() {

		StringBuffer result = new StringBuffer();
		
		result.append("<h2 class='diagnosis'>"+LocalizedString.getInstance().lookup("title.diagnosis")+"</h2>\n");
		result.append("<p>"+ConverterUtil.formatTimestamp(new Date())+"</p>");
				
		// The proxy section is written before the results table opens, so it is not part of the
		// table.
		appendProxySettings(result);
		
		result.append("<h3>"+LocalizedString.getInstance().lookup("title.diagnosis.results")+"</h3>");
		result.append("<table>");

		// The order of these calls is the order of rows in the table. Each test catches Exception
		// itself, so one failing check still lets the later ones run.
		appendTestHttpGoogle(result);    
		appendTestHttpsGoogle(result);    
		appendTestLicenseServerPing(result);    
		appendTestAssetServerDownload(result);    
		appendTestCloudServiceAccess(result);    
		appendTestCatalog(result);    
		// Writes nothing in this class; being protected, it can be overridden to add a row at this
		// position.
		appendTestHttpServer(result);
		appendTestJavaScript(result);
		appendTestDatabase(result);

		result.append("</table>");

		// True as soon as any test above wrote a failure row.
		if (this.hasErrors) {
			result.append("<h4 class='diagnosis'>"+LocalizedString.getInstance().lookup("message.diagnosis.further.help")+"</h4>\n");
			logger.warn("Diagnosis had errors");
		} else {
			logger.info("All diagnosis fine");
		}

		return result.toString();
	}
	
	
    /* ----------------------------------------------------------
     * formatTemplate
     * ---------------------------------------------------------- */ 

    public String formatTemplate(String text) {

    	// String.replace swaps every occurrence of each of the three placeholders. The text is
    	// inserted as raw HTML, which is why the report builders escape response bodies
    	// themselves.
    	final String result = ILPBaseSettingsHelper.instance().loadTemplateWithName("diagnosisTemplate.html").
    				replace("${text}", text).
    				replace("${app.code}", ApplicationConfig.instance().stringForKey("ILPView.app.code")).
    				replace("${language.code}", ILPBaseSettingsHelper.instance().appLanguageCode());

    	// The filled page is handed on to ILPBaseTypes, and its result, not the plain template
    	// text, is returned.
    	return ILPBaseTypes.encodePageWithBundleUrl2LocalResourceLoadingPage(result);
    }
	
	
    /* ----------------------------------------------------------
     * appendProxySettings
     * ---------------------------------------------------------- */ 

	private void appendProxySettings(StringBuffer result) {
		
		result.append("<h3>Proxy settings</h3>");
		 
		// With the proxy off, only the localized inactive label is shown; with it on, the
		// configured host is listed.
		if (ILPBaseSettingsHelper.instance().isUseHttpProxy()) {
			 result.append("<dl>");
			 result.append(String.format("<dd>%s</dd>", "Proxy host:"));
			 result.append(String.format("<dt>%s</dt>", ILPBaseSettingsHelper.instance().getProxyHttpHost()));
		} else {
			result.append(String.format("<p>%s</p>", LocalizedString.getInstance().lookup("label.inactive")));
		}
	}

    /* ----------------------------------------------------------
     * appendTestHttpGoogle
     * ---------------------------------------------------------- */ 

	private void appendTestHttpGoogle(StringBuffer result) {

			// Captured first so the elapsed-time column covers the whole check, including the
			// lookup below.
			final Date started = new Date();
			// The URL is passed as an argument to the localized label so it appears in the row
			// name.
			final String testName = LocalizedString.getInstance().lookup("label.diagnosis.http.google", HTTP_WWW_GOOGLE_COM); 

			String diaResult = "";
			try {
				diaResult = accessHttpConnection(HTTP_WWW_GOOGLE_COM);
		 
				// Both conditions must hold: for example, an empty body, or a page without the
				// word "google", produces a failure row even though no exception occurred.
				if (StringUtils.isNotBlank(diaResult) && diaResult.contains("google")) {
						formatSuccessLine(result, testName, started);
				} else {
						// The body is HTML-escaped so any markup the server returned is shown as
						// text instead of becoming part of the report.
						formatFailureLine(result, testName, StringEscapeUtils.escapeHtml4(diaResult), started, 
								LocalizedString.getInstance().lookup("label.diagnosis.http.procedure"));
				}
			} catch (Exception e) {
				logger.warn("Could not connect to network, reason: "+e);
				// The reason combines the exception's simple class name with its message, for
				// example "UnknownHostException: " followed by the host.
				formatFailureLine(result, testName, 
						e.getClass().getSimpleName()+": "+e.getLocalizedMessage(), started,
						LocalizedString.getInstance().lookup("label.diagnosis.http.procedure") );
			}
	}

	
    /* ----------------------------------------------------------
     * appendTestHttpsGoogle
     * ---------------------------------------------------------- */ 

	private void appendTestHttpsGoogle(StringBuffer result) {

		final Date started = new Date();
		final String testName = LocalizedString.getInstance().lookup("label.diagnosis.https.google", HTTPS_WWW_GOOGLE_COM); 

        String stringResult = "";
        try {
        	stringResult = accessHttpsConnection(HTTPS_WWW_GOOGLE_COM);
        	
            // Same success rule as the plain HTTP check, applied to the body from
            // accessHttpsConnection, which has already thrown for any status other than 200.
            if (StringUtils.isNotBlank(stringResult) && stringResult.contains("google")) {
                formatSuccessLine(result, testName, started);
            } else {
                formatFailureLine(result, testName, StringEscapeUtils.escapeHtml4(stringResult), started, 
                		LocalizedString.getInstance().lookup("label.diagnosis.http.procedure") );
            }
                
        } catch (Exception e) {
            logger.warn("Could not connect to network, reason: "+e.getMessage());
            // Only the message is shown here, without the class name; a null message becomes an
            // empty reason inside formatFailureLine.
            formatFailureLine(result, testName, e.getLocalizedMessage(), started, 
            		LocalizedString.getInstance().lookup("label.diagnosis.http.procedure") );
        }
	}

	
    /* ----------------------------------------------------------
     * appendTestLicenseServerPing
     * ---------------------------------------------------------- */ 

	private void appendTestLicenseServerPing(StringBuffer result) {

		final Date started = new Date();
		 
		try {
			 new URL(ILPBaseRegistry.instance().getLimaServerUrl()).getProtocol();
			 new URL(ILPBaseRegistry.instance().getLimaServerUrl()).getHost();
		} catch (MalformedURLException e) {
			Helper.logActionText_withException("Could not get licenseManagerUrl", e);
		}
		final String testName = LocalizedString.getInstance().lookup("label.diagnosis.https.licenseServer"); 

		try {
			ILPAuaClient client = new ILPAuaClient();
			// Success means only that reachabilityTest returned without throwing; any exception
			// becomes the failure reason.
			client.reachabilityTest();
            formatSuccessLine(result, testName, started);
		} catch (Exception e) {
			logger.warn("Could not connect to licenseServer, reason: "+e.getMessage());
			formatFailureLine(result, testName, e.getLocalizedMessage(), started,
            		LocalizedString.getInstance().lookup("label.diagnosis.licenseServer.procedure") );
		}		
	}


    /* ----------------------------------------------------------
     * appendTestAssetServerDownload
     * ---------------------------------------------------------- */ 

	private void appendTestAssetServerDownload(StringBuffer result) {

		final Date started = new Date();
		
		String testName = "";
		try {
			// The size is a fixed text argument for the label, not a value measured from the
			// download.
			testName = LocalizedString.getInstance().lookup("label.diagnosis.download.assetServer", "1 MB");
			
			final ILPAtmaClient client = new ILPAtmaClient();
			final ILPBasicFileAccessDTO dto = new ILPBasicFileAccessDTO();
			// Requests version 0 of the environment file reference into the workspace environment
			// folder.
			dto.setLocalFolder(ILPBaseTypes.getWorkspaceEnvironmentFolder().getAbsolutePath());
			dto.setFileReference(ILPBaseRegistry.instance().getEnvironmentFileReference());
			dto.setVersion(0);
			
			final List<ILPBasicFileAccessDTO> files = new ArrayList<ILPBasicFileAccessDTO>();
			files.add(dto);
			
			// One file is requested synchronously, with null as the second argument and the
			// catalog encrypter from the settings.
			final List<ILPAtmaDownloadResult> downloadResult = client.downloadAssetsSynch(files, null, 
					ILPBaseSettingsHelper.instance().createCatalogEncrypter());
			
			// A null list is reported as the network being unavailable, and no further checks run
			// on it.
			if (downloadResult == null) {
				formatFailureLine(result, testName, 
		    	    LocalizedString.getInstance().lookup("message.network.notAvailable"),
		    	    started,
		    	    LocalizedString.getInstance().lookup("label.diagnosis.download.assetServer.procedure"));
				return;
			}
			
			// Exactly one file was requested, so the first entry is its result. An empty list
			// throws here and is reported through the catch below.
			final ILPAtmaDownloadResult r = downloadResult.get(0);	
			
			// Clean up the test download as soon as possible 
	        if (r.isSucessfullyDownloaded()) {
	        	// Removes the whole parent directory of the downloaded file, not just the file,
	        	// before the success row is written.
	        	FileHelper.removeDirectory(r.getLocalFileName().getParentFile());
	        	formatSuccessLine(result, testName, started);
	        } else {
	        	formatFailureLine(result, testName, "", started,
	        			LocalizedString.getInstance().lookup("label.diagnosis.download.assetServer.procedure"));
	        }
        } catch (Exception e) {
			// The message passes through StringHelper.removeURLParams before display. If the
			// lookup failed before it was set, testName is still the empty string initialised
			// above.
			formatFailureLine(result, testName, StringHelper.removeURLParams(e.getLocalizedMessage()), started,
					LocalizedString.getInstance().lookup("label.diagnosis.download.assetServer.procedure"));
        }
	}


    /* ----------------------------------------------------------
     * appendTestCloudServiceAccess
     * ---------------------------------------------------------- */ 

	private void appendTestCloudServiceAccess(StringBuffer result) {

		final Date started = new Date();
		
		// Starts empty so the catch can still write a row if anything throws before the name is
		// looked up.
		String testName = "";
		try {
			final ILPCloudService cloudService = ILPBookRegistry.instance().getCloudService();
			
			final ILPCloudTypes.CloudServiceType cloudType = ILPBookSettingsHelper.instance().getCloudServiceType();
			testName = LocalizedString.getInstance().lookup("label.diagnosis.cloud", cloudType.localizedName());

			// With no cloud service configured, no row is written at all and hasErrors is not
			// touched.
			if (cloudType.equals(ILPCloudTypes.CloudServiceType.CLOUD_SERVICE_NONE)) {
				return; // no cloud service to test against
			}
			
			// The checks run in order (link, remote folder structure, home size), and the first
			// one that fails writes the only row and returns.
			if (! cloudService.isCloudServiceLinked() ) {
				formatFailureLine(result, testName, "", started, 
						LocalizedString.getInstance().lookup("label.diagnosis.cloud.link.procedure"));
				return;
			}

			if (! cloudService.verifyRemoteFolderStructure() ) {
				formatFailureLine(result, testName, "", started,
						LocalizedString.getInstance().lookup("label.diagnosis.cloud.procedure"));
				return;
			}

			// Only a negative size counts as failure; a size of zero passes.
			if (cloudService.sizeOfUserHome() < 0) {
				formatFailureLine(result, testName, "", started,
						LocalizedString.getInstance().lookup("label.diagnosis.cloud.procedure"));
				return;
			}
			
			formatSuccessLine(result, testName, started);
			
        } catch (Exception e) {
        	logger.warn("Could not verify cloud service, reason: "+e.getMessage());
			formatFailureLine(result, testName, e.getLocalizedMessage(), started,
					LocalizedString.getInstance().lookup("label.diagnosis.cloud.procedure"));
        }
	}

	
    /* ----------------------------------------------------------
     * appendTestHttpServer
     * ---------------------------------------------------------- */ 

	protected void appendTestHttpServer(StringBuffer result) {
	}

	
    /* ----------------------------------------------------------
     * appendTestJavaScript
     * ---------------------------------------------------------- */ 

	private void appendTestJavaScript(StringBuffer result) {

		// The name, procedure and start time are computed outside the Runnable so it can capture
		// them as final locals.
		final Date started = new Date();
		final String testName = LocalizedString.getInstance().lookup("label.diagnosis.javascript"); 
		final String procedure = LocalizedString.getInstance().lookup("label.diagnosis.javascript.procedure");
		
	    try {
	   		 // The check and its row are produced inside the Runnable given to synchExecute; only
	   		 // exceptions thrown out of synchExecute reach the catch below.
	   		 ILPBaseRegistry.instance().getResourceHelper().synchExecute(new Runnable() {
				@Override
				public void run() {
		            final String scriptResult = webViewAdapter.scriptVersion();
		            logger.info("JavaScript test: ILPSearchWeb version = "+scriptResult);
		            
	            	// A version such as "2.1" passes; any other text, for example "undefined",
	            	// fails and is shown unescaped as the reason.
	            	if (StringHelper.startsNumeric(scriptResult)) {
	            		formatSuccessLine(result, testName, started);
	            	} else {
				     	formatFailureLine(result, testName, 
				     			scriptResult, started, procedure);
	            	}
				}
	   		 });
	     } catch (Exception e) {
	       	logger.warn("Could not javascript, reason: "+e.getMessage());
	     	formatFailureLine(result, testName, e.getLocalizedMessage(), started, procedure);
	     }
	}
	
	
    /* ----------------------------------------------------------
     * appendTestDatabase
     * ---------------------------------------------------------- */ 

	private void appendTestDatabase(StringBuffer result) {

		final Date started = new Date();
		final String testName = LocalizedString.getInstance().lookup("label.diagnosis.database"); 
		// The database directory is passed into the procedure text so the user sees which folder
		// is involved.
		final String procedure = LocalizedString.getInstance().lookup("label.diagnosis.database.procedure", 
				ILPBaseRegistry.instance().getDatabaseDirectory());
		
        try {
        	// A false health check and an exception both fail, but with different reasons: the
        	// fixed "not initialized" text or the exception's message.
        	if (ILPPersistenceManager.instance().isHealthCheckFine()) {
        		formatSuccessLine(result, testName, started);
        	} else {
		     	formatFailureLine(result, testName, "not initialized", started, procedure);
        	}
        } catch (Exception e) {
          	logger.warn("Could not access database, reason: "+e.getMessage());
        	formatFailureLine(result, testName, e.getLocalizedMessage(), started, procedure);
        }
	}
	

    /* ----------------------------------------------------------
     * appendTestCatalog
     * ---------------------------------------------------------- */ 

	private void appendTestCatalog(StringBuffer result) {

		final Date started = new Date();
		final String testName = LocalizedString.getInstance().lookup("label.diagnosis.catalog"); 
		final String procedure = LocalizedString.getInstance().lookup("label.diagnosis.catalog.procedure");
		
        try {
        	final List<ILPEnvironmentConfig> configs = ILPCourseManager.instance().fetchAllEnvironmentConfigs(false);

        	// Null and an empty list are treated alike: both give a failure row with the reason
        	// "not initialized".
        	if (configs != null && configs.size() > 0) {
        		formatSuccessLine(result, testName, started);
        	} else {
		     	formatFailureLine(result, testName, "not initialized", started, procedure);
        	}
        } catch (Exception e) {
          	logger.warn("Could not access product catalog, reason: "+e.getMessage());
        	formatFailureLine(result, testName, e.getLocalizedMessage(), started, procedure);
        }
	}
	

	//	---------------
	//	access wrappers
	//	---------------

	private String accessHttpConnection(String accessUrl) throws IOException {
		
        // The cast holds only for http or https URLs; this method is only called with the plain
        // HTTP constant.
        final HttpURLConnection connection = (HttpURLConnection) new URL(accessUrl).openConnection();
        // Both timeouts are 10 × 1000 = 10000 ms.
        connection.setReadTimeout(kReadTimeoutSecs * 1000);
        connection.setConnectTimeout(kReadTimeoutSecs * 1000);
        
        // Called before connect() so whatever it configures is in place when the connection opens.
        new ProxyConfigurator().setProxy(connection);
                        
        connection.connect();
        
        // HttpURLConnection throws an IOException here for error statuses, which the caller
        // reports through its catch.
        final InputStream is = connection.getInputStream();
        
        final NSMutableData data = new NSMutableData(is);
                 
        return data.toString();
	}
	
	
    /* ----------------------------------------------------------
     * accessHttpsConnection 
     * ---------------------------------------------------------- */ 

    private String accessHttpsConnection(String accessUrl) throws IOException {
        
    	String stringResult;
    	
        final URL resourceUrl = new URL(accessUrl);
        final NSURLRequest request = new NSURLRequest(resourceUrl);
        // Gets the same constant as the plain HTTP check, but without the millisecond conversion.
        request.setRequestTimeout(kReadTimeoutSecs);
        
        // Both holders are out-parameters that invokeGet fills with the error and the response.
        final NSErrorHolder error4credentials = new NSErrorHolder();
        final NSURLResponseHolder urlResponse = new NSURLResponseHolder();
        
        final NSMutableData data = NSURLConnection.invokeGet(request, urlResponse, error4credentials);
        
        final NSError resultError = error4credentials.error;
        final NSHTTPURLResponse httpResponse = urlResponse.getUrlResponse();
       
        // A null body becomes an empty string, so the error text below and the caller's blank
        // check both work.
        if (data != null) {
        	stringResult = data.toString();
        } else {
        	stringResult = "";
        }
        
        // Any status other than 200 throws, redirects such as 301 included. The message joins the
        // status, the error and the escaped body with <br/> so formatFailureLine shows them as
        // separate lines. A null response would throw here as well and be caught by the caller.
        if (httpResponse.getStatusCode() != 200) {
        	throw new IOException("Status: "+httpResponse.getStatusCode()+"<br/>"+
        								resultError+"<br/>"+StringEscapeUtils.escapeHtml4(stringResult));
        } else {
        	return stringResult;
        }
    }
	
	
	//	------
	//	format
	//	------   
    
    
	protected void formatSuccessLine(StringBuffer result, String testName, Date started) {
		 
		 Object[] format = {String.format("<img src='%s' width='15px'/>", 
				 "http://bundle/" +
				 ApplicationConfig.instance().stringForKey_defaultValue("icons/exercises/exercise_correct.png",
				 "icons/exercises/exercise_correct.png"))};

		 result.append("<tr>");
		 // Each success row has three cells: the icon, the test name and the elapsed time since
		 // started.
		 result.append(String.format("<td class='diagnosis-success'>%s</td>", format));
	     result.append(String.format("<td class='diagnosis-success'>%s</td>", testName));
	     result.append(String.format("<td class='diagnosis-success'>%s</td>", 
	     							ConverterUtil.formatElapsedTimeSince(started)));
	     result.append("</tr>");
		 
		 logger.info(testName+": ok");
	 }

	
    /* ----------------------------------------------------------
     * formatFailureLine
     * ---------------------------------------------------------- */ 

	protected void formatFailureLine(StringBuffer result, 
								   String testName, String failureMessage, 
								   Date started, String procedure) {
		 
		 // Same icon lookup as the success row, using the wrong-answer image.
		 Object[] format = {String.format("<img src='%s' width='15px'/>", 
				 "http://bundle/"+ApplicationConfig.instance().stringForKey_defaultValue("icons/exercises/exercise_wrong.png",
						 						"icons/exercises/exercise_wrong.png"))};

		 result.append("<tr>");
		 result.append(String.format("<td class='diagnosis-failure'>%s</td>", format));
	     result.append(String.format("<td class='diagnosis-failure'>%s</td>", testName));
		 result.append(String.format("<td class='diagnosis-failure'>%s</td>", ConverterUtil.formatElapsedTimeSince(started)));
	     result.append("</tr>");

	     // A null reason becomes empty so the contains check below cannot throw.
	     if (failureMessage == null) {
	    	 failureMessage = "";
	     }
	     
	     // Any reason not already containing "<html" is wrapped, for example "Status: 404" becomes
	     // "<html><body>Status: 404</body></html>".
	     if (! failureMessage.contains("<html")) {
	    	 failureMessage = "<html><body>"+failureMessage+"</body></html>";
	     }
	     
	     result.append("<tr>");
	     result.append("<td class='diagnosis-failure-noborder'>&nbsp;</td>");
	     // The doubled percent sign makes String.format emit a literal "100%" in the width
	     // attribute.
	     result.append(String.format("<td  colspan='2' class='diagnosis-failure-noborder'><h4>%s</h4><div width='100%%'>%s</div></td>",
	    		 LocalizedString.getInstance().lookup("label.diagnosis.reason"), failureMessage));
	     result.append("</tr>");

	     result.append("<tr>");
	     result.append("<td class='diagnosis-failure-noborder'>&nbsp;</td>");
	     // Unlike the reason, the procedure text is inserted as given, with no wrapping.
	     result.append(String.format("<td  colspan='2' class='diagnosis-failure-noborder'><h4>%s</h4>%s</td>",
	    		 LocalizedString.getInstance().lookup("label.diagnosis.procedure"), procedure));
	     result.append("</tr>");
	     
	     // Any failure row marks the whole run as failed, which adds the help heading at the end
	     // of the report.
	     this.hasErrors = true;
	     
	     logger.warn(testName+": failed with result; "+failureMessage);
	}
}
