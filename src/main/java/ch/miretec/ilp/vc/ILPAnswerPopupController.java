/*
 * Shows one exercise answer in a web view and sends link clicks from that page to the shared
 * navigation handler. positionAtAnswer builds the page from an HTML template. It fills in the
 * answer text, injects scripts and stylesheets into the head, wraps bare fragments in an XHTML
 * document, resolves placeholders, optionally embeds resources, and then loads the result. The
 * current answer stored there is later used to find the exercise when the page requests a
 * navigation. The constructor leaves the inherited web view unset, so setWebView must be called
 * before an answer is shown.
 */
package ch.miretec.ilp.vc;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.UserDefaults;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPInitializer;
import ch.miretec.ilp.book.co.ILPResourceHtmlEmbedder;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.search.ILPSearchItem;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;

import java.util.List;
import java.util.Locale;

public class ILPAnswerPopupController extends ILPBaseWebViewNavigationHandler {
	private static ILogger logger = ILPLogManager.getLogger(ILPAnswerPopupController.class);
	private List<ILPAnswer> answers;
	private ILPAnswer currentAnswer;
	private String templateFilename = "exerciseAnswerTemplate.html";


	public ILPAnswerPopupController(List<ILPAnswer> answers) {
		setAnswers(answers);
	}

	/**
	 * Renders the given answer into the web view.
	 */
	public void positionAtAnswer(ILPAnswer answer) {
		// This value is not reassigned, so the questionText div below is always filled with an
		// empty string.
		String answerHtml = "";
		try {
			// The answer is stored before any rendering step, so the getters below and later
			// navigation callbacks see it even if building the page fails.
			setCurrentAnswer(answer);
			String template = ILPSettingsHelper.instance().loadTemplateWithName(templateFilename);
			String qAndA = template;

			String ansText = answer.getText();
			// Using an empty string keeps String.format from writing the word "null" into the
			// solution div.
			if (ansText == null) ansText = "";
			qAndA = qAndA.replace("${answer.text}",
					String.format("<div class='questionText'>%s</div>" +
									"<br/>" +
									"<div class='Loesung'>%s</div>",
							answerHtml,
							ansText));
			// Captures the first opening head tag together with its attributes, so the block below
			// can be inserted directly after it.
			String match = StringHelper.firstMatchingString(qAndA, "(<head[^>]*?>)");
			String addCSSFilename = ILPBookHelper.getAdditionalExerciseCSS(getCurrentAnswer().getQuestion().getExercise().getIssue());
			// jQuery must come before jQuery UI and the touch plugin, which build on it. The
			// issue-specific script comes last so it can use everything loaded before it.
			String replace =
					"<meta http-equiv='Content-Type' content='application/xhtml+xml; charset=UTF-8' />" +
							"<script type='text/javascript' src='http://localhost/bundle/webBase/jquery-2.2.4.min.js'></script> " +
							"<script type='text/javascript' src='http://localhost/bundle/webBase/jquery-ui.min.js'></script> " +
							"<script type='text/javascript' src='http://localhost/bundle/webBase/ui-touch-punch.js'></script> " +
							"<script type='text/javascript' src='http://localhost/bundle/webBase/ILPWebBase.min.js'></script> " +
							"<script type='text/javascript' src='http://localhost/bundle/search/ILPSearchWeb.min.js'></script> " +
							"<script type='text/javascript' src='http://localhost/bundle/search/ILPWebAdditions.min.js'></script> " +
							"<script type='text/javascript' src='" + ILPBookHelper.getAdditionalExerciseJS(getCurrentAnswer().getQuestion().getExercise().getIssue()) + "'></script>" +
							"<link type='text/css' href='http://localhost/bundle/webResources/StyleAdditions.css' rel='stylesheet'/> "
					;

			qAndA = qAndA.replace(match, match + replace);
			// These stylesheets go just before the closing head tag, after any styles in the
			// template, so they take precedence over them. ${app.code} is resolved further down.
			replace =
					"<link type='text/css' href='http://bundle/webResources/${app.code}.css' rel='stylesheet'/> " +
							"<link type='text/css' href='http://localhost/stylesheet.css' rel='stylesheet'/> " +
							"<link type='text/css' href='http://localhost/bundle/exercises/uebungen.css' rel='stylesheet'/>" +
							"<link type='text/css' href='" + addCSSFilename + "' rel='stylesheet'/>";
			qAndA = qAndA.replace("</head>", String.format(Locale.ENGLISH, replace + "</head>"));
			// The wrapping is checked only after the head injections, so a template with no html
			// tag keeps its content but gets an empty head.
			if (!qAndA.contains("<html")) {
				qAndA = String.format(Locale.ENGLISH, "<?xml version='1.0' encoding='utf-8'?>" +
						" <html xmlns='http://www.w3.org/1999/xhtml'>" +
						" <head>" +
						" </head>" +
						" <body>" +
						" %s" +
						" </body></html>", qAndA);
			}
			// Placeholders are resolved after all insertions, so the ${app.code} in the injected
			// stylesheet link is replaced as well.
			qAndA = qAndA.replace("${app.code}", ApplicationConfig.instance().stringForKey("ILPView.app.code"));
			qAndA = qAndA.replace("${language.code}", getCurrentAnswer().getQuestion().getExercise().getIssue().getCourse().getLanguageCode().toLowerCase());
			// Expands self-closing a, div and iframe tags into open/close pairs. For example, <div
			// class='x'/> becomes <div class='x'></div>, because HTML parsers do not treat these
			// as empty elements.
			qAndA = qAndA.replaceAll("<(a|div|iframe)([^>]*?)/>", "<$1$2></$1>");
			// Embedding is on by default. It is skipped only if the course or a parent sets
			// disableResourceEmbedder.
			if (!ILPBookHelper.hasPropertyInherited_forCourse("disableResourceEmbedder", answer.getQuestion().getExercise().getIssue().getCourse(), false)) {
				ILPResourceHtmlEmbedder embedder = new ILPResourceHtmlEmbedder();
				qAndA = embedder.embeddResourcesInHtml(qAndA, getCurrentAnswer().getQuestion().getExercise().getIssue());
			}
			qAndA = ILPBaseTypes.encodePageWithBundleUrl2LocalResourceLoadingPage(qAndA);
			getWebView().loadHTMLString_baseURL(qAndA, ILPBaseTypes.baseUrl());
			// Debug aid, off unless the dumpHtml default is set. The file name includes the issue
			// id, so each issue writes its own dump.
			if (UserDefaults.globalDefaults().booleanForKey("dumpHtml", Boolean.FALSE)) {
				ILPInitializer.instance().dumpHtml(qAndA, "answerPopup-" + getCurrentAnswer().getQuestion().getExercise().getIssue().getIssueId() + ".html");
			}
		} catch (Exception e) {
			// Any failure, including a web view that was never set, is only logged, and the web
			// view keeps its previous content.
			logger.error("Could not position at answer: " + answer.getNumber(), e);
		}
	}

	/**
	 * Delegates to a handler made by the factory with this controller as delegate, passing the
	 * exercise of the current answer. It therefore needs positionAtAnswer to have run first, and
	 * the handler's result is returned unchanged.
	 */
	public boolean webView_shouldStartLoadWithRequest_navigationType(NSURLRequest request, WebHelper.UIWebViewNavigationType navigationType) {
		boolean handled = ILPViewRegistry.instance().getViewControllerFactory().navigationHandlerWithDelegate(this).webView_shouldStartLoadWithRequest_navigationType_currentExercise(getWebView(), request, navigationType, getCurrentAnswer().getQuestion().getExercise());
		return handled;
	}

	public List<ILPAnswer> getAnswers() {
		return answers;
	}

	public void setAnswers(List<ILPAnswer> answers) {
		this.answers = answers;
	}

	public ILPAnswer getCurrentAnswer() {
		return currentAnswer;
	}

	public void setCurrentAnswer(ILPAnswer currentAnswer) {
		this.currentAnswer = currentAnswer;
	}

	/**
	 * The scroll flag is ignored, and the topic is loaded without an anchor or a search item.
	 */
	@Override
	protected void loadTopic_disableScroll(ILPTopic topic, boolean disableScroll) {
		loadTopic(topic, null, null);
	}

	/**
	 * Script execution requests from the page are ignored by this popup.
	 */
	@Override
	public void webViewNavigationHandler_requestExecuteScriptWS(String script, String whiteList) {
	}

	/**
	 * Topics are not shown in the popup itself; the view mediator navigates the main view to the
	 * topic, with the other arguments left at 0 and null.
	 */
	@Override
	protected void loadTopic(ILPTopic topic, String aname, ILPSearchItem item) {
		ILPViewRegistry.instance().getViewMediator().navigateAndLoadTopic(topic, aname, 0, item, null);
	}

}
