/*
 * Registers a person for a newsletter over HTTP in one of two ways and reports success as a
 * boolean. The first fills placeholders in a configured URL template with percent-encoded values
 * and sends a GET; the second posts a JSON body with Basic authorization. Both use NSURLConnection
 * with holder objects that receive the response and error, and count only status 200 as success.
 * Every failure, including thrown exceptions, is logged and ends in false.
 */
package ch.miretec.ilp.base.he;

import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.NSError;
import ch.miretec.ilp.base.fo.NSErrorHolder;
import ch.miretec.ilp.base.fo.NSHTTPURLResponse;
import ch.miretec.ilp.base.fo.NSMutableData;
import ch.miretec.ilp.base.fo.NSURLConnection;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.NSURLResponseHolder;

import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.ionesoft.JSONObject;

public class ILPExternalCommunicationHelper {

	private static ILogger logger = ILPLogManager.getLogger(ILPExternalCommunicationHelper.class);
	
    /**
     * The URL template may contain ${gender}, ${firstname}, ${lastname}, ${email}, ${language},
     * ${subscribe}, ${organisation} and ${function}; each occurrence is replaced, and placeholders
     * that are absent are ignored.
     */
    public boolean registerGoogleDocsNewsletter(String registerGoogleDocsNewsletterURLString, String email, String firstName, String lastName, String gender, boolean subscribe, String organisation, String jobFunction) {

    	try {
	        // A blank template ends the call with false before any request is made.
	        if (StringHelper.isBlank(registerGoogleDocsNewsletterURLString)) {
	            logger.error("No url defined to register for newsletter: kApplicationConfigNewsletterRegisterGoogleUrl");
	            return false;
	        }
	    	
	   
	        String encodedFirstName = StringHelper.encodeToPercentEscapeString(firstName);
	        String encodedLastName = StringHelper.encodeToPercentEscapeString(lastName);
	        String encodedEmail = StringHelper.encodeToPercentEscapeString(email);
	        String encodedLanguage = StringHelper.encodeToPercentEscapeString(ILPBaseSettingsHelper.instance().languageLocalized());
	        // The subscribe flag is sent as the literal "Ja" or "Nein".
	        String subscribeString = subscribe ? "Ja" : "Nein";
	        String encodedOrganisation = StringHelper.encodeToPercentEscapeString(organisation);
	        String encodedFunction = StringHelper.encodeToPercentEscapeString(jobFunction);
	
	        // replace the variables in the URL
	        if (gender != null) {
	        	// "1" maps to "Herr" and any other non-null value to "Frau"; null leaves the
	        	// placeholder empty.
	        	String genderString = gender.equals("1") ? "Herr" : "Frau"; 
	        	registerGoogleDocsNewsletterURLString = registerGoogleDocsNewsletterURLString.replace("${gender}", genderString);
	        } else {
	        	registerGoogleDocsNewsletterURLString = registerGoogleDocsNewsletterURLString.replace("${gender}", "");
	        }
	        // A null encoded name or email becomes an empty value, so the placeholder disappears
	        // from the URL.
	        registerGoogleDocsNewsletterURLString = registerGoogleDocsNewsletterURLString.replace("${firstname}", encodedFirstName != null ? encodedFirstName : "");
	        registerGoogleDocsNewsletterURLString = registerGoogleDocsNewsletterURLString.replace("${lastname}", encodedLastName != null ? encodedLastName : "");
	        registerGoogleDocsNewsletterURLString = registerGoogleDocsNewsletterURLString.replace("${email}", encodedEmail != null ? encodedEmail : "");
	        // The language comes from the base settings, not from the caller.
	        registerGoogleDocsNewsletterURLString = registerGoogleDocsNewsletterURLString.replace("${language}", encodedLanguage);
	        registerGoogleDocsNewsletterURLString = registerGoogleDocsNewsletterURLString.replace("${subscribe}", subscribeString);
	        registerGoogleDocsNewsletterURLString = registerGoogleDocsNewsletterURLString.replace("${organisation}", encodedOrganisation);
	        registerGoogleDocsNewsletterURLString = registerGoogleDocsNewsletterURLString.replace("${function}", encodedFunction);
	   
	        // Logs the percent-encoded values, so names with spaces appear with escapes in the
	        // log.
	        logger.info(String.format(Locale.ENGLISH, "Registering user to newsletter: %s with firstname: %s, lastname: %s", encodedEmail, encodedFirstName, encodedLastName));
			
	        // A malformed result throws here and reaches the catch below, which returns false.
	        java.net.URL registerGoogleDocsNewsletterURL = new java.net.URL(registerGoogleDocsNewsletterURLString);
	        NSURLRequest urlRequest = NSURLRequest.requestWithURL(registerGoogleDocsNewsletterURL);
			
	        NSURLResponseHolder responseHolder = new NSURLResponseHolder();
	        NSErrorHolder errorHolder = new NSErrorHolder();
			
	        // A GET request; the outcome arrives only through the two holders.
	        NSURLConnection.invokeGet(urlRequest, responseHolder, errorHolder);
	        NSHTTPURLResponse urlResponse = responseHolder.getUrlResponse();
	        NSError error = errorHolder.error;
			
            
            // A transport error takes precedence; the status code is read only when no error was
            // reported.
            if (error != null) {
            	logger.error(String.format(Locale.ENGLISH, "Could not registerNewsletter with email: %s. NSURLConnection error: %s", encodedEmail, error.localizedDescription()));
            } else {
            	if (urlResponse.getStatusCode() == 200) {
            		logger.info(String.format(Locale.ENGLISH, "Registered user: %s for newsletter with subscribe=%s", encodedEmail, subscribeString));
            		return true;
            	} else {
            		logger.warn(String.format(Locale.ENGLISH, "Could not register user: %s for newsletter. Subscribe=%s. Status: %d", encodedEmail, subscribeString, urlResponse.statusCode()));
            	}
            }			
		} catch (Exception ex) {
			// Any exception, including one thrown while building the URL, is logged and the method
			// returns false.
			ch.miretec.ilp.base.he.Helper.logActionText_withException("Could not registerNewsLetter: ", ex);
		}
		
		return false;
	}
	
	/**
	 * Registers user <code>email</code> to the newsletter of MailChimp.
	 * 
	 * @param email The user's email address
	 * @param firstName The user's first name
	 * @param lastName The user's last name
	 * 
	 * @return <code>true</code> if the registration was successful, <code>false</code> otherwise
	 */
	public boolean registerMailChimpNewsletter_apiKey_email_firstname_lastname(String urlString, String apiKey, String email, String firstName, String lastName) {
		// Posts a subscription to the given URL with Basic authorization built from the fixed user
		// "ilp" and the API key.
		try {
			if (StringHelper.isBlank(urlString)) {
				logger.error("No url defined to register for newsletter: kApplicationConfigNewsletterRegisterGoogleUrl");
				return false;
			}

			////////////////
			//  CREATE URL OBJECT
			////////////////
	
	    	URL url = new URL(urlString);

	        NSURLRequest urlRequest = NSURLRequest.requestWithURL(url);
	        // The header value is "Basic " followed by the Base64 of "ilp:" plus the API key,
	        // encoded as US-ASCII.
	        String authStringEnc = String.format("Basic %s", Base64Util.encodeBase64(String.format("%s:%s", "ilp", apiKey), Charset.forName("US-ASCII")));
	        
	        // The value comes first and the header name second in this call.
	        urlRequest.setValue_forHTTPHeaderField(authStringEnc, "Authorization");
	        
			
			////////////////
			//  PREPARE BODY DATA
			////////////////
			
			String body = null;
			
			// The body is {"email_address": email, "status": "subscribed", "merge_fields":
			// {"FNAME": firstName, "LNAME": lastName}}.
			JSONObject bodyJson = new JSONObject();
			bodyJson.put("email_address", email);
			bodyJson.put("status", "subscribed");
			
			Map<String, Object> mergeFields = new HashMap<String, Object>();
			mergeFields.put("FNAME", firstName);
			mergeFields.put("LNAME", lastName);
			
			bodyJson.put("merge_fields", mergeFields);
			body = bodyJson.toString();
			
			////////////////
			//  PREPARE REQUEST
			////////////////
	        urlRequest.setUrl(urlRequest.getUrl());
	        urlRequest.setHTTPMethod("POST");
	        NSMutableData theBody = new NSMutableData(body);
	        // Content-Length is taken from the byte count of the prepared body data, not from the
	        // string length.
	        urlRequest.setValue_forHTTPHeaderField(String.format("%d", theBody.byteCount()), "Content-Length");
	        urlRequest.setValue_forHTTPHeaderField("application/json", "Content-Type");
	        
	        urlRequest.setHTTPBody(theBody);

			////////////////
			//  INVOKE REQUEST
			////////////////
	        
	        NSURLResponseHolder urlResponseHolder = new NSURLResponseHolder();
	        NSErrorHolder errorHolder = new NSErrorHolder();
	        
			logger.info(String.format(Locale.ENGLISH, "Registering user to newsletter on MailChimp: %s with firstname: %s, lastname: %s", email, firstName, lastName));
			
	        // A synchronous call; it returns only after the response or the error has been put
	        // into the holders.
	        NSURLConnection.sendSynchronousRequest(urlRequest, urlResponseHolder, errorHolder, true);
	        
	        NSError error = errorHolder.error;
	        
	        NSHTTPURLResponse urlResponse = urlResponseHolder.getUrlResponse();
	        
	        
			////////////////
			//  PROCESS RESULT
			////////////////

	        
			if (error != null) {
				logger.error(String.format(Locale.ENGLISH, "Could not registerNewsletter with email: %s. NSURLConnection error: %s", email, error.localizedDescription()));
			} else { 
				// Only status 200 is treated as success; any other code is logged as a warning.
				if (urlResponse.statusCode() == 200) {
					logger.info(String.format(Locale.ENGLISH, "Registered user: %s for newsletter", email));
					return true;
				} else {
					logger.warn(String.format(Locale.ENGLISH, "Could not register user: %s for newsletter. Status: %d", email, urlResponse.statusCode()));
				}
			}
		
		} catch (Exception ex) {
			// Exceptions are logged and turned into a false result, just like failed responses.
			ch.miretec.ilp.base.he.Helper.logActionText_withException("Could not registerNewsLetter: ", ex);
		}
		
		return false;
	}	
}
