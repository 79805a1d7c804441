/*
 * Turns sharing data into HTML strings by loading named templates under templatePath and passing
 * each ${...} placeholder with its value to rao or rfo. Public methods build either a full page,
 * framed by page in the structure template, or a side pop, framed by sidePop in its own structure
 * template; both end in finalizeHtml. Lists load an item template once, fill one copy per element
 * and insert the joined copies into a list template. Model text goes through esc; HTML, CSS
 * classes and numbers go in as they are, and show or hide toggles become pHidden via hidden.
 */
package ch.miretec.ilp.vc.sh;

import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.book.cl.ILPCloudTypes.CloudServiceType;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPGroup;
import ch.miretec.ilp.book.mo.ILPSharing;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.mo.ILPSharingTransaction.TransactionDirectionType;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.book.syn.ILPSynchBackup;
import ch.miretec.ilp.vc.webv2.ILPAbstractWebV2HTMLBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Builds the HTML of the sharing views (cloud, backups, groups, transactions) and their side pops
 * from the templates in templates/sharing/. Clicks load http://sharing/... commands handled by
 * ILPSharingViewController.
 */
public class ILPSharingHTMLBuilder extends ILPAbstractWebV2HTMLBuilder {

	/**
	 * Prefix of every template name this builder loads, resolved by loadTemplateWithName.
	 */
	protected final String templatePath = "templates/sharing/";

	/**
	 * Only an ILPSharingViewController is accepted here, which is what the cast in
	 * getViewController expects back from the superclass.
	 */
	public ILPSharingHTMLBuilder(ILPSharingViewController viewController) {
		super(viewController);
	}

	@Override
	public ILPSharingViewController getViewController() {
		return (ILPSharingViewController) super.getViewController();
	}

	@Override
	public String getStructureHtml() {
		// Loaded afresh on each call; page uses it as the frame that takes ${title} and
		// ${content}.
		return loadTemplateWithName(templatePath + "sharingStructureTemplate.html");
	}

	// MARK: - pages

	/**
	 * Welcome page of a view ("transactions", "ownedGroups", "joinedGroups", "cloud"), shown while the cloud is not set up.
	 */
	public String getWelcomeFor(String context) {
		// The context string picks the localization keys, e.g. "cloud" reads
		// sharing.welcome.cloud.title and sharing.welcome.cloud.text; the same title key also
		// names the page.
		String content = loadTemplateWithName(templatePath + "sharingWelcomeTemplate.html");
		content = rao("${context}", context, content);
		content = rfo("${welcomeTitle}", nls("sharing.welcome." + context + ".title"), content);
		content = rfo("${welcomeText}", nls("sharing.welcome." + context + ".text"), content);
		// hidden gets the negation, so the activate button shows only while the controller reports
		// it is ready for cloud activation.
		content = rfo("${activateHidden}", hidden(!getViewController().isReadyForCloudActivation()), content);
		return page(nls("sharing.welcome." + context + ".title"), content);
	}

	public String getCloudView() {
		CloudServiceType type = ILPBookSettingsHelper.instance().getCloudServiceType();
		// With CLOUD_SERVICE_NONE the && stops before the registry's cloud service is asked, so
		// the view reads disconnected and the synchronize button is hidden.
		boolean hasService = type != CloudServiceType.CLOUD_SERVICE_NONE;
		boolean connected = hasService && ILPBookRegistry.instance().getCloudService().isCloudServiceAvailable();
		String content = loadTemplateWithName(templatePath + "sharingCloudTemplate.html");
		content = rfo("${cloudService}", esc(type.localizedName()), content);
		// ${cloudState} gets the raw word connected or disconnected, usable as a CSS class, while
		// ${cloudStateLabel} gets the localized text.
		content = rfo("${cloudState}", connected ? "connected" : "disconnected", content);
		content = rfo("${cloudStateLabel}", nls(connected ? "sharing.label.cloud.connected" : "sharing.label.cloud.notConnected"), content);
		content = rfo("${activateHidden}", hidden(!getViewController().isReadyForCloudActivation()), content);
		content = rfo("${synchronizeHidden}", hidden(!hasService), content);
		return page(nls("sharing.label.cloud"), content);
	}

	public String getRecoveryManagerView(List<ILPSynchBackup> backups) {
		// The item template is loaded once; each backup fills its own copy, since item starts
		// again from itemTemplate on every pass.
		String itemTemplate = loadTemplateWithName(templatePath + "sharingBackupItemTemplate.html");
		StringBuilder items = new StringBuilder();
		for (ILPSynchBackup backup : backups) {
			// The backup time value serves as the item id; a backup without a date gets an empty
			// date cell instead of a formatting call on null.
			String item = rao("${backupId}", String.valueOf(backup.getTimeOfBackupDate()), itemTemplate);
			item = rfo("${backupDate}", backup.getBackupDate() == null ? "" : ConverterUtil.formatTimestamp(backup.getBackupDate()), item);
			item = rfo("${backupCourses}", courseTitles(backup.getCourses()), item);
			items.append(item);
		}
		String content = loadTemplateWithName(templatePath + "sharingRecoveryManagerTemplate.html");
		content = rfo("${backupItems}", items.toString(), content);
		// The no-backups notice is hidden as soon as there is one entry; an empty list gives an
		// empty ${backupItems} and a visible notice.
		content = rfo("${noBackupsHidden}", hidden(!backups.isEmpty()), content);
		return page(nls("sharing.label.recoveryManager"), content);
	}

	public String getOwnedGroupsOverviewForGroups(List<ILPGroup> groups) {
		// Both group lists share groupList; only the context key and the title differ.
		return groupList(groups, "ownedGroups", nls("sharing.label.groupAdmin"));
	}

	public String getJoinedGroups(List<ILPGroup> groups) {
		return groupList(groups, "joinedGroups", nls("sharing.label.groupMember"));
	}

	/**
	 * @param limited true while only the latest transactions are listed (a "show all" link is offered)
	 */
	public String getTransactionOverviewForTransactions(List<ILPSharingTransaction> transactions, boolean limited) {
		// Each row uses the same fillTransaction as the detail side pop, so both show the same
		// fields.
		String itemTemplate = loadTemplateWithName(templatePath + "sharingTransactionItemTemplate.html");
		StringBuilder items = new StringBuilder();
		for (ILPSharingTransaction transaction : transactions) {
			items.append(fillTransaction(itemTemplate, transaction));
		}
		String content = loadTemplateWithName(templatePath + "sharingTransactionListTemplate.html");
		content = rfo("${transactionItems}", items.toString(), content);
		// With limited false every transaction is already listed, so the show-all link is hidden.
		content = rfo("${showAllHidden}", hidden(!limited), content);
		return page(nls("sharing.label.transactions"), content);
	}

	public String getPreparedSharingTransactionView(ILPSharingTransaction transaction, List<ILPGroup> groups) {
		// A null transaction means nothing is prepared yet: no group is checked, title, message
		// and sharing list stay empty and the send button is disabled.
		List<ILPGroup> selected = transaction == null ? new ArrayList<ILPGroup>() : transaction.getGroups();
		StringBuilder groupItems = new StringBuilder();
		for (ILPGroup group : groups) {
			// A group is checked when the transaction's groups contain it, which goes by
			// ILPGroup.equals; its pk becomes the checkbox value.
			groupItems.append(checkbox("groups", String.valueOf(group.getPk()), group.getName(), selected.contains(group)));
		}
		String content = loadTemplateWithName(templatePath + "sharingPreparedTransactionTemplate.html");
		content = rao("${transactionPk}", transaction == null ? "" : String.valueOf(transaction.getPk()), content);
		content = rfo("${transactionTitle}", transaction == null ? "" : esc(transaction.getTitle()), content);
		content = rfo("${transactionMessage}", transaction == null ? "" : esc(transaction.getText()), content);
		content = rfo("${groupItems}", groupItems.toString(), content);
		// Sharings of a prepared transaction are deletable, so each item keeps its delete button.
		content = rfo("${sharingItems}", transaction == null ? "" : sharingItems(transaction, true), content);
		// Sending needs both a transaction and at least one group to pick; e.g. three groups but
		// no transaction still gives disabled.
		content = rfo("${sendDisabled}", groups.isEmpty() || transaction == null ? "disabled" : "", content);
		return page(nls("sharing.label.preparedTransaction"), content);
	}

	public String getMigrationInfoViewForTransactionContext() {
		// Both migration views share migration; only the location string differs.
		return migration("transactions");
	}

	public String getMigrationViewForOwnedGroupsContext() {
		return migration("ownedGroups");
	}

	// MARK: - side pops

	public String getSidePopForSharingWelcome() {
		String content = loadTemplateWithName(templatePath + "sharingSidePopWelcomeTemplate.html");
		// Same readiness rule as the welcome page: activate shows only when the controller is
		// ready.
		content = rfo("${activateHidden}", hidden(!getViewController().isReadyForCloudActivation()), content);
		return sidePop(nls("sharing.label.welcome"), content);
	}

	public String getSidePopCreateGroup(List<ILPCourseDef> courses) {
		StringBuilder courseItems = new StringBuilder();
		for (ILPCourseDef course : courses) {
			// All course checkboxes start unchecked and carry the course pk as value under the
			// name courses.
			courseItems.append(checkbox("courses", String.valueOf(course.getPk()), course.getTitle(), false));
		}
		String content = loadTemplateWithName(templatePath + "sharingSidePopCreateGroupTemplate.html");
		content = rfo("${courseItems}", courseItems.toString(), content);
		return sidePop(nls("sharing.label.group.create"), content);
	}

	public String getSidePopRequestJoinGroup() {
		// The template is wrapped in the side pop frame without any placeholder of its own being
		// filled.
		return sidePop(nls("sharing.label.group.join"), loadTemplateWithName(templatePath + "sharingSidePopRequestJoinGroupTemplate.html"));
	}

	/**
	 * The group found by an invite code, with the button that asks to join it.
	 */
	public String getSidePopJoinGroup(ILPGroup group) {
		// fillGroup supplies the group fields, so the join pop shows the same data as a list item.
		String content = fillGroup(loadTemplateWithName(templatePath + "sharingSidePopJoinGroupTemplate.html"), group);
		return sidePop(nls("sharing.label.group.join"), content);
	}

	public String getSidePopJoinedGroupDetails(ILPGroup group) {
		// Member view: join requests and available courses stay empty and the owner parts are
		// hidden, so null courses are fine here.
		return groupDetail(group, false, null);
	}

	public String getSidePopOwnedGroupDetails_withAvailableCourses(ILPGroup group, List<ILPCourseDef> availableCourses) {
		return groupDetail(group, true, availableCourses);
	}

	public String getSidePopOwnedSharingTransactionDetails(ILPSharingTransaction transaction, List<ILPGroup> groups) {
		// Names are escaped before joining, so transactionDetail inserts the result as is; e.g.
		// groups A and B&C give "A, B&amp;C".
		List<String> names = new ArrayList<String>();
		for (ILPGroup group : groups) {
			names.add(esc(group.getName()));
		}
		return transactionDetail(transaction, String.join(", ", names));
	}

	public String getSidePopReceivedSharingTransactionDetails(ILPSharingTransaction transaction) {
		// Received transactions show no group names.
		return transactionDetail(transaction, "");
	}

	// MARK: - parts

	private String page(String title, String content) {
		String html = getStructureHtml();
		// The title is escaped here, so callers pass plain localized text; content goes in
		// unescaped because it is already HTML.
		html = rfo("${title}", esc(title), html);
		html = rfo("${content}", content, html);
		return finalizeHtml(html);
	}

	private String sidePop(String title, String content) {
		// Same steps as page with the side pop frame, so both kinds of output pass through
		// finalizeHtml.
		String html = loadTemplateWithName(templatePath + "sharingSidePopStructureTemplate.html");
		html = rfo("${title}", esc(title), html);
		html = rfo("${content}", content, html);
		return finalizeHtml(html);
	}

	private String migration(String location) {
		String content = loadTemplateWithName(templatePath + "sharingMigrationTemplate.html");
		// location also picks the text key, e.g. "ownedGroups" reads
		// sharing.text.migration.info.ownedGroups.
		content = rao("${location}", location, content);
		content = rfo("${migrationText}", nls("sharing.text.migration.info." + location), content);
		return page(nls("sharing.label.group.migration"), content);
	}

	private String groupList(List<ILPGroup> groups, String context, String title) {
		String itemTemplate = loadTemplateWithName(templatePath + "sharingGroupItemTemplate.html");
		StringBuilder items = new StringBuilder();
		for (ILPGroup group : groups) {
			items.append(fillGroup(itemTemplate, group));
		}
		String content = loadTemplateWithName(templatePath + "sharingGroupListTemplate.html");
		content = rao("${context}", context, content);
		content = rfo("${groupItems}", items.toString(), content);
		// The no-groups notice appears only for an empty list.
		content = rfo("${noGroupsHidden}", hidden(!groups.isEmpty()), content);
		return page(title, content);
	}

	private String groupDetail(ILPGroup group, boolean owned, List<ILPCourseDef> availableCourses) {
		String content = fillGroup(loadTemplateWithName(templatePath + "sharingSidePopGroupDetailTemplate.html"), group);
		// Members are listed for both roles; join requests and available courses only for the
		// owner, otherwise those placeholders get empty strings.
		content = rfo("${memberItems}", users(group.getMembers()), content);
		content = rfo("${requestItems}", owned ? users(group.getJoiningUsers()) : "", content);
		content = rfo("${availableCourses}", owned ? courseTitles(availableCourses) : "", content);
		// The two flags are opposite: an owner sees the owner parts with the member parts hidden,
		// and a member the reverse.
		content = rao("${ownerHidden}", hidden(!owned), content);
		content = rao("${memberHidden}", hidden(owned), content);
		// The group name is passed raw because sidePop escapes the title.
		return sidePop(group.getName(), content);
	}

	private String transactionDetail(ILPSharingTransaction transaction, String groupNames) {
		// Only TRANSACTION_DIRECTION_OUT counts as owned; any other direction shows the received
		// parts instead.
		boolean out = transaction.getTransactionType() == TransactionDirectionType.TRANSACTION_DIRECTION_OUT;
		String content = fillTransaction(loadTemplateWithName(templatePath + "sharingSidePopTransactionDetailTemplate.html"), transaction);
		// The text is filled here, not in fillTransaction, so list rows never carry it.
		content = rfo("${transactionText}", esc(transaction.getText()), content);
		content = rfo("${transactionGroups}", groupNames, content);
		// Sharings in the detail pop are never deletable.
		content = rfo("${sharingItems}", sharingItems(transaction, false), content);
		content = rao("${ownerHidden}", hidden(!out), content);
		content = rao("${receivedHidden}", hidden(out), content);
		return sidePop(transaction.getTitle(), content);
	}

	/**
	 * Fills ${groupPk}, ${groupName}, ${inviteCode}, ${adminName}, ${groupState}, ${groupStateLabel}, ${memberCount}, ${groupCourses}.
	 */
	private String fillGroup(String template, ILPGroup group) {
		// Without a user, or when the user is not the group admin, the state comes from
		// getGroupMemberStateOfUser, which then receives the user as is, possibly null.
		ILPUser user = ILPBookRegistry.instance().getCurrentUser();
		boolean admin = user != null && user.equals(group.getAdmin());
		// The CSS class and the label come from the same state object chosen for the role above.
		String state = admin ? group.getGroupAdminState().getCssClass() : group.getGroupMemberStateOfUser(user).getCssClass();
		String stateLabel = admin ? group.getGroupAdminState().getLocalizable() : group.getGroupMemberStateOfUser(user).getLocalizable();
		String html = rao("${groupPk}", String.valueOf(group.getPk()), template);
		html = rao("${groupName}", esc(group.getName()), html);
		html = rao("${inviteCode}", esc(group.getInviteCode()), html);
		html = rfo("${adminName}", group.getAdmin() == null ? "" : esc(group.getAdmin().getFullname()), html);
		html = rfo("${groupState}", state, html);
		html = rfo("${groupStateLabel}", esc(stateLabel), html);
		// getMembers is read without a null check, so every group rendered here needs a member
		// list.
		html = rfo("${memberCount}", String.valueOf(group.getMembers().size()), html);
		html = rfo("${groupCourses}", courseTitles(group.getGrantedCourses()), html);
		return html;
	}

	/**
	 * Fills ${transactionPk}, ${transactionTitle}, ${transactionDate}, ${transactionOwner}, ${transactionState},
	 * ${transactionStateLabel}, ${transactionDirection}, ${itemCount}.
	 */
	private String fillTransaction(String template, ILPSharingTransaction transaction) {
		String html = rao("${transactionPk}", String.valueOf(transaction.getPk()), template);
		html = rfo("${transactionTitle}", esc(transaction.getTitle()), html);
		// Optional fields become empty strings when null; the creation date goes through toDate
		// before formatting.
		html = rfo("${transactionDate}", transaction.getCreationDate() == null ? "" : ConverterUtil.formatTimestamp(transaction.getCreationDate().toDate()), html);
		html = rfo("${transactionOwner}", transaction.getOwner() == null ? "" : esc(transaction.getOwner().getFullname()), html);
		// The state cells stay empty when the state type is null; only then is getTransactionState
		// skipped.
		html = rfo("${transactionState}", transaction.getTransactionStateType() == null ? "" : transaction.getTransactionState().getCssClass(), html);
		html = rfo("${transactionStateLabel}", transaction.getTransactionStateType() == null ? "" : esc(transaction.getTransactionState().getLocalizable()), html);
		// The direction is read without a null check, so every transaction rendered here needs a
		// type.
		html = rfo("${transactionDirection}", transaction.getTransactionType().getCssClass(), html);
		html = rfo("${itemCount}", String.valueOf(transaction.getSharings() == null ? 0 : transaction.getSharings().size()), html);
		return html;
	}

	/**
	 * One item per sharing, with ${navigateParams} for http://sharing/navigate?... and, when deletable,
	 * the delete button http://sharing/admin/deleteItemFromTransaction?sharing=${sharingPk}.
	 */
	private String sharingItems(ILPSharingTransaction transaction, boolean deletable) {
		// The template is loaded before the null check; a transaction without sharings still
		// returns an empty string.
		String itemTemplate = loadTemplateWithName(templatePath + "sharingSharingItemTemplate.html");
		StringBuilder items = new StringBuilder();
		if (transaction.getSharings() == null) return "";
		for (ILPSharing sharing : transaction.getSharings()) {
			String item = rao("${sharingPk}", String.valueOf(sharing.getPk()), itemTemplate);
			// The icon class comes from the view controller, not from the model.
			item = rfo("${sharingIcon}", getViewController().getSharingIconCss(sharing), item);
			item = rfo("${sharingType}", esc(sharing.getSharedModelType().getLocalizable()), item);
			item = rfo("${sharingTitle}", esc(sharing.getTitle()), item);
			item = rfo("${sharingCourse}", esc(sharing.getCourseTitle()), item);
			item = rfo("${navigateParams}", navigateParams(sharing, transaction), item);
			item = rfo("${deleteHidden}", hidden(!deletable), item);
			items.append(item);
		}
		return items.toString();
	}

	private String navigateParams(ILPSharing sharing, ILPSharingTransaction transaction) {
		// Checks run in a fixed order and the first target present wins: topic, note, answer,
		// scenario specification; a sharing with none gets an empty query.
		if (sharing.getTopic() != null) return "topicPk=" + sharing.getTopic().getPk();
		if (sharing.getNote() != null) return "notePk=" + sharing.getNote().getPk();
		// An answer links to its exercise, reached through question and exercise, and also names
		// the transaction, e.g. exercisePk=12&transactionPk=7.
		if (sharing.getAnswer() != null)
			return "exercisePk=" + sharing.getAnswer().getQuestion().getExercise().getPk() + "&transactionPk=" + transaction.getPk();
		if (sharing.getScenarioSpecification() != null) return "scenarioSpecificationPk=" + sharing.getScenarioSpecification().getPk();
		return "";
	}

	private String users(List<ILPUser> users) {
		// Each user fills a copy with pk and escaped full name; an empty list gives an empty
		// string.
		String itemTemplate = loadTemplateWithName(templatePath + "sharingMemberItemTemplate.html");
		StringBuilder items = new StringBuilder();
		for (ILPUser user : users) {
			String item = rao("${userPk}", String.valueOf(user.getPk()), itemTemplate);
			item = rfo("${userName}", esc(user.getFullname()), item);
			items.append(item);
		}
		return items.toString();
	}

	private String checkbox(String name, String value, String label, boolean checked) {
		// Unlike the item lists, the template is loaded per checkbox; name and value go in
		// unescaped, the label escaped.
		String item = loadTemplateWithName(templatePath + "sharingCheckboxItemTemplate.html");
		item = rao("${name}", name, item);
		item = rao("${value}", value, item);
		item = rfo("${label}", esc(label), item);
		// When true the template gets the word checked, otherwise an empty string.
		return rfo("${checked}", checked ? "checked" : "", item);
	}

	private String courseTitles(Collection<ILPCourseDef> courses) {
		List<String> titles = new ArrayList<String>();
		// A null or empty collection yields an empty string; e.g. titles A and B&C give "A,
		// B&amp;C".
		if (courses != null) {
			for (ILPCourseDef course : courses) {
				titles.add(esc(course.getTitle()));
			}
		}
		return String.join(", ", titles);
	}

	private String hidden(boolean hide) {
		// Returns the CSS class pHidden or an empty string; callers pass the hide condition, often
		// negated as in hidden(!limited).
		return hide ? "pHidden" : "";
	}

	private String esc(String text) {
		// Null becomes an empty string; other text is HTML 4 escaped, so characters like < and &
		// show as text.
		return text == null ? "" : StringEscapeUtils.escapeHtml4(text);
	}
}
