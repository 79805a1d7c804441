/*
 * Wraps a generated REST client for a message server so the rest of the program can send, read and
 * acknowledge messages, and can create, join, discover and list the members of destinations. Each
 * public operation follows the same pattern. It builds a request DTO list, usually one entry,
 * stamped with an identity subject. It draws a fresh correlation id from the base class and calls
 * MsgClient1Api, passing empty strings for the two parameters between the id and the request. It
 * then turns the global and detail result responses into IAGlobalResult or IADetailResult objects.
 * initializeDefaultClient must have run first, because it creates the apiClient and msgClient
 * fields that every call uses. Failures are reported in several ways: most methods throw
 * ILPMessagingException or ILPMessageReadException, joinDestination returns false,
 * getDestinationMembers returns an empty list, and the deprecated async send uses its callback.
 */
package ch.miretec.ilp.book.ia.msg;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.ia.IAAbstractClient;
import ch.miretec.ilp.book.ia.IAAbstractResult;
import ch.miretec.ilp.book.ia.IAAbstractResult.ResultState;
import ch.miretec.ilp.book.ia.IACommunicationHelper;
import ch.miretec.ilp.book.ia.IADetailResult;
import ch.miretec.ilp.book.ia.IAGlobalResult;
import ch.miretec.ilp.book.mo.IAMessage;
import ch.miretec.ilp.book.mo.IAMessage.MessageStatus;
import ch.miretec.ilp.book.mo.IAMessage.PresentationStatus;
import ch.miretec.ilp.book.msg.ApiCallback;
import ch.miretec.ilp.book.msg.ApiClient;
import ch.miretec.ilp.book.msg.ApiException;
import ch.miretec.ilp.book.msg.ILPDeliveryState;
import ch.miretec.ilp.book.msg.ILPDestination;
import ch.miretec.ilp.book.msg.ILPDestination.ILPDestinationJoinPolicy;
import ch.miretec.ilp.book.msg.ILPDestination.ILPDestinationType;
import ch.miretec.ilp.book.msg.ILPMessagePayloadType;
import ch.miretec.ilp.book.msg.ILPMessageReadException;
import ch.miretec.ilp.book.msg.ILPMessagingException;
import ch.miretec.ilp.book.msg.api.MsgClient1Api;
import ch.miretec.ilp.book.msg.auth.ApiKeyAuth;
import ch.miretec.ilp.book.msg.model.DestinationCreateDTO1;
import ch.miretec.ilp.book.msg.model.DestinationCreateDTO1.DestTypeEnum;
import ch.miretec.ilp.book.msg.model.DestinationCreateDTO1.JoinPolicyEnum;
import ch.miretec.ilp.book.msg.model.DestinationCreateDetail1;
import ch.miretec.ilp.book.msg.model.DestinationCreateDetailDTO1;
import ch.miretec.ilp.book.msg.model.DestinationCreateRequest1;
import ch.miretec.ilp.book.msg.model.DestinationCreateResponse1;
import ch.miretec.ilp.book.msg.model.DestinationDiscoverDTO1;
import ch.miretec.ilp.book.msg.model.DestinationDiscoverDTO1DomainAndAlias;
import ch.miretec.ilp.book.msg.model.DestinationDiscoverDTO1OwnerAndName;
import ch.miretec.ilp.book.msg.model.DestinationDiscoverDTO1Uid;
import ch.miretec.ilp.book.msg.model.DestinationDiscoverDetail1;
import ch.miretec.ilp.book.msg.model.DestinationDiscoverDetailDTO1;
import ch.miretec.ilp.book.msg.model.DestinationDiscoverRequest1;
import ch.miretec.ilp.book.msg.model.DestinationDiscoverResponse1;
import ch.miretec.ilp.book.msg.model.DestinationJoinDTO1;
import ch.miretec.ilp.book.msg.model.DestinationJoinRequest1;
import ch.miretec.ilp.book.msg.model.DestinationJoinResponse1;
import ch.miretec.ilp.book.msg.model.DestinationMembersDTO1;
import ch.miretec.ilp.book.msg.model.DestinationMembersDetail1;
import ch.miretec.ilp.book.msg.model.DestinationMembersDetailDTO1Members;
import ch.miretec.ilp.book.msg.model.DestinationMembersRequest1;
import ch.miretec.ilp.book.msg.model.DestinationMembersResponse1;
import ch.miretec.ilp.book.msg.model.DetailResultResponse1;
import ch.miretec.ilp.book.msg.model.GlobalResultResponse1;
import ch.miretec.ilp.book.msg.model.IdentityDTO1;
import ch.miretec.ilp.book.msg.model.MessageAckDTO1;
import ch.miretec.ilp.book.msg.model.MessageAckDetail1;
import ch.miretec.ilp.book.msg.model.MessageAckRequest1;
import ch.miretec.ilp.book.msg.model.MessageAckResponse1;
import ch.miretec.ilp.book.msg.model.MessageCreateDTO1;
import ch.miretec.ilp.book.msg.model.MessageCreateDetail1;
import ch.miretec.ilp.book.msg.model.MessageCreateRequest1;
import ch.miretec.ilp.book.msg.model.MessageCreateResponse1;
import ch.miretec.ilp.book.msg.model.MessageReadDTO1;
import ch.miretec.ilp.book.msg.model.MessageReadDetail1;
import ch.miretec.ilp.book.msg.model.MessageReadDetailDTO1Messages;
import ch.miretec.ilp.book.msg.model.MessageReadRequest1;
import ch.miretec.ilp.book.msg.model.MessageReadResponse1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.joda.time.DateTime;

public class IAMsgClient extends IAAbstractClient {
	
	/**
	 * Receives the outcome of the deprecated async sends. onSuccess gets a global result when the
	 * server reports no global error. onFailure covers three cases: a global error, a transport
	 * failure reported by the ApiCallback, or an ApiException raised while issuing the request.
	 */
	public static interface SendMessageCallback {
		public void onSuccess(IAAbstractResult result);
		public void onFailure(IAAbstractResult result);
	}

	
	private static ILogger logger = ILPLogManager.getLogger(IAMsgClient.class);

	/**
	 * Both client fields stay null until initializeDefaultClient runs. msgClient sends through
	 * apiClient, so it shares its base path, default headers, API key and proxy settings.
	 */
	private ApiClient apiClient;
	private MsgClient1Api msgClient;
	/**
	 * The value goes to setReadTimeout, so it bounds reading the response, not opening the
	 * connection.
	 */
	private static int CONNECT_TIMEOUT_MSG = 10000;
	
	
	@Override
	protected void initializeDefaultClient() {
		
		// Each call builds a fresh ApiClient and replaces any earlier one, so headers, key and
		// proxy are set up again from the current registry and base-class state.
		apiClient = new ApiClient();
		apiClient.setBasePath(ILPBaseRegistry.instance().getMsgServerUrl());
		apiClient.setReadTimeout(CONNECT_TIMEOUT_MSG);
		apiClient.addDefaultHeader("X-App-Version", SystemHelper.programVersion());
		apiClient.addDefaultHeader("X-App-Agent", SystemHelper.userAgent());
		
		// The cast relies on the generated client registering an ApiKeyAuth under this name. The
		// id token is read only here, and nothing else in this class updates the key, so a token
		// change reaches requests only after this method runs again.
		ApiKeyAuth apiKeyAuth = (ApiKeyAuth) apiClient.getAuthentication("AuthorizationHeader");
		apiKeyAuth.setApiKey(this.getIdToken());
		
		msgClient = new MsgClient1Api();
		msgClient.setApiClient(apiClient);
		
		// The proxy is applied after msgClient is wired, on the same HTTP client instance that
		// msgClient sends through.
		initializeProxy(apiClient.getHttpClient());
	}

	/**
	 * Wraps the message in a one-element list, so the result and exceptions are exactly those of
	 * sendMessages.
	 */
	public IAAbstractResult sendMessage(final IAMessage message) throws ILPMessagingException {
		
		List<IAMessage> messages = new ArrayList<>();
		messages.add(message);
		return sendMessages(messages);
	}

	
	/**
	 * Maps every IAMessage to a MessageCreateDTO1 and sends all of them in a single create request
	 * under one correlation id. An ApiException is rethrown as ILPMessagingException carrying the
	 * messages and the correlation id.
	 */
	public IAAbstractResult sendMessages(final List<IAMessage> messages) throws ILPMessagingException {
		
		List<MessageCreateDTO1> messageDtos = new ArrayList<>();
		
		logger.info("Sending messages: " + ArrayUtils.toString(messages));
		
		for (IAMessage m : messages) {
			
			MessageCreateDTO1 messageDto = new MessageCreateDTO1();
			messageDto.setDestinationUid(m.getDestinationUid());
			messageDto.setMaxAttempts(m.getMaxAttempts());
			// getDeliveryPolicy must not be null here, or mapping fails with a
			// NullPointerException before anything is sent.
			messageDto.setDeliveryPolicy(m.getDeliveryPolicy().getDeliveryPolicyEnum());
			messageDto.setTtl(m.getTtl());
			messageDto.setPayloadType(m.getPayloadType());
			messageDto.version(m.getVersion());
			messageDto.setProperties(m.getProperties());
			messageDto.setPayload(m.getPayload());
			
			IdentityDTO1 senderIdentity = new IdentityDTO1();
			// The sender identity is always this client's subject, whatever the message itself
			// holds.
			senderIdentity.setIaSubject(this.getSubject());
			messageDto.setSenderIdentity(senderIdentity);
			
			messageDtos.add(messageDto);
		}
		
		MessageCreateRequest1 request = new MessageCreateRequest1();
		request.setMessageCreateDtos(messageDtos);
		
		String correlationId = generateCorrelationId();
		
		try {

			MessageCreateResponse1 response =
					this.msgClient.sendMessage(correlationId, "", "", request);
			
			// A warning state is not a global error, so with a warning the per-message details are
			// still collected and logged.
			if (!IACommunicationHelper.isGlobalError(response.getGlobalResponse().getResultState())) {
				
				List<IADetailResult> detailResults = new ArrayList<>();
				for (MessageCreateDetail1 d : response.getMessageCreateDetails()) {
					
					IADetailResult detailResult = createDetailResult(d.getDetailResultResponse());
					detailResults.add(detailResult);
					
					logger.info("Sent message using correlationId: " + correlationId + ", result: " + detailResult);
				}
				
				// Details are attached only if the global state is not Ok. For example, a Warning
				// response with two details yields a result holding both, while an Ok response
				// yields one holding none, and those details survive only in the log lines above.
				IAAbstractResult globalResult = createGlobalResponse(response.getGlobalResponse(), detailResults, correlationId);
				return globalResult;
			} 

			// On a global error the server's details are not read, and the result carries only the
			// global fields.
			IAAbstractResult globalResult = createGlobalResponse(response.getGlobalResponse(), null, correlationId);
			return globalResult;

		} catch (ApiException e) {
			throw new ILPMessagingException("Could not send messages to msgAPI: " + ArrayUtils.toString(messages)
				+ ". CorrelationId: " + correlationId, e);
		}
	}

	
	@Deprecated
	public void sendMessage(final IAMessage message, final SendMessageCallback callback) {
		
		List<IAMessage> messages = new ArrayList<>();
		messages.add(message);
		sendMessagesAsync(messages, callback);
	}
	
	
	/**
	 * Builds the same DTOs as sendMessages but sends them without blocking, and never throws.
	 * Every outcome reaches the callback: from the ApiCallback for server responses and transport
	 * errors, or directly on the calling thread when issuing the request raises ApiException.
	 */
	@Deprecated
	public void sendMessagesAsync(final List<IAMessage> messages, final SendMessageCallback callback) {
		
		List<MessageCreateDTO1> messageDtos = new ArrayList<>();
		
		for (IAMessage m : messages) {

			MessageCreateDTO1 messageDto = new MessageCreateDTO1();
			messageDto.setDestinationUid(m.getDestinationUid());
			messageDto.setMaxAttempts(m.getMaxAttempts());
			messageDto.setDeliveryPolicy(m.getDeliveryPolicy().getDeliveryPolicyEnum());
			messageDto.setTtl(m.getTtl());
			messageDto.setPayloadType(m.getPayloadType());
			messageDto.version(m.getVersion());
			messageDto.setProperties(m.getProperties());
			messageDto.setPayload(m.getPayload());
			
			IdentityDTO1 senderIdentity = new IdentityDTO1();
			senderIdentity.setIaSubject(this.getSubject());
			messageDto.setSenderIdentity(senderIdentity);
			
			messageDtos.add(messageDto);
		}
		
		MessageCreateRequest1 request = new MessageCreateRequest1();
		request.setMessageCreateDtos(messageDtos);
		
		// Declared final so the anonymous ApiCallback can capture it and tag results and log lines
		// with the same id.
		final String correlationId = generateCorrelationId();
		
		try {
			
			this.msgClient.sendMessageAsync(correlationId, "", "", request, new ApiCallback<MessageCreateResponse1>() {

				@Override
				public void onSuccess(MessageCreateResponse1 response, int statusCode, Map<String, List<String>> responseHeaders) {

					// Mirrors the synchronous check: warning states count as success and go to
					// onSuccess, and only an error state goes to onFailure without details.
					if (!IACommunicationHelper.isGlobalError(response.getGlobalResponse().getResultState())) {
						
						List<IADetailResult> detailResults = new ArrayList<>();
						for (MessageCreateDetail1 d : response.getMessageCreateDetails()) {
							detailResults.add(createDetailResult(d.getDetailResultResponse()));
						}
						
						IAAbstractResult globalResult = createGlobalResponse(response.getGlobalResponse(), detailResults, correlationId);
						callback.onSuccess(globalResult);
						
					} else {
						callback.onFailure(createGlobalResponse(response.getGlobalResponse(), null, correlationId));
					}
				}

				@Override
				public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
					
					IAGlobalResult result = new IAGlobalResult(correlationId, e);
					logger.error("Could not send Message. CommunicationError with message broker. " + result.toString() + ". CorrelationId: " + correlationId, e);
					callback.onFailure(result);
				}

				// Progress notifications are ignored, because only the final response decides
				// success or failure.
				@Override
				public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
					// Nothing todo
				}

				@Override
				public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
					// Nothing todo
				}
			});

		} catch (ApiException e) {
			
			logger.error("Could not send messages to msgAPI: " + ArrayUtils.toString(messages)
				+ ". CorrelationId: " + correlationId, e);
			callback.onFailure(new IAGlobalResult(correlationId, e));
		}
	}
	
	
	/**
	 * Reads the messages for one destination and selector on behalf of this client's subject, and
	 * flattens every returned detail into one list. A global error or an ApiException becomes
	 * ILPMessageReadException with DELIVERY_STATE_READ_ERROR. A non-Ok detail only drops that
	 * detail's messages. For example, if detail A is Ok with 3 messages and detail B is an error
	 * with 2, the method returns 3 messages and logs 2 errors.
	 */
	public List<IAMessage> readMessages(final IAMessageRead read) throws ILPMessageReadException {
		
		List<MessageReadDTO1> messageReadDtos = new ArrayList<>();
		
		MessageReadDTO1 messageReadDto = new MessageReadDTO1();
		messageReadDto.setDestinationUid(read.getDestinationUid());
		
		IdentityDTO1 receiverIdentity = new IdentityDTO1();
		receiverIdentity.setIaSubject(this.getSubject());
		messageReadDto.setReceiverIdentity(receiverIdentity);
		
		messageReadDto.setSelector(read.getSelector());
		
		messageReadDtos.add(messageReadDto);
		
		MessageReadRequest1 request = new MessageReadRequest1();
		request.setMessageReadDtos(messageReadDtos);
		
		String correlationId = generateCorrelationId();

		try {
		
			MessageReadResponse1 response =
					this.msgClient.getMessages(correlationId, "", "", request);
			
			if (IACommunicationHelper.isGlobalError(response.getGlobalResponse().getResultState())) {
				
				throw new ILPMessageReadException("Global response from messageReadRequest returned an error. " + response.getGlobalResponse(),
						ILPDeliveryState.DELIVERY_STATE_READ_ERROR);
				
			} else {
				
				List<IAMessage> messages = new ArrayList<>();
				for (MessageReadDetail1 d : response.getMessageReadDetails()) {
					
					for (MessageReadDetailDTO1Messages msg : d.getMessageReadDetailDto().getMessages()) {
						
						// The detail result is rebuilt and checked once per message, so it gives
						// the same answer for every message of that detail. A detail with no
						// messages is never checked at all.
						IADetailResult detailResult = createDetailResult(d.getDetailResultResponse());
						if (detailResult.getResultState() != ResultState.ResultStateOk) {
							
							logger.error("Detail response from readMessage returned an error. " + detailResult);
							continue;
						}
						
						IAMessage message = new IAMessage();
						message.setMessageUid(msg.getUid());
						// The destination uid is copied from the read request, not taken from the
						// response.
						message.setDestinationUid(read.getDestinationUid());
						
						// Unknown payload names are also accepted here: anything that getByName
						// reports as PAYLOAD_TYPE_UNDEFINED ends up stored as XML.
						ILPMessagePayloadType payloadType = ILPMessagePayloadType.getByName(msg.getPayloadType());
						if (payloadType == ILPMessagePayloadType.PAYLOAD_TYPE_UNDEFINED) {
							// An undefined payload type is treated as XML
							payloadType = ILPMessagePayloadType.PAYLOAD_TYPE_XML;
						}
						
						message.setPayloadType(payloadType.name());
						message.setVersion(msg.getVersion());
						try {
							// Because generics are erased, the cast checks only that the object is
							// a Map. Entry types are not checked, so a non-String value would
							// surface later, wherever it is read as a String.
							@SuppressWarnings({ "unchecked", "rawtypes" })
							Map<String, String> properties = (Map) msg.getProperties();
							message.setProperties(properties);
						} catch (ClassCastException e) {
							logger.warn("Could not cast received properties to Map<String, String>", e);
							message.setProperties(new HashMap<String, String>());
						}
						message.setPayload(msg.getPayload());
						// Each received message starts as inbound-waiting and unread, is stamped
						// with the local receive time, and is bound to the observer hash from the
						// read request.
						message.setMessageStatus(MessageStatus.MESSAGE_STATUS_INBOUND_WAITING);
						message.setReceivedAt(DateTime.now());
						message.setObserver(read.getObserverHashCode());
						message.setPresentationStatus(PresentationStatus.PRESENTATION_STATUS_UNREAD);

						messages.add(message);
					}
				}
				
				return messages;
				
			} 
		} catch (ApiException e) {
			
			// The request's string form goes into the message so the failed read can be traced
			// together with its correlation id.
			String errMessage = "Could not read messages from msgAPI: " + request +
					". correlationId: " + correlationId;
			throw new ILPMessageReadException(errMessage, e, ILPDeliveryState.DELIVERY_STATE_READ_ERROR);
		}

	}

	
	/**
	 * Acknowledges one message as this client's subject and returns normally only when the server
	 * confirms it. It throws ILPMessagingException for a null argument, a global error, an empty
	 * detail list, a non-Ok first detail, or an ApiException.
	 */
	public void ackMessage(final IAMessageAck ack) throws ILPMessagingException {
		
		if (ack == null) {
			
			String message = "Could not acknowledge the message. IAMessageAck is null: " + ack;
			throw new ILPMessagingException(message);
		}

		logger.info("Acknowledge message: " + ack);

		List<MessageAckDTO1> messageAckDtos = new ArrayList<>();
		
		MessageAckDTO1 messageAckDto = new MessageAckDTO1();
		messageAckDto.setMessageUid(ack.getMessageUid());
		messageAckDto.setDeliveryState(ack.getDeliveryState());
		messageAckDto.setDeliveryReason(ack.getDeliveryReason());
		messageAckDto.setConsumedAt(ack.getConsumedAt());
		
		IdentityDTO1 receiverIdentity = new IdentityDTO1();
		receiverIdentity.setIaSubject(this.getSubject());
		messageAckDto.setReceiverIdentity(receiverIdentity);
		
		messageAckDtos.add(messageAckDto);

		MessageAckRequest1 request = new MessageAckRequest1();
		request.setMessageAckDtos(messageAckDtos);

		String correlationId = generateCorrelationId();
		
		try {

			MessageAckResponse1 response =
					this.msgClient.ackMessage(correlationId, "", "", request);
			
			if (IACommunicationHelper.isGlobalError(response.getGlobalResponse().getResultState())) {
				
				String message = "Global response from messageAckRequest returned an error. " + response.getGlobalResponse();
				throw new ILPMessagingException(message);
			} else {
				
				if (response.getMessageAckDetails().isEmpty()) {
					
					String message = "Could not acknowledge the message: " + ack + ". result: " + response;
					throw new ILPMessagingException(message);
				}

				// The loop returns after its first iteration, so only the first detail is checked.
				// That detail matches the single ack DTO in the request.
				for (MessageAckDetail1 d : response.getMessageAckDetails()) {
					
					IADetailResult detailResult = createDetailResult(d.getDetailResultResponse());
					if (detailResult.getResultState() != ResultState.ResultStateOk) {
						
						String message = "Detail response from ackMessage returned an error. " + detailResult;
						throw new ILPMessagingException(message);
					}
					
					return;
				}
				
				return;
			}

		} catch (ApiException e) {
			
			String message = "Could not acknowledge message: " + request + ". correlationId: " + correlationId;
			throw new ILPMessagingException(message, e);
		}
	}

	
	/**
	 * Creates a destination owned by this client's subject. On success it writes the
	 * server-assigned uid, domain and alias back into the passed object and returns that same
	 * instance. The join policy and type must be non-null, and their iaValue strings must be
	 * accepted by the generated enums' fromValue.
	 */
	public ILPDestination createDestination(final ILPDestination destination) throws ILPMessagingException {
		
		List<DestinationCreateDTO1> destinationCreateDtos = new ArrayList<>();
		
		logger.info("Creating destination: " + destination);

		DestinationCreateDTO1 destinationCreateDto = new DestinationCreateDTO1();
		destinationCreateDto.setJoinPolicy(JoinPolicyEnum.fromValue(destination.getJoinPolicy().getIaValue()));
		destinationCreateDto.setDestType(DestTypeEnum.fromValue(destination.getType().getIaValue()));
		destinationCreateDto.setTitle(destination.getTitle());
		destinationCreateDto.setName(destination.getName());
		destinationCreateDto.setAlias(destination.getAlias());
		destinationCreateDto.setDomain(destination.getDomain());
		destinationCreateDto.setReceiveInterval(destination.getReceiveInterval());
		destinationCreateDto.setSendInterval(destination.getSendInterval());
		
		IdentityDTO1 ownerIdentity = new IdentityDTO1();
		ownerIdentity.setIaSubject(this.getSubject());
		destinationCreateDto.setOwnerIdentity(ownerIdentity);
		
		destinationCreateDtos.add(destinationCreateDto);
		
		DestinationCreateRequest1 request = new DestinationCreateRequest1();
		request.setDestinationCreateDtos(destinationCreateDtos);

		String correlationId = generateCorrelationId();
		
		try {

			DestinationCreateResponse1 response =
					this.msgClient.createDestination(correlationId, "", "", request);
			
			if (IACommunicationHelper.isGlobalError(response.getGlobalResponse().getResultState())) {
				
				String message = "Global response from destinationCreateRequest returned an error. " + response.getGlobalResponse();
				throw new ILPMessagingException(message);
			} else {
				
				// An empty detail list is treated as failure, because without a detail there is no
				// uid to write back.
				if (response.getDestinationCreateDetails().isEmpty()) {
					
					String message = "Could not create the destination: " + destination + ". result: " + response;
					throw new ILPMessagingException(message);
				}

				// Only the first detail is used. It matches the single create DTO, and the method
				// returns or throws inside the first iteration.
				for (DestinationCreateDetail1 d : response.getDestinationCreateDetails()) {
					
					IADetailResult detailResult = createDetailResult(d.getDetailResultResponse());
					if (detailResult.getResultState() != ResultState.ResultStateOk) {
						
						String message = "Detail response from readMessage returned an error. " + detailResult;
						throw new ILPMessagingException(message);
					}
					
					DestinationCreateDetailDTO1 detailDto = d.getDestinationCreateDetailDto();
					
					destination.setUid(detailDto.getDestinationUid());
					destination.setDomain(detailDto.getDomain());
					destination.setAlias(detailDto.getAlias());
					return destination;
				}
				
				return destination;
			}

		} catch (ApiException e) {
			
			String message = "Could not create the destination: " + destination + ". correlationId: " + correlationId;
			throw new ILPMessagingException(message, e);
		}		
	}	
	
	
	/**
	 * Joins a destination as this client's subject with the given permission. It returns true only
	 * if the call succeeds and the global state is neither error nor warning. Detail results are
	 * not inspected, and every failure is logged rather than thrown.
	 */
	public boolean joinDestination(final IADestinationJoin join) {
		
		List<DestinationJoinDTO1> destinationJoinDtos = new ArrayList<>();
		
		DestinationJoinDTO1 destinationJoinDto = new DestinationJoinDTO1();
		destinationJoinDto.setDestinationUid(join.getDestinationUid());
		destinationJoinDto.setPermissions(join.getPermission());
		
		IdentityDTO1 memberIdentity = new IdentityDTO1();
		memberIdentity.setIaSubject(this.getSubject());
		destinationJoinDto.setMemberIdentity(memberIdentity);
		
		destinationJoinDtos.add(destinationJoinDto);

		
		DestinationJoinRequest1 request = new DestinationJoinRequest1();
		request.setDestinationJoinDtos(destinationJoinDtos);

		try {
			
			// The correlation id is not included in the failure log below, so a failed join is
			// traced only by the request contents.
			String correlationId = generateCorrelationId();
			
			DestinationJoinResponse1 response =
					this.msgClient.joinDestination(correlationId, "", "", request);

			if (IACommunicationHelper.isGlobalError(response.getGlobalResponse().getResultState())) {
				logger.error("Global Result from destinationJoin returned an error: " + response.getGlobalResponse());
				return false;
			}
			if (IACommunicationHelper.isGlobalWarning(response.getGlobalResponse().getResultState())) {
				logger.error("Global Result from destinationJoin returned a warning: " + response.getGlobalResponse());
				return false;
			}

		} catch (ApiException e) {
			logger.error("Could not join the destination: " + request.toString(), e);
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Looks up a destination by the first identifying set it has: alias and domain, then owner and
	 * name, then uid. With none of these it throws before any request is made. For example, a
	 * destination holding both a uid and alias plus domain is looked up by alias and domain. The
	 * passed object is filled in place and returned.
	 */
	public ILPDestination destinationDiscover(final ILPDestination destination) throws ILPMessagingException {
		
		logger.info("Discover destination: " + destination);
		
		List<DestinationDiscoverDTO1> destinationDiscoverDtos = new ArrayList<>();
		
		DestinationDiscoverDTO1 destinationDiscoverDto = new DestinationDiscoverDTO1();

		if (destination.hasAliasAndDomain()) {
			
			DestinationDiscoverDTO1DomainAndAlias domainAndAlias = new DestinationDiscoverDTO1DomainAndAlias();
			domainAndAlias.setDestinationAlias(destination.getAlias());
			domainAndAlias.setDestinationDomain(destination.getDomain());
			destinationDiscoverDto.setDomainAndAlias(domainAndAlias);
		} else if (destination.hasOwnerAndName()) {

			DestinationDiscoverDTO1OwnerAndName ownerAndName = new DestinationDiscoverDTO1OwnerAndName();
			IdentityDTO1 ownerIdentity = new IdentityDTO1();
			ownerIdentity.setIaSubject(destination.getOwner());
			ownerAndName.setOwnerIdentity(ownerIdentity);
			ownerAndName.setDestinationName(destination.getName());
			destinationDiscoverDto.setOwnerAndName(ownerAndName);
		} else if (destination.hasUid()) {

			DestinationDiscoverDTO1Uid uid = new DestinationDiscoverDTO1Uid();
			uid.setDestinationUid(destination.getUid());
			destinationDiscoverDto.setUid(uid);
		} else {
			
			String message = "Could not discover the destination. ILPDestination has to contain either uid or domain " +
					"and alias. ILPDestination: " + destination;
			throw new ILPMessagingException(message);
		}

		destinationDiscoverDtos.add(destinationDiscoverDto);
		
		DestinationDiscoverRequest1 request = new DestinationDiscoverRequest1();
		request.setDestinationDiscoverDtos(destinationDiscoverDtos);

		String correlationId = generateCorrelationId();
		
		try {
		
			DestinationDiscoverResponse1 response =
					this.msgClient.discoverDestination(correlationId, "", "", request);
			
			if (IACommunicationHelper.isGlobalError(response.getGlobalResponse().getResultState())) {
				
				String message = "Global response from destinationDiscoverRequest returned an error. " + response.getGlobalResponse();
				throw new ILPMessagingException(message);
				
			} else {
				
				// Each detail overwrites the destination's fields, so with several details the
				// last one wins. Fields the server leaves empty overwrite existing values with
				// null, except type and join policy, which are guarded below.
				for (DestinationDiscoverDetail1 d : response.getDestinationDiscoverDetails()) {
					
					IADetailResult detailResult = createDetailResult(d.getDetailResultResponse());
					// The available data is filled in whatever the detail result state is
					
					DestinationDiscoverDetailDTO1 detailDto = d.getDestinationDiscoverDetailDto();

					destination.setUid(detailDto.getUid());
					destination.setAlias(detailDto.getAlias());
					destination.setDomain(detailDto.getDomain());
					destination.setName(detailDto.getDestName());
					destination.setTitle(detailDto.getTitle());
					destination.setOwner(detailDto.getOwnerIaSubject());
					if (detailDto.getDestType() != null) {
						destination.setType(ILPDestinationType.getByIaValue(detailDto.getDestType().getValue()));
					}
					if (detailDto.getJoinPolicy() != null) {
						destination.setJoinPolicy(ILPDestinationJoinPolicy.getByIaValue(detailDto.getJoinPolicy().getValue()));
					}					
					destination.setReceiveInterval(detailDto.getReceiveInterval());
					destination.setSendInterval(detailDto.getSendInterval());
					destination.setIsDiscovered(detailDto.isDiscovered());
					
					// Warning and error details are only logged. The caller still receives the
					// destination, filled with whatever data the server returned.
					if (detailResult.getResultState() == ResultState.ResultStateWarning
							|| detailResult.getResultState() == ResultState.ResultStateError) {

						String message = "Detail response from destinationDiscoverRequest returned an error/warning. "
								+ detailResult;
						logger.error(message);
					}
				}
			} 
			
			return destination;

		} catch (Exception e) {
			
			String message = "Could not discover the destination: " + destination + ". CorrelationId: " + correlationId;
			throw new ILPMessagingException(message, e);
		}
	}

	
	/**
	 * Lists the members of a destination, using the owner subject from the argument rather than
	 * this client's subject. The global result state is not checked. Members of all details are
	 * flattened into one list.
	 */
	public List<IADestinationMembersResult> getDestinationMembers(final IADestinationMembers members) {

		List<DestinationMembersDTO1> destinationMembersDtos = new ArrayList<>();

		DestinationMembersDTO1 destinationMembersDto = new DestinationMembersDTO1();
		destinationMembersDto.setDestinationUid(members.getDestinationUid());

		IdentityDTO1 ownerIdentity = new IdentityDTO1();
		ownerIdentity.setIaSubject(members.getOwnerSubject());
		destinationMembersDto.setOwnerIdentity(ownerIdentity);

		destinationMembersDtos.add(destinationMembersDto);

		DestinationMembersRequest1 request = new DestinationMembersRequest1();
		request.setDestinationMembersDtos(destinationMembersDtos);

		List<IADestinationMembersResult> result = new ArrayList<>();

		try {
			
			String correlationId = generateCorrelationId();
			
			DestinationMembersResponse1 response =
					this.msgClient.getDestinationMembers(correlationId, "", "", request);

			for (DestinationMembersDetail1 d : response.getDestinationMembersDetails()) {
				
				for (DestinationMembersDetailDTO1Members m : d.getDestinationMembersDetailDto().getMembers()) {
					
					result.add(new IADestinationMembersResult(m.getIaSubject(), m.getPermissions(), m.getState()));
				}
			}

		} catch (ApiException e) {
			
			logger.error("Could not get destination members: " + request.toString(), e);
			return result;
		}

		return result;
	}
	
	
	/**
	 * Converts the server's global result into an IAGlobalResult. Detail results are attached only
	 * when the state is not Ok and a list was given. For example, (Error, null) gives a result
	 * without details, and (Ok, two details) also gives one without details.
	 */
	private IAAbstractResult createGlobalResponse(final GlobalResultResponse1 globalResponse,
			final List<IADetailResult> detailResults, final String correlationId) {

		ResultState resultState = ResultState.get(globalResponse.getResultState());
		IAGlobalResult globalResult = new IAGlobalResult(correlationId,
				resultState, 
				globalResponse.getResultCode(),
				globalResponse.getLocalizableCode(),
				globalResponse.getResultMessage(),
				globalResponse.getResultAttributes());
			
			if (resultState == ResultState.ResultStateOk) {
				return globalResult;
			} else {
				if (detailResults != null)
					globalResult.addAllDetailResult(detailResults);
				return globalResult;
			}
	}

	
	/**
	 * Copies the five detail fields one to one. The raw result state value is passed on to
	 * IADetailResult, which is left to interpret it.
	 */
	private IADetailResult createDetailResult(final DetailResultResponse1 detailResultResponse) {
		
		IADetailResult detailResult = new IADetailResult(detailResultResponse.getResultState(),
				detailResultResponse.getResultCode(),
				detailResultResponse.getLocalizableCode(),
				detailResultResponse.getResultMessage(),
				detailResultResponse.getResultAttributes());
		
		return detailResult;
	}
}
