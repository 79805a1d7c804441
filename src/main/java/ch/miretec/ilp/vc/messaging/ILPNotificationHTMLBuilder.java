/*
 * Builds the HTML for the notifications screen from templates under templates/messaging/. It
 * produces three outputs: a full overview page with header, spacer, type filter dropdown and
 * message list; a list-only fragment; and a detail pane for one message. Each message is rendered
 * by filling a copy of the list item template with values from the format strategy that
 * ILPMessageFactory picks for it, and that strategy also decides whether the message appears at
 * all. Placeholders are filled through the inherited rfo and rao helpers, and finished output goes
 * through finalizeHtml. Rendering failures are logged and yield empty output rather than
 * exceptions.
 */
package ch.miretec.ilp.vc.messaging;

import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.mo.IAMessage;
import ch.miretec.ilp.book.msg.ILPMessageContentType;
import ch.miretec.ilp.book.msg.ILPMessageFactory;
import ch.miretec.ilp.book.msg.ILPMessageFormatStrategy;
import ch.miretec.ilp.vc.webv2.ILPAbstractWebV2HTMLBuilder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ILPNotificationHTMLBuilder extends ILPAbstractWebV2HTMLBuilder {

    /**
     * Hidden items get the restore icon, while unread and read items get the hide icon.
     */
    private static final String ICON_MESSAGE_RESTORE = "http://bundle/icons/common/refresh_inactive.svg";
    private static final String ICON_MESSAGE_HIDE = "http://bundle/icons/common/cross_small_inactive.svg";
    protected final String templatePath;
    private static ILogger logger = ILPLogManager.getLogger(ILPNotificationHTMLBuilder.class);

    public ILPNotificationHTMLBuilder(ILPNotificationViewController controller) {
        super(controller);
        this.templatePath = "templates/messaging/";
    }

    @Override
    protected String getStructureHtml() {
        return loadTemplateWithName(templatePath + "notificationStructureTemplate.html");
    }

    /**
     * Frame used for the single-message detail pane, as opposed to the full page frame above.
     */
    protected String getSidepopStructureHtml() {
        return loadTemplateWithName(templatePath + "notificationSidepopStructureTemplate.html");
    }

    public String getOverview(final List<IAMessage> messages, final boolean showHiddenNotifications ) {
        String html = getStructureHtml();
        // Placeholders are filled inside out: header first, then the sub-header spacer, then the
        // view filter, with each helper searching the result of the previous one.
        html = fillSubHeaderViewFilter(fillSubHeaderMainSpacer(rfo("${header}", nls("notification.overview.header"), html)));
        html = rfo("${content}", fillOverview(messages,showHiddenNotifications), html);
        return finalizeHtml(html);
    }

    public String getDetailView(IAMessage message) {
        try {
            String html = getSidepopStructureHtml();
            // Any failure in picking a strategy or formatting content is logged and yields an
            // empty string, so callers get an empty detail view.
            ILPMessageFormatStrategy formatStrategy = (new ILPMessageFactory()).getFormatStrategy(message);
            String content = formatStrategy.getContentAsHtml(message);
            html = rfo("${content}", content, html);
            return finalizeHtml(html);
        } catch (Exception e) {
            logger.error("Could not parse IAMessage and show in detailView", e);
            return "";
        }
    }

    /**
     * The overview page and getCompleteOverviewList both use fillNotificationsList, so item markup
     * is identical in each.
     */
    private String fillOverview(final List<IAMessage> messages, final boolean showHiddenNotifications ) {
        String html = loadTemplateWithName(templatePath + "notificationOverview.html");
        html = rfo("${listItems}", fillNotificationsList(messages,showHiddenNotifications), html);
        return html;
    }

    public String getCompleteOverviewList(final List<IAMessage> messages, final boolean showHiddenNotifications ) {
        // Returns only the list items in a wrapper div, without the structure template, header or
        // filter, but still finalized.
        String html = "<div class=\"pListItems pOverviewListItems\">"+fillNotificationsList(messages,showHiddenNotifications)+"</div>";
        html = finalizeHtml(html);
        return html;
    }

    /**
     * Each message is rendered from a fresh copy of the item template. A message is skipped when
     * it is hidden and hidden ones were not requested, or when its strategy excludes it. It is
     * also skipped when any step throws, in which case the error is logged and the remaining
     * messages are still rendered. An empty list yields an empty string.
     */
    private String fillNotificationsList(final List<IAMessage> messages, final boolean showHiddenNotifications) {
        StringBuilder listItemsHtml = new StringBuilder();
        // Loaded once and copied per message; Java strings are immutable, so each replacement
        // leaves the frame untouched.
        final String listItemFrame = loadTemplateWithName(templatePath + "notificationOverviewListItem.html");
        for (IAMessage m : messages) {
            String lowerHalf = listItemFrame;
            try {
                if (!showHiddenNotifications && m.getPresentationStatus()==IAMessage.PresentationStatus.PRESENTATION_STATUS_HIDDEN) {
                    continue;
                }
                ILPMessageFormatStrategy formatStrategy = (new ILPMessageFactory()).getFormatStrategy(m);
                if (!formatStrategy.showMessageInNotifications(m)) {
                    continue;
                }
                IAMessage.PresentationStatus presentationStatus = m.getPresentationStatus();
                final String notificationState;
                // Unread and hidden items fill statusCssClass, while read items fill hideStatus
                // instead; any other status leaves all three placeholders unfilled.
                if (presentationStatus== IAMessage.PresentationStatus.PRESENTATION_STATUS_UNREAD) {
                    notificationState = "unread";
                    final String statusCssClass = "statusReadyToInstall";
                    final String iconUrl = ICON_MESSAGE_HIDE;
                    lowerHalf = rfo("${statusCssClass}", statusCssClass, lowerHalf);
                    lowerHalf = rfo("${iconUrl}", iconUrl, lowerHalf);
                    lowerHalf = rfo("${notificationState}", notificationState, lowerHalf);
                } else if (presentationStatus== IAMessage.PresentationStatus.PRESENTATION_STATUS_HIDDEN) {
                    notificationState = "hidden";
                    final String statusCssClass = "statusUnavailable";
                    final String iconUrl = ICON_MESSAGE_RESTORE;
                    lowerHalf = rfo("${statusCssClass}", statusCssClass, lowerHalf);
                    lowerHalf = rfo("${iconUrl}", iconUrl, lowerHalf);
                    lowerHalf = rfo("${notificationState}", notificationState, lowerHalf);
                } else if (presentationStatus== IAMessage.PresentationStatus.PRESENTATION_STATUS_READ) {
                    final String hideStatus = "gHidden";
                    notificationState = "read";
                    final String iconUrl = ICON_MESSAGE_HIDE;
                    lowerHalf = rfo("${hideStatus}", hideStatus, lowerHalf);
                    lowerHalf = rfo("${iconUrl}", iconUrl, lowerHalf);
                    lowerHalf = rfo("${notificationState}", notificationState, lowerHalf);
                }
                // With an icon URL, the bundle base URL is prefixed to the relative path; without
                // one, the icon element is hidden via the gHidden class.
                if (StringUtils.isNotBlank(m.getContentTypeEnum().getIconUrl())) {
                    lowerHalf = rao("${typeUrl}", ILPBaseTypes.bundleLocalhostUrlString() + m.getContentTypeEnum().getIconUrl(), lowerHalf);
                } else {
                    lowerHalf = rao("${typeIconCss}", "gHidden", lowerHalf);
                }
                lowerHalf = rao("${messagePk}", String.valueOf(m.getPk()), lowerHalf);
                lowerHalf = rfo("${title}", formatStrategy.getTitle(m), lowerHalf);
                // abbreviate keeps the lead at most 110 characters, ellipsis included: a
                // 150-character lead becomes its first 107 characters plus "...".
                lowerHalf = rfo("${lead}", StringUtils.abbreviate(formatStrategy.getLead(m), 110), lowerHalf);
                lowerHalf = rfo("${sender}", formatStrategy.getSender(m), lowerHalf);
                lowerHalf = rfo("${type}", nls(m.getContentTypeEnum().getTitle()), lowerHalf);
                lowerHalf = rfo("${date}", m.getReceivedAt().toString("dd.MM.yyyy HH:mm:ss"), lowerHalf);
            } catch (Exception e) {
                logger.error("Could not create notification list item for message: " + m, e);
                continue;
            }
            // Reached only when no skip applied and no step threw.
            listItemsHtml.append(lowerHalf);
        }
        return listItemsHtml.toString();
    }

    private String fillSubHeaderMainSpacer(String html) {
        final String subHeaderMainSpacerHtml = loadTemplateWithName(templatePath + "notificationSubHeaderMainSpacerTemplate.html");
        html = rfo("${subHeaderMain}", subHeaderMainSpacerHtml, html);
        return html;
    }

    private String fillSubHeaderViewFilter(String html) {
        final String viewFilterHtml = loadTemplateWithName(templatePath + "notificationSubHeaderViewFilterTemplate.html");
        html = rfo("${subHeaderViewFilter}", fillFilterDropdowns(viewFilterHtml), html);
        return html;
    }

    private String fillFilterDropdowns(String html) {
        html = rfo("${dropdowns}", "" + fillFilterDropdownType(), html);
        return html;
    }

    /**
     * Fills the filter dropdown frame for message types; the reset option reuses the main label as
     * its value, and "0" stands for all types. Any failure is logged and returns an empty string,
     * so the overview is built without a filter.
     */
    private String fillFilterDropdownType() {
        try {
            final String frameHtml = loadTemplateWithName(templatePath + "notificationFilterDropdownTemplate.html");
            String html = frameHtml;
            html = rfo("${dropdownSelector}", "pjsDropdownType", html);
            html = rfo("${dropdownCommand}", "overview/filter/type", html);
            html = rfo("${dropdownMainLabel}", nls("notification.overview.filter.type.label"), html);
            html = rfo("${dropdownResetValue}", nls("notification.overview.filter.type.label"), html);
            html = rfo("${dropdownResetLabel}", nls("label.all"), html);
            html = rfo("${dropdownValueAll}", "0", html); // Set the enum code of any to 0.
            html = fillSimpleDropdownItemsType(html);
            return html;
        } catch (Exception e) {
            logger.error("Could not create filterDropdown for creator", e);
            return ""; // no filter...
        }
    }

    /**
     * Appends one item per content type, each with its numeric code as value and the same
     * translated title as both short and full label; a type whose item fails is left out.
     */
    private String fillSimpleDropdownItemsType(String html) {
        final String dropdownItemFrame = loadTemplateWithName(templatePath + "notificationSimpleDropdownItemTemplate.html");
        final StringBuilder sb = new StringBuilder();
        String lowerHalf;
        for (final ILPMessageContentType type : getContentTypes()) {
            try {
                lowerHalf = dropdownItemFrame;
                lowerHalf = rfo("${dropdownValue}", String.valueOf(type.getCode()), lowerHalf);
                lowerHalf = rfo("${labelShort}", nls(type.getTitle()), lowerHalf);
                lowerHalf = rfo("${labelFull}", nls(type.getTitle()), lowerHalf);
            } catch (Exception e) {
                logger.error("Could not create filterDropdown creator item", e);
                continue; // ignore if fails
            }
            sb.append(lowerHalf);
        }
        html = rfo("${simpleDropdownListItems}", sb.toString(), html);
        return html;
    }

    /**
     * The order of this list is the order of the dropdown items, and types not added here cannot
     * be chosen in the filter.
     */
    private List<ILPMessageContentType> getContentTypes() {
        final List<ILPMessageContentType> types = new ArrayList<>();
        types.add(ILPMessageContentType.CONTENT_TYPE_NOTIFICATION_NEWSLETTER);
        types.add(ILPMessageContentType.CONTENT_TYPE_NOTIFICATION_APP_UPDATE);
        types.add(ILPMessageContentType.CONTENT_TYPE_NOTIFICATION_BOOK_UPDATE);
        types.add(ILPMessageContentType.CONTENT_TYPE_NOTIFICATION_TIPP);
        types.add(ILPMessageContentType.CONTENT_TYPE_NOTIFICATION_SUPPORT_RESPONSE);
        types.add(ILPMessageContentType.CONTENT_TYPE_NOTIFICATION_MAINTENANCE);
        return types;
    }

    /**
     * Fills the development template with the current authentication subject: if it equals the
     * fixed identifier below, a note is appended to the shown subject and the client part is
     * hidden; otherwise the server part is hidden.
     */
    private String addDebuggingPart() {
        String html = loadTemplateWithName(templatePath + "notificationDevelopmentPart.html");
        logger.info("_IASubject: " + ILPBookRegistry.instance().getAuthenticationService().getSubject());
        String iaSubject = ILPBookRegistry.instance().getAuthenticationService().getSubject();
        if (iaSubject.equals("B57A7C74-A8BC-77D6-4A7D-FD41A9F8E28B")) {
            // this IASubject identifies the server
            iaSubject += "  (You're the server)";
            final String hideClientPart = "gHidden";
            html = rfo("${hideClientPart}", hideClientPart, html);
        } else {
            final String hideServerPart = "gHidden";
            html = rfo("${hideServerPart}", hideServerPart, html);
        }
        html = rfo("${iaSubject}", iaSubject, html);
        return html;
    }

}
