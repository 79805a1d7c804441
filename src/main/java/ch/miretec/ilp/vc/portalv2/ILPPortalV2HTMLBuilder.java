/*
 * Renders the portal's pages and side panels as HTML strings by loading template files and passing
 * values for their ${...} tokens to rfo, rao and related helpers. Each public page method starts
 * from getStructureHtml or a side-panel template. It threads the string through a chain of fill
 * methods that each take and return the html, and ends with finalizeHtml. Values come from the
 * view controller (button states, filters, selections) and from singletons such as
 * ILPProfileManager, ILPCourseManager and IAUserManager. Product lists are first arranged into a
 * tree by the inner ILPProductTreeItem, then rendered as list rows or covers.
 */
package ch.miretec.ilp.vc.portalv2;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPBaseTypes.AssetStageType;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.IAUserManager;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.co.ILPMigrationManager;
import ch.miretec.ilp.book.co.ILPProfile;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.mo.ILPAbstractProduct;
import ch.miretec.ilp.book.mo.ILPAccount;
import ch.miretec.ilp.book.mo.ILPAgent;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.mo.ILPEProduct;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPIssueProduct;
import ch.miretec.ilp.book.mo.ILPLicense;
import ch.miretec.ilp.book.mo.ILPMandant;
import ch.miretec.ilp.book.mo.ILPOrderSystem;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTransientProfile;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.syn.ILPProfileSynchronizer;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.vc.portalv2.ILPAbstractPortalV2ViewController.PortalV2EProductState;
import ch.miretec.ilp.vc.portalv2.ILPAbstractPortalV2ViewController.PortalV2EditionFilter;
import ch.miretec.ilp.vc.portalv2.ILPAbstractPortalV2ViewController.PortalV2NavigationType;
import ch.miretec.ilp.vc.portalv2.ILPAbstractPortalV2ViewController.PortalV2PresentationType;
import ch.miretec.ilp.vc.webv2.ILPAbstractWebV2HTMLBuilder;
import ch.miretec.ilp.vc.webv2.ILPAbstractWebV2ViewController;
import ch.miretec.ilp.vc.webv2.ILPWebV2BoxMessage;
import ch.miretec.ilp.view.ILPHTMLHelper;

import com.j256.ormlite.dao.ForeignCollection;
import com.nimbusds.openid.connect.sdk.claims.Gender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import static ch.miretec.ilp.book.mo.ILPClassification.ClassificationType.CLASSIFICATION_TYPE_CATEGORY;
import static ch.miretec.ilp.book.mo.ILPClassification.ClassificationType.CLASSIFICATION_TYPE_LOCATION;
import static ch.miretec.ilp.vc.portalv2.ILPAbstractPortalV2ViewController.PortalV2NavigationType.PORTAL_NAVIGATION_ALL_EBOOKS;
import static ch.miretec.ilp.vc.portalv2.ILPAbstractPortalV2ViewController.PortalV2NavigationType.PORTAL_NAVIGATION_MY_EBOOKS;
import static ch.miretec.ilp.vc.portalv2.ILPAbstractPortalV2ViewController.PortalV2PresentationType.PORTAL_PRESENTATION_COVER_VIEW;
import static ch.miretec.ilp.vc.portalv2.ILPAbstractPortalV2ViewController.PortalV2PresentationType.PORTAL_PRESENTATION_LIST_VIEW;
import static ch.miretec.ilp.vc.webv2.ILPAbstractWebV2ViewController.PortalV2ButtonStateType.PORTAL_BUTTON_STATE_DISABLED;
import static ch.miretec.ilp.vc.webv2.ILPAbstractWebV2ViewController.PortalV2ButtonStateType.PORTAL_BUTTON_STATE_HIDDEN;

public class ILPPortalV2HTMLBuilder extends ILPAbstractWebV2HTMLBuilder {

	private final static ILogger logger = ILPLogManager.getLogger(ILPPortalV2HTMLBuilder.class);
	/**
	 * When true, getMyEProducts renders the view filter, search box and product content even for a
	 * null or empty list, instead of the getting-started info block. It starts false, and nothing
	 * in this class changes it.
	 */
	protected boolean ignoreEmptyMyEBooksCheck = false;

	public ILPPortalV2HTMLBuilder(ILPAbstractWebV2ViewController viewController) {
		super(viewController);
	}

	/**
	 * Narrows the base controller to ILPPortalV2ViewController, whose portal-specific queries
	 * (product state, button states, selections) the fill methods use. A builder constructed with
	 * any other controller type fails here with a ClassCastException on first use.
	 */
	@Override
	public ILPPortalV2ViewController getViewController() {
		return (ILPPortalV2ViewController)super.getViewController();
	}

	/**********************
	 * View
	 **********************/

	public String getEmptyStructure() {
		// The bare page skeleton: the structure template with no extra wrapper class, passed
		// straight to finalizeHtml without navigation or content.
		return finalizeHtml(getStructureHtml());
	}

	/**
	 * Builds the my-eBooks page. The header pieces come first. Then come either the filter bar,
	 * search and product content, or an info block. The footer, the subclass JavaScript hook and
	 * finalizeHtml follow. The "pMyEBooksContent" class goes to the structure template's wrapper
	 * token.
	 */
	String getMyEProducts(List<ILPEProduct> eProducts,
			PortalV2PresentationType presentationType) {
		String html = getStructureHtml("pMyEBooksContent");
		html = fillBeforeHeader(html);
		html = fillNavigation(html, PORTAL_NAVIGATION_MY_EBOOKS);
		html = fillHeaderAside(html);
		html = fillSubHeaderMainSpacer(html);

		// The filter bar and content are rendered only when there is at least one product, unless
		// ignoreEmptyMyEBooksCheck forces them. Otherwise a null or empty list shows the logged-in
		// or logged-out text from fillContentTextInfo.
		if (this.ignoreEmptyMyEBooksCheck
				|| (eProducts != null && !eProducts.isEmpty())) {
			html = fillSubHeaderViewFilter(html, PORTAL_NAVIGATION_MY_EBOOKS, presentationType, eProducts);
			html = fillSubHeaderAsideCourseSearch(html, PORTAL_NAVIGATION_MY_EBOOKS);
			html = fillContentMy(html, eProducts, presentationType);
		} else {
			html = fillContentTextInfo(html);
		}

		html = fillFooterMy(html);
		html = fillAdditionalJavascript(html);

		return finalizeHtml(html);
	}

	/**
	 * Builds the all-eBooks page. Unlike the my-eBooks page, it has no empty-list branch and no
	 * footer. The mandant is used only for the aside panel inside fillContentAll.
	 */
	String getAllEProducts(List<ILPEProduct> eProducts, ILPMandant mandant,
			PortalV2PresentationType presentationType) {
		String html = getStructureHtml("pAllEBooksContent");
		html = fillBeforeHeader(html);
		html = fillNavigation(html, PORTAL_NAVIGATION_ALL_EBOOKS);
		html = fillHeaderAside(html);
		html = fillSubHeaderMainSpacer(html);
		html = fillSubHeaderViewFilter(html, PORTAL_NAVIGATION_ALL_EBOOKS, presentationType, eProducts);
		html = fillSubHeaderAsideCourseSearch(html, PORTAL_NAVIGATION_ALL_EBOOKS);
		html = fillContentAll(html, eProducts, mandant, presentationType);

		html = fillAdditionalJavascript(html);
		return finalizeHtml(html);
	}

	public String getMainLogin() {
		String html = getStructureHtml();
		// With at least one stored profile, the login page lists the profiles to choose from. With
		// none, it shows the plain login template.
		if (ILPProfileManager.instance().countExistingProfiles() > 0) {
			html = fillContentLoginWithProfile(html);
		} else {
			html = fillContentLogin(html);
		}
		return finalizeHtml(html);
	}

	public String getLinkAccountDescriptionPage(ILPProfileManager.ProfileState profileState) {
		String html = getStructureHtml();
		String contentTemplate = loadTemplateWithName("templates/portalV2/portalV2ContentLinkAccounts.html");

		// An empty structure template leaves nothing to embed into, so the raw content template is
		// returned without the raol steps or finalizeHtml.
		if (html.length() == 0) {
			return contentTemplate;
		}

		// The nested calls run inside out. The link-accounts template is first passed to rfo with
		// the structure page for the ${content} token, and the four raol calls then act on that
		// whole page. From here on, contentTemplate therefore holds the full page, not only the
		// content.
		contentTemplate = raol("portalV2.label.nextSteps.addAccount.title",
				raol("portalV2.label.nextSteps.addAccount.detail",
						raol("portalV2.label.nextSteps.addAccount", raol("portalV2.title.link.accounts",
								rfo("${content}", contentTemplate, html)))));

		// The scope is "creating" during profile creation and "running" otherwise. The same two
		// strings appear as the scope parameter in the link-accounts dropdown command built by
		// fillSimpleDropdownItemOrderSystemLinkAccount.
		if (profileState == ILPProfileManager.ProfileState.PROFILE_STATE_CREATING_LINK_ACCOUNT) {
			html = rao("${scope}", "creating", contentTemplate);
		} else {
			// Outside profile creation, the page gains a back navigation to
			// detail/userAccountOverview. The content's own back-button and title tokens then
			// receive pHidden.
			html = fillNavigationBackTo(contentTemplate, nls("portalV2.title.link.accounts"), "pjsCommand", "detail/userAccountOverview");
			html = rfo("${hideBackButton}", "pHidden", html);
			html = rfo("${hideTitle}", "pHidden", html);
			html = rao("${scope}", "running", html);
		}

		html = finalizeHtml(html);
		return html;
	}

	public String getMainLoginProcessingPage() {
		String html = getStructureHtml();

		html = fillContentLoginProcessingPage(html);
		html = finalizeHtml(html);
		return html;
	}

	String getMainUserAccountOverview() {
		String html = getStructureHtml();
		// The account overview's back navigation uses the pjsBackTo command with an empty
		// selection. The other detail pages use pjsCommand with a detail route;
		// fillNavigationBackTo shows where each value lands.
		html = fillNavigationBackTo(html, nls("portalV2.label.userAccountOverview"), "pjsBackTo", "");
		html = fillContentUserAccount(html);

		html = finalizeHtml(html);
		return html;
	}

	public String getMainLms(ForeignCollection<ILPAgent> agents,
			ILPAgent currentAgent) {
		// The agents feed the LMS dropdown. currentAgent may be null, and it decides the
		// preselected entry and the stored credentials shown.
		String html = getStructureHtml();
		html = fillNavigationBackTo(html, nls("portalV2.label.lms"), "pjsCommand", "detail/userAccountOverview");
		html = fillContentLms(html, agents, currentAgent);

		html = finalizeHtml(html);
		return html;
	}

	public String getMainActivationCode() {
		String html = getStructureHtml();
		html = fillNavigationBackTo(html, nls("portalV2.label.activate"), "pjsCommand", "detail/userAccountOverview");
		html = fillContentActivationCode(html);

		html = finalizeHtml(html);
		return html;
	}

	public String getMainRegisterCompleteUserAndProfile() {
		String html = getStructureHtml();
		html = fillContentRegisterCompleteUserAndProfile(html);

		html = finalizeHtml(html);
		return html;
	}

	public String getMainRegisterNextSteps() {
		String html = getStructureHtml();
		html = fillContentRegisterNextSteps(html);

		html = finalizeHtml(html);
		return html;
	}

	public String getMainEditUser() {
		String html = getStructureHtml();
		html = fillNavigationBackTo(html, nls("portalV2.label.profile.userAccountOverviewEdit"), "pjsCommand", "detail/userAccountOverview");
		html = fillContentEditUser(html);
		html = finalizeHtml(html);
		return html;
	}

	public String getMainManageProfile(Boolean hideCancelButton, Boolean hideCreateNewProfile, Boolean hideNavigation) {
		String html = getStructureHtml();
		// Each of the three Boolean flags is unboxed, here or in fillContentManageProfile, so all
		// three must be non-null.
		if (!hideNavigation) {
			html = fillNavigationBackTo(html, nls("portalV2.label.profile.userAccountOverviewManage"), "pjsCommand", "detail/userAccountOverview");
		}
		html = fillContentManageProfile(html, hideCancelButton, hideCreateNewProfile);
		html = finalizeHtml(html);
		return html;
	}

	public String getMainEditProfile(ILPProfile profile) {
		String html = getStructureHtml();
		// Unlike the other detail pages, the edit-profile page navigates back to
		// detail/manageProfile rather than to the account overview.
		html = fillNavigationBackTo(html, nls("portalV2.label.profile.manageProfile"), "pjsCommand", "detail/manageProfile");
		html = fillContentEditProfile(html, profile);
		html = finalizeHtml(html);

		return html;
	}

	public String getIssueInfoDescription(ILPIssueDef issue) {

		// The issue's own resource assets/issueInfoTemplate.html is tried first. If it is missing,
		// or the lookup throws PersistenceException, the template comes from the path configured
		// under ILPView.issue.info.url. With neither, a warning is logged and "" returned.
		String infoTemplatePath = ApplicationConfig.instance().stringForKey("ILPView.issue.info.url");
		String template = null;
		try {
			ILPResource infoTemplate = ILPCourseManager.instance().fetchResourceWithHRef_issue("assets/issueInfoTemplate.html", issue);
			if(infoTemplate != null) {
				template = infoTemplate.getDataString();
			}
		} catch (PersistenceException ex) {
			logger.error("Could not load issueInfo from resource", ex);
		}
		if(template == null) {
			template = loadTemplateWithName(infoTemplatePath);
		}
		if (template == null) {
			logger.warn("Could not load template for issueInfo");
			return "";
		}

		// String.replace swaps every ${author} occurrence, not just the first. The publish year
		// comes from the issue product's date, converted in the JVM default time zone. Without a
		// date, the token becomes the &nbsp; entity.
		template = template.replace("${author}", issue.getAuthorsAsHtml());
		template = template.replace("${publishDate-year}",
		        issue.getIssueProduct().getPublishDate() != null ? ConverterUtil.formatDateYearOrDDMMYYYY(issue.getIssueProduct()
                        .getPublishDate().toDateTime(DateTimeZone.getDefault()).toDate()) : "&nbsp;");

		// Unlike the other page builders, this result goes through
		// ILPBaseTypes.encodePageWithBundleUrl2LocalResourceLoadingPage instead of finalizeHtml.
		return ILPBaseTypes.encodePageWithBundleUrl2LocalResourceLoadingPage(template);
	}

	public String getExternalLoginSuccess() {
		String template = loadTemplateWithName("templates/ia/loginSuccessTemplate.html");
		// Both external-login pages differ only in template and text keys. The app icon URL is the
		// bundle localhost base plus icons/app/appIcon.png, and the title key is handled before
		// the message key.
		template = template.replace("${portalV2.app.icon}", ILPBaseTypes.bundleLocalhostUrlString() + "icons/app/appIcon.png");
		return finalizeHtml(rfol("portalV2.message.externalLogin.success", rfol("portalV2.title.externalLogin.success", template)));
	}

	public String getExternalLoginFail() {
		String template = loadTemplateWithName("templates/ia/loginFailTemplate.html");
		template = template.replace("${portalV2.app.icon}", ILPBaseTypes.bundleLocalhostUrlString() + "icons/app/appIcon.png");
		return finalizeHtml(rfol("portalV2.message.externalLogin.fail", rfol("portalV2.title.externalLogin.fail", template)));
	}

	public String getAssetStageSelectorPage() {
		String html = getStructureHtml();
		html = fillContentAssetStageSelectorPage(html);
		return finalizeHtml(html);
	}

	/**
	 * The stage selector always shows PROD as the current label and code, with the cloud checkbox
	 * checked. QS and DEV entries are added to the dropdown only for users with access to those
	 * stages.
	 */
	private String fillContentAssetStageSelectorPage(String html) {
		String contentTemplate = loadTemplateWithName("templates/portalV2/portalV2ContentSelectAssetStageTemplate.html");
		contentTemplate = rfo("${dropdownMainLabel}", AssetStageType.ASSET_STAGE_PROD.localizedName(), contentTemplate);
		contentTemplate = rfo("${currentProfileAssetStage}", "" + AssetStageType.ASSET_STAGE_PROD.getCode(), contentTemplate);
		contentTemplate = rfo("${checkedActivateCloud}", "checked", contentTemplate);

		contentTemplate = fillSimpleDropdownItemsAssetStage(contentTemplate,
				IAUserManager.hasCurrentUserAccessToAssetStageQs(),
				IAUserManager.hasCurrentUserAccessToAssetStageDev());
		return rfo("${content}", contentTemplate, html);
	}


	public String getMainCloudProfileRestorePage() {
		String html = getStructureHtml();
		html = fillContentCloudProfileRestorePage(html);
		return finalizeHtml(html);
	}

	/**
	 * Builds the detail side panel for one issue. The product state is computed with the child
	 * flag false, and the licence comes from determineLicense. The agent is the default agent of
	 * the course's mandant in the current profile. Missing sources fall back to "-" for several
	 * values. Everything then goes through the shared side-panel fill methods and finalizeHtml.
	 */
	protected String getSidePopIssueProduct(ILPIssueProduct issueProduct, Boolean disableInstallDelete) {
		String html = loadTemplateWithName("templates/portalV2/portalV2SidePopIssueTemplate.html");

		ILPEProduct eProduct = issueProduct.getEProduct();
		PortalV2EProductState eProductState = getViewController().getEProductState(eProduct, false);

		String issueTitle = issueProduct.getTitle();
		String issueAbstractTitle = issueProduct.getCourseProduct().getAbstractText();
		// A print code is shown in parentheses, so "A12" becomes "(A12)". An empty code gives "".
		String issuePrintCode = StringHelper.isEmpty(issueProduct.getPrintCode()) ? "" :  "(" + issueProduct.getPrintCode() + ")";
		// With no eProduct properties, the format is "-". Otherwise it is the fixed or reflowable
		// layout label, according to the course.
		String format = issueProduct.getEProduct().getProperties().isEmpty() ? "-" :
				issueProduct.getCourseProduct().isFixedLayout() ? nls("label.ebook.layout.fixed") : nls("label.ebook.layout.reflowable");

		ILPLicense license = issueProduct.determineLicense();
		String authorizationState = license != null ? license.getLocalizedLicenseState() : "-";
		String licensingStrategy = license != null ? license.getLocalizedLicensingStrategy() : "-";
		String productReference = eProduct.getProductReference();

        // The publish date falls back in two steps: the issue's own date, then the course's date,
        // then "-".
        String issuePublishDate = null;
		if(issueProduct.getPublishDate() != null) {
			issuePublishDate = ConverterUtil.formatDateYearOrDDMMYYYY(issueProduct.getPublishDate().toDate());
		}
		if(issuePublishDate == null) {
			issuePublishDate =  issueProduct.getCourseProduct().getPublishDate() != null ?
					ConverterUtil.formatDateYearOrDDMMYYYY(issueProduct.getCourseProduct().getPublishDate().toDate()) : "-";
		}

		// The conversion date uses the issue's release date when set. Otherwise it uses the
		// course's conversion dates as collected and formatted by ILPBookSettingsHelper.
		String conversionDate = null;
		if(issueProduct.getReleaseDate() != null) {
			conversionDate = ConverterUtil.formatTimestampNicely(issueProduct.getReleaseDate().toDate());
		}
		if(conversionDate == null){
			conversionDate = ILPBookSettingsHelper.collectAndFormatEbookConversionDatesOfCourse(issueProduct.getCourseProduct());
		}

		// With an expiration date, the state gains ", " plus the valid-until label and the short
		// date. Any exception here is logged, and the plain state is kept.
		try {
			DateTime validUntilDate = license != null ? license.getExpirationDate() : null;
			if (validUntilDate != null) {
				authorizationState += ", " + LocalizedString.getInstance().lookup("label.valid.until") + ConverterUtil.formatShortDate(validUntilDate.toDate());
			}
		} catch (Exception ex) {
			logger.error("Could not set validUntil", ex);
		}

		ILPProfile currentProfile = ILPProfileManager.instance().getCurrentProfile();
		// The mandant is resolved through the current profile, so the issue's course must belong
		// to a mandant known there. A null default agent is handled by the agent block below.
		ILPAgent agent = currentProfile.getMandantWithId(issueProduct.getCourseProduct().getMandantId()).defaultAgent();

		String openButtonState = getViewController().getOpenButtonState(eProductState).getCode();
		String installButtonState = getViewController().getInstallButtonState(eProductState).getCode();
		String reinstallButtonState = getViewController().getReinstallButtonState(eProductState).getCode();
		String installExcerptButtonState = getViewController().getInstallExcerptButtonState(eProductState, issueProduct.isExcerpt()).getCode();
		String updateButtonState = getViewController().getUpdateButtonState(eProductState).getCode();
		String refreshButtonState = getViewController().getRefreshButtonState(eProductState).getCode();
		String deleteButtonState = getViewController().getDeleteButtonStateFromIssueProduct(issueProduct).getCode();
		String buyShopButton = getViewController().getBuyShopButtonStateFromEProduct(issueProduct.getEProduct()).getCode();
		String buyInAppButton = getViewController().getBuyInAppButtonStateFromEProduct(issueProduct.getEProduct()).getCode();

		// The language heading is always hidden on issue panels. The author heading is hidden only
		// when the issue has no authors.
		html = rfo("${hideHeadingLanguage}", "pHidden", html);
		if (StringHelper.isEmpty(issueProduct.getAuthors())) {
			html = rfo("${hideHeadingAuthor}", "pHidden", html);
		}

		// Disabling touches only install, reinstall, install-excerpt and update. A hidden button
		// stays hidden, and any other state becomes disabled. Open, refresh, delete and the two
		// buy buttons keep their computed state.
		if (disableInstallDelete) {
			if (!installButtonState.equals(PORTAL_BUTTON_STATE_HIDDEN.getCode())) {
				installButtonState = PORTAL_BUTTON_STATE_DISABLED.getCode();
			}
			if (!reinstallButtonState.equals(PORTAL_BUTTON_STATE_HIDDEN.getCode())) {
				reinstallButtonState = PORTAL_BUTTON_STATE_DISABLED.getCode();
			}
			if (!installExcerptButtonState.equals(PORTAL_BUTTON_STATE_HIDDEN.getCode())) {
				installExcerptButtonState = PORTAL_BUTTON_STATE_DISABLED.getCode();
			}
			if (!updateButtonState.equals(PORTAL_BUTTON_STATE_HIDDEN.getCode())) {
				updateButtonState = PORTAL_BUTTON_STATE_DISABLED.getCode();
			}
		}

		html = rfo("${cssButtonOpen}", openButtonState, html);
		html = rfo("${cssButtonInstall}", installButtonState, html);
		html = rfo("${cssButtonReinstall}", reinstallButtonState, html);
		html = rfo("${cssButtonInstallExcerpt}", installExcerptButtonState, html);
		html = rfo("${cssButtonUpdate}", updateButtonState, html);
		html = rfo("${cssButtonRefresh}", refreshButtonState, html);
		html = rfo("${cssButtonDelete}", deleteButtonState, html);
		html = rfo("${cssButtonBuyShop}", buyShopButton, html);
		html = rfo("${cssButtonBuyInApp}", buyInAppButton, html);

		html = rfo("${itemStatusCss}", eProductState.getCssClass(), html);
		html = rfo("${itemStatusLabel}", nls(eProductState.getLocalizable()), html);

		html = rfo("${issueTitle}", issueProduct.getTitle(), html);
		html = rfo("${issueAbstractTitle}", issueTitle, html);
		html = rfo("${issueCode}", issuePrintCode, html);
		html = rfo("${courseTitle}", issueProduct.getCourseProduct().getTitle(), html);
		html = rfo("${issueAbstract}", issueAbstractTitle, html);
		html = rfo("${itemUniqueKey}", eProduct.getUniqueKey(), html);

		html = rfo("${eProductPk}", String.valueOf(issueProduct.getEProduct().getPk()), html);
		html = rfo("${issuePk}", String.valueOf(issueProduct.getPk()), html);
		html = rfo("${coursePk}", String.valueOf(issueProduct.getCourseProduct().getPk()), html);
		html = rao("${courseId}", issueProduct.getCourseProduct().getCourseIdentifier(), html);
		html = rfo("${courseRef}", issueProduct.getCourseProduct().getCourseReference(), html);
		html = rfo("${issueAuthor}", issueProduct.getAuthors(), html);
		html = rfo("${eProductReference}", productReference, html);
		html = rfo("${issueProductId}", issueProduct.getIssueIdentifier(), html);
		html = rfo("${issueEdition}", issueProduct.getPrintCodeOrEdition(), html);
        html = rfo("${issuePublishDate}", issuePublishDate, html);
        html = rfo("${issueDigitalizationDate}", conversionDate, html);
		html = rfo("${courseFormat}", format, html);
		html = rfo("${issueAuthorizationState}", authorizationState, html);
		html = rfo("${issueLicensingStrategy}", licensingStrategy, html);

		// Without an agent, none of the agent tokens are passed to rfo or rao here.
		if (agent != null) {
			html = rfo("${agentName}", agent.getName(), html);
			html = rfo("${agentAddress}", agent.getAddressName(), html);
			html = rfo("${agentPhoneHref}", StringHelper.extractPhoneNumberForHref(agent.getSupportPhone()), html);
			html = rfo("${agentPhone}", agent.getSupportPhone(), html);
			html = rao("${agentEmail}", agent.getSupportMail(), html);
			html = rao("${agentWeb}", agent.getSupportWebsite(), html);
		}

		String srcIconImageBundleURLString = ILPSettingsHelper.instance().courseSymbolImageBundleUrl(issueProduct.getCourseProduct(), true);
		html = rfo("${srcIconImage}", srcIconImageBundleURLString, html);

		html = fillSidePopSingleIssueDetailLinkGroup(html, issueProduct.getCourseProduct(), issueProduct);

		// Edition links come from other issues with the same identifier in the same course. An
		// empty result hides the edition heading instead.
		String editionItems = fillSidePopEditionDetailLinkItems("", issueProduct);
		if(StringHelper.isNotBlank(editionItems)) {
			html = rfo("${editionDetailLinkItems}", editionItems, html);
		} else {
			html = rfo("${hideHeadingEdition}", "pHidden", html);
		}

		html = fillSidePopCourseCover(html, issueProduct.getCourseProduct());

        // The product-id label reads ISBN when the ISBN-or-reference passes isValidIsbn, and the
        // generic product-ID label otherwise.
        String productIdLabelKey = StringHelper.isValidIsbn(issueProduct.getIsbnOrReference()) ? "label.course.reference.ISBN" : "label.course.reference.productID";
        html = rfo("${portalV2.text.sidePop.course.detail.productId}", LocalizedString.getInstance().lookup(productIdLabelKey), html);

		html = fillSidePopCourseMandant(html, issueProduct.getCourseProduct());
		html = fillSidePopResourceInstallDelete(html, issueProduct);

        html = replaceSidePopCourseLocalizables(html);

		return finalizeHtml(html);
	}

	protected String getSidePopEProduct(ILPEProduct eProduct, Boolean disableInstallDelete) {

		// Course products and issue products each get their own side panel. Any other kind is
		// logged and yields "" instead of a panel.
		if(eProduct.isCourseProduct()) {
			return getSidePopCourseProduct(eProduct.getCourseProduct(), disableInstallDelete);
		} else if (eProduct.isIssueProduct()) {
			return getSidePopIssueProduct(eProduct.getIssueProduct(), disableInstallDelete);
		}
		logger.warn("eProductType detail not implemented.");
		return "";
	}

	/**
	 * Builds the detail side panel for a course. The state's child flag is whether the course has
	 * licensed issue products. Beyond what the issue panel shows, it adds the table of issues,
	 * language links, an export-scenario button, migration actions, annotation takeover and a
	 * portal link.
	 */
	protected String getSidePopCourseProduct(ILPCourseProduct courseProduct, Boolean disableInstallDelete) {
		String html = loadTemplateWithName("templates/portalV2/portalV2SidePopCourseTemplate.html");

		ILPEProduct eProduct = courseProduct.getEProduct();
		PortalV2EProductState eProductState = getViewController().getEProductState(eProduct, courseProduct.hasLicensedIssueProducts());

		String courseTitle = courseProduct.getTitle();
		String csourceSubTitle = courseProduct.getSubTitle();
		String courseAbstractText = courseProduct.getAbstractText();
		// courseIndex is the <ul> of issue titles from formatIndexOfIssues, which also explains
		// the excerpt marker.
		String courseIndex = formatIndexOfIssues(courseProduct);
		String productId = courseProduct.getIsbnOrReference();
		String productReference = courseProduct.getEProduct().getProductReference();
		String format = courseProduct.getEProduct().getProperties().isEmpty() ? "-" :
				courseProduct.isFixedLayout() ? nls("label.ebook.layout.fixed") : nls("label.ebook.layout.reflowable");

		// The course publish date falls back only to "-". The digitalization date always comes
		// from the collected course conversion dates.
		String publishDate = courseProduct.getPublishDate() != null ? ConverterUtil.formatDateYearOrDDMMYYYY(courseProduct.getPublishDate().toDate()) : "-";
		String digitalizationDate = ILPBookSettingsHelper.collectAndFormatEbookConversionDatesOfCourse(courseProduct);

		ILPLicense license = courseProduct.getEProduct().getLicense();
		String authorizationState = license != null ? license.getLocalizedLicenseState() : "-";
		String licensingStrategy = license != null ? license.getLocalizedLicensingStrategy() : "-";

		try {
			DateTime validUntilDate = license != null ? license.getExpirationDate() : null;
			if (validUntilDate != null) {
				authorizationState += ", " + LocalizedString.getInstance().lookup("label.valid.until") + ConverterUtil.formatShortDate(validUntilDate.toDate());
			}
		} catch (Exception ex) {
			logger.error("Could not set validUntil", ex);
		}

		ILPProfile currentProfile = ILPProfileManager.instance().getCurrentProfile();
		ILPAgent agent = currentProfile.getMandantWithId(courseProduct.getMandantId()).defaultAgent();

		String openButtonState = getViewController().getOpenButtonState(eProductState).getCode();
		String installButtonState = getViewController().getInstallButtonState(eProductState).getCode();
		String reinstallButtonState = getViewController().getReinstallButtonState(eProductState).getCode();
		String installExcerptButtonState = getViewController().getInstallExcerptButtonState(eProductState, courseProduct.hasExcerpt()).getCode();
		String updateButtonState = getViewController().getUpdateButtonState(eProductState).getCode();
		String refreshButtonState = getViewController().getRefreshButtonState(eProductState).getCode();
		String deleteButtonState = getViewController().getDeleteButtonStateFromCourseProduct(courseProduct).getCode();
		String buyShopButton = getViewController().getBuyShopButtonStateFromEProduct(courseProduct.getEProduct()).getCode();
		String buyInAppButton = getViewController().getBuyInAppButtonStateFromEProduct(courseProduct.getEProduct()).getCode();

		String exportScenarioButton = getViewController().getScenarioExportByGroup(courseProduct).getCode();


		if (StringHelper.isEmpty(courseProduct.getAuthors())) {
			html = rfo("${hideHeadingAuthor}", "pHidden", html);
		}

		// Series that are not course-based show the single-issue dropdown with no active issue, so
		// its label reads "-". They also hide the index heading, passing "" for ${courseIndex}
		// before the later courseIndex call. Course-based series hide the single-issue heading
		// instead.
		if (!courseProduct.getCourseSeries().isCourseBased()) {
			html = fillSidePopSingleIssueDetailLinkGroup(html, courseProduct, null);
			html = rfol("portalV2.label.singleIssue", html);
			html = rfo("${hideHeadingIndex}", "pHidden", html);
			html = rfo("${courseIndex}", "", html);
		} else {
			html = rfo("${hideHeadingSingleIssue}", "pHidden", html);
		}

		// Same rule as the issue panel: a hidden button stays hidden, and any other state of
		// install, reinstall, install-excerpt or update becomes disabled.
		if (disableInstallDelete) {
			if (!installButtonState.equals(PORTAL_BUTTON_STATE_HIDDEN.getCode())) {
				installButtonState = PORTAL_BUTTON_STATE_DISABLED.getCode();
			}
			if (!reinstallButtonState.equals(PORTAL_BUTTON_STATE_HIDDEN.getCode())) {
				reinstallButtonState = PORTAL_BUTTON_STATE_DISABLED.getCode();
			}
			if (!installExcerptButtonState.equals(PORTAL_BUTTON_STATE_HIDDEN.getCode())) {
				installExcerptButtonState = PORTAL_BUTTON_STATE_DISABLED.getCode();
			}
			if (!updateButtonState.equals(PORTAL_BUTTON_STATE_HIDDEN.getCode())) {
				updateButtonState = PORTAL_BUTTON_STATE_DISABLED.getCode();
			}
		}
		// Only the course panel passes these two group classes and the export-scenario button
		// state.
		html = rfo("${cssStatusGroup}", "pStatusGroup", html);
		html = rfo("${cssAnnotationGroup}", "pKeepAnnotationGroup", html);
		html = rfo("${cssButtonOpen}", openButtonState, html);
		html = rfo("${cssButtonInstall}", installButtonState, html);
		html = rfo("${cssButtonReinstall}", reinstallButtonState, html);
		html = rfo("${cssButtonInstallExcerpt}", installExcerptButtonState, html);
		html = rfo("${cssButtonUpdate}", updateButtonState, html);
		html = rfo("${cssButtonRefresh}", refreshButtonState, html);
		html = rfo("${cssButtonDelete}", deleteButtonState, html);
		html = rfo("${cssButtonBuyShop}", buyShopButton, html);
		html = rfo("${cssButtonBuyInApp}", buyInAppButton, html);
		html = rfo("${cssButtonExportScenarioSpecification}", exportScenarioButton, html);

		html = rfo("${itemStatusCss}", eProductState.getCssClass(), html);
		html = rfo("${itemStatusLabel}", nls(eProductState.getLocalizable()), html);

		html = rfo("${courseTitle}", courseTitle, html);
		html = rfo("${courseAbstractTitle}", csourceSubTitle, html);
		html = rfo("${courseAbstract}", courseAbstractText, html);
		html = rfo("${itemUniqueKey}", eProduct.getUniqueKey(), html);

		html = rfo("${eProductPk}", String.valueOf(courseProduct.getEProduct().getPk()), html);
		html = rfo("${coursePk}", String.valueOf(courseProduct.getPk()), html);
		html = rao("${courseId}", courseProduct.getCourseIdentifier(), html);
		html = rfo("${courseRef}", courseProduct.getCourseReference(), html);
		html = rfo("${courseAuthor}", courseProduct.getAuthors(), html);
		html = rfo("${eProductReference}", productReference, html);
		html = rfo("${courseProductId}", productId, html);
		html = rfo("${courseEdition}", courseProduct.getPrintCodeOrEdition(), html);
		html = rfo("${coursePublishDate}", publishDate, html);
		html = rfo("${courseDigitalizationDate}", digitalizationDate, html);
		html = rfo("${courseFormat}", format, html);
		html = rfo("${courseAuthorizationState}", authorizationState, html);
		html = rfo("${courseLicensingStrategy}", licensingStrategy, html);
		html = rfo("${courseIndex}", courseIndex, html);

		if (agent != null) {
			html = rfo("${agentName}", agent.getName(), html);
			html = rfo("${agentAddress}", agent.getAddressName(), html);
			html = rfo("${agentPhoneHref}", StringHelper.extractPhoneNumberForHref(agent.getSupportPhone()), html);
			html = rfo("${agentPhone}", agent.getSupportPhone(), html);
			html = rao("${agentEmail}", agent.getSupportMail(), html);
			html = rao("${agentWeb}", agent.getSupportWebsite(), html);
		}

		// image
		String srcIconImageBundleURLString = ILPSettingsHelper.instance().courseSymbolImageBundleUrl(courseProduct, true);
		html = rfo("${srcIconImage}", srcIconImageBundleURLString, html);

		// Language links list one course per language code for the same course identifier. With
		// none, the language heading is hidden.
		String languageItems = fillSidePopLanguageDetailLinkItems("", courseProduct);
		if(StringHelper.isNotBlank(languageItems)) {
			html = rfo("${languageDetailLinkItems}", languageItems, html);
		} else {
			html = rfo("${hideHeadingLanguage}", "pHidden", html);
		}

		String editionItems = fillSidePopEditionDetailLinkItems("", courseProduct);
		if(StringHelper.isNotBlank(editionItems)) {
			html = rfo("${editionDetailLinkItems}", editionItems, html);
		} else {
			html = rfo("${hideHeadingEdition}", "pHidden", html);
		}

        String productIdLabelKey = StringHelper.isValidIsbn(courseProduct.getIsbnOrReference()) ? "label.course.reference.ISBN" : "label.course.reference.productID";
        html = rfo("${portalV2.text.sidePop.course.detail.productId}", LocalizedString.getInstance().lookup(productIdLabelKey), html);

		html = fillSidePopCourseCover(html, courseProduct);
		html = fillSidePopCourseMandant(html, courseProduct);
		html = fillSidePopResourceInstallDelete(html, courseProduct);

		// Migration actions are offered only when the eProduct is fully loaded.
		if(courseProduct.getEProduct().isFullyLoaded()) {
			html = fillSidePopMigratableActionItems(html, courseProduct);
		}

		// Annotation takeover needs both conditions: the takeoverAnnotationsFromSameNodes
		// property, read with default false, and a fully loaded eProduct.
		if (courseProduct.getEProduct().propertyBooleanWithName_defaultValue("takeoverAnnotationsFromSameNodes", false)
				// only support full loaded
				&& courseProduct.getEProduct().isFullyLoaded()) {
			html = fillSidePopTakeoverAnnotations(html, courseProduct);
		}

		// The token name is matched exactly as spelled here, so the template must use the same
		// ${couseProduct.portal.link} spelling.
		html = rfo("${couseProduct.portal.link}", getViewController().generatePortalLink(courseProduct, true), html);

		html = replaceSidePopCourseLocalizables(html);
		return finalizeHtml(html);
	}

	String getSidePopMandantSelection(
			List<ILPMandant> mandants) {
		// The mandant chooser handles its three text keys first, then the image links for the
		// given mandants.
		String html = loadTemplateWithName("templates/portalV2/portalV2SidePopMandantSelectionTemplate.html");
		html = rfol("portalV2.aria.sidePop.region.mandant", html);
		html = rfol("portalV2.aria.sidePop.close.login", html);
		html = rfol("portalV2.label.chooseMandant", html);
		html = fillImageLinkItemsForMandants(html, mandants);
		return finalizeHtml(html);
	}

	String getListItemsForMyEProducts(List<ILPEProduct> eProducts) {
		// Only the rows are wanted, so "" is passed as html, which makes fillContentMyListItems
		// return the rows themselves. The open level follows determineTreeOpenLevel for this list.
		String html = "";
		html = fillContentMyListItems(html, eProducts, determineTreeOpenLevel(eProducts));
		return finalizeHtml(html);
	}

	public String getListItemsForAllEProducts(List<ILPEProduct> eProducts) {
		// Same as the my-eBooks variant, but with the all-eBooks row template.
		String html = "";
		html = fillContentAllListItems(html, eProducts, determineTreeOpenLevel(eProducts));
		return finalizeHtml(html);
	}


	String getCoverItemsForEProducts(List<ILPEProduct> eProducts) {
		// Defaults to the my-eBooks variant, in which each cover also carries its mandant name.
		return getCoverItemsForEProducts(eProducts, true);
	}

	public String getCoverItemsForEProducts(List<ILPEProduct> eProducts, boolean isMyEbooks) {

		String html = "";
		html = fillContentCoverItems(html, eProducts, isMyEbooks);
		return finalizeHtml(html);
	}

	String getFilterDropdownCategory(
			List<ILPClassification> categories) {
		// As with the list getters, passing "" makes the fill method return just the dropdown.
		String html = "";
		html = fillFilterDropdownCategory(html, categories);
		return finalizeHtml(html);
	}

	String getFilterDropdownLocation(
			List<ILPClassification> locations) {
		String html = "";
		html = fillFilterDropdownLocation(html, locations);
		return finalizeHtml(html);
	}

	/**********************
	 * Main View
	 **********************/

	private String fillContentCloudProfileRestorePage(String html) {
		// Lists the profiles stored in the user's cloud. Each profile is rendered in its own try,
		// so a failing profile is logged and skipped while the rest still appear. A failure
		// fetching the list at all is logged and leaves the list empty.
		String content = loadTemplateWithName("templates/portalV2/portalV2CloudProfileRestoreTemplate.html");

		StringBuilder listItems = new StringBuilder(1000);
		String listItemTemplate = loadTemplateWithName("templates/portalV2/portalV2CloudProfileRestoreItemTemplate.html");

		try {
			List<ILPTransientProfile> transientProfiles = ILPProfileSynchronizer.instance().getProfilesFromCloud();
			ILPUser currentUser = ILPBookRegistry.instance().getCurrentUser();
			// gHidden hides the asset stage on every item unless the profile manager asks for
			// stages to be displayed.
			String assetStageDisplayCss = ILPProfileManager.instance().shallDisplayAssetStageForProfiles() ? "" : "gHidden";

			for (ILPTransientProfile transientProfile : transientProfiles) {
				try {
					String item = new String(listItemTemplate);
					// The initials come from the current user, not from the cloud profile, so
					// every item shows the same initials.
					String userInitials = currentUser.userInitials();
					item = rfo("${userInitials}", userInitials, item);
					String colorCode = hexColorCodeForColorIndex(transientProfile.getColorIndex());
					item = rfo("${avatarColor}", colorCode, item);
					item = rfo("${profileReference}", transientProfile.getReference(), item);
					item = rfo("${profileName}", transientProfile.getName(), item);
					item = rfo("${lastUpdate}", ConverterUtil.formatDateDDMMYYYY(transientProfile.getLastUpdate()), item);
					item = rfo("${portalV2.label.restoreProfile.select.createdAt}", nls("portalV2.label.restoreProfile.select.createdAt"), item);
					item = rfo("${platform}", transientProfile.getOsName(), item);
					item = rfo("${assetStage}", nls(transientProfile.getAssetStage().localizedName()), item);
					item = rfo("${hideAssetStage}", assetStageDisplayCss, item);


					// The list-title token is passed first. fillInstalledCoursesItems then adds
					// this profile's installed-course rows.
					item = fillInstalledCoursesItems(rfo("${portalV2.label.list.title}", nls("portalV2.label.list.title"), item), transientProfile);
					listItems.append(item);
				} catch (Exception ex) {
					logger.error("Could not build html for transient profile: " + transientProfile, ex);
				}
			}
		}  catch (Exception ex) {
			logger.error("Could not get profiles from users cloud. Show the user an message that there are no profiles in cloud. Reason: " + ex.getMessage(), ex);
		}


		// When nothing was rendered, because the cloud had no profiles or every one failed, the
		// no-cloud-profiles text stands in for the list.
		if (StringHelper.isBlank(listItems.toString())) {
			listItems.append(nls("portalV2.label.restoreProfile.no.cloudProfiles"));
		}
		content = rfo("${cloudProfileListItems}", listItems.toString(), content);
		return rfo("${content}", content, html);
	}

	/**
	 * Renders one row per installed product of a cloud profile, with title and mandant name. The
	 * icon is only passed when the transient product carries an eProduct; otherwise the row's
	 * ${srcIconImage} token is not passed to rfo.
	 */
	private String fillInstalledCoursesItems(String html, ILPTransientProfile transientProfile) {

		String listItemTemplate = loadTemplateWithName("templates/portalV2/portalV2CloudProfileRestoreItemCourseItem.html");

		StringBuffer listItems = new StringBuffer(1000);

		for (ILPTransientProfile.ILPTransientProduct installedEProduct : transientProfile.getInstalledEproductsTransient()) {
			String item = new String(listItemTemplate);

			String imageUrl;
			if(installedEProduct.getEProduct() != null) {
				imageUrl = ILPSettingsHelper.instance().getImageForEProduct(installedEProduct.getEProduct());
				item = rfo("${srcIconImage}", imageUrl, item);
			}

			item = rfo("${itemTitle}", installedEProduct.getTitle(), item);
			item = rfo("${itemMandant}", installedEProduct.getMandantName(), item);
			listItems.append(item);
		}

		html = rfo("${installedCoursesListItems}", listItems.toString(), html);
		return html;
	}

	/**
	 * Marks the selected tab through the CSS class, the navigationType code and the aria texts. A
	 * navigation type other than my or all leaves the template as loaded. The result goes to
	 * ${titleOrNavigation}, the same token fillNavigationBackTo uses.
	 */
	public String fillNavigation(String html, PortalV2NavigationType portalNavigationType) {
		String template = loadTemplateWithName("templates/portalV2/portalV2NavigationMyAllTemplate.html");

		if (portalNavigationType.equals(PORTAL_NAVIGATION_MY_EBOOKS)) {
			template = rfo("${cssAllEBooks}", "", template);
			template = rfo("${cssMyEBooks}", "selected", template);
			template = rfo("${navigationType}", "my", template);
			template = rfo("${portalV2.aria.myEBooks}", nls("portalV2.aria.myEBooks.selected"), template); 
			template = rfo("${portalV2.aria.allEBooks}", nls("portalV2.aria.allEBooks.unselected"), template);
		} else if (portalNavigationType.equals(PORTAL_NAVIGATION_ALL_EBOOKS)) {
			template = rfo("${cssAllEBooks}", "selected", template);
			template = rfo("${cssMyEBooks}", "", template);
			template = rfo("${navigationType}", "all", template);
			template = rfo("${portalV2.aria.myEBooks}", nls("portalV2.aria.myEBooks.unselected"), template); 
			template = rfo("${portalV2.aria.allEBooks}", nls("portalV2.aria.allEBooks.selected"), template);
		}

		return rfo("${titleOrNavigation}", template, html);
	}

	/**
	 * backToCommand goes to ${pjsBackTo} and selection to ${commandBackTo`}. For example, the LMS
	 * page passes "pjsCommand" and "detail/userAccountOverview".
	 */
	private String fillNavigationBackTo(String html, String title, String backToCommand, String selection) {
		String template = loadTemplateWithName("templates/portalV2/portalV2NavigationBackToTemplate.html");
		template = rfo("${pjsBackTo}", backToCommand, template);
		template = rfo("${commandBackTo}", selection, template);
		template = rfo("${title}", title, template);
		return rfo("${titleOrNavigation}", template, html);
	}

	/**
	 * Logged-in users get the account header with name, avatar and profile hint. Everyone else
	 * gets the login header. A null current user gives empty strings for every user value.
	 */
	private String fillHeaderAside(String html) {
		String headerAside= "";

		if (ILPBookSettingsHelper.instance().isLoggedIn()) {
			headerAside = loadTemplateWithName("templates/portalV2/portalV2HeaderAsideWithAccountTemplate.html");

			ILPUser user = ILPBookRegistry.instance().getCurrentUser();
			String username = (user != null) ? user.getEmailOrSubject() : "";
			String userFullname = (user != null) ? user.getFullname() : "";
			String userWithProfilesHint = "";
			String userInitials = (user != null) ? user.userInitials() : "";
			String indexOfColor = (user != null) ? user.getAvatar() : "";
			// getCurrentProfile is dereferenced without a check, so a logged-in state needs a
			// current profile.
			String profileName = ILPProfileManager.instance().getCurrentProfile().getProfileName();
			// The tooltip hint is built before the username fallback below, so it shows the raw
			// email or subject. "&#10;" is the HTML character reference for a line feed, which
			// splits the tooltip into two lines.
			if (StringUtils.isNotEmpty(profileName)) {
				userWithProfilesHint = String.format("%s: %s &#10;%s : %s",
						LocalizedString.getInstance().lookup("portalV2.username"),
						username,
						LocalizedString.getInstance().lookup("portalV2.label.profile"),
						profileName);
			}

			// Fallback order: a blank full name shows the username, then a blank username becomes
			// the label.account text. A user with both blank therefore sees that label as username
			// and an empty full name.
			if (StringUtils.isBlank(userFullname) && !StringUtils.isBlank(username)) {
				userFullname = username;
			}

			if (StringUtils.isBlank(username)) {
				username = LocalizedString.getInstance().lookup("label.account");
			}

			headerAside = rfo("${userFullName}", userFullname, headerAside);
			headerAside = rfo("${username}", username, headerAside);
			String colorCode = hexColorCodeForColorIndex(indexOfColor);
			headerAside = rfo("${avatarColor}", colorCode, headerAside);
			headerAside = rfo("${userInitials}", userInitials, headerAside);
			headerAside = rfo("${profileName}", userWithProfilesHint, headerAside);
		} else {
			headerAside = loadTemplateWithName("templates/portalV2/portalV2HeaderAsideWithLoginTemplate.html");
		}

		return rfo("${headerAside}", headerAside, html);
	}

	private String fillSubHeaderMainSpacer(String html) {
		String template = loadTemplateWithName("templates/portalV2/portalV2SubHeaderMainSpacerTemplate.html");
		return rfo("${subHeaderMain}", template, html);
	}

	/**
	 * Marks the selected presentation button and configures the show-demo checkbox, then adds the
	 * filter dropdowns and the navigation code. On my eBooks, the checkbox is checked only when
	 * the controller also shows free products. On all eBooks, it is hidden. The page receives the
	 * pViewFilterSpacer class.
	 */
	protected String fillSubHeaderViewFilter(String html,
			PortalV2NavigationType portalNavigationType, PortalV2PresentationType portalPresentationType, List<ILPEProduct> eProducts) {
		String template = loadTemplateWithName("templates/portalV2/portalV2SubHeaderViewFilterTemplate.html");

		if (portalPresentationType.equals(PORTAL_PRESENTATION_COVER_VIEW)) {
			template = rfo("${cssButtonCover}", "selected", template);
			template = rfo("${cssButtonList}", "", template);
		} else if (portalPresentationType.equals(PORTAL_PRESENTATION_LIST_VIEW)) {
			template = rfo("${cssButtonCover}", "", template);
			template = rfo("${cssButtonList}", "selected", template);
		}

		if(portalNavigationType == PORTAL_NAVIGATION_MY_EBOOKS) {
			if(getViewController().getAlsoShowFreeEProductsInMyEbooks()) {
				template = rfo("${showDemoEProducts.checked}", "checked", template);
			}
		} else if(portalNavigationType == PORTAL_NAVIGATION_ALL_EBOOKS){
			template = rfo("${showDemoEProducts.hidden}", "pHidden", template);
		}

		template = fillFilterDropdowns(template, portalNavigationType, eProducts);
		template = rao("${navigationType}", portalNavigationType.getCode(), template);

		html = rfo("${additionalSubHeaderViewFilterClass}", "pViewFilterSpacer",html);

		html = rfo("${subHeaderViewFilter}", template, html);

		return html;
	}

	/**
	 * The search placeholder text depends on the tab. Any other navigation type falls back to rfol
	 * on the generic placeholder key.
	 */
	protected String fillSubHeaderAsideCourseSearch(String html, PortalV2NavigationType portalNavigationType) {

		String template = loadTemplateWithName("templates/portalV2/portalV2SubHeaderAsideCourseSearchTemplate.html");

		if (portalNavigationType.equals(PORTAL_NAVIGATION_MY_EBOOKS)) {
			template = rfo("${portalV2.label.placeholder.search}", nls("portalV2.label.placeholder.searchMy"), template);
		} else if (portalNavigationType.equals(PORTAL_NAVIGATION_ALL_EBOOKS)) {
			template = rfo("${portalV2.label.placeholder.search}", nls("portalV2.label.placeholder.searchAll"), template);
		} else {
			template = rfol("portalV2.label.placeholder.search", template);
		}

		return rfo("${subHeaderAside}", template, html);
	}

	/**
	 * Cover view uses the my-eBooks covers, which carry mandant names. List view also writes the
	 * computed open level into ${treeOpenUpToLevel}. A failure while building rows is logged and
	 * leaves the list template without rows. Any other presentation type logs a warning, and ""
	 * goes to ${content}.
	 */
	private String fillContentMy(String html, List<ILPEProduct> eProducts,
			PortalV2PresentationType portalPresentationType) {
		String template = "";

		if (portalPresentationType.equals(PORTAL_PRESENTATION_COVER_VIEW)) {
			template = loadTemplateWithName("templates/portalV2/portalV2ContentMyCoverTemplate.html");
			template = fillContentCoverItems(template, eProducts);
		} else if (portalPresentationType.equals(PORTAL_PRESENTATION_LIST_VIEW)) {
			template = loadTemplateWithName("templates/portalV2/portalV2ContentMyListTemplate.html");
			int treeOpenLevel = determineTreeOpenLevel(eProducts);
			template = rfo("${treeOpenUpToLevel}", "" + treeOpenLevel, template);

			template = rfo("${portalV2.label.coursesSelected}", nls("portalV2.label.coursesSelected"), template);
			try {
				template = fillContentMyListItems(template, eProducts, treeOpenLevel);
			} catch (Exception ex) {
				logger.error("Could not fill contents of courses: ", ex);
			}
		} else {
			logger.warn("Given presentation type is not handled to fillContentMy: " + portalPresentationType.getCode());
		}


		return rfo("${content}", template, html);
	}

	/**
	 * Cover view uses covers without mandant names. List view builds its rows without the
	 * try/catch used for my eBooks. An unhandled presentation type gives empty content without a
	 * log. The mandant aside is added only when there is a mandant and the controller supports
	 * mandant selection.
	 */
	private String fillContentAll(String html, List<ILPEProduct> eProducts, ILPMandant mandant,
			PortalV2PresentationType portalPresentationType) {
		String template = "";

		if (portalPresentationType.equals(PORTAL_PRESENTATION_COVER_VIEW)) {
			template = loadTemplateWithName("templates/portalV2/portalV2ContentAllCoverTemplate.html");
			template = fillContentCoverItems(template, eProducts, false);
		} else if (portalPresentationType.equals(PORTAL_PRESENTATION_LIST_VIEW)) {
			template = loadTemplateWithName("templates/portalV2/portalV2ContentAllListTemplate.html");
			int treeOpenLevel = determineTreeOpenLevel(eProducts);
			template = rfo("${treeOpenUpToLevel}", "" + treeOpenLevel, template);
			template = fillContentAllListItems(template, eProducts, treeOpenLevel);
		}

		if(mandant != null && isSupportingMandantSelection()) {
			template = fillContentAsideMandant(template, mandant);
		}

		return rfo("${content}", template, html);
	}

	private boolean isSupportingMandantSelection() {
		return getViewController().isSupportingMandantSelection();
	}

	/**
	 * Shown on my eBooks when there are no products. Authenticated users get the getting-started
	 * text, and a non-closeable info box about missing activated books is queued on the
	 * controller. Others get the logged-out text. String.replace here swaps every occurrence of
	 * each token.
	 */
	private String fillContentTextInfo(String html) {
		String template;
		if (ILPBookRegistry.instance().getAuthenticationService().isAuthenticated()) {
			template = loadTemplateWithName("templates/portalV2/portalV2ContentTextInfoTemplate.html");

			template = template.replace("${portalV2.info.gettingStarted.title}", nls("portalV2.info.gettingStarted.title"));
			template = template.replace("${portalV2.info.gettingStarted.text}", nls("portalV2.info.gettingStarted.text"));
			template = template.replace("${portalV2.info.installBook.title}", nls("portalV2.info.installBook.title"));
			template = template.replace("${portalV2.info.installBook.text}", nls("portalV2.info.installBook.text"));
			template = template.replace("${portalV2.info.overview.title}", nls("portalV2.info.overview.title"));
			template = template.replace("${portalV2.info.overview.text}", nls("portalV2.info.overview.text"));
			template = template.replace("${portalV2.info.overview.linkText}", nls("portalV2.info.overview.linkText"));
			template = template.replace("${portalV2.beook.tryout}", nls("portalV2.info.overview.link"));
			template = template.replace("${label.appTitle}", ILPBaseRegistry.instance().getApplicationTitle());

			// the overview link is only shown when the app runs with the beook url scheme
			if (!ApplicationConfig.instance().getString("ILPBase.application.url.scheme", "")
					.equals("beook")) {
				template = template.replace("${portalV2.info.overview.show}", "pHidden");
			}

			getViewController()
					.addPreparedBoxMessageTitleCode_textCode_state_closeable(
							"portalV2.text.messageBox.loginSuccessful.message",
							"portalV2.text.messageBox.noActivatedBooks.message",
							ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_INFO, false);


		} else {
			template = loadTemplateWithName("templates/portalV2/portalV2ContentTextInfoNotLoggedInTemplate.html");
			template = template.replace("${portalV2.info.loggedOut.title}", nls("portalV2.info.loggedOut.title"));
			template = template.replace("${portalV2.info.loggedOut.text}", nls("portalV2.info.loggedOut.text"));
		}
		return rfo("${content}", template, html);
	}

	/**
	 * Builds the tree from the products and renders each top-level node at level 1, with its
	 * descendants below. With empty html the rows are returned alone; otherwise they go to
	 * ${contentListItems}.
	 */
	protected String fillContentMyListItems(String html, List<ILPEProduct> eProducts, int treeOpenLevel) {
		StringBuffer listItems = new StringBuffer(500);

		String listItemTemplate = loadTemplateWithName("templates/portalV2/portalV2ContentMyListItemTemplate.html");
		ILPProductTreeItem rootNode = new ILPProductTreeItem(eProducts);

		for ( ILPProductTreeItem productTreeItem: rootNode.getChildren() ) {
			listItems = fillContentListItemWithEProduct(productTreeItem, 1, listItems, treeOpenLevel, listItemTemplate, PORTAL_NAVIGATION_MY_EBOOKS);
		}

		if (StringHelper.isEmpty(html)) {
			return listItems.toString();
		}
		return rfo("${contentListItems}", listItems.toString(), html);
	}

	/**
	 * Renders one node and then, depth first, all its descendants into the shared buffer. The
	 * output is a flat pre-order sequence in which each row carries its level. The returned buffer
	 * is the object passed in, so recursive calls append to it directly.
	 */
	protected StringBuffer fillContentListItemWithEProduct(ILPProductTreeItem productTreeItem, int level,
			StringBuffer html, int expandTillLevel, String listItemTemplate, PortalV2NavigationType portalNavigationType) {
		String item = "";

		ILPEProduct eProduct = productTreeItem.geteProduct();
		boolean hasChildren = productTreeItem.hasChildren();

		// Visibility and expansion come from comparing the level with expandTillLevel. With 1, a
		// level-1 row is pVisible and gets caret "down" because 1 > 1 is false, and its level-2
		// children are pHidden. With 5, levels 1 to 5 are visible, and parent rows at levels 1 to
		// 4 show caret "up".
		String hidden = (expandTillLevel >= level) ? "pVisible" : "pHidden";
		boolean expanded = expandTillLevel > level;

		String subTitle = "";
		String edition = "";
		String printCode = "";
		String author = "";

		// Courses supply subtitle, edition, print code and authors, with each null except authors
		// turned into "". Issues supply authors and print code or edition. Any other type leaves
		// all four empty.
		if (eProduct.isCourseProduct()) {
			ILPCourseProduct course = eProduct.getCourseProduct();
			subTitle = course.getSubTitle() != null ? course.getSubTitle() : "";
			edition = course.getEdition() != null ? ""+course.getEdition() : "";
			printCode = course.getPrintCode() != null ? "" + course.getPrintCode() : "";
			author = course.getAuthors();
		} else if(eProduct.isIssueProduct()) {
			ILPIssueProduct issue = eProduct.getIssueProduct();
			author = issue.getAuthors();
			printCode = issue.getPrintCodeOrEdition();
		}

		String imgUri = ILPSettingsHelper.instance().getImageForEProduct(productTreeItem.geteProduct());

		ILPProfile ilpProfile = ILPProfileManager.instance().getCurrentProfile();
		// The mandant is looked up in the current profile's environment by the product's mandant
		// id, so that mandant must exist there.
		String mandantName = ilpProfile.getEnvironment().mandantWithId(eProduct.getMandantId()).getName();

		// For courses with multiple issues, set the indicator to child present
		PortalV2EProductState state = getViewController().getEProductState(eProduct, hasChildren);
		String cssClass = state.getCssClass();
		String stateCooked = LocalizedString.getInstance().lookup(state.getLocalizable());

		// ${eProductPk}, ${itemUniqueKey} and ${itemTitle} are replaced with String.replace, every
		// occurrence. The title replacement runs on the result of the icon's rfo call.
		item = rfo("${srcIconImage}", imgUri, listItemTemplate.replace("${eProductPk}", String.valueOf(eProduct.getPk())).replace("${itemUniqueKey}", eProduct.getUniqueKey())).
				replace("${itemTitle}", eProduct.getTitle());
		item = rfo("${itemSubTitle}", subTitle, item);
		item = rfo("${itemMandant}", mandantName, item);
		item = rfo("${itemEdition}", edition, item);
		item = rfo("${itemEditionPrintCode}", printCode, item);
		item = rfo("${itemAuthor}", author, item);
		item = rfo("${itemTreeLevel}", "" + level, item);
		item = rfo("${itemProductType}", ILPHTMLHelper.instance().getListItemProductTypeClass(eProduct), item);
		item = rfo("${visibleOrHiddenCss}", hidden, item);
		item = item.replace("${itemStatusCss}", cssClass).replace("${itemStatusLabel}", stateCooked);

		// Parents get an up or down caret depending on expanded. Leaves receive pHidden for the
		// toggle instead.
		String toggleChildItems = hasChildren ? expanded ? rfo("${caretUpOrDown}", "up", item) : rfo("${caretUpOrDown}", "down", item) :
				rfo("${pHideToggleChildListItems}", "pHidden", item);

		html.append(toggleChildItems);

		if(hasChildren) {
			int childLevel = level + 1;
			for ( ILPProductTreeItem childProductTreeItem: productTreeItem.getChildren() ) {
				fillContentListItemWithEProduct(childProductTreeItem, childLevel, html, expandTillLevel, listItemTemplate, portalNavigationType);
			}
		}

		return html;
	}
	/**
	 * An empty or single-product list opens the tree down to level 5; two or more products show
	 * only level 1. For example, [course] gives 5, [a, b] gives 1 and [] gives 5.
	 */
	protected int determineTreeOpenLevel(List<ILPEProduct> eProducts) {
		int level = 5;
		if (eProducts.size() > 1) {
			level = 1;
		}
		return level;
	}

	/**
	 * Same as fillContentMyListItems, but with the all-eBooks row template and navigation type.
	 */
	protected String fillContentAllListItems(String html, List<ILPEProduct> eProducts, int treeOpenLevel) {
		StringBuffer listItems = new StringBuffer(500);

		String listItemTemplate = loadTemplateWithName("templates/portalV2/portalV2ContentAllListItemTemplate.html");
		ILPProductTreeItem rootNode = new ILPProductTreeItem(eProducts);

		for ( ILPProductTreeItem productTreeItem: rootNode.getChildren() ) {
			listItems = fillContentListItemWithEProduct(productTreeItem, 1, listItems, treeOpenLevel, listItemTemplate, PORTAL_NAVIGATION_ALL_EBOOKS);
		}

		if (StringHelper.isEmpty(html)) {
			return listItems.toString();
		}
		return rfo("${contentListItems}", listItems.toString(), html);
	}

	/**
	 * Renders a single course row into the given StringBuilder, with the state computed as having
	 * no children. The title and identifiers use String.replace on every occurrence.
	 */
	protected void fillContentAllListItemsForCourseProduct(ILPCourseProduct course, StringBuilder listItems, String listItemTemplate) {
		String subTitle = course.getSubTitle();
		String imgUri = ILPSettingsHelper.instance().courseSymbolImageBundleUrl(course, true);
		String author = course.getAuthors();
		PortalV2EProductState state = getViewController().getEProductState(course.getEProduct(), false);
		String cssClass = state.getCssClass();

		String courseItem = rfo("${srcIconImage}", imgUri, listItemTemplate.replace("${eProductPk}", String.valueOf(course.getEProduct().getPk())).
				replace("${coursePk}", String.valueOf(course.getPk())).
				replace("${courseId}", course.getCourseIdentifier()).
				replace("${courseRef}", course.getCourseReference()).
				replace("${itemUniqueKey}", course.getEProduct().getUniqueKey())).
				replace("${itemTitle}", course.getTitle());
		courseItem = rfo("${itemSubTitle}", subTitle, courseItem);
		courseItem = rfo("${itemAuthor}", author, courseItem);
		courseItem = courseItem.replace("${itemStatusCss}", cssClass);
		listItems.append(courseItem);
	}

	/**
	 * Only top-level tree nodes become covers, and only when they are course products. Child
	 * issues are not separate covers, but they make their course's state report children. With
	 * empty html the covers are returned alone.
	 */
	protected String fillContentCoverItems(String html, List<ILPEProduct> eProducts, boolean isMyEbooks) {
		String listItemTemplate = loadTemplateWithName("templates/portalV2/portalV2ContentCoverItemTemplate.html");
		StringBuffer listItems = new StringBuffer(500);

		ILPProductTreeItem rootNode = new ILPProductTreeItem(eProducts);

		for ( ILPProductTreeItem productTreeItem: rootNode.getChildren() ) {

			ILPEProduct eProduct = productTreeItem.geteProduct();
			if (eProduct.isCourseProduct()) {
				fillContentCourseCoverItem(eProduct.getCourseProduct(), productTreeItem, listItemTemplate, listItems, isMyEbooks);
			} else {
				// avoid to display permissionEProducts or issues in the first level of my eBooks / all eBooks
				logger.warn("Could not display eproduct in portal: " + eProduct);
				continue;
			}

		}

		if (StringHelper.isEmpty(html)) {
			return listItems.toString();
		}
		return rfo("${contentCoverItems}", listItems.toString(), html);
	}

	/**
	 * Renders one cover. Any exception is logged with the course identifier and reference, and
	 * only that cover is left out. The mandant name is passed only for my eBooks.
	 */
	protected void fillContentCourseCoverItem(ILPCourseProduct courseProduct, ILPProductTreeItem productTreeItem, String listItemTemplate, StringBuffer listItems, boolean isMyEbooks) {
		try {
			String subTitle = courseProduct.getSubTitle();
			String coverUri = ILPSettingsHelper.instance().courseCoverImageBundleUrl(courseProduct);
			boolean hasChildren = productTreeItem.hasChildren();

			// set the indicator to child present
			PortalV2EProductState state = getViewController().getEProductState(courseProduct.getEProduct(), hasChildren);
			String cssClass = state.getCssClass();

			String courseItem = rfo("${srcCoverImage}", coverUri, listItemTemplate.replace("${eProductPk}", String.valueOf(courseProduct.getEProduct().getPk())).
					replace("${coursePk}", String.valueOf(courseProduct.getPk())).
					replace("${courseId}", courseProduct.getCourseIdentifier()).
					replace("${courseRef}", courseProduct.getCourseReference()).
					replace("${itemUniqueKey}", courseProduct.getEProduct().getUniqueKey())).
					replace("${courseTitle}", courseProduct.getTitle());
			courseItem = rfo("${courseSubtitle}", subTitle, courseItem);
			courseItem = courseItem.replace("${itemStatusCss}", cssClass);

			if(isMyEbooks) {
				String mandantName = ILPProfileManager.instance().getCurrentProfile().getEnvironment().mandantWithId(courseProduct.getMandantId()).getName();
				courseItem = rfo("${courseMandant}", mandantName, courseItem);
			}

			listItems.append(courseItem);
		} catch (Exception ex) {
			logger.error(String.format(Locale.ENGLISH, "Could not fill content course cover item for product with courseId: %s and courseReference: %s ", courseProduct.getCourseIdentifier(), courseProduct.getCourseReference()));
		}
	}

	/**
	 * Shortcut for the my-eBooks cover variant with mandant names, as used by fillContentMy.
	 */
	private String fillContentCoverItems(String html, List<ILPEProduct> eProducts) {
		return fillContentCoverItems(html, eProducts, true);
	}

	/**
	 * Shows the mandant cover and, when a default agent exists, its contact data; without one, the
	 * agent tokens are not passed on. ${agentWeb} uses String.replace on every occurrence.
	 */
	private String fillContentAsideMandant(String html, ILPMandant mandant) {
		String contentTemplate = loadTemplateWithName("templates/portalV2/portalV2ContentAsideMandantTemplate.html");
		contentTemplate = raol("portalV2.label.mandantSelection", contentTemplate);
		String srcMandantCover = ILPSettingsHelper.instance().mandantCoverImageBundleUrlForMandant(mandant);
		ILPAgent agent = mandant.defaultAgent();

		contentTemplate = rfo("${srcMandantCover}", srcMandantCover, contentTemplate);
		if (agent != null) {
			contentTemplate = rfo("${agentName}", agent.getName(), contentTemplate);
			contentTemplate = rfo("${agentAddress}", agent.getAddressName(), contentTemplate);
			contentTemplate = rfo("${agentPhone}", agent.getSupportPhone(), contentTemplate);
			contentTemplate = rfo("${agentEmail}", agent.getSupportMail(), contentTemplate);
			contentTemplate = contentTemplate.replace("${agentWeb}", agent.getSupportWebsite());
		}

		return rfo("${contentAside}", contentTemplate, html);
	}

	private String fillContentLogin(String html) {
		String template = loadTemplateWithName("templates/portalV2/portalV2ContentLoginTemplate.html");

		// With empty html, the login template is returned alone.
		if (html.length() == 0) {
			return template;
		}

		return rfo("${content}", template, html);
	}

	private String fillContentLoginWithProfile(String html) {
		String template = loadTemplateWithName("templates/portalV2/portalV2ContentLoginWithProfileTemplate.html");

		// The profile list goes into the template before the optional embedding into the page.
		template = fillLoginProfileItems(template);

		if (html.length() == 0) {
			return template;
		}

		return rfo("${content}", template, html);
	}

	/**
	 * Lists the current profile's linked accounts during login. The map keys are identity provider
	 * names and the values are login names. Rows follow the map's key iteration order.
	 */
	private String fillContentLoginProcessingPage(String html) {
		String template = loadTemplateWithName("templates/portalV2/portalV2ContentLoginProgressPageTemplate.html");
		String listItemTemplate = loadTemplateWithName("templates/portalV2/portalV2ContentLoginProgressPageAccountListTemplate.html");

		Map<String, String> accountLoginNames = ILPProfileManager.instance().getCurrentProfile().getAccounts();
		StringBuffer listItems = new StringBuffer(500);

		// A null or empty map passes pHidden for ${pHidden} and skips both the list and the
		// description.
		if (accountLoginNames == null || accountLoginNames.isEmpty()) {
			template = rfo("${content}", rfo("${pHidden}", "pHidden", template), html);
			return template;
		} else {
			for (String key : accountLoginNames.keySet()) {
				String login = accountLoginNames.get(key);
				String item = rfo("${identiyProviderName}", key, listItemTemplate);
				item = rfo("${login.email}", login, item);
				listItems.append(item);
			}

			// The description is plural for two or more accounts and singular for exactly one.
			String title = nls(accountLoginNames.size() > 1
					? "portalV2.label.profile.linkedAccountsDescriptionPlural"
					: "portalV2.label.profile.linkedAccountsDescriptionSingular");
			template = rfo("${accounts.description}", title, template);
			template = rfo("${accountListItems}", listItems.toString(), template);

			return rfo("${content}", template, html);
		}
	}

	/**
	 * Prefills the registration form from IAUserManager's current user and the settings helper.
	 * Fields get "disabled" when changing user information is disallowed.
	 */
	private String fillContentRegisterCompleteUserAndProfile(String html) {
		String template = loadTemplateWithName("templates/portalV2/portalV2ContentRegisterCompleteUserTemplate.html");
		if (ILPBookSettingsHelper.instance().isDisallowedToChangeUserInformation()) {
			template = rao("${disabledChangeInformation}", "disabled", template);
		}

		// With the SLA already accepted, confirm is active and the SLA checkbox is checked and
		// hidden. Otherwise confirm is disabled and the checkbox is shown.
		if (ILPBookSettingsHelper.instance().isSlaAccepted()) {
			template = rfo("${enableDisableConfirm}", "active", template);
			template = rfo("${checkedSlaAccepted}", "checked", template);
			template = rfo("${hideSlaSelection}", "gHidden", template);
		} else {
			template = rfo("${enableDisableConfirm}", "disabled", template);
			template = rfo("${checkedSlaAccepted}", "", template);
			template = rfo("${hideSlaSelection}", "", template);
		}

		if (ILPBookSettingsHelper.instance().isNewsletterAccepted()) {
			template = rfo("${checkedNewsletterAccepted}", "checked", template);
		}

		// The gender choice is hidden when the user has no gender. Otherwise the radio whose
		// string matches Gender.MALE or Gender.FEMALE is checked.
		template = rfo("${hideGenderSelection}", IAUserManager.getCurrentUser().getGender() != null ? "" : "gHidden", template);
		template = rfo("${checkedUserGenderMale}",
				(IAUserManager.getCurrentUser().getGender() != null && IAUserManager.getCurrentUser().getGender().equals(Gender.MALE.toString())) ? "checked" : "", template);
		template = rfo("${checkedUserGenderFemale}",
				(IAUserManager.getCurrentUser().getGender() != null && IAUserManager.getCurrentUser().getGender().equals(Gender.FEMALE.toString())) ? "checked" : "", template);
		template = rao("${firstname}", IAUserManager.getCurrentUser().getFirstname(), template);
		template = rao("${lastname}", IAUserManager.getCurrentUser().getLastname(), template);
		template = rao("${userInitials}", IAUserManager.getCurrentUser().userInitials(), template);
		// The swatch to preselect is chosen by building a token from the avatar value. A blank
		// value falls back to a45f87, and a seven-character value drops its first character. So
		// "#12ab34" yields ${12ab34selected}, while a45f87 stays and yields ${a45f87selected}.
		String indexColor = IAUserManager.getCurrentUser() != null ? IAUserManager.getCurrentUser().getAvatar() : "";
		if (StringUtils.isBlank(indexColor)) {
			indexColor = "a45f87";
		}
		String indexColorWithoutHash = indexColor != null && indexColor.length() == 7 ? indexColor.substring(1) : indexColor;
		template = rfo("${" + indexColorWithoutHash + "selected}", "selected", template);

		// The profile-name part is considered only when a profile exists;
		// fillCompleteUserProfileDetail covers the single-profile case.
		if (ILPProfileManager.instance().countExistingProfiles() > 0) {
			template = fillCompleteUserProfileDetail(template);
		}

		template = rfo("${content}", template, html);
		return template;
	}

	/**
	 * The first of the user's coupon-enabled order systems is preselected. The link-accounts item
	 * needs more than one coupon-capable system overall and more than the user already has: a user
	 * with 1 of 3 gets it, a user with 2 of 2 does not. With no order systems for the user, a
	 * warning is logged and the dropdown tokens stay unfilled.
	 */
	private String fillContentRegisterNextSteps(String html) {
		String template = loadTemplateWithName("templates/portalV2/portalV2ContentRegisterNextStepsTemplate.html");

		List<ILPOrderSystem> currentUsersOrderSystems = IAUserManager.getCurrentUserOrderSystems(true); // only
		// order
		// systems
		// with available coupons
		List<ILPOrderSystem> orderSystemsSupportingCouponsEnabled = ILPCourseManager.instance()
				.fetchAllOrderSystemsManageCoupons(true);
		if (!currentUsersOrderSystems.isEmpty()) {
			template = rfo("${currentOrderSystemIdentifier}", currentUsersOrderSystems.get(0).getOrderSystemIdentifier(), template);
			template = rfo("${dropdownMainLabel}", currentUsersOrderSystems.get(0).getName(), template);
			template = fillSimpleDropdownItemsOrderSystem(template, currentUsersOrderSystems);
			// There are order systems to account link to
			if (orderSystemsSupportingCouponsEnabled != null && orderSystemsSupportingCouponsEnabled.size() > 1
					&& (orderSystemsSupportingCouponsEnabled.size() > currentUsersOrderSystems.size())) {
				template = fillSimpleDropdownItemOrderSystemLinkAccount(template, "creating");
			}
		} else {
			logger.warn("No order systems to display in next steps view activation code part");
		}

		return rfo("${content}", template, html);
	}

	/**
	 * Without a current user, an error is logged and empty content returned. Username and contact
	 * email both come from getEmail. The colour preselection follows the same rule as the
	 * registration form. The supplementary block gets pjsRemoveBlock unless the controller asks to
	 * show it.
	 */
	private String fillContentEditUser(String html) {
		String template = loadTemplateWithName("templates/portalV2/portalV2ContentEditUserTemplate.html");
		ILPUser currentUser = IAUserManager.getCurrentUser();

		if (currentUser == null) {
			logger.error("Could not build html for content edit user. No current user available.");
			return rfo("${content}", "", html);
		}

		String hideGenderSelectionCss = IAUserManager.getCurrentUser().getGender() == null ? "gHidden" : "";
		String checkedGenderFemaleCss = currentUser.getGender() != null && currentUser.getGender().equals(Gender.FEMALE.toString()) ? "checked" : "";
		String checkedGenderMaleCss = currentUser.getGender() != null && currentUser.getGender().equals(Gender.MALE.toString()) ? "checked" : "";
		String username = currentUser.getEmail();
		String firstName = currentUser.getFirstname();
		String lastName = currentUser.getLastname();
		String contactEmail = currentUser.getEmail();
		String initials = currentUser.userInitials();
		String accentColor = currentUser.getAvatar();
		if (StringUtils.isBlank(accentColor)) {
			accentColor = "a45f87";
		}
		String indexColorWithoutHash = accentColor != null && accentColor.length() == 7 ? accentColor.substring(1) : accentColor;
		String removeBlockCss = getViewController().showEditRegistrationSupplementaryFields() ? "" : "pjsRemoveBlock";

		template = rao("${hideGenderSelection}", hideGenderSelectionCss, template);
		template = rfo("${checkedUserGenderFemale}", checkedGenderFemaleCss, template);
		template = rfo("${checkedUserGenderMale}", checkedGenderMaleCss, template);
		template = template.replace("${username}", username);
		template = template.replace("${userFirstName}", firstName);
		template = template.replace("${userLastName}", lastName);
		template = template.replace("${userInitials}", initials);
		template = template.replace("${contactEmail}", contactEmail);
		template = template.replace("${removeBlockCss}", removeBlockCss);
		template = template.replace("${"+indexColorWithoutHash+"selected}", "selected");

		// Newsletter state is read from the current profile's user property
		// user.accepted.newsletter, default false, not from IAUserManager's user.
		Boolean newsletterChecked = ILPProfileManager.instance().getCurrentProfile().getCurrentUser().propertyBooleanById_defaultValue("user.accepted.newsletter", false);
		template = template.replace("${newsletter.accepted}", newsletterChecked ? "checked" : "");

		return rfo("${content}", template, html);
	}

	private String fillContentUserAccount(String html) {
		String template = loadTemplateWithName("templates/portalV2/portalV2ContentUserAccountTemplate.html");

		ILPUser currentUser = IAUserManager.getCurrentUser();

		// Without a current user, the name, initials and avatar tokens stay in place; the account
		// list is built either way.
		if (currentUser != null ) {
			template = template.replace("${userFullname}", currentUser.getFullname());
			template = template.replace("${userInitials}", currentUser.userInitials());
			String colorCode = hexColorCodeForColorIndex(currentUser.getAvatar());
			template = template.replace("${avatarColor}", colorCode);
		}

		return rfo("${content}", fillAccountListItems(template), html);
	}

	/**
	 * Builds one row per linked account, with provider icon, login name and pk. setAccounts(null)
	 * runs before getAccounts is read. A failure is logged, and the literal text "Database Error"
	 * is appended to the list.
	 */
	private String fillAccountListItems(String html) {
		String template = loadTemplateWithName("templates/portalV2/portalV2ContentUserAccountListItemTemplate.html");
		StringBuilder listItems = new StringBuilder(200);

		ILPUser currentUser = IAUserManager.getCurrentUser();

		if (currentUser != null ) {
			try {
				currentUser.setAccounts(null);
				Collection<ILPAccount> accounts = currentUser.getAccounts();
				for (ILPAccount account : accounts) {
					String item = rfo("${srcIconImage}",
							ILPSettingsHelper.instance().identityProviderImageBundleUrl(account.getIdentityProvider(), false), template);
					item = rfo("${accountLoginName}", account.getLoginNameOrExternalId(), item);
					item = rao("${accountPk}", "" + account.getPk(), item);
					listItems.append(item);
				}
			} catch (Exception ex) {
				listItems.append("Database Error");
				logger.error("Could not get list of accounts for current user", ex);
			}
		}

		html = rfo("${accountListItems}", listItems.toString(), html);
		return html;
	}

	/**
	 * Without a current agent the dropdown shows the generic agent label and empty credentials.
	 * Null stored credentials become "". The credential fields are disabled without a current agent
	 * or when the agent has no LMS login URL value.
	 */
	private String fillContentLms(String html, ForeignCollection<ILPAgent> agents,
			ILPAgent currentAgent) {
		String template = loadTemplateWithName("templates/portalV2/portalV2ContentLmsTemplate.html");
		String username = "";
		String password = "";
		String dropdownValue = nls("portalV2.label.agent");

		if (currentAgent != null) {
			template = rfo("${currentLmsAgentId}", currentAgent.getAgentIdentifier(), template);
			dropdownValue = currentAgent.getName();
			username = ILPProfileManager.instance().getCurrentProfile().lmsUsernameForAgentId(currentAgent.getAgentIdentifier());
			password = ILPProfileManager.instance().getCurrentProfile().lmsPasswordForAgentId(currentAgent.getAgentIdentifier());
		}

		if (username == null) {
			username = "";
		}
		if (password == null) {
			password = "";
		}

		String disable = "";
		if(currentAgent == null || !ILPBookSettingsHelper.instance().hasUrlValueForLmsOfAgent(currentAgent)) {
			disable = "disabled";
		}

		template = rfo("${dropdownMainLabel}", dropdownValue, template);
		template = rao("${lmsUsername}", username, template);
		template = rao("${lmsPassword}", password, template);
		template = rfo("${disableUsername}", disable, template);
		template = rfo("${disablePassword}", disable, template);
		// The agent items are sorted and carry their own disable flag; see
		// fillSimpleDropdownItemsAgents.
		template = fillSimpleDropdownItemsAgents(template, agents);

		return rfo("${content}", template, html);
	}

	/**
	 * The explanation box is queued on the view controller before the dropdown is built. The
	 * order-system rules match fillContentRegisterNextSteps, except that the link item uses scope
	 * "running" and a null user list is also accepted.
	 */
	protected String fillContentActivationCode(String html) {
		String navSimpleDropdownTemplate = loadTemplateWithName("templates/portalV2/portalV2ContentActivationCodeTemplate.html");
		getViewController()
				.addPreparedBoxMessageTitleCode_textCode_state_closeable(
						"portalV2.message.explanation.activationCode.title",
						"portalV2.message.explanation.activationCode",
						ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_INFO, false);

		List<ILPOrderSystem> currentUserOrderSystems = IAUserManager.getCurrentUserOrderSystems(true); // only order systems with available coupons
		List<ILPOrderSystem> orderSystemsSupportingCouponsEnabled = ILPCourseManager.instance().fetchAllOrderSystemsManageCoupons(true);
		if (currentUserOrderSystems != null && !currentUserOrderSystems.isEmpty()) {
			navSimpleDropdownTemplate = rfo("${currentOrderSystemIdentifier}", currentUserOrderSystems.get(0).getOrderSystemIdentifier(), navSimpleDropdownTemplate);
			navSimpleDropdownTemplate = rfo("${dropdownMainLabel}", currentUserOrderSystems.get(0).getName(), navSimpleDropdownTemplate);
			navSimpleDropdownTemplate = fillSimpleDropdownItemsOrderSystem(navSimpleDropdownTemplate, currentUserOrderSystems);
			// There are order systems to account link to
			if(orderSystemsSupportingCouponsEnabled != null && orderSystemsSupportingCouponsEnabled.size() > 1) {
				if (orderSystemsSupportingCouponsEnabled.size() > currentUserOrderSystems.size()) { // To show the link item to link the account to additional order systems
					navSimpleDropdownTemplate = fillSimpleDropdownItemOrderSystemLinkAccount(navSimpleDropdownTemplate, "running");
				}
			}
		} else {
			logger.warn("No order systems to display in activation code view");
		}

		return rfo("${content}", navSimpleDropdownTemplate, html);
	}

	/**
	 * Each flag adds gHidden to its button. Both are unboxed, so neither may be null.
	 */
	private String fillContentManageProfile(String html, Boolean hideCancelButton, Boolean hideCreateNewProfile) {
		String template = loadTemplateWithName("templates/portalV2/portalV2ContentManageProfileTemplate.html");

		if (hideCancelButton) {
			template = rfo("${hideCancelButton}", "gHidden", template);
		}

		if (hideCreateNewProfile) {
			template = rfo("${hideCreateNewProfileButton}", "gHidden", template);
		}

		template = fillManageProfileItems(template);
		return rfo("${content}", template, html);
	}

	/**
	 * Id and name go through rao. The asset stage is hidden unless the manager says to display
	 * stages. The cloud and stay-logged-in checkboxes reflect the profile's flags.
	 */
	private String fillContentEditProfile(String html, ILPProfile profile) {
		String template = loadTemplateWithName("templates/portalV2/portalV2ContentEditProfileTemplate.html");
		String assetStageDisplayCss = ILPProfileManager.instance().shallDisplayAssetStageForProfiles() ? "" : "gHidden";
		String useCloudChecked = profile.isUseCloud() ? "checked" : "";
		String stayLoggedInChecked = profile.isStayLoggedIn() ? "checked" : "";

		template = rao("${profileId}", profile.getId(), template);
		template = rao("${profileName}", profile.getProfileName(), template);

		template = rfo("${assetStage}", profile.getAssetStage().localizedName(), template);
		template = rfo("${hideAssetStage}", assetStageDisplayCss, template);
		template = rfo("${useCloudChecked}", useCloudChecked, template);
		template = rfo("${stayLoggedInChecked}", stayLoggedInChecked, template);

		return rfo("${content}", template, html);
	}

	private String fillFooterMy(String html) {
		String template = loadTemplateWithName("templates/portalV2/portalV2FooterMyTemplate.html");

		// The footer is still included but receives pHidden when nobody is logged in.
		if (!ILPBookSettingsHelper.instance().isLoggedIn()) {
			template = rfo("${cssHidden}", "pHidden", template);
		}

		return rfo("${footer}", template, html);
	}

	/**********************
	 * Includes / Fragments
	 **********************/

	protected String fillFilterDropdowns(String html, PortalV2NavigationType portalNavigationType, List<ILPEProduct> eProducts) {

		// Assembles up to four filter dropdowns. On my eBooks, languages and classifications come
		// from the given products, and an edition dropdown is added. On all eBooks, they come from
		// the current mandant and there is no edition filter. Other navigation types get none. The
		// dropdowns are concatenated into ${dropdowns}.
		String dropdownTemplate = loadTemplateWithName("templates/portalV2/portalV2FilterDropdownTemplate.html");
		StringBuffer dropDowns = new StringBuffer(500);
		List<String> languagesCodes = null;
		List<ILPClassification> categories = null;
		List<ILPClassification> locations = null;
		List<PortalV2EditionFilter> editions = null;

		if (portalNavigationType.equals(PORTAL_NAVIGATION_MY_EBOOKS)) {
			languagesCodes = getViewController().getAvailableLanguageCodesOfEProducts(eProducts);
			categories = getViewController().getAvailableClassificationsOfEProducts(eProducts, CLASSIFICATION_TYPE_CATEGORY);
			locations = getViewController().getAvailableClassificationsOfEProducts(eProducts, CLASSIFICATION_TYPE_LOCATION);
			editions = getViewController().getAvailableEditionsToFilter();
		} else if (portalNavigationType.equals(PORTAL_NAVIGATION_ALL_EBOOKS)) {
			languagesCodes = getViewController().getAvailableLanguageCodesOfCurrentMandant();
			categories = getViewController().getAvailableClassificationsOfCurrentMandant(CLASSIFICATION_TYPE_CATEGORY);
			locations = getViewController().getAvailableClassificationsOfCurrentMandant(CLASSIFICATION_TYPE_LOCATION);
		}

		// A language dropdown appears only with two or more codes; a single code or none gives no
		// dropdown.
		if (languagesCodes != null && languagesCodes.size() > 1) {

			String dropDown = dropdownTemplate;

			// Only all eBooks shows the selected language in the main label; my eBooks always
			// shows the generic language label. A selected code "FR" shows the text for
			// language.fr.
			String currentLanguageCode = "";
			if (portalNavigationType.equals(PORTAL_NAVIGATION_ALL_EBOOKS)) {
				currentLanguageCode = getViewController().getSelectedLanguageCode();
			}

			dropDown = rfo("${dropdownSelector}", "pjsDropdownLanguage", dropDown);
			dropDown = rfo("${dropdownCommand}", "filter/language", dropDown);
			String dropDownMainLabel = StringHelper.isEmpty(currentLanguageCode) ? nls("portalV2.label.language") : nls("language."+currentLanguageCode.toLowerCase());
			dropDown = rfo("${dropdownMainLabel}", dropDownMainLabel, dropDown);
			dropDown = rfo("${dropdownResetValue}", nls("portalV2.label.language"), dropDown);
			dropDown = rfo("${dropdownResetLabel}", nls("label.all"), dropDown);

			dropDown = fillSimpleDropdownItemsLanguage(dropDown, languagesCodes);
			dropDowns.append(dropDown);
		}

		// The category and location dropdowns are built standalone by passing "", and appended
		// when their lists are non-empty.
		if(categories != null && !categories.isEmpty()){
			String categoryDropdown = fillFilterDropdownCategory("", categories);
			dropDowns.append(categoryDropdown);
		}

		if(locations != null && !locations.isEmpty()){
			String locationDropdown = fillFilterDropdownLocation("", locations);
			dropDowns.append(locationDropdown);
		}

		if(editions != null && !editions.isEmpty()){
			String editionDropdown = fillDropdownItemsEditions("", editions);
			dropDowns.append(editionDropdown);
		}

		return rfo("${dropdowns}", dropDowns.toString(), html);
	}

	/**
	 * The main label shows the selected category's short label, or the generic category label when
	 * none is selected. The reset entry shows label.all. With empty html the dropdown is returned
	 * alone.
	 */
	public String fillFilterDropdownCategory(String html, List<ILPClassification> categories) {
		String dropdownTemplate = loadTemplateWithName("templates/portalV2/portalV2FilterDropdownTemplate.html");

		ILPClassification currentCategory = getViewController().getSelectedCategory();

		String categoryDropdown = dropdownTemplate;
		categoryDropdown = rfo("${dropdownSelector}", "pjsDropdownCategory", categoryDropdown);
		categoryDropdown = rfo("${dropdownCommand}", "filter/category", categoryDropdown);
		String categoryDropDownMainLabel = currentCategory == null ? nls("portalV2.label.category") : getViewController().getLabelShortForCategory(currentCategory);
		categoryDropdown = rfo("${dropdownMainLabel}", categoryDropDownMainLabel, categoryDropdown);
		categoryDropdown = rfo("${dropdownResetValue}", nls("portalV2.label.category"), categoryDropdown);
		categoryDropdown = rfo("${dropdownResetLabel}", nls("label.all"), categoryDropdown);
		categoryDropdown = fillSimpleDropdownItemsClassification(categoryDropdown, categories);

		if (StringHelper.isEmpty(html)) {
			return categoryDropdown;
		}

		return rfo("${dropdowns}", categoryDropdown, html);
	}

	/**
	 * Same as the category dropdown, but for locations; the short label also comes from
	 * getLabelShortForCategory.
	 */
	public String fillFilterDropdownLocation(String html, List<ILPClassification> locations) {
		String dropdownTemplate = loadTemplateWithName("templates/portalV2/portalV2FilterDropdownTemplate.html");

		ILPClassification currentLocation = getViewController().getSelectedLocation();
		String locationDropDown = dropdownTemplate;
		locationDropDown = rfo("${dropdownSelector}", "pjsDropdownLocation", locationDropDown);
		locationDropDown = rfo("${dropdownCommand}", "filter/location", locationDropDown);
		String locationDropDownMainLabel = currentLocation == null ? nls("portalV2.label.location") : getViewController().getLabelShortForCategory(currentLocation);
		locationDropDown = rfo("${dropdownMainLabel}", locationDropDownMainLabel, locationDropDown);
		locationDropDown = rfo("${dropdownResetValue}", nls("portalV2.label.location"), locationDropDown);
		locationDropDown = rfo("${dropdownResetLabel}", nls("label.all"), locationDropDown);
		locationDropDown = fillSimpleDropdownItemsClassification(locationDropDown, locations);

		if (StringHelper.isEmpty(html)) {
			return locationDropDown;
		}

		return rfo("${dropdowns}", locationDropDown, html);
	}

	/**
	 * One item per classification, valued by pk, with the short label from the controller and the
	 * full localized name.
	 */
	protected String fillSimpleDropdownItemsClassification(String html, List<ILPClassification> classifications) {
		String simpleDropdownItemTemplate = loadTemplateWithName("templates/portalV2/portalV2SimpleDropdownItemTemplate.html");
		StringBuffer simpleDropdownItems = new StringBuffer(500);
		for (ILPClassification classification : classifications) {
			String tmp = simpleDropdownItemTemplate;
			tmp = rfo("${dropdownValue}", "" + classification.getPk(), tmp);
			tmp = rfo("${labelShort}", getViewController().getLabelShortForCategory(classification), tmp);
			tmp = rfo("${labelFull}", classification.localizedName(), tmp);
			simpleDropdownItems.append(tmp);
		}
		return rfo("${simpleDropdownListItems}", simpleDropdownItems.toString(), html);
	}

	public String fillSimpleDropdownItemsLanguage(String html, List<String> languages) {
		String simpleDropdownItemTemplate = loadTemplateWithName("templates/portalV2/portalV2SimpleDropdownItemTemplate.html");
		StringBuffer simpleDropdownItems = new StringBuffer(500);
		for (String language : languages) {
			// Null codes are skipped. Codes are lowercased for the label key, so "DE" and "de"
			// both use language.de, while the item value keeps its original case.
			if (language == null) continue;
			String tmp = simpleDropdownItemTemplate;
			tmp = rfo("${dropdownValue}", language, tmp);
			tmp = rfo("${labelShort}", nls("language."+ language.toLowerCase()), tmp);
			tmp = rfo("${labelFull}", nls("language."+ language.toLowerCase()), tmp);
			simpleDropdownItems.append(tmp);
		}
		return rfo("${simpleDropdownListItems}", simpleDropdownItems.toString(), html);
	}

	/**
	 * The reset entry is labelled with the NEWEST filter, so choosing reset stands for newest.
	 */
	public String fillDropdownItemsEditions(String html, List<PortalV2EditionFilter> editions) {
		String dropdownTemplate = loadTemplateWithName("templates/portalV2/portalV2FilterDropdownTemplate.html");

		PortalV2EditionFilter selectedEdition = getViewController().getSelectedEdition();
		String editionDropown = dropdownTemplate;
		editionDropown = rfo("${dropdownSelector}", "pjsDropdownEdition", editionDropown);
		editionDropown = rfo("${dropdownCommand}", "filter/edition", editionDropown);
		String editionDropDownMainLabel = selectedEdition == null ? nls("label.course.edition") : nls(selectedEdition.getLocalizable());
		editionDropown = rfo("${dropdownMainLabel}", editionDropDownMainLabel, editionDropown);
		editionDropown = rfo("${dropdownResetValue}", nls("label.course.edition"), editionDropown);
		String reset = nls(PortalV2EditionFilter.PORTAL_EDITION_FILTER_NEWEST.getLocalizable());
		editionDropown = rfo("${dropdownResetLabel}", reset, editionDropown);

		editionDropown = fillSimpleDropdownItemsEditions(editionDropown, editions);

		if (StringHelper.isEmpty(html)) {
			return editionDropown;
		}

		return rfo("${dropdowns}", editionDropown, html);
	}

	/**
	 * NEWEST is left out because the reset entry already covers it, and null entries are skipped.
	 * Item values come from edition.toString().
	 */
	public String fillSimpleDropdownItemsEditions(String html, List<PortalV2EditionFilter> editions) {
		String simpleDropdownItemTemplate = loadTemplateWithName("templates/portalV2/portalV2SimpleDropdownItemTemplate.html");
		StringBuffer simpleDropdownItems = new StringBuffer(500);
		for (PortalV2EditionFilter edition : editions) {
			if (edition == null) continue;
			if(edition == PortalV2EditionFilter.PORTAL_EDITION_FILTER_NEWEST) continue;
			String tmp = simpleDropdownItemTemplate;
			tmp = rfo("${dropdownValue}", edition.toString(), tmp);
			tmp = rfo("${labelShort}", nls(edition.getLocalizable()), tmp);
			tmp = rfo("${labelFull}", nls(edition.getLocalizable()), tmp);
			simpleDropdownItems.append(tmp);
		}
		return rfo("${simpleDropdownListItems}", simpleDropdownItems.toString(), html);
	}

	/**
	 * For issue-based courses, the label gains the print code or edition in parentheses: "Unit 3"
	 * with edition "2" becomes "Unit 3 (2)". A blank edition adds nothing.
	 */
	private String fillSimpleDropdownItemsSingleIssueProducts(String html,
			Collection<ILPIssueProduct> issueProducts, boolean isIssueBased) {
		String simpleDropdownItemTemplate = loadTemplateWithName("templates/portalV2/portalV2SimpleDropdownItemTemplate.html");
		StringBuffer simpleDropdownItems = new StringBuffer(500);
		for (ILPIssueProduct issue : issueProducts) {
			String tmp = simpleDropdownItemTemplate;

			String name = issue.getTitle();

			if (isIssueBased) {
				name += (StringHelper.isNotBlank(issue.getPrintCodeOrEdition()) ? " (" + issue.getPrintCodeOrEdition() + ")" : "");
			}

			tmp = rfo("${dropdownValue}", "" + issue.getPk(), tmp);
			tmp = rfo("${labelShort}", name, tmp);
			tmp = rfo("${labelFull}", name, tmp);
			simpleDropdownItems.append(tmp);
		}
		return rfo("${simpleDropdownListItems}", simpleDropdownItems.toString(), html);
	}

	/**
	 * Agents are sorted by natural ordering with Arrays.sort, which needs ILPAgent to be
	 * Comparable. Each item records "true" in ${doDisableFields} when that agent has no LMS URL
	 * value. The result goes to ${simpleDropdownItemsAgentConfigs}.
	 */
	private String fillSimpleDropdownItemsAgents(String html,
			ForeignCollection<ILPAgent> agents) {
		String simpleDropdownItemTemplate = loadTemplateWithName("templates/portalV2/portalV2SimpleDropdownItemTemplate.html");
		StringBuffer simpleDropdownItems = new StringBuffer(500);

		ILPAgent[] sortedAgents = agents.toArray(new ILPAgent[0]);
		Arrays.sort(sortedAgents);
		for (ILPAgent agent : sortedAgents) {
			String tmp = simpleDropdownItemTemplate;
			tmp = rfo("${dropdownValue}", "" + agent.getAgentIdentifier(), tmp);
			tmp = rfo("${labelShort}", agent.getName(), tmp);
			tmp = rfo("${labelFull}", agent.getName(), tmp);

			boolean doDisableFields = !ILPBookSettingsHelper.instance().hasUrlValueForLmsOfAgent(agent);
			tmp = rfo("${doDisableFields}", doDisableFields ? "true" : "false", tmp);

			simpleDropdownItems.append(tmp);
		}
		return rfo("${simpleDropdownItemsAgentConfigs}", simpleDropdownItems.toString(), html);
	}

	/**
	 * Builds one image link per mandant. Incognito mandants are skipped when they have no licensed
	 * eProducts. If that check throws, the error is logged and the mandant is shown.
	 */
	private String fillImageLinkItemsForMandants(String html, List<ILPMandant> mandants) {
		String imageLinkItemTemplate = loadTemplateWithName("templates/portalV2/portalV2MandantImageLinkItemTemplate.html");

		StringBuffer imageLinkItems = new StringBuffer(500);
		for (ILPMandant mandant : mandants) {
			String srcUrl = ILPSettingsHelper.instance().mandantCoverImageBundleUrlForMandant(mandant);
			String mandantName = mandant.getName();
			String mandantId = mandant.getMandantIdentifier();
			
			try {
				if(mandant.getIncognito()) {
					List<ILPEProduct> licensedMandantEProducts = ILPCourseManager.instance().fetchEProductsLicensedOfMandantId(mandantId);
					if(licensedMandantEProducts.size() <= 0) {
						continue;
					}
				}
			} catch(Exception ex) {
				logger.error("Could not filter incognito mandants", ex);
			}

			String imageLinkItem = imageLinkItemTemplate;
			imageLinkItem = rfo("${mandantId}", mandantId, imageLinkItem);
			imageLinkItem = rfo("${srcMandantCoverImage}", srcUrl != null ? srcUrl.toString() : "", imageLinkItem);
			imageLinkItem = rfo("${mandantName}", mandantName, imageLinkItem);

			imageLinkItems.append(imageLinkItem);
		}
		return rfo("${imageLinkItems}", imageLinkItems.toString(), html);
	}

	/**
	 * Builds links to other editions of the same course, matched by identifier, language and
	 * mandant. Courses without a print code or edition are skipped, and the course equal to the
	 * shown one is marked selected. A persistence failure is logged, and the links built so far
	 * are kept.
	 */
	protected String fillSidePopEditionDetailLinkItems(String html, ILPCourseProduct courseProduct) {
		String detailLinkItemTemplate = loadTemplateWithName("templates/portalV2/portalV2SidePopCourseDetailLinkItemTemplate.html");
		StringBuffer detailLinkItems = new StringBuffer(500);

		try {
			List<ILPCourseProduct> courses = ILPCourseManager.instance().fetchAllCoursesProductsWithId_languageCode_mandantId(courseProduct.getCourseIdentifier(), courseProduct.getLanguageCode(), courseProduct.getMandantId());
			for ( ILPCourseProduct course: courses ) {
				String getEdition = course.getPrintCodeOrEdition();

				if (StringHelper.isEmpty(getEdition)) {
					getEdition = "";
				}
				
				if(StringHelper.isEmpty(getEdition)) {
					continue;
				}

				String detailLinkItem = detailLinkItemTemplate;
				String selected = course.equals(courseProduct) ? "selected" : "";
				detailLinkItem = rfo("${selected}", selected, detailLinkItem);
				detailLinkItem = rfo("${label}", getEdition, detailLinkItem);
				detailLinkItem = rfo("${eProductPk}", String.valueOf(course.getEProduct().getPk()), detailLinkItem);

				detailLinkItems.append(detailLinkItem);

			}

		} catch (PersistenceException ex) {
			logger.error("Could not fetch courses of other editions to create detail link items.", ex);
		}

		if (html.length() == 0) {
			return detailLinkItems.toString();
		}
		return rfo("${editionDetailLinkItems}", detailLinkItems.toString(), html);
	}


	/**
	 * Issue variant: links go to other issues with the same identifier in the same course. An
	 * edition of "0" counts as none and is skipped like an empty one. The issue definition equal
	 * to this product's issue is marked selected.
	 */
	private String fillSidePopEditionDetailLinkItems(String html, ILPIssueProduct issue) {
		String detailLinkItemTemplate = loadTemplateWithName("templates/portalV2/portalV2SidePopCourseDetailLinkItemTemplate.html");
		StringBuffer detailLinkItems = new StringBuffer(500);

		try {
			List<ILPIssueDef> issues = ILPCourseManager.instance().fetchIssuesWithId_courseId_courseReference(issue.getIssueIdentifier(), issue.getCourseProduct().getCourseIdentifier(), issue.getCourseProduct().getCourseReference(), null, true);
			for (ILPIssueDef curIssue : issues) {
				String getEdition = curIssue.getIssueProduct().getPrintCodeOrEdition();
				curIssue.getPk();

				if (StringHelper.isEmpty(getEdition) || "0".equals(getEdition)) {
					getEdition = "";
				}

				if(StringHelper.isEmpty(getEdition) || "0".equals(getEdition)) {
					continue;
				}

				String detailLinkItem = detailLinkItemTemplate;
				String selected = curIssue.equals(issue.getIssue()) ? "selected" : "";
				detailLinkItem = rfo("${selected}", selected, detailLinkItem);
				detailLinkItem = rfo("${label}", getEdition, detailLinkItem);
				detailLinkItem = rfo("${eProductPk}", String.valueOf(curIssue.getEProduct().getPk()), detailLinkItem);

				detailLinkItems.append(detailLinkItem);

			}

		} catch (PersistenceException ex) {
			logger.error("Could not fetch courses of other editions to create detail link items.", ex);
		}

		if (html.length() == 0) {
			return detailLinkItems.toString();
		}
		return rfo("${editionDetailLinkItems}", detailLinkItems.toString(), html);
	}


	/**
	 * All courses with this identifier are fetched with empty language and mandant arguments, and
	 * only the first course per language code yields a link. The link whose language matches the
	 * shown course, compared case-insensitively, is selected.
	 */
	protected String fillSidePopLanguageDetailLinkItems(String html, ILPCourseProduct courseProduct) {
		String detailLinkItemTemplate = loadTemplateWithName("templates/portalV2/portalV2SidePopCourseDetailLinkItemTemplate.html");
		List<String> existingLanguages = new ArrayList<String>();
		StringBuffer detailLinkItems = new StringBuffer(500);

		try {
			List<ILPCourseProduct> courses = ILPCourseManager.instance().fetchAllCoursesProductsWithId_languageCode_mandantId(courseProduct.getCourseIdentifier(), "", "");
			for ( ILPCourseProduct course: courses ) {

				if (existingLanguages.contains(course.getLanguageCode())) {
					continue;
				}

				existingLanguages.add(course.getLanguageCode());

				String detailLinkItem = detailLinkItemTemplate;
				String selected = course.getLanguageCode().equalsIgnoreCase(courseProduct.getLanguageCode()) ? "selected" : "";
				detailLinkItem = rfo("${selected}", selected, detailLinkItem);
				detailLinkItem = rfo("${label}", nls("language."+course.getLanguageCode().toLowerCase()), detailLinkItem);
				detailLinkItem = rfo("${eProductPk}", String.valueOf(course.getEProduct().getPk()), detailLinkItem);

				existingLanguages.add(course.getLanguageCode());
				detailLinkItems.append(detailLinkItem);

			}

		} catch (PersistenceException ex) {
			logger.error("Could not fetch courses of other languages to create detail link items.", ex);
		}

		if (html.length() == 0) {
			return detailLinkItems.toString();
		}
		return rfo("${languageDetailLinkItems}", detailLinkItems.toString(), html);
	}

	/**
	 * Wraps the single-issue dropdown in a link group with a hidden title. activeIssue may be
	 * null, as it is for course panels. With empty html the group is returned alone.
	 */
	protected String fillSidePopSingleIssueDetailLinkGroup(String html, ILPCourseProduct course, ILPIssueProduct activeIssue) {
		String detailLinkGroupTemplate = loadTemplateWithName("templates/portalV2/portalV2SidePopCourseDetailLinkGroupTemplate.html");

		detailLinkGroupTemplate = rfo("${hideTitle}", "pHidden", detailLinkGroupTemplate);
		detailLinkGroupTemplate = fillDetailLinkGroupWithSingleIssueDropdown(detailLinkGroupTemplate, course, activeIssue);

		if (html.length() == 0) {
			return detailLinkGroupTemplate;
		}
		return rfo("${singleIssueDetailLinkGroup}", detailLinkGroupTemplate, html);
	}

	/**
	 * The main label is the active issue's title, plus the print code or edition for issue-based
	 * courses, or "-" without an active issue. The all-value is "ebook" plus the course pk, so pk
	 * 42 gives "ebook42".
	 */
	private String fillDetailLinkGroupWithSingleIssueDropdown(String html, ILPCourseProduct course, ILPIssueProduct activeIssue) {
		String navSimpleDropdownTemplate = loadTemplateWithName("templates/portalV2/portalV2FilterDropdownTemplate.html");

		boolean isIssueBased = course.isIssueBased();

		String activeIssueTitle = "-";
		if(activeIssue != null) {
			activeIssueTitle = activeIssue.getTitle();
			if(isIssueBased) {
				activeIssueTitle += (StringHelper.isBlank(activeIssue.getPrintCodeOrEdition()) ? "" : " (" + activeIssue.getPrintCodeOrEdition() + ")");
			}
		}

		String command = "detail/courseView";
		navSimpleDropdownTemplate = rfo("${dropdownCommand}", command, navSimpleDropdownTemplate);
		navSimpleDropdownTemplate = rfo("${dropdownMainLabel}", activeIssueTitle, navSimpleDropdownTemplate);
		navSimpleDropdownTemplate = rfo("${dropdownValueAll}", "ebook" + course.getPk(), navSimpleDropdownTemplate);
		navSimpleDropdownTemplate = rfo("${dropdownResetValue}", nls("label.ebook"), navSimpleDropdownTemplate);
		navSimpleDropdownTemplate = rfo("${dropdownResetLabel}", nls("label.ebook"), navSimpleDropdownTemplate);

		List<ILPIssueProduct> issueProducts = ILPCourseManager.instance().fetchAllIssueProductsOfCourseProduct(course);

		// In my-eBooks mode, issues whose eProduct has neither a licence nor free availability are
		// removed from the fetched list. In all-eBooks mode every issue stays.
		if(ILPSettingsHelper.instance().getPortalV2NavigationType().equals(PORTAL_NAVIGATION_MY_EBOOKS)) {
			// just show reachable issues, in any case all mandant issues in all ebooks 
			Iterator<ILPIssueProduct> it = issueProducts.iterator();
			while (it.hasNext()) {
				ILPAbstractProduct issue = it.next();
				if(!issue.getEProduct().hasLicence() && !issue.getEProduct().getAvailableForFree()) {
					it.remove();
				}
			}
		}
		navSimpleDropdownTemplate = fillSimpleDropdownItemsSingleIssueProducts(navSimpleDropdownTemplate, issueProducts, isIssueBased);

		return rfo("${detailLinkItems}", navSimpleDropdownTemplate, html);
	}

	/**
	 * Both overloads compute the install-resources and delete-resources button states, for an
	 * issue or for a course, and share the rendering below.
	 */
	private String fillSidePopResourceInstallDelete(String html, ILPIssueProduct issueProduct) {

		String installResourcesButtonState = getViewController().getInstallResourcesButtonStateFromIssueProduct(issueProduct).getCode();
		String deleteResourcesButtonState = getViewController().getDeleteResourcesButtonStateFromIssueProduct(issueProduct).getCode();
		return fillSidePopResourceInstallDelete(html, installResourcesButtonState, deleteResourcesButtonState);
	}

	protected String fillSidePopResourceInstallDelete(String html, ILPCourseProduct courseProduct) {
		String installResourcesButtonState = getViewController().getInstallResourcesButtonStateFromCourseProduct(courseProduct).getCode();
		String deleteResourcesButtonState = getViewController().getDeleteResourcesButtonStateFromCourseProduct(courseProduct).getCode();
		return fillSidePopResourceInstallDelete(html, installResourcesButtonState, deleteResourcesButtonState);
	}

	/**
	 * The labels use String.replace on every occurrence, and the finished block replaces every
	 * ${resourceInstallDelete} in the html.
	 */
	private String fillSidePopResourceInstallDelete(String html, String installResourcesButtonState,
			String deleteResourcesButtonState) {
		String sidePopResourceInstallDeleteTemplate = loadTemplateWithName("templates/portalV2/portalV2SidePopResourceInstallDeleteTemplate.html");
		sidePopResourceInstallDeleteTemplate = rfo("${cssButtonInstallResources}", installResourcesButtonState, sidePopResourceInstallDeleteTemplate);
		sidePopResourceInstallDeleteTemplate = rfo("${cssButtonDeleteResources}", deleteResourcesButtonState, sidePopResourceInstallDeleteTemplate);
		sidePopResourceInstallDeleteTemplate = sidePopResourceInstallDeleteTemplate.replace("${portalV2.label.installResources}", nls("portalV2.label.installResources"));
		sidePopResourceInstallDeleteTemplate = sidePopResourceInstallDeleteTemplate.replace("${portalV2.label.deleteResources}", nls("portalV2.label.deleteResources"));
		return html.replace("${resourceInstallDelete}", sidePopResourceInstallDeleteTemplate);
	}

	/**
	 * One action per course that the migration manager lists, carrying the source and target pks
	 * and a message with the source's edition. With no migratable courses,
	 * ${migratableActionItems} becomes empty.
	 */
	protected String fillSidePopMigratableActionItems(String html, ILPCourseProduct course) {
		List<ILPCourseProduct> migratableCoursesTo = ILPMigrationManager.instance().getMigratableCoursesTo(course);
		StringBuffer migratableActionItems = new StringBuffer(500);
		String navMigrateDataFromTemplate = loadTemplateWithName("templates/portalV2/portalV2SidePopMigratableActionItemTemplate.html");

		for (ILPCourseProduct fromCourses : migratableCoursesTo) {

		String navMigrateDataFrom = navMigrateDataFromTemplate;
		navMigrateDataFrom = rfo("${fromCourse}", String.valueOf(fromCourses.getPk()), navMigrateDataFrom);
		navMigrateDataFrom = rfo("${toCourse}", String.valueOf(course.getPk()), navMigrateDataFrom);
		navMigrateDataFrom = rao("${portalV2.message.migrateDataFromEdition}",
		LocalizedString.getInstance().lookup("portalV2.message.migrateDataFromEdition", new Object[] { fromCourses.getEdition() }), navMigrateDataFrom);

		migratableActionItems.append(navMigrateDataFrom);

		}
		return html.replace("${migratableActionItems}", migratableActionItems.toString());
	}

	/**
	 * Always exactly one takeover action, targeting this course's pk; the buffer only ever holds
	 * that item.
	 */
	protected String fillSidePopTakeoverAnnotations(String html, ILPCourseProduct course) {
		StringBuffer takeoverAnnotationItems = new StringBuffer(500);
		String navTakeoverAnnotationTemplate = loadTemplateWithName("templates/portalV2/portalV2SidePopTakeoverAnnotationsTemplate.html");

		String navTakeoverAnnotation = navTakeoverAnnotationTemplate;
		String toCourse = String.valueOf(course.getPk());
		navTakeoverAnnotation = rfo("${toCourse}", toCourse, navTakeoverAnnotation);
		navTakeoverAnnotation = rao("${portalV2.label.takeoverAnnotationsFromSameNodes}",
				LocalizedString.getInstance().lookup("portalV2.label.takeoverAnnotationsFromSameNodes"), navTakeoverAnnotation);
		takeoverAnnotationItems.append(navTakeoverAnnotation);

		return html.replace("${takeoverAnnotations}", takeoverAnnotationItems.toString());
	}

	protected String fillSidePopCourseCover(String html, ILPCourseProduct course) {
		String courseCoverTemplate = loadTemplateWithName("templates/portalV2/portalV2SidePopCourseCoverTemplate.html");

		String coverSourceBundleURLString = ILPSettingsHelper.instance().courseCoverImageBundleUrl(course);
		courseCoverTemplate = rfo("${srcCoverImage}", coverSourceBundleURLString, courseCoverTemplate);
		return rfo("${courseCover}", courseCoverTemplate, html);
	}

	/**
	 * The mandant logo comes from the view controller's cover image source for the course's
	 * mandant; a null source gives "".
	 */
	protected String fillSidePopCourseMandant(String html, ILPCourseProduct course) {
		String courseMandantTemplate = loadTemplateWithName("templates/portalV2/portalV2SidePopCourseMandantTemplate.html");

		ILPProfile currentProfile = ILPProfileManager.instance().getCurrentProfile();
		ILPMandant mandant = currentProfile.getMandantWithId(course.getMandantId());

		String srcMandantCover = getViewController().getMandantCoverImageSrc(mandant);
		courseMandantTemplate = rfo("${srcMandantCoverImage}", srcMandantCover != null ? srcMandantCover.toString() : "", courseMandantTemplate);

		return rfo("${mandantLogo}", courseMandantTemplate, html);
	}

	/**
	 * Profiles with a blank subject are left out. Each row shows colour, name, initials, provider
	 * with username, and asset stage.
	 */
	private String fillLoginProfileItems(String html) {
		String listItemTemplate = loadTemplateWithName("templates/portalV2/portalV2ContentLoginWithProfileItemTemplate.html");

		StringBuilder listItems = new StringBuilder(400);

		List<ILPProfile> profiles = ILPProfileManager.instance().getAllProfiles();
		String assetStageDisplayCss = ILPProfileManager.instance().shallDisplayAssetStageForProfiles() ? "" : "gHidden";

		for (ILPProfile profile : profiles) {
			if (StringHelper.isBlank(profile.getSubject())) {
				continue;
			}
			String item = new String(listItemTemplate);
			item = rao("${profileId}", "" + profile.getId(), item);
			item = rfo("${avatarColor}", "" + hexColorCodeForColorIndex(profile.getColorIndex()), item);
			item = rfo("${profileName}", profile.getProfileName(), item);
			item = rfo("${userInitials}", profile.getInitials(), item);
			item = rfo("${email}", profile.getProviderNameAndUsername(), item);

			item = rfo("${assetStage}", profile.getAssetStage().localizedName(), item);
			item = rfo("${hideAssetStage}", assetStageDisplayCss, item);

			listItems.append(item);
		}

		html = rfo("${profileItems}", listItems.toString(), html);
		return html;
	}

	/**
	 * Profiles with a blank subject are skipped. The current profile, matched by id, is marked
	 * active, its activate button hidden and its current marker shown. Editing is offered only for
	 * profiles sharing the current profile's subject. With current subject S, another S profile
	 * shows edit, while a T profile shows the disabled edit instead.
	 */
	private String fillManageProfileItems(String html) {
		String listItemTemplate = loadTemplateWithName("templates/portalV2/portalV2ContentManageProfileItemTemplate.html");

		StringBuilder listItems = new StringBuilder(400);

		List<ILPProfile> profiles = ILPProfileManager.instance().getAllProfiles();
		String assetStageDisplayCss = ILPProfileManager.instance().shallDisplayAssetStageForProfiles() ? "" : "gHidden";
		String currentId = ILPProfileManager.instance().getCurrentProfile().getId();
		String currentSubject = ILPProfileManager.instance().getCurrentProfile().getSubject();

		for (ILPProfile profile : profiles) {
			String profileId = profile.getId();
			String profileSubject = profile.getSubject();

			if (StringHelper.isBlank(profileSubject)) {
				continue;
			}

			boolean isCurrentProfile = currentId.equals(profileId);
			boolean isSameProfileSubject = currentSubject.equals(profileSubject);

			String activeProfileCss = isCurrentProfile ? "active" : "";
			String hideActivateProfile = isCurrentProfile ? "gHidden" : "";
			String hideCurrentProfile = isCurrentProfile ? "" : "gHidden";

			String hideEdit = isSameProfileSubject ? "" : "gHidden";
			String hideEditDisabled = !isSameProfileSubject ? "" : "gHidden";

			String item = new String(listItemTemplate);
			item = rao("${profileId}", "" + profileId, item);
			item = rao("${avatarColor}", "" + hexColorCodeForColorIndex(profile.getColorIndex()), item);
			item = rfo("${profileName}", profile.getProfileName(), item);
			item = rfo("${userInitials}", profile.getInitials(), item);
			item = rfo("${email}", profile.getProviderNameAndUsername(), item);
			item = rfo("${activeProfileCss}", activeProfileCss, item);
			item = rao("${hideActivateProfile}", hideActivateProfile, item);
			item = rfo("${hideCurrentProfile}", hideCurrentProfile, item);
			item = rfo("${hideEditProfile}", hideEdit, item);
			item = rfo("${hideEditDisabledProfile}", hideEditDisabled, item);

			item = rfo("${assetStage}", profile.getAssetStage().localizedName(), item);
			item = rfo("${hideAssetStage}", assetStageDisplayCss, item);
			listItems.append(item);
		}

		html = rfo("${profileItems}", listItems.toString(), html);
		return html;
	}

	/**
	 * With two or more profiles, the profile-name detail template is loaded and shown. With one
	 * profile, the fill runs on an empty string instead of a template.
	 */
	private String fillCompleteUserProfileDetail(String html) {
		String completeUserProfileTemplate = "";
		boolean hasMultipleProfiles = ILPProfileManager.instance().getAllProfiles().size() > 1;

		if (hasMultipleProfiles) {
			completeUserProfileTemplate = loadTemplateWithName("templates/portalV2/portalV2ContentRegisterCompleteUserProfileDetailTemplate.html");
			completeUserProfileTemplate = raol("portalV2.label.register.completeProfile", completeUserProfileTemplate);
		}

		completeUserProfileTemplate = rfo("${hideProfileNameInputField}", hasMultipleProfiles ? "" : "gHidden", completeUserProfileTemplate);

		return rfo("${profileDetail}", completeUserProfileTemplate, html);
	}

	/**
	 * PROD is always the first entry, followed by QS and DEV when enabled. Each entry starts again
	 * from the unmodified item template.
	 */
	private String fillSimpleDropdownItemsAssetStage(String html, boolean fetchQsEnabled, boolean fetchDevEnabled) {
		String template = loadTemplateWithName("templates/portalV2/portalV2SimpleDropdownItemTemplate.html");
		StringBuilder dropdownInput = new StringBuilder(500);

		String renderedTemplate = rfo("${dropdownValue}", "" + AssetStageType.ASSET_STAGE_PROD.getCode(), template);
		renderedTemplate = rfo("${labelShort}", AssetStageType.ASSET_STAGE_PROD.localizedName(), renderedTemplate);
		renderedTemplate = rfo("${labelFull}", AssetStageType.ASSET_STAGE_PROD.localizedName(), renderedTemplate);
		dropdownInput.append(renderedTemplate);

		if (fetchQsEnabled) {
			renderedTemplate = rfo("${dropdownValue}", "" + AssetStageType.ASSET_STAGE_QS.getCode(), template);
			renderedTemplate = rfo("${labelShort}", AssetStageType.ASSET_STAGE_QS.localizedName(), renderedTemplate);
			renderedTemplate = rfo("${labelFull}", AssetStageType.ASSET_STAGE_QS.localizedName(), renderedTemplate);
			dropdownInput.append(renderedTemplate);
		}

		if (fetchDevEnabled) {
			renderedTemplate = rfo("${dropdownValue}", "" + AssetStageType.ASSET_STAGE_DEV.getCode(), template);
			renderedTemplate = rfo("${labelShort}", AssetStageType.ASSET_STAGE_DEV.localizedName(), renderedTemplate);
			renderedTemplate = rfo("${labelFull}", AssetStageType.ASSET_STAGE_DEV.localizedName(), renderedTemplate);
			dropdownInput.append(renderedTemplate);
		}

		return rfo("${simpleDropdownItemsAssetStage}", dropdownInput.toString(), html);
	}

	/**
	 * One item per order system, valued by identifier and labelled by name, in list order.
	 */
	protected String fillSimpleDropdownItemsOrderSystem(String html, List<ILPOrderSystem> orderSystems) {
		String template = loadTemplateWithName("templates/portalV2/portalV2SimpleDropdownItemTemplate.html");
		StringBuilder itemsHtml = new StringBuilder(500);
		for (ILPOrderSystem orderSystem : orderSystems) {
			String tmpHtml = rfo("${dropdownValue}", orderSystem.getOrderSystemIdentifier(), template);
			tmpHtml = rfo("${labelShort}", orderSystem.getName(), tmpHtml);
			tmpHtml = rfo("${labelFull}", orderSystem.getName(), tmpHtml);
			itemsHtml.append(tmpHtml);
		}

		return rfo("${simpleDropdownItemsOrderSystem}", itemsHtml.toString(), html);
	}

	/**
	 * Both labels receive the token text ${portalV2.title.redirect.link.accounts} rather than
	 * looked-up text. The command is login/showLinkAccountDescriptionPage with the given scope,
	 * for example scope=creating.
	 */
	protected String fillSimpleDropdownItemOrderSystemLinkAccount(String html, String scope){
		String template = loadTemplateWithName("templates/portalV2/portalV2SimpleDropdownItemDirectCommandTemplate.html");

		template = rfo("${labelShort}", "${portalV2.title.redirect.link.accounts}", template);
		template = rfo("${labelFull}", "${portalV2.title.redirect.link.accounts}", template);
		template = rfo("${command}", "login/showLinkAccountDescriptionPage?scope="+scope, template);

		return rfo("${simpleDropdownOrderSystemAdditionalItems}", template, html);
	}

	/**
	 * Supplies the text both side panels share: the course aria region and close texts, the two
	 * buy labels and the eProduct reference label.
	 */
	protected String replaceSidePopCourseLocalizables(String html) {
		html = rfo("${portalV2.aria.sidePop.region}", nls("portalV2.aria.sidePop.region.course"), html); //region course sidepop
		html = rfo("${portalV2.aria.sidePop.close}", nls("portalV2.aria.sidePop.close.course"), html);
		html = rfo("${portalV2.label.buy.shop}", nls("portalV2.label.buy.shop"), html);
		html = rfo("${portalV2.label.buy.inApp}", nls("portalV2.label.buy.inApp"), html);
		html = rfo("${portalV2.text.sidePop.course.detail.eProductReference}", nls("portalV2.text.sidePop.course.detail.eProductReference"), html);

		return html;
	}

	/**
	 * Builds the table of contents. Each issue with a non-blank title becomes an <li>, and
	 * excerpts get a trailing "*". If any excerpt exists, a footnote follows the items. An excerpt
	 * "A" and a full "B" give <ul><li>A *</li><li>B </li><br/>* footnote</ul>. A null course gives
	 * "". Errors are logged, and the text built so far is returned.
	 */
	protected String formatIndexOfIssues(ILPCourseProduct courseProduct) {
		if (courseProduct == null) {
			return "";
		}
		StringBuffer inhaltsverzeichnis = new StringBuffer(400);

		List<ILPIssueDef> issues = new ArrayList<>();
		try {
			issues = ILPCourseManager.instance().fetchAllIssuesOfCourse_courseReference(courseProduct.getCourseIdentifier(), courseProduct.getCourseReference());
			boolean hasExcerpts = false;
			inhaltsverzeichnis.append("<ul>");
			for(ILPIssueDef issue : issues) {
				ILPIssueProduct issueProduct = issue.getIssueProduct();

				String excerptMarker = "";
				if (issueProduct.isExcerpt()) {
					hasExcerpts = true;
					excerptMarker = "*";
				}

				if (StringUtils.isNotBlank(issueProduct.getTitle())) {
					inhaltsverzeichnis.append(String.format("<li>%s %s</li>", issueProduct.getTitle(), excerptMarker));
				}
			}
			if(hasExcerpts) {
				inhaltsverzeichnis.append(String.format("<br/>* %s", nls("label.availability.excerpt")));
			}

			inhaltsverzeichnis.append("</ul>");
		} catch(Exception ex) {
			logger.error("Could not get issues from courseProduct", ex);
		}
		return inhaltsverzeichnis.toString();
	}

	@Override
	protected String getStructureHtml() {
		return getStructureHtml("");
	}

	/**
	 * Every page starts from this structure template. The argument goes to
	 * ${additionalGlobalContentWrapperClasses}, for example "pMyEBooksContent"; the no-argument
	 * overload passes "".
	 */
	protected String getStructureHtml(String additionalContentWrapperClasses) {
		return rfo("${additionalGlobalContentWrapperClasses}", additionalContentWrapperClasses, loadTemplateWithName("templates/portalV2/portalV2StructureTemplate.html"));
	}

	/**********************
	 * Misc view
	 **********************/

	public class ILPProductTreeItem {
		/**
		 * Each node wraps one eProduct. The root built from a list has no eProduct and holds the
		 * top-level courses as children. parent is set only for nodes attached through the
		 * recursive branch of createNodes.
		 */
		private ILPEProduct eProduct;
		private ILPProductTreeItem parent;
		private List<ILPProductTreeItem> children = new ArrayList<ILPProductTreeItem>();

		public ILPProductTreeItem() {
		}

		public ILPProductTreeItem(List<ILPEProduct> eProducts) {
			// Create root item without courseProduct
			createProductTreeItem(eProducts);
		}

		/**
		 * Adds each displayable product once. Permission products are logged and skipped, and
		 * products without a course product are skipped. Issues are included only when their
		 * course is issue-based. Products already in the tree, found by pk, are not added again.
		 * The whole tree is sorted at the end.
		 */
		public void createProductTreeItem(List<ILPEProduct> eProducts) {

			for (ILPEProduct eProduct : eProducts) {
				if ( eProduct.isPermissionProduct() ) {
					logger.warn("PermissionProduct can not be displayed yet in portal. " + eProduct);
					continue;
				}
				ILPCourseProduct courseProduct = eProduct.determineCourseProduct();
				if(courseProduct == null) {
					// ignore EProducts that are no issue or course, for example resources
					continue;
				} else if (eProduct.isCourseProduct() || courseProduct.isIssueBased()) {

					if ( findProductTreeItem(eProduct.getPk()) == null ) {
						createNodes(eProduct);
					}
				}
			}
			sortTree(getChildren());
		}

		/**
		 * Sorts each sibling list in place, then recurses into every node with children, so every
		 * level ends up sorted.
		 */
		private void sortTree ( List<ILPProductTreeItem> rootNodes ) {
			Collections.sort(rootNodes, new Comparator<ILPProductTreeItem>() {
				@Override
				public int compare( ILPProductTreeItem a, ILPProductTreeItem b ) {
					// Two issue items are ordered by their issue references. Every
					// other pair is ordered by the eProducts' own compareTo. A comparison that
					// throws is logged and counts as equal, so sorting never aborts the page.
					try {
						if ( a.eProduct.isIssueProduct() && b.eProduct.isIssueProduct() ) {
							return a.eProduct.getIssueProduct().getIssueReference().compareTo(b.eProduct.getIssueProduct().getIssueReference());
						}

						return a.eProduct.compareTo(b.eProduct);
					} catch ( Exception e ) {
						logger.error("Could not compare eProducts to sort portal: ", e);
					}
					return 0;
				}
			});
			for (
					ILPProductTreeItem rootNode :
					rootNodes
					) {
				if ( rootNode.hasChildren() ) {
					sortTree(rootNode.getChildren());
				}
			}
		}

		private ILPProductTreeItem createNodes(ILPEProduct eProduct) {
			ILPProductTreeItem eProdItem = createItem(eProduct);
			// The parent comes from getProductImpl().getParent(); a missing product implementation
			// means there is no parent.
			ILPEProduct parent = eProduct.getProductImpl() != null ? eProduct.getProductImpl().getParent() : null;

			ILPProductTreeItem eProdItemParent = null;

			if(parent != null) {
				eProdItemParent = findProductTreeItem(parent.getPk());
			}

			if ( eProdItemParent != null ) {
				eProdItemParent.getChildren().add(eProdItem);
			} else {
				if ( eProdItem.getProductType() == ILPEProduct.ProductType.PRODUCT_TYPE_COURSE_PRODUCT ) {
					children.add(eProdItem);
				} else {
					ILPProductTreeItem parentNode = createNodes(parent);
					if ( parentNode != null ) {
						parentNode.getChildren().add(eProdItem);
						eProdItem.setParent(parentNode);
					}
				}
			}
			return eProdItem;
		}

		private ILPProductTreeItem createItem(ILPEProduct eProduct) {
			ILPProductTreeItem eProdItem = new ILPProductTreeItem();
			eProdItem.seteProduct(eProduct);
			return eProdItem;

		}

		/**
		 * Depth-first search below this node by pk: each child is checked, then its subtree,
		 * before the next child. A null pk or a node without children gives null. The node itself
		 * is never matched, only its descendants.
		 */
		public ILPProductTreeItem findProductTreeItem(Integer eProductPk) {
			if ( eProductPk == null ) {
				return null;
			}
			if ( !hasChildren() ) {
				return null;
			}
			for ( ILPProductTreeItem child :
					children ) {
				// The pk is compared as an int through intValue.
				if ( child.geteProduct().getPk() == eProductPk.intValue() ) {
					return child;
				}
				child = child.findProductTreeItem(eProductPk);
				if ( child != null ) {
					return child;
				}
			}
			return null;
		}

		public boolean hasChildren() {
			// The null check covers a list replaced through setChildren(null).
			return children != null && !children.isEmpty();
		}

		public ILPEProduct.ProductType getProductType() {
			// The root node has no eProduct, so this must not be called on the root.
			return eProduct.getProductTypeEnum();
		}

		public String getTitle() {
			return geteProduct().getTitle();
		}

		/**
		 * Copies the children's eProducts into a new list, in child order.
		 */
		public List<ILPEProduct> getChildrenAsEProducts() {
			List<ILPEProduct> list = new ArrayList<>();
			for ( ILPProductTreeItem pti: children ) {
				list.add(pti.geteProduct());
			}
			return list;
		}

		public List<ILPProductTreeItem> getChildren() {
			return children;
		}

		public void setChildren(List<ILPProductTreeItem> children) {
			this.children = children;
		}

		public ILPProductTreeItem getParent() {
			return parent;
		}

		public void setParent(ILPProductTreeItem parent) {
			this.parent = parent;
		}

		public ILPEProduct geteProduct() {
			return eProduct;
		}

		public void seteProduct(ILPEProduct eProduct) {
			this.eProduct = eProduct;
		}

		@Override
		public String toString() {
			return "ILPProductTreeItem [productType=" + this.geteProduct().getProductTypeEnum() + ", eProductPk=" + this.geteProduct().getPk()
			+ ", title=" + this.geteProduct().getTitle() + "]";
		}
	}

	// hooks for subclasses to adjust the html
	protected String fillBeforeHeader(String html) {
		// Returns the html unchanged. getMyEProducts and getAllEProducts call it right after
		// loading the structure template.
		return html;
	}

	protected String fillAdditionalJavascript(String html) {
		// Returns the html unchanged. Both product pages call it just before finalizeHtml.
		return html;
	}
}
