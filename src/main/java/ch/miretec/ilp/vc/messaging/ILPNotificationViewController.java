package ch.miretec.ilp.vc.messaging;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.fo.UIWebViewV2;
import ch.miretec.ilp.base.he.ExtendedHashMap;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.book.mo.IAMessage;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.mo.ILPEProduct;
import ch.miretec.ilp.book.msg.ILPBaseMessage;
import ch.miretec.ilp.book.msg.ILPMessageContentType;
import ch.miretec.ilp.book.msg.ILPMessageManager;
import ch.miretec.ilp.book.msg.ILPMessagePayloadType;
import ch.miretec.ilp.book.msg.ILPMessagingException;
import ch.miretec.ilp.book.msg.notification.ILPNotificationFormatStrategy;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.ILPAbstractDetailViewController;
import ch.miretec.ilp.vc.webv2.ILPAbstractWebV2ViewController;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class ILPNotificationViewController extends ILPAbstractWebV2ViewController {

  private static ILogger logger = ILPLogManager.getLogger(ILPNotificationViewController.class);

  /**
   * Content-type codes that count as notifications; used both as the allowed set for filtered
   * fetches and as the full set for fallback, mark-all and hide-all fetches. Arrays.asList gives a
   * fixed-size list, so adding or removing entries throws.
   */
  public static List<Integer> supportedNotificationContentTypes = Arrays.asList(
      ILPMessageContentType.CONTENT_TYPE_NOTIFICATION_APP_UPDATE.getCode(),
      ILPMessageContentType.CONTENT_TYPE_NOTIFICATION_NEWSLETTER.getCode(),
      ILPMessageContentType.CONTENT_TYPE_NOTIFICATION_TIPP.getCode(),
      ILPMessageContentType.CONTENT_TYPE_NOTIFICATION_SUPPORT_RESPONSE.getCode(),
      ILPMessageContentType.CONTENT_TYPE_NOTIFICATION_BOOK_UPDATE.getCode(),
      ILPMessageContentType.CONTENT_TYPE_NOTIFICATION_MAINTENANCE.getCode()

  );

  /**
   * Current content-type filter for the overview; starts as undefined and is replaced only by an
   * "overview/filter/type" request.
   */
  private ILPMessageContentType filterType = ILPMessageContentType.CONTENT_TYPE_UNDEFINED;
  /**
   * Passed to the HTML builder on every overview render; reset to false by the plain overview,
   * mark-all and hide-all paths.
   */
  private boolean showAllMessages = false;
  /**
   * Receives app-level actions (license refresh, tab navigation, book update, icon refresh), so it
   * must be non-null before any command or status change arrives.
   */
  private ILPNotificationDelegate delegate;

  /**
   * The HTML builder is given this controller, so it is created only after the super constructor
   * has set up the web view.
   */
  public ILPNotificationViewController(UIWebViewV2 webView, ILPAbstractDetailViewController.BrowserViewControllerDelegate delegate,
      ILPNotificationDelegate notificationDelegate) {
    super(webView, delegate);
    this.delegate = notificationDelegate;

    setHtmlBuilder(new ILPNotificationHTMLBuilder(this));
  }

  /**
   * Narrows the inherited builder; the cast holds because the constructor installs an
   * ILPNotificationHTMLBuilder.
   */
  @Override
  public ILPNotificationHTMLBuilder getHtmlBuilder() {
    return (ILPNotificationHTMLBuilder) super.getHtmlBuilder();
  }

  /**
   * Returns false for every URL under the notification prefix, which keeps the web view from
   * loading it and treats it as an in-page command; any other URL returns true and loads normally.
   */
  @Override
  public boolean webView_shouldStartLoadWithRequest_navigationType(UIWebView aWebView, NSURLRequest request, WebHelper.UIWebViewNavigationType navigationType) {

    String url = ILPBaseTypes.pruneURLStringFromFileSubstitutionPath(request.getUrl().toExternalForm());
    if (url.startsWith("http://notification")) {

      // With the example URL, prunedUrl becomes "viewDetail?pk=7"; handlers that need parameters
      // parse them from the full url, not from prunedUrl.
      String prunedUrl = StringHelper.extractStringFrom_after(url, "http://notification/");

      // Page-ready callback from the loaded HTML; it sets the inherited pageLoaded flag and the
      // localhost base URL.
      if (prunedUrl.startsWith("loaded")) {
        pageLoaded = true;
        getWebView().setLocalhostUrl(ILPBaseTypes.localhostUrlString());
        return false;
      }

      if (prunedUrl.startsWith("overview")) {
        // The filter route must be tested before the generic overview branch, since
        // "overview/filter/type..." also starts with "overview" and would otherwise just
        // re-render.
        if (prunedUrl.startsWith("overview/filter/type")) {
          handleRequestSetFilter(prunedUrl);
          return false;
        }

        navigateToOverview(false);
        return false;
      }

      if (prunedUrl.startsWith("toggleHidden")) {
        handleToggleHideNotification(StringHelper.extractURLParametersFromURL(url));
        return false;
      }

      if (prunedUrl.startsWith("viewDetail")) {
        injectDetailView(StringHelper.extractURLParametersFromURL(url));
        return false;
      }

      // Commands are matched by the enum constant name after "command/", with startsWith; any
      // command prefix left unmatched falls through to the warning and is still swallowed.
      if (prunedUrl.startsWith("command")) {

        if (prunedUrl.startsWith("command/" + ILPNotificationFormatStrategy.ILPNotificationCommandAction.COMMAND_ACTION_REFRESH_LICENSES.name())) {
          delegate.refreshLicenses();
          return false;
        }

        if (prunedUrl.startsWith("command/" + ILPNotificationFormatStrategy.ILPNotificationCommandAction.COMMAND_ACTION_UPDATE_BOOK.name())) {
          handleCommandUpdateBook(StringHelper.extractURLParametersFromURL(url));
          return false;
        }

        if (prunedUrl.startsWith("command/" + ILPNotificationFormatStrategy.ILPNotificationCommandAction.COMMAND_ACTION_NAV_MY_EBOOKS.name())) {
          delegate.navigateToMyEbooks();
          return false;
        }

        if (prunedUrl.startsWith("command/" + ILPNotificationFormatStrategy.ILPNotificationCommandAction.COMMAND_ACTION_NAV_HELP.name())) {
          delegate.navigateToHelpTab();
          return false;
        }

        if (prunedUrl.startsWith("command/" + ILPNotificationFormatStrategy.ILPNotificationCommandAction.COMMAND_ACTION_NAV_FEEDBACK.name())) {
          delegate.navigateToFeedbackTab();
          return false;
        }

        if (prunedUrl.startsWith("command/" + ILPNotificationFormatStrategy.ILPNotificationCommandAction.COMMAND_ACTION_NAV_ABOUT.name())) {
          delegate.navigateToAboutTab();
          return false;
        }

        if (prunedUrl.startsWith("command/" + ILPNotificationFormatStrategy.ILPNotificationCommandAction.COMMAND_ACTION_INTERNAL_LINK.name())) {
          handleInternalLinkCommand(StringHelper.extractURLParametersFromURL(url), request);
          return false;
        }

        if (prunedUrl.startsWith("command/" + ILPNotificationFormatStrategy.ILPNotificationCommandAction.COMMAND_ACTION_APPLICATION_URL.name())) {
          handleApplicationUrlCommand(StringHelper.extractURLParametersFromURL(url), request);
          return false;
        }
        // Settings and course navigation commands are recognised but deliberately do nothing here,
        // so they skip the unknown-command warning.
        if (prunedUrl.startsWith("command/COMMAND_ACTION_NAV_SETTINGS")) {
          return false;
        }

        if (prunedUrl.startsWith("command/COMMAND_ACTION_NAV_COURSE")) {
          return false;
        }

        logger.warn("Received unknown command: " + prunedUrl);
        return false;
      }

      // Same overview render as the plain route, but with showAllMessages set to true.
      if (prunedUrl.startsWith("showAllNotifications")) {
        navigateToOverview(true);
        return false;
      }

      if (prunedUrl.startsWith("markAllNotificationsRead")) {
        handleMarkAllNotificationsAsRead();
        return false;
      }

      if (prunedUrl.startsWith("markAllNotificationsHidden")) {
        handleHideAllNotifications();
        return false;
      }

      // Developer routes: create the server notification destination, send a canned message, or do
      // nothing for "develop/start".
      if (prunedUrl.startsWith("develop/createDestination")) {
        try {
          ILPMessageManager.getInstance().createNotificationDestination();
        } catch (ILPMessagingException e) {
          logger.error("Could not create Server Inbox destination", e);
        }
        return false;
      }

      if (prunedUrl.startsWith("develop/sendMessage")) {
        sendPredefinedMessage();
        return false;
      }

      if (prunedUrl.startsWith("develop/start")) {
        return false;
      }
    }
    // Reached for any URL outside the notification prefix, and for notification URLs that match no
    // route.
    return true;
  }

  /**
   * Looks up the course by id and reference from the URL parameters and hands its e-product to the
   * delegate for updating. A missing course or e-product shows the same warning code; any
   * exception is only logged.
   */
  private void handleCommandUpdateBook(ExtendedHashMap<String, String> params) {
    try {

      String courseReference = params.get("courseReference");
      String courseId = params.get("courseId");

      ILPCourseProduct course = ILPCourseManager.instance().fetchCourseProductByCourseIdReference(courseId, courseReference);

      if (course == null) {
        ILPBaseRegistry.instance().getViewHelper().displayWarningCode("notification.command.course.not.found");
        return;
      }

      ILPEProduct eproduct = course.getEProduct();
      if (eproduct == null) {
        ILPBaseRegistry.instance().getViewHelper().displayWarningCode("notification.command.course.not.found");
        return;
      }

      // The true flag asks for the e-product update to run after the page has loaded.
      ILPUpdateCommand updateCommand = new ILPUpdateCommand(eproduct, true);
      delegate.updateEproduct(updateCommand);

    } catch (Exception e) {
      logger.error("Could not handle command update book with params: " + ArrayUtils.toString(params), e);
    }
  }

  /**
   * Overwrites the intercepted request's URL with the href parameter and opens it in the dynamic
   * web view. A blank href is logged and ignored; a malformed one throws MalformedURLException,
   * which the catch logs.
   */
  private void handleInternalLinkCommand(ExtendedHashMap<String, String> params, NSURLRequest request) {
    try {

      String href = params.get("href");
      if (StringUtils.isBlank(href)) {
        logger.error("Could not handle internal link command. href is null");
        return;
      }

      request.setUrl(new URL(href));
      ILPViewRegistry.instance().getViewMediator().navigateToDynamicWebView(request);

    } catch (Exception e) {
      logger.error("Could not handle internalLink command with params: " + ArrayUtils.toString(params), e);
    }
  }

  /**
   * Forwards the href parameter to the view mediator's application-URL handler with the flag set
   * to true; a blank href is logged and ignored.
   */
  private void handleApplicationUrlCommand(ExtendedHashMap<String, String> params, NSURLRequest request) {
    try {

      String href = params.get("href");
      if (StringUtils.isBlank(href)) {
        logger.error("Could not handle applicationUrl command. href is null");
        return;
      }

      ILPViewRegistry.instance().getViewMediator().handleApplicationUrl(href, true);

    } catch (Exception e) {
      logger.error("Could not handle applicationUrl command with params: " + ArrayUtils.toString(params), e);
    }
  }

  /**
   * The "value" parameter is read from the pruned URL and resolved with getByStringCode; only the
   * list part of the page is replaced, not the whole overview.
   */
  private void handleRequestSetFilter(String prunedURL) {
    filterType = ILPMessageContentType.getByStringCode(StringHelper.extractURLParametersFromURL(prunedURL).get("value"));
    injectFilteredMessageList();
  }

  /**
   * Re-renders only the list items of the overview with the current filter and show-all flag,
   * keeping the rest of the page in place.
   */
  public void injectFilteredMessageList() {

    String filteredIAMessages = getHtmlBuilder().getCompleteOverviewList(getFilteredIAMessages(), isShowAllMessages());
    // Replaces the content of the element matched by the ".pOverviewListItems" selector.
    webView.injectHtmlReplace(filteredIAMessages, ".pOverviewListItems");

    // initialize overview commands again, because we replaced this content too
    webView.execute("initializeOverviewCommands();");
  }

  /**
   * Fetches received messages matching the current filter, restricted to the supported types. If
   * that fetch throws, it falls back to all received messages of the supported types, so the
   * overview never gets the filtered result and an error at once.
   */
  private List<IAMessage> getFilteredIAMessages() {
    try {
      return ILPCourseManager.instance().fetchReceivedIAMessagesWithFilterContentType(filterType, supportedNotificationContentTypes);
    } catch (Exception e) {
      logger.error("Could not fetch iaMessages by given filter", e);
    }

    logger.warn("Return all IAMessage supported for notifications");
    return ILPCourseManager.instance().fetchReceivedIAMessagesWithContentTypes(supportedNotificationContentTypes);
  }

  /**
   * Builds a fixed XML book-update message, including an internal-link command and a
   * license-refresh command, then persists and sends it; failures are only logged.
   */
  private void sendPredefinedMessage() {
    try {
      ILPBaseMessage baseMessage = new ILPBaseMessage(ILPMessagePayloadType.PAYLOAD_TYPE_XML, ILPMessageContentType.CONTENT_TYPE_NOTIFICATION_BOOK_UPDATE);
      baseMessage
          .setContent("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + "<root>\r\n" + "    <metadata />\r\n" + "    <body>\r\n"
                      + "        <messaging title=\"Update beook the book\" sender=\"beook\" minAppVersion=\"\" maxAppVersion=\"\" />\r\n"
                      + "        <content type=\"CONTENT_TYPE_NOTIFICATION_BOOK_UPDATE\" version=\""
                      + "1.0\">\r\n" + "            <lead>\r\n"
                      + "                Updatemeldung von beook the book\r\n" + "            </lead>\r\n"
                      + "            <paragraph minAppVersion=\"60303\">\r\n"
                      + "                Das ist ein Fliesstext. Lorem ipsum dolor sit amet, consetetur sadipscing elitr, "
                      + "<command type=\"COMMAND_TYPE_LINK_INTERNAL"
                      + "\" href=\"http://www.google.com\" display=\"DISPLAY_TYPE_LABEL"
                      + "\" label=\"hier klicken\" />"
                      + " sed diam nonumy eirmod tempor invidunt ut labore et dolore magna aliquyam erat, sed diam voluptua. At vero eos et accusam et justo duo dolores et ea rebum. Stet clita kasd gubergren, no sea takimata sanctus est Lorem ipsum dolor sit amet. Lorem ipsum dolor sit amet, consetetur sadipscing elitr, sed diam nonumy eirmod tempor invidunt ut labore et dolore magna aliquyam erat, sed diam voluptua. At vero eos et accusam et justo duo dolores et ea rebum. Stet clita kasd gubergren, no sea takimata sanctus est Lorem ipsum dolor sit amet.\r\n"
                      + "            </paragraph>\r\n"
                      + "            <list type=\"ordered\">\r\n"
                      + "                <item>\r\n"
                      + "                    In Praxisaufträgen können neu auch Videos, Audios, Dokumente und Bilder hinzugefügt werden\r\n"
                      + "                </item>\r\n"
                      + "                <item target=\"TARGET_TYPE_WIN\">\r\n"
                      + "                    Unterstützung der automatischen Silbentrennung in Fliesstext ebooks\r\n"
                      + "                </item>\r\n"
                      + "                <item target=\"\">\r\n"
                      + "                    Verbesserte Darstellung von Lernszenarien mit Inhalten aus Fixed-Layout ebooks\r\n"
                      + "                </item>\r\n"
                      + "                <item target=\"\">\r\n"
                      + "                    Aufgabenzenarien filtern nun Kapitel mit vorhandenen Aufgaben zur vereinfachten Auswahl \r\n"
                      + "                </item>\r\n"
                      + "                <item target=\"\">\r\n"
                      + "                    Im Editor der eigenen Seiten können Links wieder eingefügt werden\r\n"
                      + "                </item>\r\n"
                      + "                <item target=\"\">\r\n"
                      + "                    Unterstützung für \"Weitere Cloud” wurde entfernt \r\n"
                      + "                </item>\r\n"
                      + "                <item target=\"\">\r\n"
                      + "                    Der Aufruf durch einen externen Link wurde verbessert\r\n"
                      + "                </item>\r\n"
                      + "                <item target=\"\">\r\n"
                      + "                    Ein Fehler beim Streamen von Videos wurde behoben\r\n"
                      + "                </item>\r\n"
                      + "                <item target=\"\">\r\n"
                      + "                    Korrigiert einen Fehler bei der Sortierung der Kapitel\r\n"
                      + "                </item>\r\n"
                      + "                <item target=\"\">\r\n"
                      + "                    Refresh Lizenzen, <command type=\"COMMAND_TYPE_ACTION"
                      + "\" action=\"COMMAND_ACTION_REFRESH_LICENSES\" display=\""
                      + "DISPLAY_TYPE_LABEL\" label=\"refresh\" />\r\n"
                      + "                </item>\r\n" + "            </list>\r\n" + "        </content>\r\n" + "    </body>\r\n" + "</root>");

      // Two arguments are passed as null and the last is a fixed identifier string.
      ILPMessageManager.getInstance().persistAndSendBaseMessage(baseMessage, null, null, "dc738a58-3404-4004-8494-e1d64dee629c");

    } catch (Exception e) {
      logger.error("Could not send predefined notification message", e);
    }
  }

  /**
   * Stores the show-all choice before rendering, because the render reads it through
   * isShowAllMessages.
   */
  public void navigateToOverview(boolean showAll) {
    setShowAllMessages(showAll);
    navigateToOverview();
  }

  /**
   * Full page render: icons are refreshed first, then the filtered messages are built into
   * overview HTML and set as the web view text. Exceptions are logged and leave the current page
   * as it is.
   */
  public void navigateToOverview() {
    try {
      sendUpdateIconEvent();

      List<IAMessage> filteredIAMessages = getFilteredIAMessages();
      String overviewList = getHtmlBuilder().getOverview(filteredIAMessages, isShowAllMessages());
      webView.setText(overviewList);
    } catch (Exception e) {
      logger.error("Could not navigate to notification overview", e);
    }
  }

  /**
   * Opens one message in the detail pane from its "pk" parameter. An empty pk or an unknown
   * message is logged and ignored; a non-numeric pk makes Integer.valueOf throw, which the catch
   * logs.
   */
  private void injectDetailView(ExtendedHashMap<String, String> params) {
    try {
      String pk = params.get("pk");
      if (StringUtils.isEmpty(pk)) {
        logger.warn("Could not inject message detail view. provided message pk is null");
        return;
      }

      IAMessage message = ILPCourseManager.instance().fetchIAMessageByPk(Integer.valueOf(pk));
      if (message == null) {
        logger.warn("Could not inject message detail view. No IAMessage found with pk: " + pk);
        return;
      }

      // Only unread messages change here: the unread marker is removed in the page and the READ
      // status is stored; read or hidden messages open without a status change.
      if (message.getPresentationStatus() == IAMessage.PresentationStatus.PRESENTATION_STATUS_UNREAD) {
        hideUnreadStatus(message.getPk());
        // opening the detail marks the message as read
        updateIAMessagePresentationStatus(message, IAMessage.PresentationStatus.PRESENTATION_STATUS_READ);
      }
      
      // Icons refresh before the detail pane is filled.
      sendUpdateIconEvent();
      setAndShowDetail(getHtmlBuilder().getDetailView(message));

    } catch (Exception e) {
      logger.error("Could not inject detail view for message", e);
    }
  }

  /**
   * Removes the unread marker for one message directly in the page without a re-render; a script
   * failure is logged only.
   */
  private void hideUnreadStatus(int pk) {
    try {
      // Locale.ENGLISH keeps the formatting independent of the device locale; for pk 42 the call
      // is ILP_HideUnreadStatus('42').
      String js = String.format(Locale.ENGLISH, "ILP_HideUnreadStatus('%s')", String.valueOf(pk));
      getWebView().execute(js);

    } catch (Exception e) {
      logger.error("Could not execute js call to hide unread status", e);
    }
  }

  /**
   * Toggles a message between hidden and read, looked up by the "pk" parameter, with the same
   * empty, unknown and non-numeric pk handling as the detail view.
   */
  private void handleToggleHideNotification(ExtendedHashMap<String, String> params) {

    try {
      String pk = params.get("pk");
      if (StringUtils.isEmpty(pk)) {
        logger.warn("Could not hide message. provided message pk is null");
        return;
      }

      IAMessage message = ILPCourseManager.instance().fetchIAMessageByPk(Integer.valueOf(pk));
      if (message == null) {
        logger.warn("Could not hide message. No IAMessage found with pk: " + pk);
        return;
      }

      // Defaults to HIDDEN; only a message that is already HIDDEN goes to READ. Undefined, read,
      // unread and any other status all end up HIDDEN.
      IAMessage.PresentationStatus nextStatus = IAMessage.PresentationStatus.PRESENTATION_STATUS_HIDDEN;
      IAMessage.PresentationStatus currentStatus = message.getPresentationStatus();
      if (currentStatus != IAMessage.PresentationStatus.PRESENTATION_STATUS_UNDEFINED) {
        if (currentStatus != IAMessage.PresentationStatus.PRESENTATION_STATUS_READ
            && currentStatus != IAMessage.PresentationStatus.PRESENTATION_STATUS_UNREAD) {
          if (currentStatus == IAMessage.PresentationStatus.PRESENTATION_STATUS_HIDDEN) {
            nextStatus = IAMessage.PresentationStatus.PRESENTATION_STATUS_READ;
          }
        } else {
          nextStatus = IAMessage.PresentationStatus.PRESENTATION_STATUS_HIDDEN;
        }
      }

      // The icon refresh is requested before the new status is stored, and the overview is not
      // re-rendered here.
      sendUpdateIconEvent();
      updateIAMessagePresentationStatus(message, nextStatus);

    } catch (Exception e) {
      logger.error("Could not set notification to hidden", e);
    }
  }

  /**
   * Sets every received supported notification to READ, then refreshes the icons and re-renders
   * the overview without show-all.
   */
  private void handleMarkAllNotificationsAsRead() {
    try {
      List<IAMessage> allNotificatoins = ILPCourseManager.instance().fetchReceivedIAMessagesWithContentTypes(supportedNotificationContentTypes);

      // With no notifications, neither the icons nor the page are refreshed.
      if (CollectionUtils.isEmpty(allNotificatoins)) {
        return;
      }

      for (IAMessage iaMessage : allNotificatoins) {
        updateIAMessagePresentationStatus(iaMessage, IAMessage.PresentationStatus.PRESENTATION_STATUS_READ);
      }

      sendUpdateIconEvent();
      navigateToOverview(false);
    } catch (Exception e) {
      logger.error("Could not mark all notifications as read", e);
    }
  }

  /**
   * Same flow as mark-all-read, but sets every received supported notification to HIDDEN.
   */
  private void handleHideAllNotifications() {
    try {
      List<IAMessage> allNotificatoins = ILPCourseManager.instance().fetchReceivedIAMessagesWithContentTypes(supportedNotificationContentTypes);

      if (CollectionUtils.isEmpty(allNotificatoins)) {
        return;
      }

      for (IAMessage iaMessage : allNotificatoins) {
        updateIAMessagePresentationStatus(iaMessage, IAMessage.PresentationStatus.PRESENTATION_STATUS_HIDDEN);
      }

      sendUpdateIconEvent();
      navigateToOverview(false);
    } catch (Exception e) {
      logger.error("Could not hide all notifications", e);
    }
  }

  /**
   * Sets the status on the in-memory message, writes it with the message DAO, then calls
   * IAMessage.touch(). A failure is logged and not rethrown, so loops over many messages go on
   * after one fails.
   */
  private void updateIAMessagePresentationStatus(IAMessage iaMessage, IAMessage.PresentationStatus status) {
    try {
      iaMessage.setPresentationStatus(status);
      ILPPersistenceManager.instance().getMessageDao().update(iaMessage);
      IAMessage.touch();

    } catch (Exception e) {
      logger.error("Could not update status to " + status + " for iaMessage: " + iaMessage, e);
    }
  }

  /**
   * Every status change and overview render passes through here, so icons are refreshed with true
   * each time.
   */
  private void sendUpdateIconEvent() {
    // let the delegate update the notification icons
    delegate.updateNotificationIcons(true);
  }

  private boolean isShowAllMessages() {
    return showAllMessages;
  }

  /**
   * Public so callers can set the flag before calling navigateToOverview() or
   * injectFilteredMessageList().
   */
  public void setShowAllMessages(boolean showAllMessages) {
    this.showAllMessages = showAllMessages;
  }
}
