/*
 * Connects a wizard to a remote question-and-action service over HTTP. It builds the generated API
 * client, starts a session, submits answers and ends the session. Starting a session stores the
 * server's JSESSIONID cookie as a default Cookie header on the shared client, so calls made after
 * it reuse that server session. Every start or submit response is turned into wizard question or
 * action objects, and the first one is passed to the handler; a global error sends the handler's
 * delegate to a fallback page instead. Each call makes a fresh correlation id, which appears in
 * its log or exception message.
 */
package ch.miretec.ilp.book.ia.wizard;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.dit.ApiClient;
import ch.miretec.ilp.book.dit.ApiResponse;
import ch.miretec.ilp.book.dit.api.DitPrivate1Api;
import ch.miretec.ilp.book.dit.auth.ApiKeyAuth;
import ch.miretec.ilp.book.dit.model.ActionDetailDTO1;
import ch.miretec.ilp.book.dit.model.AnswerDTO1;
import ch.miretec.ilp.book.dit.model.AnswerDetailDTO1;
import ch.miretec.ilp.book.dit.model.AnswerSubmitRequest1;
import ch.miretec.ilp.book.dit.model.AnswerSubmitResponse1;
import ch.miretec.ilp.book.dit.model.QuestionDetailDTO1;
import ch.miretec.ilp.book.dit.model.QuestionOptionDetailDTO1;
import ch.miretec.ilp.book.dit.model.ResponseDetail1;
import ch.miretec.ilp.book.dit.model.ResponseDetailDTO1;
import ch.miretec.ilp.book.dit.model.SessionStartRequest1;
import ch.miretec.ilp.book.ia.IAAbstractClient;
import ch.miretec.ilp.book.ia.IACommunicationHelper;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardAction;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardHandler;
import ch.miretec.ilp.book.wizard.ILPWizardActionFactory;
import ch.miretec.ilp.book.wizard.ILPWizardAnswer;
import ch.miretec.ilp.book.wizard.ILPWizardQuestion;
import ch.miretec.ilp.book.wizard.ILPWizardQuestionOption;
import ch.miretec.ilp.book.wizard.WizardApiException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.SystemUtils;

public class IAWizardClient extends IAAbstractClient {

	private static final int CONNECT_TIMEOUT_DIT = 5000;
	private static final String REQUEST_HEADER_COOKIE = "Cookie";
	/**
	 * Looked up case-insensitively among the response headers, so "set-cookie" matches as well.
	 */
	private static final String RESPONSE_HEADER_COOKIE = "Set-Cookie";
	private static final String SESSION_ID_FIELD = "JSESSIONID";

	private static ILogger logger = ILPLogManager.getLogger(IAWizardClient.class);

	/**
	 * Holds the base path, default headers and authentication; the session cookie added later also
	 * lands here, so every later request through ditClient carries it.
	 */
	private ApiClient apiClient;

	private DitPrivate1Api ditClient;

	@Override
	protected void initializeDefaultClient() {
		// The client is only built here, so this must run before startSession, submitAnswer or
		// endSession can use ditClient.
		apiClient = new ApiClient();
		apiClient.setBasePath(ILPBaseRegistry.instance().getDitServerUrl());
		apiClient.setReadTimeout(5000);
		apiClient.addDefaultHeader("X-App-Version", SystemHelper.programVersion());
		apiClient.addDefaultHeader("X-App-Agent", SystemHelper.userAgent());
		((ApiKeyAuth) apiClient.getAuthentication("AuthorizationHeader")).setApiKey(getIdToken());
		ditClient = new DitPrivate1Api();
		ditClient.setApiClient(apiClient);
		// The proxy setup is applied to the same HTTP client that ditClient sends through.
		initializeProxy(apiClient.getHttpClient());
	}

	/**
	 * The request carries the app language, the handler's procedure and version, the OS and the
	 * bundled program version; any failure, including one raised while handling the reply, is
	 * rethrown as WizardApiException with the correlation id.
	 */
	public void startSession(ILPAbstractWizardHandler wizardHandler) throws WizardApiException {
		logger.info("Start wizard Session");
		SessionStartRequest1 sessionStartRequest = new SessionStartRequest1();
		sessionStartRequest.setDtoId(IACommunicationHelper.generateDtoId());
		sessionStartRequest.setLanguage(getCurrentAppLanguage());
		sessionStartRequest.setProcedure(wizardHandler.getProcedure());
		sessionStartRequest.setProcedureVersion(wizardHandler.getProcedureVersion());
		sessionStartRequest.setOperatingSystem(getOperatingSystemEnum());
		sessionStartRequest.setApplicationVersion(ILPBaseRegistry.instance().getProgramVersionInBundle());
		String correlationId = generateCorrelationId();
		try {
			ApiResponse<AnswerSubmitResponse1> response = ditClient.sessionStartWithHttpInfo(sessionStartRequest, correlationId, "", "");

			// The cookie is stored before the reply is handled, so any request made after this
			// point already joins the session.
			setSessionIdAsDefaultHeaderField(response.getHeaders());
			handleQuestionActionResponse(response.getData(), wizardHandler, correlationId);
		}
		catch (Exception e) {
			throw new WizardApiException("Could not start session with correlationId: " + correlationId, e);
		}
	}

	/**
	 * Example: "JSESSIONID=abc123; Path=/; HttpOnly" gives start 0 and end 17, so the Cookie
	 * header becomes "JSESSIONID=abc123". Only the first header containing the name is used.
	 * Without a Set-Cookie header, any earlier cookie stays unchanged.
	 */
	private void setSessionIdAsDefaultHeaderField(Map<String, List<String>> headers) {
		// The copy into a case-insensitive map lets the lookup ignore how the server capitalised
		// the header name.
		TreeMap<String, List<String>> definitionMap = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
		definitionMap.putAll(headers);
		List<String> sessionHeaderList = definitionMap.get(RESPONSE_HEADER_COOKIE);
		if (sessionHeaderList == null) {
			return;
		}
		for (String sessionHeader : sessionHeaderList) {
			if (sessionHeader.contains(SESSION_ID_FIELD)) {
				int sessionIdStart = sessionHeader.indexOf(SESSION_ID_FIELD);
				int sessionIdEnd = sessionHeader.indexOf(";", sessionIdStart);
				// a cookie without attributes has no terminating ';'
				if (sessionIdEnd < 0) {
					sessionIdEnd = sessionHeader.length();
				}
				String sessionId = sessionHeader.substring(sessionIdStart, sessionIdEnd);
				logger.info("sessionId: " + sessionId);
				ditClient.getApiClient().addDefaultHeader(REQUEST_HEADER_COOKIE, sessionId);
				break;
			}
		}
	}
	
	/**
	 * Reports failure by returning false and logging it instead of throwing. The stored Cookie
	 * header is left on the client either way.
	 */
	public boolean endSession() {
		String correlationId = generateCorrelationId();
		try {
			ditClient.sessionEnd(correlationId, "", "");		
		} catch (Exception e) {
			logger.error("Could not end DIT session with corrlationId: " + correlationId, e);
			return false;
		}
		return true;
	}
	
	/**
	 * Each wizard answer becomes one detail entry, and all of them go in a single answer DTO for
	 * the given question, with a new DTO id, sent as a one-element list. An empty answer list
	 * still sends that DTO with no details.
	 */
	public void submitAnswer(String questionId, List<ILPWizardAnswer> answers, ILPAbstractWizardHandler wizardHandler) throws WizardApiException {
		List<AnswerDetailDTO1> answerDetailDtoList = new ArrayList<AnswerDetailDTO1>();
	
		for (ILPWizardAnswer answer : answers) {
			AnswerDetailDTO1 answerDetailDto = new AnswerDetailDTO1();
			answerDetailDto.setAnswerType(answer.getAnswerType());
			answerDetailDto.keyDtoId(answer.getKeyDtoId());
			answerDetailDto.setValue(answer.getValue());
			answerDetailDtoList.add(answerDetailDto);
		}
		
		AnswerDTO1 answerDto = new AnswerDTO1();
		answerDto.setDtoId(IACommunicationHelper.generateDtoId());
		answerDto.setQuestionId(questionId);
		answerDto.setAnswers(answerDetailDtoList);
		
		AnswerSubmitRequest1 answerSubmitRequest = new AnswerSubmitRequest1();
		answerSubmitRequest.setAnswerDtos(Arrays.asList(new AnswerDTO1[] {answerDto}));
		String correlationId = generateCorrelationId();
		try {
			AnswerSubmitResponse1 response = ditClient.answerSubmit(answerSubmitRequest, correlationId, "", "");
			handleQuestionActionResponse(response, wizardHandler, correlationId);
		} catch (Exception e) {
			throw new WizardApiException("Could not submit answer with correlationId: " + correlationId, e);
		}
	}

	/**
	 * Only the first response detail is read. All questions or actions are built, but only the
	 * first goes to the handler, so an empty list throws IndexOutOfBoundsException. That exception
	 * and the one for an unknown response type both reach the caller wrapped in
	 * WizardApiException.
	 */
	private void handleQuestionActionResponse(AnswerSubmitResponse1 response, ILPAbstractWizardHandler wizardHandler, String correlationId) {
		// The global result state is checked before any detail is read, so an error reply never
		// reaches the question or action mapping.
		if (IACommunicationHelper.isGlobalError(response.getGlobalResponse().getResultState())) {
			wizardHandler.getDelegate().navigateToFallbackPage(false);
			return;
		}
		
		ResponseDetailDTO1 responseDto = response.getResponseDetail().get(0).getResponseDto();
		if (responseDto.getResponseType() == ResponseDetailDTO1.ResponseTypeEnum.QUESTION) {
			List<ILPWizardQuestion> questions = new ArrayList<ILPWizardQuestion>();
	
			for (QuestionDetailDTO1 questionDetailDTO : responseDto.getQuestionDtos()) {
				ILPWizardQuestion question = new ILPWizardQuestion(questionDetailDTO.getDtoId());
				question.setDisplayTitle(questionDetailDTO.getDisplayTitle());
				question.setDisplayText(questionDetailDTO.getDisplayText());
				question.setOptions(getQuestionOptionsFromDto(questionDetailDTO.getOptionDtos()));
				questions.add(question);
			}
	
			wizardHandler.handleQuestion(questions.get(0));
		}
		else if (responseDto.getResponseType() == ResponseDetailDTO1.ResponseTypeEnum.ACTION) {
			List<ILPAbstractWizardAction> actions = new ArrayList<ILPAbstractWizardAction>();
			List<ActionDetailDTO1> actionDetailList = responseDto.getActionDtos();
			ILPWizardActionFactory factory = ILPWizardActionFactory.instance();

			for (ActionDetailDTO1 actionDetail : actionDetailList) {
				// The factory picks the action object from the action value, and the fields from
				// the DTO are then copied onto it.
				ILPAbstractWizardAction action = factory.createWizardAction(actionDetail.getAction());
				action.setId(actionDetail.getDtoId());
				action.setAction(actionDetail.getAction());
				action.setActionParams(parseActionParams(actionDetail.getActionParam()));
				action.setDisplayText(actionDetail.getDisplayText());
				actions.add(action);
			}

			wizardHandler.handleAction(actions.get(0));
		}
		else {
			throw new IllegalArgumentException("Question ResponseType not supported: " + responseDto.getResponseType());
		}
	}

	@SuppressWarnings("unchecked")
	private List<String> parseActionParams(Object actionParam) {
		if (actionParam == null) {
			return null;
		}
		List<String> actionParams;
		try {
			logger.info("received actionParams: " + actionParam);
			actionParams = (List<String>)actionParam;
		} catch (Exception e) {
			logger.error("Could not parse actionParams: "  + actionParam, e);
			return null;
		}
		return actionParams;
	}

	private List<ILPWizardQuestionOption> getQuestionOptionsFromDto(List<QuestionOptionDetailDTO1> optionDetailDtoList) {
		List<ILPWizardQuestionOption> options = new ArrayList<ILPWizardQuestionOption>();

		for (QuestionOptionDetailDTO1 optionDetailDTO : optionDetailDtoList) {
			ILPWizardQuestionOption option = new ILPWizardQuestionOption(optionDetailDTO.getDtoId());
			// The option type is matched through its string form, so the two enums must share the
			// same value strings.
			option.setOptionType(ILPWizardQuestionOption.ILPDitOptionType.getByValue(optionDetailDTO.getOptionType().toString()));
			option.setDisplayText(optionDetailDTO.getDisplayText());
			option.setAnswerValue(optionDetailDTO.getAnswerValue());
			options.add(option);
		}

		return options;
	}

	/**
	 * An unknown language code falls back to EN, just as "en" does.
	 */
	private SessionStartRequest1.LanguageEnum getCurrentAppLanguage() {
		String languageCode = ILPBaseSettingsHelper.instance().appLanguageCode();
		switch (languageCode) {
			case "de":
				return SessionStartRequest1.LanguageEnum.DE;
			case "it":
				return SessionStartRequest1.LanguageEnum.IT;
			case "fr":
				return SessionStartRequest1.LanguageEnum.FR;
			case "es":
				return SessionStartRequest1.LanguageEnum.ES;
			case "en":
				return SessionStartRequest1.LanguageEnum.EN;
		}
		return SessionStartRequest1.LanguageEnum.EN;
	}

	/**
	 * Any OS that is neither Windows nor Mac, Linux included, is reported as ANDROID.
	 */
	private SessionStartRequest1.OperatingSystemEnum getOperatingSystemEnum() {
		if (SystemUtils.IS_OS_WINDOWS) {
			return SessionStartRequest1.OperatingSystemEnum.WINDOWS;
		}
		else if (SystemUtils.IS_OS_MAC) {
			return SessionStartRequest1.OperatingSystemEnum.MACOS;
		}
		else {
			return SessionStartRequest1.OperatingSystemEnum.ANDROID;
		}
	}
}
