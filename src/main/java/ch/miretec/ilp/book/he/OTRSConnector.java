/*
 * Sends one support ticket to a configured URL as a multipart form and turns the server's reply
 * into an integer status. The constructor stores the URL and credentials, and
 * sendTicketViaHttpClient reads every field from an OTRSTicket, adds its attachments as file
 * parts, finishes the request and keeps the body text in httpResponse for later reading. Return
 * values are 0 for a status other than 200 or 302 or any exception, 1 for the OK marker, 2 for an
 * empty body, 3 for any other body and 4 for a failure marker.
 */
package ch.miretec.ilp.book.he;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.MultipartUtility;

import java.io.File;
import java.net.HttpURLConnection;

import org.apache.commons.lang3.StringUtils;

public class OTRSConnector {

	private static ILogger logger = ILPLogManager.getLogger(OTRSConnector.class);

	/**
	 * Sent unchanged as the "credentials" form field on every call to sendTicketViaHttpClient.
	 */
	private String credentials;

	private String otrsURL;
	
	private String httpResponse;

	public OTRSConnector(String otrsURL, String credentials) {
		this.setOtrsURL(otrsURL);
		this.credentials = credentials;
	}
	
	public int sendTicketViaHttpClient(OTRSTicket ticket) {
		try {
			
			logger.info("Sending ticket to OTRS");
			MultipartUtility multipartUtility = new MultipartUtility(otrsURL, "UTF-8");
			
			multipartUtility.addFormField("credentials", credentials);
			multipartUtility.addFormField("customer_email", ticket.getCustomerEmail());
			multipartUtility.addFormField("customer_user_name", ticket.getCustomerUserName());
			
			multipartUtility.addFormField("ione_agent", ticket.get_ioneAgent());
			multipartUtility.addFormField("owner_id", ticket.getOwnerId());
			multipartUtility.addFormField("queue_id", ticket.getQueueId());
			// The problem type goes out as its numeric code, so a CRASH ticket sends type_id "4".
			multipartUtility.addFormField("type_id", "" + ticket.getProblemType().getCode());
			
			multipartUtility.addFormField("title", ticket.getTitle());
			multipartUtility.addFormField("subject", ticket.getSubject());
			multipartUtility.addFormField("keywords", ticket.getKeywords());
			multipartUtility.addFormField("auto_response", ticket.getAutoResponse());
			multipartUtility.addFormField("priority_id", ticket.getPriority());
			multipartUtility.addFormField("lock_id", ticket.getLockId());
			multipartUtility.addFormField("service_id", ticket.getServiceId());
			multipartUtility.addFormField("state", ticket.getState());
			multipartUtility.addFormField("deviceInfos", ticket.getDeviceInfos());
			multipartUtility.addFormField("description", ticket.getDescription());
			multipartUtility.addFormField("platform", ticket.getPlatform());
			multipartUtility.addFormField("userAgent", ticket.getUserAgent());
	
			// Pre-increment numbers the parts from 1, giving logFile1, logFile2 and so on. A null
			// attachment list throws in the loop, lands in the catch block and returns 0.
			int idx = 0;
			for (File myFile : ticket.getAttachments()) {
				multipartUtility.addFilePart("logFile" + ++idx, myFile);
			}
			
			// ************************************** receive response from server **************************************
			httpResponse = multipartUtility.finish().toString();
			
			// Read only after finish(), once the exchange is complete.
			int returnCode = multipartUtility.getResponseCode();
			// Checked before the status code, so an empty body yields 2 even when the status is an
			// error.
			if (StringUtils.isEmpty(httpResponse)) {
				logger.warn("Received empty otrs ticket send response. ReturnCode: " + returnCode + ", reason: " + httpResponse);
				return 2;
			}
	
			// A 302 counts as success just like a 200.
			if ((returnCode == HttpURLConnection.HTTP_OK || returnCode == HttpURLConnection.HTTP_MOVED_TEMP) == false) {
				logger.warn("Could not send otrs report. ReturnCode: " + returnCode + ", reason: " + httpResponse);
				return 0;
			}
			
			// these strings must match the responses of the OTRS server
			
			if ((httpResponse.contains("Request Password was incorrect") || httpResponse.contains("TICKET STATUS = FAIL"))) {
				logger.error( "Request Password was incorrect");
				return 4;
			}
			// Tested after the failure markers, so a body holding both a failure marker and
			// "TICKET STATUS = OK" yields 4, not 1.
			if (httpResponse.contains("TICKET STATUS = OK")) {
				logger.info("Ticket result ok with: " + httpResponse);
				return 1;
			}else{
				logger.info("Bad Result with: " + httpResponse);
				return 3;
			}
	
		} catch (Exception e) {
			// Any exception, whether from building the form, reading ticket fields or the network,
			// is logged and falls through to return 0.
			logger.error("Could not send request to http Server! Reason: ", e);
		}
		return 0;
	}

	public String getCredentials() {
		return credentials;
	}

	public void setCredentials(String credentials) {
		this.credentials = credentials;
	}

	/**
	 * Holds the body from the most recent send that reached finish(). It is null before the first
	 * send and keeps an older value if a later send fails earlier.
	 */
	public String getHttpResponse() {
		return httpResponse;
	}

	public void setHttpResponse(String httpResponse) {
		this.httpResponse = httpResponse;
	}

	public String getOtrsURL() {
		return otrsURL;
	}

	public void setOtrsURL(String otrsURL) {
		this.otrsURL = otrsURL;
	}
}
