package ch.miretec.ilp.vc.scenario;

import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.co.IAUserManager;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPBookTypes;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPScenario;
import ch.miretec.ilp.book.mo.ILPScenarioDefinition;
import ch.miretec.ilp.book.mo.ILPScenarioElement;
import ch.miretec.ilp.book.mo.ILPScenarioElementResult;
import ch.miretec.ilp.book.mo.ILPScenarioSpecification;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.scenario.ILPAbstractScenarioElementStrategy;
import ch.miretec.ilp.book.scenario.ILPAbstractScenarioPlayModeStrategy;
import ch.miretec.ilp.book.scenario.ILPScenarioContext;
import ch.miretec.ilp.book.scenario.ILPScenarioManager;
import ch.miretec.ilp.book.search.ILPExerciseSettingsFilter;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.vc.exs.ILPAbstractExerciseStrategy;
import ch.miretec.ilp.vc.webv2.ILPAbstractWebV2HTMLBuilder;
import ch.miretec.ilp.vc.webv2.ILPAbstractWebV2ViewController;
import ch.miretec.ilp.vc.webv2.ILPWebV2BoxMessage;
import ch.miretec.ilp.vc.webv2.ILPWebV2BoxMessageCommand;

import com.j256.ormlite.dao.ForeignCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * This class builds html for the ILPScenarioViewController.
 * <p/>
 */
public class ILPScenarioHTMLBuilder extends ILPAbstractWebV2HTMLBuilder {

    /**
     * Static, so it is shared by every instance; the many catch blocks below log through it, which
     * is how failures of single list items surface while the page itself still renders.
     */
    private static ILogger logger = ILPLogManager.getLogger(ILPScenarioHTMLBuilder.class);

    /**
     * Goes into ${additionalCssClass} of the prolog, element and epilog navigation bars on
     * Android; on other systems that token is not filled by this class.
     */
    private static final String MOBILE_PADDING_BOTTOM_CSS_CLASS = "mobilePaddingBottom";

    /**
     * Header class for the scenario sidepops built by injectViewScenario and
     * injectViewScenarioCloseable, applied through setSidepopHeaderCssNormal.
     */
    private static final String SIDEPOP_HEADER_CSS_NORMAL = "scenarioSidepopHeader";
    /**
     * Header class for the specification and definition sidepops, applied through
     * setSidepopHeaderCssRight.
     */
    private static final String SIDEPOP_HEADER_CSS_RIGHT = "scenarioSidepopHeaderRight";

    /**
     * Value for ${contentWrapper} on the static create and edit forms.
     */
    private static final String FULL_SCREEN_CSS_WRAPPER_CLASS = "pContentWideWrapperFullScreen";
    /**
     * Value for ${contentWrapper} on the full-page static definition view and on the landing
     * scenario page.
     */
    private static final String FULL_SCREEN_CSS_NARROW_WRAPPER_CLASS = "pContentNarrowWrapper ";
    /**
     * Value for ${contentWrapper} in the sidepops that show a specification or a scenario.
     */
    private static final String SIDEPOP_CSS_WRAPPER_CLASS = "pContentWideWrapper";

    /**
     * Extra item classes handed to fillElementItem for the prolog and epilog rows; regular element
     * rows get no extra class.
     */
    private static final String SCENARIO_PROLOG_ITEM_CLASS = "scenarioPrologItem";
    private static final String SCENARIO_EPILOG_ITEM_CLASS = "scenarioEpilogItem";

    /**
     * The three placeholder rows share one template, so these classes are what tells the element,
     * prolog and epilog placeholders apart.
     */
    private static final String SCENARIO_ELEMENT_PLACEHOLDER_CLASS = "scenarioElementPlaceholder";
    private static final String SCENARIO_PROLOG_PLACEHOLDER_CLASS = "scenarioPrologPlaceholder";
    private static final String SCENARIO_EPILOG_PLACEHOLDER_CLASS = "scenarioEpilogPlaceholder";

    /**
     * Action names for the prolog and epilog rows; fillElementItem writes them into ${actionName},
     * while regular element rows use "elementOrder[]" instead.
     */
    private static final String SCENARIO_PROLOG_FORM_ACTION_NAME = "prolog";
    private static final String SCENARIO_EPILOG_FORM_ACTION_NAME = "epilog";


    /**
     * Prefix for the template names loaded in this class, e.g. "templates/scenario/" +
     * "scenarioOverview.html".
     */
    protected final String templatePath = "templates/scenario/";

    public ILPScenarioHTMLBuilder(ILPAbstractWebV2ViewController anViewController) {
        super(anViewController);
    }

    /**
     * Same as the one-argument constructor, but also hands a box message handler to the base
     * class.
     */
    public ILPScenarioHTMLBuilder(ILPAbstractWebV2ViewController anViewController, ILPWebV2BoxMessage.WebV2BoxMessageHandler aBoxMessageHandler) {
        super(anViewController, aBoxMessageHandler);
    }


    /**
     * Narrows the controller kept by the base class; the filter getters, classification lookups
     * and startability checks used below depend on this type, and a builder created with another
     * controller type fails here with a ClassCastException.
     */
    @Override
    public ILPScenarioViewController getViewController() {
        return (ILPScenarioViewController) super.getViewController();
    }

    /**
     * Full-page skeleton whose ${header}, ${content}, ${contentWrapper} and related tokens the
     * public page methods fill one after another.
     */
    @Override
    protected String getStructureHtml() {
        return loadTemplateWithName(templatePath + "scenarioStructureTemplate.html");
    }

    /**
     * Sidepop skeleton used by the inject* methods; it carries the header class and close icon
     * tokens that the sidepop helpers below set.
     */
    protected String getSidepopStructureHtml() {
        return loadTemplateWithName(templatePath + "scenarioSidepopStructureTemplate.html");
    }

    /**
     * Marks exactly one of the two tabs: true gives "selected" to administration and "" to
     * overview, false does the reverse; getOverview passes false and getImportView passes true.
     */
    private String getNavMainHeader(boolean isAdminSelected) {
        String template = loadTemplateWithName(templatePath + "scenarioNavigationMainHeader.html");
        String overviewHtml = rfo("${administrationSelected}", isAdminSelected ? "selected" : "", template);
        return rfo("${overviewSelected}", isAdminSelected ? "" : "selected", overviewHtml);
    }

    /**
     * Title-only header used by the sidepop views, which have no back or save command.
     */
    private String getNav(String aHeader) {
        String template = loadTemplateWithName(templatePath + "scenarioNavigationOnlyHeader.html");
        return rfo("${header}", aHeader, template);
    }

    /**
     * Header with a title, a command and the back label; e.g. getCreateStatic passes "save/static"
     * as the command.
     */
    private String getNavSave(String aHeader, String aCommand) {
        String template = loadTemplateWithName(templatePath + "scenarioNavigationWithSave.html");
        String headerHtml = rfo("${header}", aHeader, template);
        headerHtml = rfo("${command}", aCommand, headerHtml);
        return rfo("${header_back}", nls("portalV2.label.back"), headerHtml);
    }

    /**
     * Header with a title and a back command, such as "overview" or "definition/view?pk=42".
     */
    private String getNavBack(String aHeader, String aCommand) {
        String template = loadTemplateWithName(templatePath + "scenarioNavigationWithBack.html");
        String headerHtml = rfo("${header}", aHeader, template);
        headerHtml = rfo("${command}", aCommand, headerHtml);
        return rfo("${header_back}", nls("portalV2.label.back"), headerHtml);
    }

    /**
     * Back-only header without title; getLandingScenario hands it the command chosen by
     * getContextRedirectCommand.
     */
    private String getNavBackNoTitle(String aCommand) {
        String template = loadTemplateWithName(templatePath + "scenarioNavigationOnlyBack.html");
        String headerHtml = rfo("${command}", aCommand, template);
        return rfo("${header_back}", nls("portalV2.label.back"), headerHtml);
    }


    //*****************
    // PUBLIC METHOD *
    //*****************

    public String getOverview(List<ILPScenarioSpecification> specifications) {
        // Builds the overview in a fixed order: skeleton, header with the overview tab selected,
        // empty header buttons, create button, spacer, the four filter dropdowns built from the
        // controller's current filter values, the search field, and last the definition list or
        // the empty-list message from fillOverviewContent.
        String html = getStructureHtml();
        html = rfo("${header}", getNavMainHeader(false), html);
        html = rfo("${headerButtons}", "", html);
        html = fillHeaderAsideCreateButton(html);
        html = fillSubHeaderMainSpacer(html);
        html = fillSubHeaderViewFilter(html);
        html = fillSubHeaderAsideDefinitionSearch(html);
        html = rfo("${content}", fillOverviewContent(specifications), html);

        return finalizeHtml(html);
    }

    public String getCompleteDefinitionList(List<ILPScenarioSpecification> specifications) {
        // Returns only the definition items, wrapped in the same list container classes as the
        // overview, with no skeleton, header or filter bar around them.
        String html = fillDefinitionList(specifications);
        html = "<div class=\"pListItems pOverviewListItems\">" + html + "</div>";
        return finalizeHtml(html);
    }

    public String getImportView(List<ILPScenarioSpecification> specifications) {
        // Import page: create button and the header with the administration tab selected, then the
        // list of importable specifications with their install status.
        String html = getStructureHtml();
        html = fillHeaderAsideCreateButton(html);
        html = rfo("${header}", getNavMainHeader(true), html);

        html = rfo("${content}", fillImportContent(specifications), html);
        return finalizeHtml(html);
    }

    public String injectSpecificationView(ILPScenarioSpecification specification) {
        // Sidepop for one specification: right-aligned header class, title-only header, then name,
        // description, owner and the courses the specification requires.
        String html = getSidepopStructureHtml();
        html = setSidepopHeaderCssRight(html);

        html = rfo("${header}", getNav(nls("scenario.header.view.definition")), html);

        html = rfo("${content}", fillSpecificationViewContent(specification), html);
        html = setSidepopContentWrapperCss(html);
        return finalizeHtml(html);
    }

    public String getCreateView() {
        // Page offering the choice of scenario kind; on Android the import section gets "gHidden".
        String html = getStructureHtml();
        String contentTemplate = loadTemplateWithName(templatePath + "scenarioCreateForm.html");

        if (SystemHelper.isAndroidSystem()) {
            contentTemplate = rfo("${hideImportSection}", "gHidden", contentTemplate);
        }

        // This header gets the command "overview", not a save path as on the form pages.
        html = rfo("${header}", getNavSave(nls("scenario.label.createScenario"), "overview"), html);
        html = rfo("${content}", contentTemplate, html);
        return finalizeHtml(html);
    }

    public String getCreateStatic() {
        // Static form in create mode (no definition) with the full-screen wrapper; the header
        // command is "save/static".
        String html = getStructureHtml();
        html = rfo("${header}", getNavSave(nls("scenario.label.createstatic"), "save/static"), html);
        html = rfo("${content}", getStaticContentForm(), html);
        html = setFullScreenContentWrapperCss(html);
        return finalizeHtml(html);
    }

    public String getCreateDynamic() {
        // Dynamic form in create mode; the header command and ${formAction} both get
        // "save/dynamic", and no wrapper class is set here.
        String html = getStructureHtml();
        html = rfo("${header}", getNavSave(nls("scenario.label.createdynamic"), "save/dynamic"), html);
        html = rfo("${formAction}", "save/dynamic", html);
        html = rfo("${content}", getDynamicContentForm(), html);
        return finalizeHtml(html);
    }

    public String getEditDynamic(ILPScenarioDefinition scenarioDefinition) {
        // Same layout as getCreateDynamic, but the head block is prefilled from the given
        // definition through fillDynamicContentForm and setHeadItemState.
        String html = getStructureHtml();
        html = rfo("${header}", getNavSave(nls("scenario.label.editdynamic"), "save/dynamic"), html);
        html = rfo("${formAction}", "save/dynamic", html);
        html = rfo("${content}", fillDynamicContentForm(scenarioDefinition), html);
        return finalizeHtml(html);
    }

    public String getEditStatic(ILPScenarioDefinition scenarioDefinition) {
        // Same layout as getCreateStatic, but the form carries the definition's pk, texts,
        // checkbox states, prolog, element list and epilog.
        String html = getStructureHtml();
        html = rfo("${header}", getNavSave(nls("scenario.label.editstatic"), "save/static"), html);
        html = rfo("${content}", fillStaticContentForm(scenarioDefinition), html);
        html = setFullScreenContentWrapperCss(html);
        return finalizeHtml(html);
    }

    public String navigateToViewScenarioDefinitionStatic(ILPScenarioDefinition scenarioDefinition) {
        // Full-page definition view: narrow wrapper, back command "overview", and true so that
        // scenario rows open through "view/closeable".
        String html = getStructureHtml();
        html = setContentNarrowWrapperCss(html);
        html = rfo("${header}", getNavBack(nls("scenario.header.view.definition"), "overview"), html);
        html = rfo("${content}", fillDefinitionViewContent(scenarioDefinition, true), html);

        // The detail fragment is substituted after ${content} is filled, so a
        // ${definitionDetailViewContent} token brought in by the definition view fragment is
        // already in html; if the token comes from that fragment, swapping the two steps would
        // leave it unfilled.
        String detailViewHtml = fillStaticDefinitionDetailViewContent(scenarioDefinition);
        html = rfo("${definitionDetailViewContent}", detailViewHtml, html);
        return finalizeHtml(html);
    }

    public String injectViewScenarioDefinitionStatic(ILPScenarioDefinition scenarioDefinition) {
        // Sidepop version of the static definition view; false makes the scenario rows open
        // through "view".
        String html = getSidepopStructureHtml();
        html = setSidepopHeaderCssRight(html);
        html = rfo("${header}", getNav(nls("scenario.header.view.definition")), html);
        html = rfo("${content}", fillDefinitionViewContent(scenarioDefinition, false), html);

        String detailViewHtml = fillStaticDefinitionDetailViewContent(scenarioDefinition);
        html = rfo("${definitionDetailViewContent}", detailViewHtml, html);
        return finalizeHtml(html);
    }

    public String injectViewScenarioDefinitionDynamic(ILPScenarioDefinition scenarioDefinition) {
        // Like the static sidepop, but the detail part shows the stored filter settings, the
        // running scenario and the dynamic launch buttons.
        String html = getSidepopStructureHtml();
        html = setSidepopHeaderCssRight(html);
        html = rfo("${header}", getNav(nls("scenario.header.view.definition")), html);
        html = rfo("${content}", fillDefinitionViewContent(scenarioDefinition, false), html);

        String detailViewHtml = fillDynamicDefinitionDetailViewContent(scenarioDefinition);
        html = rfo("${definitionDetailViewContent}", detailViewHtml, html);
        return finalizeHtml(html);
    }

    public String getLandingScenario(ILPScenario aScenario) {
        String html = getStructureHtml();

        // Back leads to "context/redirect" when the registry holds a scenario context with
        // something defined, otherwise to "overview".
        String context = getContextRedirectCommand(ILPBookRegistry.instance().getScenarioContext(), "overview");
        html = rfo("${header}", getNavBackNoTitle(context), html);

        html = rfo("${content}", fillScenarioFinishPage(aScenario), html);
        html = setContentNarrowWrapperCss(html);
        return finalizeHtml(html);
    }

    public String getCustomLandingScenario(ILPScenario scenario, String html) {
        // Only finalizes markup that the caller built itself.
        return finalizeHtml(html);
    }

    public String injectViewScenario(ILPScenario scenario) {
        // Example: a definition with pk 42 gives the back command "definition/view?pk=42"; the
        // iteration title is the nls text formatted with the scenario's iteration number.
        String html = getSidepopStructureHtml();
        String backCommand = "definition/view?pk=" + scenario.getScenarioDefinition().getPk();
        String iterationText = String.format(nls("scenario.label.iteration.title"), scenario.getIterationNumber());
        html = setSidepopHeaderCssNormal(html);
        // The close icon is hidden, so the back header is the way out of this sidepop.
        html = hideSidepopCloseIcon(html);
        html = rfo("${header}", getNavBack(iterationText, backCommand), html);
        html = rfo("${content}", fillScenarioFinishPage(scenario), html);
        html = setSidepopContentWrapperCss(html);

        return finalizeHtml(html);
    }

    public String injectViewScenarioCloseable(ILPScenario scenario) {
        // Unlike injectViewScenario, no header is filled and the close icon is not hidden, so this
        // sidepop is closed through its icon.
        String html = getSidepopStructureHtml();
        html = setSidepopHeaderCssNormal(html);
        html = rfo("${content}", fillScenarioFinishPage(scenario), html);
        html = setSidepopContentWrapperCss(html);

        return finalizeHtml(html);
    }

    public String getPrologNavigation(String contentHtml) {
        // String.replace puts the navigation before every "</body>" in contentHtml; content
        // without "</body>" comes back without any navigation.
        String html = fillPrologNavigationContent();
        contentHtml = contentHtml.replace("</body>", html + "</body>");
        return finalizeHtml(contentHtml);
    }

    public String getScenarioElementNavigation(String contentHtml) {
        // Same insertion as the prolog variant, with the bar built from the scenario manager's
        // active element result.
        String html = fillElementNavigationContent();
        contentHtml = contentHtml.replace("</body>", html + "</body>");
        return finalizeHtml(contentHtml);
    }

    public String getEpilogNavigation(String contentHtml) {
        // Same insertion, with the epilog bar; it needs a current scenario in ILPScenarioManager,
        // whose pk is written into the bar.
        String html = fillEpilogNavigationContent();
        contentHtml = contentHtml.replace("</body>", html + "</body>");
        return finalizeHtml(contentHtml);
    }


    public String getStylesheetsAndScripts(String contentHtml) {
        // Appends the meta tags after the whole content, that is after any closing tags, rather
        // than inserting them inside the body.
        return contentHtml + loadTemplateWithName(templatePath + "scenarioElementMetaTags.html");
    }

    public String getCssForHighlighting(String contentHtml) {
        // Chooses the correct or incorrect highlighting template by the active element result's
        // correctness and appends it the same way as getStylesheetsAndScripts.
        if (ILPScenarioManager.getInstance().isActiveElementResultCorrect()) {
            return contentHtml + loadTemplateWithName(templatePath + "scenarioElementHighlightCorrect.html");
        } else {
            return contentHtml + loadTemplateWithName(templatePath + "scenarioElementHighlightIncorrect.html");
        }
    }

    public String getNoReferencePage() {
        // Only ${content} is filled; the header token of the skeleton is left as it is.
        String html = getStructureHtml();
        html = rfo("${content}", loadTemplateWithName(templatePath + "scenarioElementNoReference.html"), html);
        return finalizeHtml(html);
    }

    //********************
    //* PRIVATE METHODS *
    //*******************


    private String getStaticContentForm() {
        // A null definition puts the static form into create mode.
        return fillStaticContentForm(null);
    }

    protected String getDynamicContentForm() {
        // Overridable entry to the dynamic form in create mode.
        return fillDynamicContentForm(null);
    }


    private String fillOverviewContent(List<ILPScenarioSpecification> specifications) {
        // The local scenarioIconURL holds a CSS class: "" in simple UI and "gHidden" otherwise,
        // written to ${showSimpleUI}; ${scenarioIcon} itself is emptied.
        String html = loadTemplateWithName(templatePath + "scenarioOverview.html");

        String scenarioIconURL = ILPSettingsHelper.instance().isSimpleUI() ? "" : "gHidden";
        html = rfo("${scenarioIcon}", "", html);
        html = rfo("${showSimpleUI}", scenarioIconURL, html);

        html = rfo("${scenarioName}", nls("scenario.label.name"), html);
        html = rfo("${titleDefinitions}", nls("scenario.overview.definitions.messageTitle"), html);
        html = rfo("${messageDefinitions}", nls("scenario.overview.definitions.message"), html);
        // Empty list shows the info message and hides the list; a non-empty one does the reverse.
        // specifications must not be null, since isEmpty is called on it.
        html = rfo("${cssDefinitionInfoHidden}", specifications.isEmpty() ? "" : "gHidden", html);
        html = rfo("${cssDefinitionListHidden}", specifications.isEmpty() ? "gHidden" : "", html);
        html = rfo("${definitionList}", fillDefinitionList(specifications), html);
        return html;
    }

    private String fillDefinitionList(List<ILPScenarioSpecification> specifications) {
        // create a static template
        String template = loadTemplateWithName(templatePath + "scenarioOverviewItem.html");

        // iterate over specifications and fire the template with content
        StringBuilder builder = new StringBuilder();
        // The item template is loaded once and copied per specification. Specifications without a
        // definition are skipped, and an exception while building an item is logged and drops only
        // that item, so the result can hold fewer items than specifications.
        for (int i = 0; i < specifications.size(); i++) {

            ILPScenarioSpecification s = specifications.get(i);
            try {
                ILPScenarioDefinition def = s.getScenarioDefinition();

                if (def == null) {
                    continue;
                }

                String html = template;
                // The definition's pk, not the specification's, identifies the item, which the
                // import list handles the other way round.
                html = rao("${identifier}", String.valueOf(def.getPk()), html);
                html = rfo("${icon}", getIconTemplate(s), html);


                //strip the name down because we don't have enough space to show all of the names
                String scenarioName = s.getName();
                // abbreviate keeps at most 30 characters: a 45-character name becomes its first 27
                // characters plus "...", while a 20-character name stays whole.
                String cappedName = StringUtils.abbreviate(scenarioName, 30);
                html = rfo("${name}", cappedName, html);

                List<ILPCourseDef> relatedCourses = def.getReferencedCourses();
                // Null or empty course list hides the ebook icon; exactly one course shows that
                // course's symbol; several show the generic content icon, and the popup filled
                // below lists them one by one.
                if (CollectionUtils.isEmpty(relatedCourses)) {
                    html = rfo("${hideEbookIcon}", "gHidden", html);
                } else if (relatedCourses.size() == 1) {
                    // An exception anywhere in this chain reaches the catch at the end of the loop
                    // body, and the whole item is left out.
                    ILPCourseProduct courseProd = relatedCourses.get(0).getEProduct().determineCourseProduct();
                    String courseIcon = ILPSettingsHelper.instance().courseSymbolImageBundleUrl(courseProd, true);
                    html = rfo("${ebookIconUrl}", courseIcon, html);
                } else { //multiple courses
                    String defaultCourseImageUrl = ILPBaseTypes.bundleLocalhostUrlString() + "icons/common/content_off@2x.png";
                    html = rfo("${ebookIconUrl}", defaultCourseImageUrl, html);
                }


                //enable ReferencedCourses in popup //
                html = fillRelatedCoursesPopup(relatedCourses, html);

                String definitionType = getScenarioDefTypeLabel(def);
                html = rfo("${type}", definitionType, html);

                //playmode handling //
                String playModeCode = nls("scenario.label.playmode.code." + def.getPlayMode().getCode());
                html = rfo("${mode}", playModeCode, html);

                // Counts only elements that are not deleted; "0" is the default value handed to
                // the converter.
                int elementCount = def.getScenarioElementsNotDeleted().size();
                String elements = ConverterUtil.convertNumberToString_defaultValue(elementCount, "0");
                html = rfo("${countElements}", elements, html);

                ILPScenarioDefinition.ScenarioDefinitionStatus status = def.getScenarioStatus();
                // The definition status supplies both the CSS class and the key of its label.
                html = rao("${statusCss}", status.getCssClass(), html);
                html = rao("${statusLabel}", nls(status.getLocalizable()), html);

                builder.append(html);
            } catch (Exception e) {
                // Logging here keeps the loop going with the next specification.
                logger.error("Could not create scenario item list for scenarioSpecification: " + s, e);
            }
        }
        return builder.toString();
    }

    private String fillRelatedCoursesPopup(List<ILPCourseDef> relatedCourses, String html) {
        try {
            // Two levels of catching: a failing course is skipped and the rest still appear, while
            // a failure of the loop itself, such as a null list, returns html untouched and leaves
            // ${popupContent} as it was.
            StringBuilder iconPopupBuilder = new StringBuilder();
            String template = loadTemplateWithName(templatePath + "scenarioOverviewEbookPopup.html");
            for (ILPCourseDef course : relatedCourses) {
                try {
                    ILPCourseProduct courseProd = course.getEProduct().determineCourseProduct();
                    String courseIcon = ILPSettingsHelper.instance().courseSymbolImageBundleUrl(courseProd, true);
                    // Popup titles are cut to 30 characters, like the item names in the list.
                    String courseItem = rfo("${ebookPopupIconUrl}", courseIcon, template);
                    String courseTitle = StringUtils.abbreviate(course.getTitle(), 30);
                    courseItem = rfo("${ebookName}", courseTitle, courseItem);
                    iconPopupBuilder.append(courseItem);
                } catch (Exception e) {
                    logger.error("Could not create course item in popup. course: " + course, e);
                }
            }
            html = rfo("${popupContent}", iconPopupBuilder.toString(), html);
            return html;
        } catch (Exception e) {
            logger.error("Could not fill related courses icon. courses: " + ArrayUtils.toString(relatedCourses), e);
            return html;
        }
    }

    private String getScenarioDefTypeLabel(ILPScenarioDefinition def) {
        // Every type other than static, the undefined type included, gets the dynamic label.
        String typeLabel = "";
        if (def.getType() == ILPScenarioDefinition.ScenarioType.SCENARIO_TYPE_STATIC) {
            typeLabel = "scenario.label.definition.type.static";
        } else {
            typeLabel = "scenario.label.definition.type.dynamic";
        }
        typeLabel = nls(typeLabel);
        return typeLabel;
    }


    private String getIconTemplate(ILPScenarioSpecification aSpecification) {

        // Builds up to two stacked icons. A null specification gets the personal account icon
        // alone. Otherwise layer 1 is the account icon when the owner equals the current user, the
        // share group icon for another owner, and absent without an owner; layer 2 is the course
        // symbol when a course is set.
        StringBuilder builder = new StringBuilder();

        if (aSpecification != null) {

            if (aSpecification.getUser() != null) {
                if (aSpecification.getUser().equals(IAUserManager.getCurrentUser()))
                    builder.append("<img class='icon-layer-1' src='http://bundle/icons/phone/account_phone@2x.png'>");
                else
                    builder.append("<img class='icon-layer-1' src='http://bundle/icons/sharing/share_group.png'>");
            }

            ILPCourseDef courseDef = aSpecification.getCourseDef();

            if (courseDef != null) {
                String iconURL = ILPSettingsHelper.instance().courseSymbolImageBundleUrl(courseDef.getCourseProduct(), true);
                builder.append("<img class='icon-layer-2' src='" + iconURL + "'>");
            }
        } else
            builder.append("<img class='icon-layer-1' src='http://bundle/icons/phone/account_phone@2x.png'>");
        return builder.toString();
    }


    private String fillHeaderAsideCreateButton(String html) {
        // ${headerAside} gets the create button; getOverview and getImportView both use it.
        String headerAside = loadTemplateWithName(templatePath + "scenarioHeaderAsideCreateButton.html");
        return rfo("${headerAside}", headerAside, html);
    }

    private String fillSubHeaderMainSpacer(String html) {
        // Spacer placed into ${subHeaderMain} on the overview.
        String template = loadTemplateWithName(templatePath + "scenarioSubHeaderMainSpacerTemplate.html");
        return rfo("${subHeaderMain}", template, html);
    }

    private String fillSubHeaderViewFilter(String html) {
        // The view filter bar holds the four dropdowns built by fillFilterDropdowns.
        String template = loadTemplateWithName(templatePath + "scenarioSubHeaderViewFilterTemplate.html");
        template = fillFilterDropdowns(template);
        return rfo("${subHeaderViewFilter}", template, html);
    }

    private String fillFilterDropdowns(String html) {
        // Fixed order creator, type, mode, status; a dropdown that fails returns "", so the other
        // three still appear.
        String template = fillFilterDropdownCreator() +
                fillFilterDropdownType() +
                fillFilterDropdownMode() +
                fillFilterDropdownStatus();

        return rfo("${dropdowns}", template, html);
    }

    private String fillFilterDropdownCreator() {
        try {
            // Current creator filter comes from the controller; its label serves as main label and
            // reset value, and "0" stands for the "all" choice. A null filter value ends in the
            // catch, which drops this dropdown only.
            String html = loadTemplateWithName(templatePath + "scenarioFilterDropdownTemplate.html");

            ILPScenarioDefinition.ScenarioOwner selectedCreator = getViewController().getFilterOwner();
            String creatorName = LocalizedString.getInstance().lookup(selectedCreator.getLocalizable());

            html = rfo("${dropdownResetValue}", creatorName, html);
            html = rfo("${dropdownMainLabel}", creatorName, html);
            // Each of the four dropdowns gets its own command path and selector class, which is
            // what tells them apart in the page.
            html = rfo("${dropdownCommand}", "overview/filter/creator", html);
            html = rfo("${dropdownSelector}", "pjsDropdownCreator", html);
            html = rfo("${dropdownValueAll}", "0", html);
            html = rfo("${dropdownResetLabel}", nls("label.all"), html);

            html = fillSimpleDropdownItemsCreator(html);

            return html;
        } catch (Exception e) {
            logger.error("Could not create filterDropdown for creator", e);
            return "";
        }
    }

    private String fillSimpleDropdownItemsCreator(String html) {
        String template = loadTemplateWithName(templatePath + "scenarioSimpleDropdownItemTemplate.html");

        StringBuilder builder = new StringBuilder();
        // One item per owner value except undefined and ebook, with the owner's code as value and
        // the same text as short and full label. A failing owner is logged and skipped.
        List<ILPScenarioDefinition.ScenarioOwner> asList = Arrays.asList(ILPScenarioDefinition.ScenarioOwner.values());
        for (ILPScenarioDefinition.ScenarioOwner owner : asList) {
            try {
                if (owner == ILPScenarioDefinition.ScenarioOwner.SCENARIO_OWNER_UNDEFINED ||
                        owner == ILPScenarioDefinition.ScenarioOwner.SCENARIO_OWNER_EBOOK)
                    continue;

                String tempHtml = template;
                // Example: an owner with code 2 gives the value "2".
                String dropdownValue = String.valueOf(owner.getCode());
                tempHtml = rfo("${dropdownValue}", dropdownValue, tempHtml);
                tempHtml = rfo("${labelShort}", nls(owner.getLocalizable()), tempHtml);
                tempHtml = rfo("${labelFull}", nls(owner.getLocalizable()), tempHtml);
                builder.append(tempHtml);
            } catch (Exception e) {
                logger.error("Could not create filterDropdown creator item", e);
            }
        }


        html = rfo("${simpleDropdownListItems}", builder.toString(), html);

        return html;
    }

    private String fillFilterDropdownType() {
        try {
            String html = loadTemplateWithName(templatePath + "scenarioFilterDropdownTemplate.html");

            // Same pattern as the creator dropdown, using the controller's type filter and the
            // "overview/filter/type" command.
            ILPScenarioDefinition.ScenarioType selectedType = getViewController().getFilterType();
            String typeName = LocalizedString.getInstance().lookup(selectedType.getLocalizable());

            html = rfo("${dropdownResetValue}", typeName, html);
            html = rfo("${dropdownMainLabel}", typeName, html);
            html = rfo("${dropdownCommand}", "overview/filter/type", html);
            html = rfo("${dropdownSelector}", "pjsDropdownType", html);
            html = rfo("${dropdownValueAll}", "0", html);
            html = rfo("${dropdownResetLabel}", nls("label.all"), html);

            html = fillSimpleDropdownItemsType(html);

            return html;
        } catch (Exception e) {
            logger.error("Could not create filterDropdown Type", e);
            return "";
        }
    }

    private String fillSimpleDropdownItemsType(String html) {
        String template = loadTemplateWithName(templatePath + "scenarioSimpleDropdownItemTemplate.html");

        StringBuilder builder = new StringBuilder();
        // The undefined type is left out; the others appear in enum order.
        List<ILPScenarioDefinition.ScenarioType> asList = Arrays.asList(ILPScenarioDefinition.ScenarioType.values());
        for (ILPScenarioDefinition.ScenarioType type : asList) {
            try {
                if (type == ILPScenarioDefinition.ScenarioType.SCENARIO_TYPE_UNDEFINED)
                    continue;

                String tempHtml = template;
                String dropdownValue = String.valueOf(type.getCode());
                tempHtml = rfo("${dropdownValue}", dropdownValue, tempHtml);
                tempHtml = rfo("${labelShort}", nls(type.getLocalizable()), tempHtml);
                tempHtml = rfo("${labelFull}", nls(type.getLocalizable()), tempHtml);
                builder.append(tempHtml);
            } catch (Exception e) {
                logger.error("Could not create filterDropdown Type item", e);
            }
        }


        html = rfo("${simpleDropdownListItems}", builder.toString(), html);

        return html;
    }

    private String fillFilterDropdownMode() {
        try {
            String html = loadTemplateWithName(templatePath + "scenarioFilterDropdownTemplate.html");

            // Same pattern, using the controller's play mode filter and the "overview/filter/mode"
            // command.
            ILPScenarioDefinition.ScenarioPlayMode selectedMode = getViewController().getFilterMode();
            String modeName = LocalizedString.getInstance().lookup(selectedMode.getLocalizable());

            html = rfo("${dropdownResetValue}", modeName, html);
            html = rfo("${dropdownMainLabel}", modeName, html);
            html = rfo("${dropdownCommand}", "overview/filter/mode", html);
            html = rfo("${dropdownSelector}", "pjsDropdownMode", html);
            html = rfo("${dropdownValueAll}", "0", html);
            html = rfo("${dropdownResetLabel}", nls("label.all"), html);

            html = fillSimpleDropdownItemsMode(html);

            return html;
        } catch (Exception e) {
            logger.error("Could not create filterDropdown Mode", e);
            return "";
        }
    }

    private String fillSimpleDropdownItemsMode(String html) {
        String template = loadTemplateWithName(templatePath + "scenarioSimpleDropdownItemTemplate.html");

        StringBuilder builder = new StringBuilder();
        // Undefined and ETEST modes are not offered as filter choices.
        List<ILPScenarioDefinition.ScenarioPlayMode> asList = Arrays.asList(ILPScenarioDefinition.ScenarioPlayMode.values());
        for (ILPScenarioDefinition.ScenarioPlayMode mode : asList) {
            try {
                if (mode == ILPScenarioDefinition.ScenarioPlayMode.SCENARIO_PLAYMODE_UNDEFINED ||
                        mode == ILPScenarioDefinition.ScenarioPlayMode.SCENARIO_PLAYMODE_ETEST)
                    continue;

                String tempHtml = template;
                String dropdownValue = String.valueOf(mode.getCode());
                tempHtml = rfo("${dropdownValue}", dropdownValue, tempHtml);
                tempHtml = rfo("${labelShort}", nls(mode.getLocalizable()), tempHtml);
                tempHtml = rfo("${labelFull}", nls(mode.getLocalizable()), tempHtml);
                builder.append(tempHtml);
            } catch (Exception e) {
                logger.error("Could not create filterDropdown Mode item", e);
            }
        }


        html = rfo("${simpleDropdownListItems}", builder.toString(), html);

        return html;
    }

    private String fillFilterDropdownStatus() {
        try {
            String html = loadTemplateWithName(templatePath + "scenarioFilterDropdownTemplate.html");

            // Same pattern, using the controller's status filter and the "overview/filter/status"
            // command.
            ILPScenarioDefinition.ScenarioDefinitionStatus selectedStatus = getViewController().getFilterStatus();
            String statusName = LocalizedString.getInstance().lookup(selectedStatus.getLocalizable());

            html = rfo("${dropdownResetValue}", statusName, html);
            html = rfo("${dropdownMainLabel}", statusName, html);
            html = rfo("${dropdownCommand}", "overview/filter/status", html);
            html = rfo("${dropdownSelector}", "pjsDropdownStatus", html);
            html = rfo("${dropdownValueAll}", "0", html);
            html = rfo("${dropdownResetLabel}", nls("label.all"), html);

            html = fillSimpleDropdownItemsStatus(html);

            return html;
        } catch (Exception e) {
            logger.error("Could not create filterDropdown Status", e);
            return "";
        }
    }

    private String fillSimpleDropdownItemsStatus(String html) {
        String template = loadTemplateWithName(templatePath + "scenarioSimpleDropdownItemTemplate.html");

        StringBuilder builder = new StringBuilder();
        // The undefined status is left out; the others appear in enum order.
        List<ILPScenarioDefinition.ScenarioDefinitionStatus> asList = Arrays.asList(ILPScenarioDefinition.ScenarioDefinitionStatus.values());
        for (ILPScenarioDefinition.ScenarioDefinitionStatus status : asList) {
            try {
                if (status == ILPScenarioDefinition.ScenarioDefinitionStatus.SCENARIO_DEF_STATUS_UNDEFINED)
                    continue;

                String tempHtml = template;
                String dropdownValue = String.valueOf(status.getCode());
                tempHtml = rfo("${dropdownValue}", dropdownValue, tempHtml);
                tempHtml = rfo("${labelShort}", nls(status.getLocalizable()), tempHtml);
                tempHtml = rfo("${labelFull}", nls(status.getLocalizable()), tempHtml);
                builder.append(tempHtml);
            } catch (Exception e) {
                logger.error("Could not create filterDropdown Status item", e);
            }
        }

        html = rfo("${simpleDropdownListItems}", builder.toString(), html);

        return html;
    }

    private String fillSubHeaderAsideDefinitionSearch(String html) {
        // Search field for definitions, placed into ${subHeaderAside}.
        String header = loadTemplateWithName(templatePath + "scenarioSubHeaderAsideDefinitionSearchTemplate.html");
        return rfo("${subHeaderAside}", header, html);
    }

    private String fillImportContent(List<ILPScenarioSpecification> specifications) {
        String html = loadTemplateWithName(templatePath + "scenarioImportView.html");
        // The list is filled first; for a null or empty list ${importHideCSS} then gets "gHidden",
        // otherwise that token is left as it is.
        html = rfo("${specificationList}", fillImportScenarioList(specifications), html);

        if (CollectionUtils.isEmpty(specifications)) {
            html = rfo("${importHideCSS}", "gHidden", html);
        }
        return html;
    }

    private String fillImportScenarioList(List<ILPScenarioSpecification> specifications) {
        String template = loadTemplateWithName(templatePath + "scenarioImportList.html");
        String html = template;

        // With no specifications the list template comes back with its own ${specificationList}
        // token still in it.
        if (CollectionUtils.isNotEmpty(specifications)) {
            html = rfo("${specificationList}", fillImportScenarioListItems(specifications), html);
        }

        return html;
    }

    private String fillImportScenarioListItems(List<ILPScenarioSpecification> specifications) {
        String template = loadTemplateWithName(templatePath + "scenarioImportListItem.html");

        StringBuilder sb = new StringBuilder();
        // Each specification gives one item, with the name cut to 35 characters and the owner
        // filled only when a user is set. Specifications whose requirements are installed are
        // marked ready; the others are marked as needing an ebook and get a disabled checkbox and
        // medium opacity. A failing specification is logged and left out.
        for (int i = 0; i < specifications.size(); i++) {
            try {
                String itemHtmlTemplate = template;
                ILPScenarioSpecification spec = specifications.get(i);
                // Here the specification's pk is the item's value, unlike the overview list, which
                // uses the definition's pk.
                itemHtmlTemplate = rao("${specificationPk}", String.valueOf(spec.getPk()), itemHtmlTemplate);
                String name = StringUtils.abbreviate(spec.getName(), 35);
                itemHtmlTemplate = rfo("${name}", name, itemHtmlTemplate);

                ILPUser user = spec.getUser();
                String userName = null;
                if (user != null) {
                    userName = user.getName();
                    itemHtmlTemplate = rfo("${owner}", userName, itemHtmlTemplate);
                }

                // hasRequirementsInstalled decides both the status shown and whether the checkbox
                // can be ticked.
                if (spec.hasRequirementsInstalled()) {
                    String cssClass = "statusReadyToInstall";
                    itemHtmlTemplate = rao("${statusCss}", cssClass, itemHtmlTemplate);
                    String statusLabel = nls("scenario.label.import.status.readyToInstall");
                    itemHtmlTemplate = rfo("${statusLabel}", statusLabel, itemHtmlTemplate);
                } else {
                    String cssClass = "statusEbookRequired";
                    itemHtmlTemplate = rao("${statusCss}", cssClass, itemHtmlTemplate);
                    String statusLabel = nls("scenario.label.import.status.ebookRequired");
                    itemHtmlTemplate = rfo("${statusLabel}", statusLabel, itemHtmlTemplate);

                    itemHtmlTemplate = rfo("${disableImportCheckbox}", "disabled", itemHtmlTemplate);

                    String opacity = "pOpacityMedium";
                    itemHtmlTemplate = rfo("${opacity}", opacity, itemHtmlTemplate);
                }

                sb.append(itemHtmlTemplate);
            } catch (Exception e) {
                logger.error("Could not create import specification list item", e);
            }
        }

        return sb.toString();
    }

    private String fillSpecificationViewContent(ILPScenarioSpecification spec) {
        String html = loadTemplateWithName(templatePath + "scenarioViewSpecification.html");
        String requirementListTemplate = loadTemplateWithName(templatePath + "scenarioImportRequirementList.html");
        // Name and description go in as stored; the owner line is filled only when a user is set.
        html = rfo("${specificationName}", spec.getName(), html);
        html = rfo("${description}", spec.getDescription(), html);

        ILPUser user = spec.getUser();
        if (user != null) {
            // nls receives the user name as argument for the owner sentence.
            html = rfo("${owner}", nls("scenario.label.owner.text", user.getName()), html);
        }

        // Items are put into the requirement list template before that list is placed in the view.
        requirementListTemplate = rfo("${requirementListItems}", fillRequirementsListItems(spec), requirementListTemplate);
        html = rfo("${requirementsList}", requirementListTemplate, html);

        return html;
    }

    private String fillRequirementsListItems(ILPScenarioSpecification spec) {
        String template = loadTemplateWithName(templatePath + "scenarioImportRequirementListItem.html");

        StringBuilder sb = new StringBuilder();
        // Each requirement is resolved to a course product by course id and reference; no match is
        // logged as a warning and skipped, so the list can be shorter than the requirements.
        for (ILPScenarioSpecification.ILPScenarioRequirement requirement : spec.getRequirements()) {
            try {
                String itemHtmlTemplate = template;
                ILPCourseProduct courseProd = ILPCourseManager.instance().fetchCourseProductByCourseIdReference(requirement.getCourseId(), requirement.getCourseReference());
                if (courseProd == null) {
                    logger.warn("Could not courseProduct based on ScenarioRequirement. courseProd is null. requirement: " + requirement);
                    continue;
                }
                itemHtmlTemplate = rfo("${coursePk}", String.valueOf(courseProd.getPk()), itemHtmlTemplate);
                String iconUrl = ILPSettingsHelper.instance().courseSymbolImageBundleUrl(courseProd, true);
                itemHtmlTemplate = rfo("${ebookIconUrl}", iconUrl, itemHtmlTemplate);

                // The title shown comes from the requirement itself, not from the product that was
                // found.
                String courseTitle = requirement.getCourseTitle();
                itemHtmlTemplate = rfo("${courseName}", courseTitle, itemHtmlTemplate);

                // Only CONTENT_STATE_FULLY_LOADED counts as installed; any other content state is
                // shown as not installed.
                if (courseProd.getEProduct().getContentStateEnum().equals(ILPBookTypes.ContentState.CONTENT_STATE_FULLY_LOADED)) {
                    String itemCssClass = "statusEbookInstalled";
                    itemHtmlTemplate = rao("${statusCss}", itemCssClass, itemHtmlTemplate);
                    String statusLabel = nls("scenario.label.import.status.requirement.installed");
                    itemHtmlTemplate = rfo("${statusLabel}", statusLabel, itemHtmlTemplate);
                } else {
                    String itemCssClass = "statusEbookNotInstalled";
                    itemHtmlTemplate = rao("${statusCss}", itemCssClass, itemHtmlTemplate);
                    String statusLabel = nls("scenario.label.import.status.requirement.notInstalled");
                    itemHtmlTemplate = rfo("${statusLabel}", statusLabel, itemHtmlTemplate);
                }

                sb.append(itemHtmlTemplate);
            } catch (Exception e) {
                logger.error("Could not create specificationList requirement subItem. requirement: " + requirement, e);
            }
        }

        return sb.toString();
    }

    private String fillStaticContentForm(ILPScenarioDefinition scenarioDef) {
        String html = loadTemplateWithName(templatePath + "scenarioStaticFormular.html");

        // A null definition means create mode; the mode dropdown here includes free choice, and
        // with no saved mode createDropdownModes preselects its first entry.
        ILPScenarioDefinition.ScenarioPlayMode savedMode = scenarioDef != null ? scenarioDef.getPlayMode() : null;
        String modeHtml = createDropdownModes(savedMode, true, false);
        html = rfo("${modeList}", modeHtml, html);

        // Create mode gets an empty pk.
        String pk = scenarioDef == null ? "" : Integer.toString(scenarioDef.getPk());
        html = rao("${pk}", pk, html);

        String name = scenarioDef == null ? "" : scenarioDef.getName();
        html = rfo("${name}", name, html);
        // Without a max duration ${duration} is not filled here.
        if (scenarioDef != null && scenarioDef.hasMaxDuration()) {
            String duration = scenarioDef.getMaxDurationHumanReadable();
            html = rfo("${duration}", duration, html);
        }
        String description = scenarioDef == null ? "" : scenarioDef.getDescription();
        html = rfo("${description}", description, html);

        //checkboxes state //
        String playModeChangeable = scenarioDef != null && scenarioDef.isPlayModeChangeable() ? "checked='checked'" : "";
        // Play-mode-changeable and annotatable start unchecked in create mode and follow the
        // definition in edit mode.
        html = rfo("${playModeChangeable}", playModeChangeable, html);

        String annotatable = scenarioDef != null && scenarioDef.isAnnotatable() ? "checked='checked'" : "";
        html = rfo("${annotatable}", annotatable, html);

        // loadSaveAnswers has the opposite default: checked in create mode, and in edit mode
        // checked when the definition says so.
        String loadSaveAnswersOnScenario = (scenarioDef == null || scenarioDef.isLoadSaveAnswersOnScenario()) ? "checked='checked'" : "";
        html = rfo("${loadSaveAnswers}", loadSaveAnswersOnScenario, html);

        //simple UI handling //
        final String hiddenClass = "gHidden";
        // The create-only part is visible without a definition and hidden while editing.
        String cssCreateClass = scenarioDef == null ? "" : hiddenClass;
        html = rfo("${cssCreateHidden}", cssCreateClass, html);

        if (scenarioDef != null) {
            // While editing, the extra save control is shown only in simple UI.
            String cssEditClass = ILPSettingsHelper.instance().isSimpleUI() ? "" : hiddenClass;
            html = rfo("${cssEditSaveHidden}", cssEditClass, html);

            List<ILPScenarioElement> elementList = scenarioDef.getScenarioElementsNotDeleted();
            // A null element list is swapped for an empty one so that fillElementList can iterate
            // it.
            if (elementList == null) {
                elementList = new ArrayList<>();
            }

            // PROLOG //
            ILPScenarioElement prolog = scenarioDef.getProlog();
            // Prolog and epilog are single elements, each rendered with its own list template and
            // placeholder.
            String prologHtml = fillPrologList(prolog);
            html = rfo("${prologList}", prologHtml, html);

            // ELEMENT //
            String elementHtml = fillElementList(elementList);
            html = rfo("${elementList}", elementHtml, html);


            // EPILOG //
            ILPScenarioElement epilog = scenarioDef.getEpilog();
            String epilogHtml = fillEpilogListItem(epilog);
            html = rfo("${epilogList}", epilogHtml, html);
        } else {
            // Create mode: save control and element section hidden and the element list empty; the
            // prolog and epilog lists are not built at all.
            String simpleUICssClass = "gHidden";
            html = rfo("${cssEditSaveHidden}", simpleUICssClass, html);
            html = rao("${cssElementsHidden}", simpleUICssClass, html);
            html = rfo("${elementList}", "", html);
        }

        // The mode explanation box appears only while editing and while the user has not
        // acknowledged it; its command "acknowledgedExplanation/modus" carries the "do not show"
        // label.
        if (ILPSettingsHelper.instance().isAcknowledgedModusExplanationForScenario() == false && scenarioDef != null) {
            ILPWebV2BoxMessage m = new ILPWebV2BoxMessage(LocalizedString.nls("scenario.definition.titleModusExplanation"),
                    LocalizedString.nls("scenario.definition.messageModusExplanation"),
                    ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_INFO, true);
            ILPWebV2BoxMessageCommand command = new ILPWebV2BoxMessageCommand("acknowledgedExplanation/modus", LocalizedString.nls("label.doNotShow"));
            m.addCommand(command);
            html = rfo("${explanation}", fillMessageBox("", m), html);
        }


        return html;
    }

    private String fillPrologList(ILPScenarioElement prolog) {
        // Column headings come from nls texts, and the view and remove headings are emptied.
        String listTemplate = loadTemplateWithName(templatePath + "scenarioElementPrologList.html");

        listTemplate = rfo("${type}", nls("scenario.label.type"), listTemplate);
        listTemplate = rfo("${name}", nls("scenario.label.name"), listTemplate);
        listTemplate = rfo("${issue}", nls("portalV2.label.list.issue"), listTemplate);
        listTemplate = rfo("${ebook}", nls("label.ebook"), listTemplate);

        listTemplate = rfo("${view}", "", listTemplate);
        listTemplate = rfo("${remove}", "", listTemplate);

        // hide the open externally option on Android and the desktop option elsewhere
        if (SystemHelper.isAndroidSystem()) {
            listTemplate = rfo("${hideOpenExternally}", "gHidden", listTemplate);
        } else {
            listTemplate = rfo("${hideDesktop}", "gHidden", listTemplate);
        }

        // The placeholder starts visible; it is hidden only when a prolog exists and its row was
        // built without an exception, so a failing prolog falls back to the placeholder.
        boolean showPlaceholderItem = true;
        try {
            if (prolog != null) {
                listTemplate = rfo("${items}", fillPrologItem(prolog), listTemplate);
                showPlaceholderItem = false;
            }
        } catch (Exception e) {
            logger.error("Could not create prolog item from element: " + prolog, e);
            showPlaceholderItem = true;
        }

        // The placeholder markup is placed in both cases; when not needed it is hidden by inline
        // style rather than removed.
        listTemplate = rfo("${placeholder}", fillPrologPlaceholderItem(showPlaceholderItem), listTemplate);
        return listTemplate;
    }

    private String fillEpilogListItem(ILPScenarioElement epilog) {
        String listTemplate = loadTemplateWithName(templatePath + "scenarioElementEpilogList.html");

        // Same placeholder rule as the prolog list, without column headings or platform tokens.
        boolean showPlaceholderItem = true;
        try {
            if (epilog != null) {
                listTemplate = rfo("${items}", fillEpilogItem(epilog), listTemplate);
                showPlaceholderItem = false;
            }
        } catch (Exception e) {
            logger.error("Could not create epilog item from element: " + epilog, e);
            showPlaceholderItem = true;
        }

        listTemplate = rfo("${placeholder}", fillEpilogPlaceholderItem(showPlaceholderItem), listTemplate);
        return listTemplate;
    }

    private String fillPrologItem(ILPScenarioElement prolog) {
        // Prolog rows get the action name "prolog" and the prolog item class; the epilog variant
        // below does the same with its own pair.
        return fillElementItem(prolog, SCENARIO_PROLOG_FORM_ACTION_NAME, SCENARIO_PROLOG_ITEM_CLASS);
    }

    private String fillEpilogItem(ILPScenarioElement epilog) {
        return fillElementItem(epilog, SCENARIO_EPILOG_FORM_ACTION_NAME, SCENARIO_EPILOG_ITEM_CLASS);
    }

    private String fillPrologPlaceholderItem(boolean showPlaceholderItem) {
        return fillPlaceholderItem(showPlaceholderItem, nls("scenario.label.prolog"), SCENARIO_PROLOG_PLACEHOLDER_CLASS);
    }

    private String fillElementPlaceholderItem(boolean showPlaceholderItem) {
        return fillPlaceholderItem(showPlaceholderItem, "Szenario-Element", SCENARIO_ELEMENT_PLACEHOLDER_CLASS);
    }

    private String fillEpilogPlaceholderItem(boolean showPlaceholderItem) {
        return fillPlaceholderItem(showPlaceholderItem, nls("scenario.label.epilog"), SCENARIO_EPILOG_PLACEHOLDER_CLASS);
    }

    private String fillPlaceholderItem(boolean showPlaceholderItem, String type, String placeholderCSS) {
        // One template serves the three placeholders, which differ only in label and class; pk "0"
        // and a fixed topic icon mark the row, and the ebook icon is hidden.
        String template = loadTemplateWithName(templatePath + "scenarioElementPrologEpilogPlaceholderItem.html");

        template = rao("${pk}", "0", template);

        template = rfo("${typeUrl}", "http://bundle/icons/content/resource_topic_off@2x.png", template);
        template = rfo("${name}", type, template);

        template = rfo("${hideEbookIcon}", "gHidden", template);
        template = rfo("${view}", nls("scenario.label.view"), template);
        template = rfo("${delete}", nls("scenario.label.delete"), template);
        template = rfo("${placeholderClass}", placeholderCSS, template);

        // A hidden placeholder gets an inline display:none; a visible one leaves
        // ${hidePlaceholder} untouched.
        if (showPlaceholderItem == false) {
            template = rfo("${hidePlaceholder}", "style=\"display: none;\"", template);
        }
        return template;
    }

    private String fillElementList(Collection<ILPScenarioElement> elements) {
        String listTemplate = loadTemplateWithName(templatePath + "scenarioElementList.html");

        // Same headings as the prolog list; here only the open-externally option depends on the
        // platform.
        listTemplate = rfo("${type}", nls("scenario.label.type"), listTemplate);
        listTemplate = rfo("${name}", nls("scenario.label.name"), listTemplate);
        listTemplate = rfo("${issue}", nls("portalV2.label.list.issue"), listTemplate);
        listTemplate = rfo("${ebook}", nls("label.ebook"), listTemplate);

        listTemplate = rfo("${view}", "", listTemplate);
        listTemplate = rfo("${remove}", "", listTemplate);

        // hide the open externally option on Android
        if (SystemHelper.isAndroidSystem()) {
            listTemplate = rfo("${hideOpenExternally}", "gHidden", listTemplate);
        }


        StringBuilder sb = new StringBuilder();
        // The flag turns false as soon as the loop sees an element, before that element is
        // rendered, so a list in which no element renders shows neither rows nor placeholder.
        boolean showPlaceholderItem = true;
        for (ILPScenarioElement e : elements) {

            // only show placeholder if no element is present in this list
            if (showPlaceholderItem) {
                showPlaceholderItem = false;
            }

            try {
                // All regular rows share the action name "elementOrder[]" and get no extra item
                // class.
                String formName = "elementOrder[]";
                String item = fillElementItem(e, formName, null);
                sb.append(item);
            } catch (Exception e1) {
                // A failing element is logged and skipped; the rest of the list is still built.
                logger.error("Could create scenario element item for element list. element: " + e, e1);
            }
        }

        listTemplate = rfo("${items}", sb.toString(), listTemplate);
        listTemplate = rfo("${placeholder}", fillElementPlaceholderItem(showPlaceholderItem), listTemplate);
        return listTemplate;
    }

    private String fillElementItem(ILPScenarioElement element, String formName, String additionalItemClass) {
        // Only model, prolog and epilog element types are handled; other types raise
        // IllegalArgumentException, which the list builders catch and log.
        String template = loadTemplateWithName(templatePath + "scenarioElementItem.html");

        // formName goes into ${actionName}; a null additionalItemClass leaves
        // ${additionalCssClass} unfilled.
        template = rao("${actionName}", formName, template);
        template = rao("${pk}", Integer.toString(element.getPk()), template);
        template = rfo("${delete}", nls("scenario.label.delete"), template);
        template = rfo("${view}", nls("scenario.label.view"), template);

        if (additionalItemClass != null) {
            template = rao("${additionalCssClass}", additionalItemClass, template);
        }

        // The element strategy supplies title, type icon, type description, course product and
        // issue title.
        ILPAbstractScenarioElementStrategy elementStrategy = element.getElementStrategy();
        switch (element.getType()) {

            case SCENARIO_ELEMENT_TYPE_MODEL:
            case SCENARIO_ELEMENT_TYPE_PROLOG:
            case SCENARIO_ELEMENT_TYPE_EPILOG: {
                String elementTitle = elementStrategy.getTitleOfReferencedModel();
                String typeIconUrl = "http://bundle/icons/" + elementStrategy.getTypeIcon();
                String typeDescription = nls(elementStrategy.getTypeDescriptionLocalized());
                // A missing course product fails here, before the guarded icon lookup below, and
                // the exception leaves this method for the caller's catch.
                String courseTitle = elementStrategy.getCourseProduct().getTitle();
                String chapterTitle = elementStrategy.getIssueTitle();
                String ebookIconUrl = "";

                // A failed icon lookup only costs the icon: the URL stays "" and a warning is
                // logged.
                try {
                    ebookIconUrl = ILPSettingsHelper.instance().courseSymbolImageBundleUrl(elementStrategy.getCourseProduct(), true);
                } catch (Exception ignore) {
                    logger.warn("Could not get course icon from element: " + element);
                }


                // Prolog and epilog titles get a prefix: "(" + prolog or epilog label + ") " +
                // title.
                if (element.getType() == ILPScenarioElement.ScenarioElementType.SCENARIO_ELEMENT_TYPE_PROLOG) {
                    elementTitle = "(" + nls("scenario.label.prolog") + ") " + elementTitle;
                } else if (element.getType() == ILPScenarioElement.ScenarioElementType.SCENARIO_ELEMENT_TYPE_EPILOG) {
                    elementTitle = "(" + nls("scenario.label.epilog") + ") " + elementTitle;
                }

                template = rfo("${typeUrl}", typeIconUrl, template);
                template = rfo("${typeDescription}", typeDescription, template);
                template = rfo("${name}", elementTitle, template);
                template = rfo("${ebookIconUrl}", ebookIconUrl, template);
                template = rfo("${ebook}", courseTitle, template);
                template = rfo("${ebookTitle}", courseTitle, template);
                template = rfo("${issue}", chapterTitle, template);

                boolean allowedAsPrologEpilog = elementStrategy.isAllowedAsPrologEpilog();
                // The boolean becomes the text "true" or "false" in ${elementType}.
                String cssClass = String.valueOf(allowedAsPrologEpilog);
                template = rfo("${elementType}", cssClass, template);

                // hide the open externally option on Android and the desktop option elsewhere
                if (SystemHelper.isAndroidSystem()) {
                    template = rfo("${hideOpenExternally}", "gHidden", template);
                } else {
                    template = rfo("${hideDesktop}", "gHidden", template);
                }

                return template;
            }

            default: {
                String errorMessage = "Unknown ILPScenarioELementType for ILPScenarioELement: " + element;
                throw new IllegalArgumentException(errorMessage);
            }
        }
    }

    private String fillPrologNavigationContent() {
        // Prolog bar: Android gets the bottom padding class, and ${redirect} gets
        // "context/redirect" or "overview" from getContextRedirectCommand.
        String template = loadTemplateWithName(templatePath + "scenarioPrologNavigation.html");

        if (SystemHelper.isAndroidSystem()) {
            template = rfo("${additionalCssClass}", MOBILE_PADDING_BOTTOM_CSS_CLASS, template);
        }

        ILPScenarioContext context = ILPBookRegistry.instance().getScenarioContext();
        String contractBackCommand = getContextRedirectCommand(context, "overview");
        template = rao("${redirect}", contractBackCommand, template);

        return template;
    }

    private String fillEpilogNavigationContent() {
        String template = loadTemplateWithName(templatePath + "scenarioEpilogNavigation.html");

        if (SystemHelper.isAndroidSystem()) {
            template = rfo("${additionalCssClass}", MOBILE_PADDING_BOTTOM_CSS_CLASS, template);
        }

        // getCurrentScenario must return a scenario, since its pk goes into ${pk}.
        ILPScenario scenario = ILPScenarioManager.getInstance().getCurrentScenario();

        ILPScenarioContext context = ILPBookRegistry.instance().getScenarioContext();
        String contractBackCommand = getContextRedirectCommand(context, "overview");
        template = rao("${redirect}", contractBackCommand, template);
        return rfo("${pk}", String.valueOf(scenario.getPk()), template);
    }

//********************
//* Content Form *
//*******************

    protected String fillDynamicContentForm(ILPScenarioDefinition scenarioDef) {
        // The blocks from createDynamicFormItems go into ${DynamicFormContent} in their built
        // order.
        String template = loadTemplateWithName(templatePath + "scenarioDynamicForm.html");

        StringBuilder dynamicItems = createDynamicFormItems(scenarioDef);
        String html = rfo("${DynamicFormContent}", dynamicItems.toString(), template);

        return html;
    }

    protected StringBuilder createDynamicFormItems(ILPScenarioDefinition scenarioDef) {
        // Blocks in the order head, question selection, exercise filter, start; each has its own
        // try, so one failing block is logged and left out while the others still appear.
        StringBuilder content = new StringBuilder();
        try {
            content.append(createHeadItem(scenarioDef));
        } catch (Exception e1) {
            logger.error("Could not create mode item", e1);
        }

        try {
            content.append(createSelectionItem());
        } catch (Exception e1) {
            logger.error("Could not create issue/classification item", e1);
        }

        try {
            content.append(createExerciseFilterItem());
        } catch (Exception e1) {
            logger.error("Could not create exercise filter item", e1);
        }

        try {
            content.append(createStartItem(scenarioDef));
        } catch (Exception e1) {
            logger.error("Could not create start item", e1);
        }

        return content;
    }

    protected String createHeadItem(ILPScenarioDefinition scenarioDef) {
        // No-title wrapper around the head block; unlike the static form, the mode dropdown here
        // has no free choice entry.
        String template = loadTemplateWithName(templatePath + "scenarioDynamicFormItemNoTitle.html");

        String content = loadTemplateWithName(templatePath + "scenarioDynamicFormHead.html");
        ILPScenarioDefinition.ScenarioPlayMode savedMode = scenarioDef != null ? scenarioDef.getPlayMode() : null;
        String modeHtml = createDropdownModes(savedMode, false, false);
        content = rfo("${modeList}", modeHtml, content);
        content = setHeadItemState(scenarioDef, content);

        String result = rfo("${blockContent}", content, template);
        return result;
    }

    protected String setHeadItemState(ILPScenarioDefinition scenarioDef, String content) {
        // A null definition leaves the head tokens as they are, which is the create case.
        if (scenarioDef == null) {
            return content;
        }

        String pk = scenarioDef == null ? "" : Integer.toString(scenarioDef.getPk());
        content = rfo("${pk}", pk, content);

        String name = scenarioDef == null ? "" : scenarioDef.getName();
        content = rfo("${name}", name, content);

        String description = scenarioDef == null ? "" : scenarioDef.getDescription();
        content = rfo("${description}", description, content);

        String annotatable = scenarioDef != null && scenarioDef.isAnnotatable() ? "checked='checked'" : "";
        content = rfo("${annotatable}", annotatable, content);

        // Without a max duration the token gets "", so it is emptied rather than left.
        String duration = scenarioDef != null && scenarioDef.hasMaxDuration() ? scenarioDef.getMaxDurationHumanReadable() : "";
        content = rfo("${duration}", duration, content);

        return content;
    }

    protected String createSelectionItem() {
        // Titled block holding the issue dropdown, the classification multiselect and the
        // randomize checkbox, whose states come from the controller's exercise settings filter.
        String template = loadTemplateWithName(templatePath + "scenarioDynamicFormItem.html");

        String content = loadTemplateWithName(templatePath + "scenarioDynamicFormFilter.html");

        String issuesDropdownHtml = createIssueDropdown();
        content = rfo("${issuesDropdown}", issuesDropdownHtml, content);

        String classficationsDropdownHtml = createClassificationMultiSelect();
        content = rfo("${classificationsDropdown}", classficationsDropdownHtml, content);
        content = setRandomizeResultsItemState(content);

        String blockTitle = nls("scenario.label.form.questions.title");
        String resultHtml = rfo("${blockTitle}", blockTitle, template);
        resultHtml = rfo("${blockContent}", content, resultHtml);

        return resultHtml;
    }

    protected String setRandomizeResultsItemState(String content) {
        // Randomize is checked when the filter's results are not ordered; otherwise the token is
        // left.
        if (!getViewController().getExerciseSettingsFilter().isResultsOrdered()) {
            content = rfo("${randomizeChecked}", "checked", content);
        }
        return content;
    }

    private String createRepeatMultiselectDropdown() {
        // Multiselect for repeat options with the "reduced" class, the reset hidden and a selected
        // count of "0".
        String template = loadTemplateWithName(templatePath + "scenarioDynamicFormDropdownMultiselect.html");
        template = rfo("${additionalCssClass}", "reduced", template);
        template = rfo("${hideReset}", "gHidden", template);

        String dropdownMainLabel = "Ausw\u00e4hlen...";
        template = rfo("${dropdownMainLabel}", dropdownMainLabel, template);
        template = rfo("${dropdownResetValue}", dropdownMainLabel, template);
        template = rfo("${dropdownResetLabel}", "Ausw\u00e4hlen", template);

        template = rfo("${stringSelected}", nls("scenario.dynamic.issueSelect.numberOf"), template);
        template = rfo("${selectedCount}", "0", template);


        String content = createModeMultiselectDropdownItems();
        template = rfo("${simpleDropdownItems}", content, template);
        return template;
    }

    private String createModeMultiselectDropdownItems() {
        StringBuilder sb = new StringBuilder();

        String template = loadTemplateWithName(templatePath + "scenarioDynamicFormDropdownMultiselectItem.html");

        List<ILPScenarioDefinition.ScenarioRepeatOption> options = getRepeatOptions();
        // itemNumber starts at 1 and grows after each option, also after a failed one, so numbers
        // match positions: correct 1, incorrect 2, unanswered 3.
        int itemNumber = 1;
        for (ILPScenarioDefinition.ScenarioRepeatOption opt : options) {
            try {
                String itemHtml = template;

                String value = String.valueOf(opt.getCode());
                String labelShort = nls(opt.getLocalizable());
                String labelFull = nls(opt.getLocalizable());
                itemHtml = rao("${dropdownCommandClass}", "", itemHtml);

                // Each option's form attribute names its input, so the three options post under
                // separate names.
                itemHtml = rao("${formName}", opt.getFormAttribute(), itemHtml);
                itemHtml = rao("${dropdownValue}", value, itemHtml);
                itemHtml = rao("${labelShort}", labelShort, itemHtml);
                itemHtml = rfo("${labelFull}", labelFull, itemHtml);
                itemHtml = rao("${itemNumber}", String.valueOf(itemNumber), itemHtml);

                sb.append(itemHtml);
            } catch (Exception e) {
                logger.error("Could not create modes multiselect dropdown item: " + opt, e);
            }
            itemNumber++;
        }

        return sb.toString();
    }

    protected String createIssueDropdown() {
        // The reset label is the "all" text, while main label and reset value are the "all issues"
        // text.
        String template = loadTemplateWithName(templatePath + "scenarioDynamicFormDropdownMultiselect.html");

        String dropdownResetValue = nls("scenario.label.form.allIssues");
        template = rfo("${dropdownResetLabel}", nls("label.all"), template);
        template = rfo("${dropdownResetValue}", dropdownResetValue, template);
        template = rfo("${dropdownMainLabel}", dropdownResetValue, template);

        template = rfo("${dropdownDataName}", "issue", template);
        //number of selected aspekts
        int issueCount = getViewController().getExerciseSettingsFilter().getSpecifiedIssues() != null ? getViewController().getExerciseSettingsFilter().getSpecifiedIssues().size() : 0;
        template = rfo("${stringSelected}", nls("scenario.dynamic.issueSelect.numberOf"), template);
        String selectedCount = String.valueOf(issueCount);
        template = rfo("${selectedCount}", selectedCount, template);

        String content = createIssueDropdownItems();
        template = rfo("${simpleDropdownItems}", content, template);

        return template;
    }


    protected String createIssueDropdownItems() {
        StringBuilder sb = new StringBuilder();

        String courseTemplate = loadTemplateWithName(templatePath + "scenarioDynamicFormDropdownMultiselectCourseItem.html");
        ILPCourseManager courseManager = ILPCourseManager.instance();
        // Courses that are loaded and shown in the sidebar; one group per course whose
        // "tocShowExercises" property is true, a missing property counting as false. A failing
        // course is logged and skipped.
        List<ILPCourseDef> courses = courseManager.fetchAllCoursesLoadedAndShownInSidebar();
        for (ILPCourseDef course : courses) {
            // course is only listed if it shows exercises
            boolean hasCourseExercises = course.propertyBooleanWithName_defaultValue("tocShowExercises", false);

            if (hasCourseExercises) {
                try {
                    String courseItem = courseTemplate;
                    //get course title
                    String courseTitle = course.getTitle();
                    courseItem = rfo("${courseTitle}", courseTitle, courseItem);

                    String list = createIssueListItems(course);
                    courseItem = rfo("${issueItems}", list, courseItem);
                    sb.append(courseItem);
                } catch (Exception e) {
                    logger.error("Could not create course dropdown items: " + course, e);
                }
            }
        }

        return sb.toString();
    }

    protected String createIssueListItems(ILPCourseDef courseDef) {
        StringBuilder sb = new StringBuilder();
        String template = loadTemplateWithName(templatePath + "scenarioDynamicFormDropdownMultiselectItem.html");

        ILPCourseManager courseManager = ILPCourseManager.instance();
        // Issues come sorted by ZORDER ascending.
        List<ILPIssueDef> issueDefs = courseManager.fetchIssuesOfCourse_sortBy_sortAscending(courseDef, "ZORDER", true, null);

        List<ILPIssueDef> selectedIssues = getViewController().getExerciseSettingsFilter().getSpecifiedIssues();
        int itemNumber = 1;
        for (ILPIssueDef iDef : issueDefs) {
            // An issue is listed when its exercises are loaded and it has been granted or is an
            // excerpt.
            boolean hasBeenGranted = ILPBookHelper.hasIssueBeenGrantedOrExcerpt(iDef);
            boolean showIssue = ILPBookHelper.hasIssueExercisesLoaded(iDef) && hasBeenGranted;

            if (showIssue) {
                try {
                    String item = template;
                    item = rao("${dropdownCommandClass}", "pjsCommandIssueSelected", item);
                    String id = String.valueOf(iDef.getPk());
                    item = rao("${dropdownValue}", id, item);
                    item = rao("${labelShort}", iDef.getTitle(), item);
                    item = rfo("${labelFull}", iDef.getTitle(), item);
                    item = rao("${itemNumber}", String.valueOf(itemNumber), item);

                    // Checked when the controller's specified issues contain this issue, as
                    // decided by contains and so by the issue's equals.
                    if (CollectionUtils.isNotEmpty(selectedIssues) && selectedIssues.contains(iDef)) {
                        item = rao("${selectIssueChecked}", "checked", item);
                    }

                    sb.append(item);
                } catch (Exception e) {
                    logger.error("Could not create issue dropdown item: " + iDef, e);
                }
                // Counts listed issues only and also advances after a failed item; e.g. if only
                // the first and third issue qualify they get numbers 1 and 2.
                itemNumber++;
            }
        }
        return sb.toString();
    }

    protected String createClassificationMultiSelect() {
        // The select list fragment goes in first, so that ${matchList} is present in the combined
        // markup when the items are filled in.
        String template = loadTemplateWithName(templatePath + "scenarioDynamicFormMultiSelect.html");
        String varSelectBox = loadTemplateWithName(templatePath + "scenarioDynamicFormMultiSelectList.html");
        template = rfo("${list}", varSelectBox, template);

        String items = createClassificationMultiSelectItems();
        template = rfo("${matchList}", items, template);

        return template;
    }

    protected String createClassificationMultiSelectItems() {
        //get aspect list, selected and filter out the excluded
        Set<ILPClassification> selected;
        List<ILPClassification> visible;

        // The local named selected holds the classifications to list, taken from the selected
        // issues; visible holds the filter's chosen classifications and is passed as the set to
        // highlight.
        selected = getViewController().fetchClassificationsWithSelectedIssues();

        visible = new ArrayList<>();
        // Without chosen aspect classifications nothing is highlighted; with them, the controller
        // is first handed the listed set through filterExcludedSelectedClassifications.
        if (getViewController().getExerciseSettingsFilter().hasSelectedAspectClassifications()) {
            getViewController().filterExcludedSelectedClassifications(selected);
            visible = getViewController().getExerciseSettingsFilter().getSelectedClassifications();
        }

        return fillClassificationMultiSelect(selected, visible);
    }

    protected String fillClassificationMultiSelect(Collection<ILPClassification> classifications, Collection<ILPClassification> selected) {

        String template = loadTemplateWithName(templatePath + "scenarioDynamicFormMultiSelectItem.html");

        StringBuilder sb = new StringBuilder();
        // Each classification is refreshed through the persistence manager before its pk and name
        // are read. A null selected collection highlights nothing, a failing highlight check
        // leaves the item unhighlighted, and a failing item is dropped.
        for (ILPClassification cm : classifications) {
            try {
                ILPPersistenceManager.instance().refreshClassification(cm);
                String item = template;
                item = rao("${classificationPk}", String.valueOf(cm.getPk()), item);

                String classificationName = cm.getName();
                item = rao("${classificationName}", classificationName, item);

                if (selected != null) {
                    try {
                        if (!selected.isEmpty() && selected.contains(cm)) {
                            item = rao("${cssSelectedWord}", "highlight selected", item);
                        }
                    } catch (Exception e) {
                        logger.error("Could not check if classification dropdown item needs to be set", e);
                    }
                }

                sb.append(item);
            } catch (Exception e) {
                logger.error("Could not create classification dropdown item: " + cm, e);
            }
        }

        return sb.toString();
    }

    public String fillClassificationMultiSelectToInject(Collection<ILPClassification> classifications, Collection<ILPClassification> selected) {
        // Builds only the inner select list without the multiselect wrapper, for callers that
        // inject just the list.
        String template = loadTemplateWithName(templatePath + "scenarioDynamicFormMultiSelectList.html");
        String content = fillClassificationMultiSelect(classifications, selected);
        return rfo("${matchList}", content, template);
    }


    protected String createExerciseFilterItem() {

        // Three sections (progress, rating, difficulty), each with its checked state from the
        // controller's filter, inside a no-title wrapper.
        String template = loadTemplateWithName(templatePath + "scenarioDynamicFormItemNoTitle.html");
        String content = loadTemplateWithName(templatePath + "scenarioDynamicFormExerciseFilter.html");
        String progressTemplate = loadTemplateWithName(templatePath + "scenarioDynamicFormProgressSection.html");
        String ratingTemplate = loadTemplateWithName(templatePath + "scenarioDynamicFormRatingSection.html");
        String difficultyTemplate = loadTemplateWithName(templatePath + "scenarioDynamicFormDifficultySection.html");


        String progressHtml = setProgressState(progressTemplate);
        content = rfo("${progressSection}", progressHtml, content);
        String ratingHtml = setRatingState(ratingTemplate);
        content = rfo("${ratingSection}", ratingHtml, content);
        String difficultyHtml = setDifficultyState(difficultyTemplate);
        content = rfo("${difficultySection}", difficultyHtml, content);

        String result = rfo("${blockContent}", content, template);
        return result;
    }

    protected String setProgressState(String content) {
        // A null state leaves the section unchecked; otherwise the matching one of the three
        // tokens gets "checked".
        ILPExerciseSettingsFilter.ShowExerciseProcessed progressState = getViewController().getExerciseSettingsFilter().getProcessed();
        if (progressState == null) {
            return content;
        }

        switch (progressState) {
            case SHOW_EXERCISE_PROCESSED_ALL:
                content = rfo("${progressAllChecked}", "checked", content);
                break;
            case SHOW_EXERCISE_PROCESSED_SOLVED:
                content = rfo("${progressSolvedChecked}", "checked", content);
                break;
            case SHOW_EXERCISE_PROCESSED_UNSOLVED:
                content = rfo("${progressUnsolvedChecked}", "checked", content);
                break;
            default:
                break;
        }

        return content;
    }

    protected String setRatingState(String content) {
        // Same as progress, except that a rating outside the three cases is logged as a warning.
        ILPExerciseSettingsFilter.ShowExerciseRating ratingState = getViewController().getExerciseSettingsFilter().getExerciseRating();
        if (ratingState == null) {
            return content;
        }

        switch (ratingState) {
            case SHOW_EXERCISE_RATING_ALL:
                content = rfo("${ratingAllChecked}", "checked", content);
                break;
            case SHOW_EXERCISE_RATING_WRONG:
                content = rfo("${ratingWrongChecked}", "checked", content);
                break;
            case SHOW_EXERCISE_RATING_CORRECT:
                content = rfo("${ratingCorrectChecked}", "checked", content);
                break;

            default:
                logger.warn("Non-handled rating type in scenario html builder. rating: " + ratingState);
                break;
        }

        return content;
    }

    /**
     * Marks the difficulties selected in the exercise settings filter as checked. If all of easy, moderate and heavy
     * are selected, only the "all" option is checked.
     *
     * @param content the html content to modify.
     * @return the updated html content.
     */
    protected String setDifficultyState(String content) {
        // Null or empty leaves nothing checked. Examples: {EASY, HEAVY} checks easy and heavy;
        // {ALL} checks all; {ALL, EASY} checks all and easy.
        List<ILPExercise.ExerciseDifficultyType> difficulties = getViewController().getExerciseSettingsFilter().getExerciseDifficulty();

        if (difficulties != null && difficulties.isEmpty() == false) {
            final List<ILPExercise.ExerciseDifficultyType> allDifficultyTypes = Arrays.asList(
                    ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_EASY,
                    ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_MODERATE,
                    ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_HEAVY
            );

            if (difficulties.containsAll(allDifficultyTypes)) {
                content = rfo("${difficultyAllChecked}", "checked", content);
            } else {
                // check difficulty "all"
                if (difficulties.contains(ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_ALL)) {
                    content = rfo("${difficultyAllChecked}", "checked", content);
                }
                // check difficulty "easy"
                if (difficulties.contains(ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_EASY)) {
                    content = rfo("${dfficultyEasyChecked}", "checked", content);
                }
                // check difficulty "moderate"
                if (difficulties.contains(ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_MODERATE)) {
                    content = rfo("${difficultyModerateChecked}", "checked", content);
                }
                // check difficulty "heavy"
                if (difficulties.contains(ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_HEAVY)) {
                    content = rfo("${difficultyHeavyChecked}", "checked", content);
                }
            }
        }

        return content;
    }

    protected String createStartItem(ILPScenarioDefinition scenarioDef) {
        // ${numberOfResults} holds the number of exercises matching the controller's current
        // filter; a null or empty result or an exception gives 0.
        String template = loadTemplateWithName(templatePath + "scenarioDynamicFormItemNoTitle.html");

        String content = loadTemplateWithName(templatePath + "scenarioDynamicFormStart.html");

        //resultNumber

        int numberOfResults = 0;
        try {
            ILPCourseManager courseManager = ILPCourseManager.instance();
            List<ILPExercise> exercises = courseManager.fetchAllExercises_exerciseSettingsFilter_issueDefList(getViewController().getExerciseSettingsFilter());
            if (exercises != null && !exercises.isEmpty()) {
                numberOfResults = exercises.size();
            }
        } catch (Exception e) {
            logger.error("Could not get number of search results on page build", e);
        }
        String resultNumber = String.valueOf(numberOfResults);
        content = rfo("${numberOfResults}", resultNumber, content);

        String resultHtml = rfo("${blockContent}", content, template);
        return resultHtml;
    }

    private String fillDefinitionViewContent(ILPScenarioDefinition scenarioDef, boolean isContractBackButtonVisible) {
        String html = loadTemplateWithName(templatePath + "scenarioDefinitionView.html");
        // A null or empty scenario collection hides the list through ${cssScenarioListHidden};
        // otherwise the rows are built and that token is left.
        html = rao("${identifier}", Integer.toString(scenarioDef.getPk()), html);

        // hide the scenario list if the definition has no scenarios
        ForeignCollection<ILPScenario> scenarios = scenarioDef.getScenarios();
        if (CollectionUtils.isEmpty(scenarios)) {
            html = rao("${cssScenarioListHidden}", "gHidden", html);
        } else {
            String scenarioListHtml = fillScenarioList(scenarios, isContractBackButtonVisible);
            html = rfo("${scenarioList}", scenarioListHtml, html);
        }
        return html;
    }

    private String fillStaticDefinitionDetailViewContent(ILPScenarioDefinition scenarioDef) {
        String html = loadTemplateWithName(templatePath + "scenarioStaticDefinitionDetailView.html");

        html = rfo("${name}", scenarioDef.getName(), html);
        html = rfo("${description}", scenarioDef.getDescription(), html);

        // The duration line is shown with the max duration text when set, otherwise hidden.
        if (scenarioDef.hasMaxDuration()) {
            html = rfo("${hideDuration}", "", html);
            String duration = scenarioDef.getMaxDurationHumanReadable();
            html = rfo("${maxDuration}", nls("scenario.label.duration.max", duration), html);
        } else {
            html = rfo("${hideDuration}", "gHidden", html);
        }

        DateTime creationDateDateTime = scenarioDef.getCreationDate();
        // Without a creation date ${creationdate} is left unfilled.
        if (creationDateDateTime != null) {
            String formattedDate = ConverterUtil.formatTimestampNicely(creationDateDateTime.toDate());
            html = rfo("${creationdate}", nls("scenario.label.created.on", formattedDate), html);
        }

        // only show modus if scenarioDef has exercises and it is not changeable
        if (scenarioDef.hasExercises() == false || scenarioDef.isPlayModeChangeable()) {
            html = rfo("${hideMode}", "gHidden", html);
        } else {
            // The mode label uses the same key scheme as the overview, built from the mode's
            // numeric code.
            String selectedMode = LocalizedString.getInstance().lookup("scenario.label.playmode.code." + scenarioDef.getPlayMode().getCode());
            String modeText = nls("scenario.label.modeSelected", selectedMode);
            html = rfo("${mode}", modeText, html);
        }

        // Launch buttons and the progress bar of the latest scenario come last.
        String buttons = getStaticScenarioDefAdministrationButtons(scenarioDef);
        html = rfo("${button_launch}", buttons, html);
        html = fillLatestFinishedProgressBar(html, scenarioDef);

        return html;
    }

    private String fillDynamicDefinitionDetailViewContent(ILPScenarioDefinition scenarioDef) {
        String html = loadTemplateWithName(templatePath + "scenarioDynamicDefinitionDetailView.html");
        // The filter summary from the definition's stored rule is filled first, then duration and
        // creation date as in the static view.
        html = rfo("${name}", scenarioDef.getName(), html);
        html = rfo("${description}", scenarioDef.getDescription(), html);
        html = fillFilterSettingsSection(scenarioDef, html);

        if (scenarioDef.hasMaxDuration()) {
            html = rfo("${hideDuration}", "", html);
            String duration = scenarioDef.getMaxDurationHumanReadable();
            html = rfo("${maxDuration}", nls("scenario.label.duration.max", duration), html);
        } else {
            html = rfo("${hideDuration}", "gHidden", html);
        }

        DateTime creationDateDateTime = scenarioDef.getCreationDate();
        if (creationDateDateTime != null) {
            String formattedDate = ConverterUtil.formatTimestampNicely(creationDateDateTime.toDate());
            html = rfo("${creationdate}", nls("scenario.label.created.on", formattedDate), html);
        }

        if (scenarioDef.hasExercises()) {
            scenarioDef.isPlayModeChangeable();
        }

        // The running scenario block is hidden when there is no latest scenario, when it is
        // finished, or when the definition cannot be started; otherwise it shows e.g. "4"
        // processed of "10" element results, correct of total exercises, and the start time.
        ILPScenario latestScenario = ILPCourseManager.instance().fetchLatestScenarioOfDefinitionByPk(scenarioDef.getPk());
        if (latestScenario == null || latestScenario.isFinished() || !getViewController().checkIfScenarioIsStartable(scenarioDef)) {
            html = rfo("${hideCurrentScenario}", "gHidden", html);
        } else {
            String scenarioIteration = ConverterUtil.convertNumberToString_defaultValue(latestScenario.getProcessedElementCount(), "0");
            String durationTotal = ConverterUtil.convertNumberToString_defaultValue(latestScenario.getScenarioElementResults().size(), "0");

            String progressText = nls("scenario.label.statistic.dynamic.visited", scenarioIteration, durationTotal);
            html = rfo("${progress}", progressText, html);
            html = rfo("${statistic}", nls("scenario.label.statistic.dynamic.correct", latestScenario.getNumberOfCorrectExercises(), latestScenario.getNumberOfExercises()), html);
            String formattedStartedAtDate = ConverterUtil.formatTimestampNicely(latestScenario.getCreationDate());
            html = rfo("${startedAt}", nls("scenario.label.iteration.startedAt", formattedStartedAtDate), html);
        }

        // The same latest scenario decides whether the launch buttons offer continue.
        String buttons = getDynamicScenarioDefAdministrationButtons(scenarioDef, latestScenario);
        html = rfo("${button_launch}", buttons, html);
        html = fillLatestFinishedProgressBar(html, scenarioDef);

        return html;
    }

    private String fillLatestFinishedProgressBar(String html, ILPScenarioDefinition scenarioDef) {
        ILPScenario latestFinishedScenario;
        // Fetches the latest scenario of the definition again. Dynamic and still startable:
        // "answered" subtitle with progress percentage; dynamic and not startable: "correct"
        // subtitle with success percentage; static: "processed" subtitle with progress percentage.
        // No scenario hides the section.
        String progressSection = loadTemplateWithName(templatePath + "scenarioDefinitionDetailViewProgressSection.html");

        latestFinishedScenario = ILPCourseManager.instance().fetchLatestScenarioOfDefinitionByPk(scenarioDef.getPk());
        if (latestFinishedScenario != null) {

            if (scenarioDef.isDynamicScenario()) {
                if (latestFinishedScenario.getStatusEnum().isStartable()) {
                    progressSection = rfo("${successPercentageSubtitle}", nls("scenario.label.progress.answered"), progressSection);
                    progressSection = rao("${successPercentage}", String.valueOf(latestFinishedScenario.getProgressPercentage()), progressSection);
                } else {
                    String description = nls("scenario.label.repeat.correct");
                    progressSection = rfo("${successPercentageSubtitle}", description, progressSection);
                    progressSection = rao("${successPercentage}", String.valueOf(latestFinishedScenario.getSuccessPercentage()), progressSection);
                }
            } else {
                String description = nls("scenario.label.progress.processed");
                progressSection = rfo("${successPercentageSubtitle}", description, progressSection);
                progressSection = rao("${successPercentage}", String.valueOf(latestFinishedScenario.getProgressPercentage()), progressSection);
            }
            html = rfo("${latestProgress}", progressSection, html);
        } else {
            html = rfo("${hideLatestScenarioProgress}", "gHidden", html);
        }

        return html;
    }

    private String fillFilterSettingsSection(ILPScenarioDefinition scenarioDef, String html) {
        try {
            // A null definition returns html unchanged after a warning.
            if (scenarioDef == null) {
                logger.warn("Could not get filter settings for scenario definition. definition is null");
                return html;
            }

            // A fresh filter parsed from the definition's JSON rule, separate from the
            // controller's live filter.
            ILPExerciseSettingsFilter filter = new ILPExerciseSettingsFilter();
            filter.loadSettingsFromJSON(scenarioDef.getRule());

            ILPIssueDef specifiedIssue = filter.getSpecifiedIssue();
            // No specified issue reads as the "all" text.
            String issueTitle = specifiedIssue != null ? specifiedIssue.getTitle() : nls("scenario.label.filter.selected.all");
            html = rfo("${selectedIssue}", issueTitle, html);

            //recreate classification list
            List<ILPClassification> selectionClassifications = filter.getSelectedClassifications();
            String selectionClassificationText;
            if (!CollectionUtils.isEmpty(selectionClassifications)) {

                List<String> selectionClassificationStrings = new ArrayList<>();

                for (ILPClassification classification : selectionClassifications) {
                    selectionClassificationStrings.add(classification.getName());
                }

                // Names are joined with ", ", e.g. two classifications named A and B give "A, B";
                // none gives the "all" text.
                selectionClassificationText = StringUtils.join(selectionClassificationStrings, ", ");
            } else {
                selectionClassificationText = nls("scenario.label.filter.selected.all");
            }
            html = rfo("${selectedClassifications}", selectionClassificationText, html);

            //set progress state text
            String progressStateText = "";
            ILPExerciseSettingsFilter.ShowExerciseProcessed progressState = filter.getProcessed();

            // A null processed state makes this switch throw; the outer catch logs it, and html
            // keeps what was filled up to here. A value outside the three cases leaves the text
            // "".
            switch (progressState) {
                case SHOW_EXERCISE_PROCESSED_ALL:
                    progressStateText = nls("label.exercisesFilter.solved.all");
                    break;
                case SHOW_EXERCISE_PROCESSED_SOLVED:
                    progressStateText = nls("label.exercisesFilter.solved.solved");
                    break;
                case SHOW_EXERCISE_PROCESSED_UNSOLVED:
                    progressStateText = nls("label.exercisesFilter.solved.unsolved");
                    break;
                default:
                    logger.warn("Unsupported show exercise processed enum type: " + progressState);
            }
            html = rfo("${selectedProcessedState}", progressStateText, html);

            //set rating state text
            String ratingStateText = "";
            ILPExerciseSettingsFilter.ShowExerciseRating ratingState = filter.getExerciseRating();

            // Same handling as the processed state, for the rating.
            switch (ratingState) {
                case SHOW_EXERCISE_RATING_ALL:
                    ratingStateText = nls("label.exercisesFilter.rating.all");
                    break;
                case SHOW_EXERCISE_RATING_WRONG:
                    ratingStateText = nls("label.exercisesFilter.rating.wrong");
                    break;
                case SHOW_EXERCISE_RATING_CORRECT:
                    ratingStateText = nls("label.exercisesFilter.rating.correct");
                    break;

                default:
                    logger.warn("Unsupported show exercise rating enum type: " + ratingState);
                    break;
            }

            html = rfo("${selectedRatingState}", ratingStateText, html);

            //create difficulty text
            List<ILPExercise.ExerciseDifficultyType> selectedDifficulty = filter.getExerciseDifficulty();
            String difficultyText;

            // Texts follow the filter's order: e.g. [EASY, HEAVY] gives the easy text, ", " and
            // the difficult text; ALL adds the "all" text; a null or empty list gives "all".
            if (CollectionUtils.isNotEmpty(selectedDifficulty)) {
                List<String> difficultyTexts = new ArrayList<>();
                for (ILPExercise.ExerciseDifficultyType difficultyType : selectedDifficulty) {
                    if (difficultyType == ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_ALL) {
                        difficultyTexts.add(nls("scenario.label.difficultyFilter.all"));
                        continue;
                    } else {

                        if (difficultyType == ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_EASY) {
                            difficultyTexts.add(nls("scenario.label.difficultyFilter.easy"));
                        }

                        if (difficultyType == ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_MODERATE) {
                            difficultyTexts.add(nls("scenario.label.difficultyFilter.moderate"));
                        }

                        if (difficultyType == ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_HEAVY) {
                            difficultyTexts.add(nls("scenario.label.difficultyFilter.difficult"));
                        }
                    }
                }

                difficultyText = StringUtils.join(difficultyTexts, ", ");
            } else {
                difficultyText = nls("scenario.label.difficultyFilter.all");
            }

            html = rfo("${selectedDifficultyState}", difficultyText, html);
        } catch (Exception e) {
            // On failure html comes back with whatever tokens were filled before the exception.
            logger.error("Could not get filter setting for view dynamic scenarioDef: " + scenarioDef, e);
        }

        return html;
    }


    private String fillScenarioList(Collection<ILPScenario> scenarios, boolean isContractBackButtonVisible) {
        // first we build the scenariosHtml list items
        final String template = loadTemplateWithName(templatePath + "scenarioScenarioItem.html");
        StringBuilder sb = new StringBuilder();
        // true makes rows open through "view/closeable", false through "view".
        String goToNavigationCommand = isContractBackButtonVisible ? "view/closeable" : "view";
        for (ILPScenario scenario : scenarios) {
            try {
                // Each row gets iteration, pk, mode label, status label, duration text, statistics
                // text and start date; a failing scenario is logged and left out.
                boolean isFinished = scenario.isFinished();
                String html = rfo("${baseCommand}", goToNavigationCommand, template);
                html = rfo("${iteration}", String.valueOf(scenario.getIterationNumber()), html);
                html = rfo("${identifier}", String.valueOf(scenario.getPk()), html);

                String mode = scenario.getPlayMode().getCode() + "";
                mode = nls("scenario.label.playmode.code." + mode);
                html = rfo("${mode}", mode, html);

                String status = nls(scenario.getStatusEnum().getLocalizable());
                html = rfo("${status}", status, html);

                String duration = formatDurationAsTextFromScenario(scenario);
                html = rfo("${duration}", duration, html);

                String statistics = formatStatisticsAsTextFromScenario(scenario, isFinished);
                html = rfo("${statistics}", statistics, html);

                String creationDate = ConverterUtil.formatTimestampNicely(scenario.getCreationDate());
                html = rfo("${date}", creationDate, html);
                sb.append(html);
            } catch (Exception e) {
                logger.error("Could not create scenario item for list. scenario: " + scenario, e);
            }
        }

        // based on that the scenario overview can be built
        final String listTemplate = loadTemplateWithName(templatePath + "scenarioScenarioList.html");
        // Column headings are filled after the rows are built, and the rows go into
        // ${scenarioList}.
        String scenarioList = rfo("${scenarioIteration}", nls("scenario.label.iterationnumber"), listTemplate);
        scenarioList = rfo("${scenarioMode}", nls("scenario.label.mode"), scenarioList);
        scenarioList = rfo("${scenarioStatus}", nls("scenario.label.status"), scenarioList);
        scenarioList = rfo("${scenarioDuration}", nls("scenario.label.duration.short"), scenarioList);
        scenarioList = rfo("${scenarioStatistic}", nls("scenario.label.statistic"), scenarioList);
        scenarioList = rfo("${scenarioStartDate}", nls("scenario.label.startdate"), scenarioList);

        return rfo("${scenarioList}", sb.toString(), scenarioList);
    }

    private String fillScenarioFinishPage(ILPScenario scenario) {
        String html = loadTemplateWithName(templatePath + "scenarioFinishPage.html");
        scenario.getScenarioDefinition();

        // The play configuration decides the review and repeat buttons below; a startable status
        // counts as incomplete.
        ILPAbstractScenarioPlayModeStrategy config = scenario.getPlayConfigurationOrDefault();
        boolean isIncomplete = scenario.getStatusEnum().isStartable();

        html = rao("${identifier}", Integer.toString(scenario.getPk()), html);

        String scenarioFinishedCaption;
        // Caption with the scenario name: the interrupted text when incomplete, the finished text
        // otherwise.
        if (isIncomplete) {
            scenarioFinishedCaption = nls("scenario.label.interrupted.name", scenario.getName());
        } else {
            scenarioFinishedCaption = nls("scenario.label.finished.name", scenario.getName());
        }
        html = rfo("${scenarioStateTitle}", scenarioFinishedCaption, html);

        // Modus is shown for all scenarios
        String selectedMode = LocalizedString.getInstance().lookup("scenario.label.playmode.code." + scenario.getPlayMode().getCode());
        html = rfo("${mode}", selectedMode, html);

        //if no max duration has been set, it is hidden by default // we have to check here if a hasDuration is set // if not we show no max duration text followed by used duration
        boolean hasDurationAndPositive = scenario.hasDuration() && scenario.getDuration() > 0;
        // A duration of 0 counts as no maximum: ${hideNoMaxDuration} gets "gHidden" and
        // ${maxDuration} stays unfilled.
        if (hasDurationAndPositive) {
            String scenarioDuration = scenario.getMaxDurationHumanReadable();
            html = rfo("${maxDuration}", scenarioDuration, html);
        } else {
            html = rao("${hideNoMaxDuration}", "gHidden", html);
        }

        String scenarioDurationUsed = scenario.getDurationHumanReadable();
        html = rfo("${durationUsed}", scenarioDurationUsed, html);

        long visitedElements = scenario.getProcessedElementCount();
        long numberOfElements = scenario.getScenarioElementResults().size();
        String progressTitle;
        int successPercentage;

        // Dynamic: "correct of exercises" subtitle and a bar from the success percentage; static:
        // the "reached" label and a bar from the progress percentage. Visited and total counts are
        // processed elements and element results.
        if (scenario.getScenarioDefinition().isDynamicScenario()) {
            String correctness = nls("scenario.label.statistic.correct.short.alt", String.valueOf(scenario.getNumberOfCorrectExercises()), String.valueOf(scenario.getNumberOfExercises()));
            html = rfo("${successPercentageSubtitle}", correctness, html);
            successPercentage = scenario.getSuccessPercentage();
            progressTitle = nls("${scenario.label.progress.answered}");
        } else {
            String processed = nls("exercise.statistics.reached");
            html = rfo("${successPercentageSubtitle}", processed, html);
            successPercentage = scenario.getProgressPercentage();
            progressTitle = nls("${scenario.label.progress.processed}");

        }

        html = rfo("${progressTitle}", progressTitle, html);
        html = rao("${successPercentage}", String.valueOf(successPercentage), html);
        html = rfo("${visitedElements}", String.valueOf(visitedElements), html);
        html = rfo("${numberOfElements}", String.valueOf(numberOfElements), html);

        //Scenario specific things //
        String hiddenScenarioButtonClass = "gHidden";
        String additionalLayoutClass = "pFlexContentCenter";

        // Incomplete hides both review buttons and keeps continue; complete hides continue, and
        // then dynamic keeps both review buttons with space-around layout, while static hides
        // "check incorrect". Example: a finished static scenario with review allowed shows only
        // "check all", centred.
        if (isIncomplete) {
            html = rfo("${hideCheckIncorrect}", hiddenScenarioButtonClass, html);
            html = rfo("${hideCheckAll}", hiddenScenarioButtonClass, html);
        } else {
            html = rfo("${continueHideCSS}", hiddenScenarioButtonClass, html);

            if (scenario.getScenarioDefinition().isDynamicScenario()) {
                additionalLayoutClass = "pFlexContentSpaceAround";
            } else {
                html = rfo("${hideCheckIncorrect}", hiddenScenarioButtonClass, html);
            }
        }

        // Disallowed review overrides the choices above: both review buttons hidden and the layout
        // back to centred.
        if (config.allowReviewAnswers() == false) {
            html = rfo("${hideCheckIncorrect}", hiddenScenarioButtonClass, html);
            html = rfo("${hideCheckAll}", hiddenScenarioButtonClass, html);
            additionalLayoutClass = "pFlexContentCenter";
        }

        html = rfo("${additionalLayoutClass}", additionalLayoutClass, html);

        // Repeat: dynamic uses "start/repeat", static "start/repeatAll" with repeat options
        // hidden; the mode select is shown only when the definition allows changing the mode,
        // otherwise the fixed mode label.
        if (config.allowRepeat() == false) {
            html = rao("${hideRepeatSection}", hiddenScenarioButtonClass, html);
        } else {
            html = rfo("${repeatScenarioTitle}", nls("scenario.label.name.repeat", scenario.getName()), html);

            if (scenario.getScenarioDefinition().isDynamicScenario()) {
                html = rfo("${repeatCommand}", "start/repeat", html);
            } else {
                html = rfo("${repeatCommand}", "start/repeatAll", html);
                html = rao("${hideRepeatOptions}", hiddenScenarioButtonClass, html);
            }

            // hide modeList mode is not changeable
            if (scenario.getScenarioDefinition().isPlayModeChangeable() == false) {
                html = rfo("${hideModeSelect}", hiddenScenarioButtonClass, html);
                html = rfo("${preSelectedMode}", nls(scenario.getPlayMode().getLocalizable()), html);
            } else {
                html = rfo("${hidePreselectedMode}", hiddenScenarioButtonClass, html);
            }

            // The three offered modes get their codes and labels straight from the enum.
            html = rfo("${playModeEditOnlyCode}", String.valueOf(ILPScenarioDefinition.ScenarioPlayMode.SCENARIO_PLAYMODE_EDITONLY.getCode()), html);
            html = rfo("${playModeEditOnly}", nls(ILPScenarioDefinition.ScenarioPlayMode.SCENARIO_PLAYMODE_EDITONLY.getLocalizable()), html);
            html = rfo("${playModeCorrectionCode}", String.valueOf(ILPScenarioDefinition.ScenarioPlayMode.SCENARIO_PLAYMODE_CORRECTION.getCode()), html);
            html = rfo("${playModeCorrection}", nls(ILPScenarioDefinition.ScenarioPlayMode.SCENARIO_PLAYMODE_CORRECTION.getLocalizable()), html);
            html = rfo("${playModeExamCode}", String.valueOf(ILPScenarioDefinition.ScenarioPlayMode.SCENARIO_PLAYMODE_EXAM.getCode()), html);
            html = rfo("${playModeExam}", nls(ILPScenarioDefinition.ScenarioPlayMode.SCENARIO_PLAYMODE_EXAM.getLocalizable()), html);
        }

        // offer buttons for the latest scenarios
        List<ILPScenarioSpecification> scenarios = ILPCourseManager.instance().fetchLatestScenarioSpecifications(2L);
        if (CollectionUtils.isEmpty(scenarios)) {
            html = rao("${hideMoreScenarios}", hiddenScenarioButtonClass, html);
        } else {
            String scenarioButtons = getLatestScenarioButtons(scenarios);
            html = rfo("${moreScenarioButtons}", scenarioButtons, html);
        }

        return html;
    }

    private String getLatestScenarioButtons(List<ILPScenarioSpecification> specifications) {
        String template = loadTemplateWithName(templatePath + "scenarioMoreScenariosButton.html");

        StringBuilder sb = new StringBuilder();
        // Specifications without a definition are skipped; String.valueOf turns a null name into
        // "null"; the type label comes from the type's localizable. A failing specification is
        // logged and left out.
        for (int i = 0; i < specifications.size(); i++) {
            ILPScenarioSpecification spec = specifications.get(i);
            try {
                ILPScenarioDefinition scenarioDef = spec.getScenarioDefinition();
                if (scenarioDef == null) {
                    continue;
                }

                String html = template;
                String scenarioPk = String.valueOf(scenarioDef.getPk());
                html = rfo("${pk}", scenarioPk, html);
                String scenarioTitle = String.valueOf(scenarioDef.getName());
                html = rfo("${scenarioName}", scenarioTitle, html);
                String scenarioType = nls(scenarioDef.getType().getLocalizable());
                html = rfo("${scenarioType}", scenarioType, html);

                sb.append(html);
            } catch (Exception e) {
                logger.error("Could not create ScenarioDef Button from specifications: " + spec, e);
            }
        }

        return sb.toString();
    }

    private String fillScenarioViewContent(ILPScenario scenario) {
        // Startability comes from the controller once and drives the continue, review, repeat and
        // mode list states further down.
        String html = loadTemplateWithName(templatePath + "scenarioView.html");
        ILPScenarioDefinition scenarioDef = scenario.getScenarioDefinition();
        ILPAbstractScenarioPlayModeStrategy config = scenario.getPlayConfigurationOrDefault();

        boolean isScenarioStartable = getViewController().checkIfScenarioIsStartable(scenarioDef);

        html = rao("${identifier}", Integer.toString(scenario.getPk()), html);

        String scenarioFinishedCaption = scenario.isFinished() ? nls("scenario.label.finished") : nls("scenario.label.interrupted");
        html = rfo("${scenarioStateTitle}", scenarioFinishedCaption, html);
        html = rfo("${scenarioName}", scenarioDef.getName(), html);


        // With a positive max duration both used and max duration appear; otherwise the used
        // duration is formatted into the "max" text.
        if (scenario.hasDuration() && scenario.getDuration() > 0) {
            String scenarioUsedDuration = scenario.getDurationHumanReadable();
            String scenarioDuration = scenario.getMaxDurationHumanReadable();
            html = rfo("${duration}", nls("scenario.label.duration.used.max", scenarioUsedDuration, scenarioDuration), html);
        } else {
            String scenarioUsedDuration = scenario.getDurationHumanReadable();
            html = rfo("${duration}", String.format(nls("scenario.label.duration.max"), scenarioUsedDuration), html);
        }

        String selectedMode = LocalizedString.getInstance().lookup("scenario.label.playmode.code." + scenario.getPlayMode().getCode());
        String modeText = nls("scenario.label.modeSelected", selectedMode);
        html = rfo("${mode}", modeText, html);

        // Without exercises the statistic is hidden; with them it shows correct of total
        // exercises.
        if (!scenario.hasExercises()) {
            html = rfo("${statisticHidden}", "gHidden", html);
        } else {
            String statistic = nls("scenario.label.statistic.correct", scenario.getNumberOfCorrectExercises(), scenario.getNumberOfExercises());
            html = rfo("${statistic}", statistic, html);

            if (config.allowReviewAnswers() == false) {
                String hiddenCheckIncorrectCSSClass = "gHidden";
                html = rfo("${hideCheckIncorrect}", hiddenCheckIncorrectCSSClass, html);
            }
        }

        String scenarioIteration = ConverterUtil.convertNumberToString_defaultValue(scenario.getProcessedElementCount(), "0");
        String durationTotal = ConverterUtil.convertNumberToString_defaultValue(scenario.getScenarioElementResults().size(), "0");
        String progress = nls("scenario.label.progress", scenarioIteration, durationTotal);
        html = rfo("${progress}", progress, html);

        // Continue is hidden when the status is not startable, and gets "disabled" when the status
        // is startable but the definition cannot be started.
        if (!scenario.getStatusEnum().isStartable()) {
            final String hiddenContinueClass = "gHidden";
            html = rfo("${continueHideCSS}", hiddenContinueClass, html);
        } else if (!isScenarioStartable) {
            final String disbaledCheckAnswerClass = "disabled";
            html = rfo("${continueHideCSS}", disbaledCheckAnswerClass, html);
        }

        // check incorrect, check all
        if (config.allowReviewAnswers() == false) {
            String hiddenCheckIncorrectCSSClass = "gHidden";
            html = rfo("${hideCheckIncorrect}", hiddenCheckIncorrectCSSClass, html);

            String hiddenCheckAllCSSClass = "gHidden";
            html = rfo("${hideCheckAll}", hiddenCheckAllCSSClass, html);
        }

        // hide repeat if the play configuration doesn't allow it
        if (!config.allowRepeat()) {
            String hiddenRepeatClass = "gHidden";
            html = rao("${hideRepeat}", hiddenRepeatClass, html);
        }

        // The rating section is visible only for finished scenarios with exercises.
        if (scenario.hasExercises() && scenario.isFinished()) {
            final String hiddenCheckRatingClass = "";
            html = rfo("${cssRatingHidden}", hiddenCheckRatingClass, html);
        } else {
            final String hiddenCheckRatingClass = "gHidden";
            html = rfo("${cssRatingHidden}", hiddenCheckRatingClass, html);
        }

        // The first matching branch wins: not startable disables review and hides repeat; no
        // exercises hides review and repeat; a changeable mode shows the "launch_mode" dropdown
        // preset to the definition's mode; otherwise the mode list is hidden.
        if (!isScenarioStartable) {
            final String disbaledCheckAnswerClass = "disabled";
            html = rfo("${hideCheckIncorrect}", disbaledCheckAnswerClass, html);
            html = rfo("${hideCheckAll}", disbaledCheckAnswerClass, html);

            // hide repeat
            final String hiddenRepeatClass = "gHidden";
            html = rao("${hideRepeat}", hiddenRepeatClass, html);
        } else if (scenario.hasExercises() == false) {

            final String disbaledCheckAnswerClass = "gHidden";
            html = rfo("${hideCheckIncorrect}", disbaledCheckAnswerClass, html);
            html = rfo("${hideCheckAll}", disbaledCheckAnswerClass, html);

            final String hiddenRepeatClass = "gHidden";
            html = rao("${hideRepeat}", hiddenRepeatClass, html);
        } else if (scenarioDef.isPlayModeChangeable()) {
            ILPScenarioDefinition.ScenarioPlayMode savedMode = scenario.getScenarioDefinition().getPlayMode();
            String idPrefix = "launch_";
            String modeHtml = createDropdownModes(idPrefix + "mode", savedMode, false, false);
            html = rfo("${modeList}", modeHtml, html);
        } else {
            String hiddenModeClass = "gHidden";
            html = rfo("${modeListHidden}", hiddenModeClass, html);
        }

        return html;
    }

    private String fillElementNavigationContent() {
        // Requires an active element result whose scenario is set; every value in this bar derives
        // from it or from the manager.
        ILPScenarioElementResult elementResult = ILPScenarioManager.getInstance().getActiveElementResult();
        ILPScenario scenario = elementResult.getScenario();

        String html = loadTemplateWithName(templatePath + "scenarioElementNavigation.html");
        if (SystemHelper.isAndroidSystem()) {
            html = rfo("${additionalCssClass}", MOBILE_PADDING_BOTTOM_CSS_CLASS, html);
        }

        int scenarioElementCount = scenario.getScenarioElementResults().size();

        // Tooltips are formatted with the element's order and the element count, e.g. "3" and
        // "10".
        String currentElementTooltipText = String.format(nls("scenario.tooltip.currentelement"), Integer.toString(elementResult.getOrder()));
        html = rfo("${scenario.tooltip.currentelement}", currentElementTooltipText, html);

        String totalElementTooltipText = String.format(nls("scenario.tooltip.totalelement"), Integer.toString(scenarioElementCount));
        html = rfo("${scenario.tooltip.totalelement}", totalElementTooltipText, html);


        // Float text, e.g. a success percentage of 75 gives "75.0".
        String successPercentage = Float.toString(scenario.getSuccessPercentage());
        html = rfo("${successPercentage}", successPercentage, html);

        // Without a duration ${durationPercentage} is left unfilled.
        if (scenario.hasDuration()) {
            String durationpercetage = Float.toString(scenario.getDurationPercentage());
            html = rfo("${durationPercentage}", durationpercetage, html);
        }

        // The left arrow is disabled at the first element; at the last one the right arrow is
        // hidden and the finish icon shown, so exactly one of the two is visible.
        final String disabledLeftArrow = ILPScenarioManager.getInstance().hasPreviousElementResult() ? "" : "disabled";
        html = rfo("${leftCSSClass}", disabledLeftArrow, html);

        final String visibleRightArrow = ILPScenarioManager.getInstance().hasNextElementResult() ? "" : "gHidden";
        html = rfo("${rightCSSClass}", visibleRightArrow, html);

        final String visibleFinishIcon = ILPScenarioManager.getInstance().hasNextElementResult() ? "gHidden" : "";
        html = rfo("${finishCSSClass}", visibleFinishIcon, html);

        // Elements without an exercise hide solution and correction. For exercises each button is
        // hidden when the manager does not allow that mode, and marked "active" when the
        // controller's current display mode matches it.
        if (!elementResult.getScenarioElement().hasExercise()) {
            final String hiddenCorrectionClass = "gHidden";
            html = rfo("${correctionCSS}", hiddenCorrectionClass, html);

            final String hiddenSolutionClass = "gHidden";
            html = rfo("${solutionCSS}", hiddenSolutionClass, html);
        } else {
            //add scenario specific solution and correction handling //
            if (ILPScenarioManager.getInstance().solutionModeAllowed() == false) {
                final String hiddenSolutionClass = "gHidden";
                html = rfo("${solutionCSS}", hiddenSolutionClass, html);
            } else {
                if (getViewController().getCurrentAnswerDisplayMode() == ILPAbstractExerciseStrategy.ExerciseAnswerDisplayMode.EXERCISE_ANSWER_SOLUTION) {
                    final String activeClass = "active";
                    html = rfo("${solutionCSS}", activeClass, html);
                }
            }


            if (ILPScenarioManager.getInstance().correctionModeAllowed() == false) {
                final String hiddenCorrectionClass = "gHidden";
                html = rfo("${correctionCSS}", hiddenCorrectionClass, html);
            } else {
                if (getViewController().getCurrentAnswerDisplayMode() == ILPAbstractExerciseStrategy.ExerciseAnswerDisplayMode.EXERCISE_ANSWER_CORRECTED) {
                    final String activeClass = "active";
                    html = rfo("${correctionCSS}", activeClass, html);
                }
            }
        }

        // Position of the active element as float text, from the manager.
        String progressPercentage = Float.toString(ILPScenarioManager.getInstance().getRelativePositionOfActiveScenarioElement());
        html = rfo("${progressPercentage}", progressPercentage, html);

        String currentElement = Integer.toString(elementResult.getOrder());
        html = rfo("${currentElement}", currentElement, html);

        // Fixed layout color for the bar.
        html = rao("${layoutColor}", "rgb(244,244,244)", html);

        String totalElement = Integer.toString(scenarioElementCount);
        html = rfo("${totalElement}", totalElement, html);

        return html;
    }

    public String fillElementStatistic(List<ILPScenarioElementResult> elementResults) {
        // The correct label is hidden when solution mode is not allowed; the list is finalized as
        // a standalone fragment.
        String html = loadTemplateWithName(templatePath + "scenarioElementNavigationStatisticsHeader.html");

        if (!ILPScenarioManager.getInstance().solutionModeAllowed()) {
            String hiddenCorrectedLabelClass = "gHidden";
            html = rfo("${hideCorrect}", hiddenCorrectedLabelClass, html);
        }

        String list = fillElementStatisticsItems(elementResults);
        html = rfo("${elementList}", list, html);
        return finalizeHtml(html);
    }

    private String fillElementStatisticsItems(List<ILPScenarioElementResult> elementResults) {
        // create a static template
        String template = loadTemplateWithName(templatePath + "scenarioElementNavigationStatisticsItem.html");

        // iterate over scenarioResults and fire the template with content
        StringBuilder sb = new StringBuilder();
        // Null results are skipped, titles are cut to 50 characters, and a failing item is logged
        // as a warning and dropped.
        for (ILPScenarioElementResult er : elementResults) {

            if (er == null) {
                continue;
            }

            try {
                String html = rfo("${pk}", String.valueOf(er.getPk()), template);
                String title = StringUtils.abbreviate(er.getScenarioElement().getElementStrategy().getTitleOfReferencedModel(), 50);
                html = rfo("${title}", title, html);
                String number = String.valueOf(er.getOrder());
                html = rfo("${number}", number, html);

                // Processed items: with correctness shown and an exercise, a non-null rating other
                // than 1.0 counts as wrong and anything else, null included, as correct (0.5
                // wrong, 1.0 correct). Exercise without correctness: "answered"; no exercise:
                // "processed". Unprocessed items hide the status.
                if (er.isProcessed()) {
                    if (ILPScenarioManager.getInstance().showCorrectnessInOverlay() && er.getScenarioElement().hasExercise()) {

                        if (er.getRating() != null && er.getRating().equals(1.0F) == false) {
                            String cssClass = "isWrong";
                            html = rao("${statusCssClass}", cssClass, html);

                            String statusText = nls("scenario.label.element.status.wrong");
                            html = rfo("${statusText}", statusText, html);
                        } else {
                            String cssClass = "isCorrect";
                            html = rao("${statusCssClass}", cssClass, html);

                            String statusText = nls("scenario.label.element.status.correct");
                            html = rfo("${statusText}", statusText, html);
                        }
                    } else if (er.getScenarioElement().hasExercise()) {
                        String cssClass = "isProcessed";
                        html = rao("${statusCssClass}", cssClass, html);

                        String statusText = nls("scenario.label.element.status.answered");
                        html = rfo("${statusText}", statusText, html);
                    } else {
                        String cssClass = "isProcessed";
                        html = rao("${statusCssClass}", cssClass, html);

                        String statusText = nls("scenario.label.element.status.processed");
                        html = rfo("${statusText}", statusText, html);
                    }
                } else {
                    html = rfo("${hideStatus}", "gHidden", html);
                }

                String iconUrl = "http://bundle/icons/" + er.getScenarioElement().getElementStrategy().getTypeIcon();
                html = rfo("${iconUrl}", iconUrl, html);

                // The active element is recognised by comparing pks with the manager's active
                // element result.
                if (er.getPk() == ILPScenarioManager.getInstance().getActiveElementResult().getPk()) {
                    String highlightCss = "overlayElemActive";
                    html = rfo("${highlightCss}", highlightCss, html);
                }
                sb.append(html);
            } catch (Exception e) {
                logger.warn("Invalid element, might be deinstalled: " + er + ". Reason: " + e);
            }
        }

        return sb.toString();
    }

//*************
//* HELPERS *
//*************

    private String getStaticScenarioDefAdministrationButtons(ILPScenarioDefinition scenarioDef) {
        // Mode dropdown named "launch_mode", preset to the definition's mode, without free choice;
        // hidden without exercises, with a fixed mode, or for an eTest.
        String buttons = loadTemplateWithName(templatePath + "scenarioStaticLaunchButtons.html");

        String selectedPlayModeForDropdown = createDropdownModes("launch_mode", scenarioDef.getPlayMode(), false, false);
        buttons = rfo("${modeList}", selectedPlayModeForDropdown, buttons);

        // if the scenario doesn't have any exercises the mode listed should be hidden
        if (scenarioDef.hasExercises() == false || scenarioDef.isPlayModeChangeable() == false || scenarioDef.isETest()) {
            buttons = rfo("${modeListHidden}", "gHidden", buttons);
        }

        String scenarioDefPk = String.valueOf(scenarioDef.getPk());
        buttons = rfo("${definitionPk}", scenarioDefPk, buttons);

        // Start is disabled when the controller reports the definition as not startable or when no
        // non-deleted elements remain.
        if (getViewController().checkIfScenarioIsStartable(scenarioDef) == false || scenarioDef.getScenarioElementsNotDeleted().isEmpty()) {
            String startDisabledCss = "disabled";
            buttons = rfo("${startDisabled}", startDisabledCss, buttons);
        }

        // A specification must exist for the definition; modify stays visible only for user-owned
        // specifications.
        ILPScenarioSpecification spec = ILPCourseManager.instance().fetchScenarioSpecificationByDefinition(scenarioDef);
        if (spec.getOwnedBy() != ILPScenarioDefinition.ScenarioOwner.SCENARIO_OWNER_USER) {
            buttons = rfo("${modifyHidden}", "gHidden", buttons);
        }

        // hide export on Android or if not allowed to share
        if (SystemHelper.isAndroidSystem() || ILPBookRegistry.instance().isAllowedToShare() == false) {
            buttons = rfo("${exportHidden}", "gHidden", buttons);
        }

        // hide share button if not allowed to share or scenario is an eTest
        if (ILPBookRegistry.instance().isAllowedToShare() == false || scenarioDef.isETest()) {
            buttons = rao("${shareHidden}", "gHidden", buttons);
        }

        return buttons;
    }

    private String getDynamicScenarioDefAdministrationButtons(ILPScenarioDefinition scenarioDef, ILPScenario incompleteScenario) {
        // The definition pk is set first; the buttons' other states depend on the latest scenario
        // passed in.
        String buttons = loadTemplateWithName(templatePath + "scenarioDynamicLaunchButtons.html");

        String scenarioDefPk = String.valueOf(scenarioDef.getPk());
        buttons = rao("${definitionPk}", scenarioDefPk, buttons);

        // Without a startable latest scenario continue is hidden and start reads "start". With
        // one, its pk is set; an eTest then hides start, other definitions relabel it "restart".
        if (incompleteScenario == null || incompleteScenario.getStatusEnum().isStartable() == false) {
            // hide continue button if there is no startable scenario
            buttons = rao("${continueHidden}", "gHidden", buttons);

            String startLabel = nls("scenario.label.start");
            buttons = rfo("${startLabel}", startLabel, buttons);
        } else {
            buttons = rfo("${scenarioPk}", String.valueOf(incompleteScenario.getPk()), buttons);

            // hide start button if the scenario definition is an ETest
            if (scenarioDef.isETest()) {
                buttons = rfo("${startHidden}", "gHidden", buttons);
            } else {
                String startLabel = nls("scenario.label.restart");
                buttons = rfo("${startLabel}", startLabel, buttons);
            }
        }

        // eTest definitions start through "start/dynamic/prepared", others go to "edit".
        String startCommand = scenarioDef.isETest() ? "start/dynamic/prepared" : "edit";
        buttons = rfo("${startCommand}", startCommand, buttons);

        return buttons;
    }


    private String setSidepopContentWrapperCss(String html) {
        // Sidepop wrapper class; the next two helpers set the same ${contentWrapper} token with
        // the full-screen and narrow classes, so a page uses one of the three.
        return rao("${contentWrapper}", SIDEPOP_CSS_WRAPPER_CLASS, html);
    }

    private String setFullScreenContentWrapperCss(String html) {
        return rao("${contentWrapper}", FULL_SCREEN_CSS_WRAPPER_CLASS, html);
    }

    private String setContentNarrowWrapperCss(String html) {
        return rao("${contentWrapper}", FULL_SCREEN_CSS_NARROW_WRAPPER_CLASS, html);
    }

    /**
     * Used by injectViewScenario, which offers a back header instead of the close icon.
     */
    private String hideSidepopCloseIcon(String html) {
        return rfo("${hideSidepopCloseIcon}", "gHidden", html);
    }

    /**
     * Both header helpers set ${sidepopHeaderCssClass}; a sidepop uses one of them.
     */
    private String setSidepopHeaderCssNormal(String html) {
        return rfo("${sidepopHeaderCssClass}", SIDEPOP_HEADER_CSS_NORMAL, html);
    }

    private String setSidepopHeaderCssRight(String html) {
        return rfo("${sidepopHeaderCssClass}", SIDEPOP_HEADER_CSS_RIGHT, html);
    }

    /**
     * Fixed order: optional free choice, then edit only, correction, exam; the first entry is the
     * fallback preselection in createDropdownModes.
     */
    protected List<ILPScenarioDefinition.ScenarioPlayMode> playmodesForDropdown(boolean addFreechoice) {
        // list of modes
        List<ILPScenarioDefinition.ScenarioPlayMode> modes = new LinkedList<>();

        // optionally add free choice
        if (addFreechoice) {
            modes.add(ILPScenarioDefinition.ScenarioPlayMode.SCENARIO_PLAYMODE_FREE_CHOICE);
        }

        // add the other modes
        modes.add(ILPScenarioDefinition.ScenarioPlayMode.SCENARIO_PLAYMODE_EDITONLY);
        modes.add(ILPScenarioDefinition.ScenarioPlayMode.SCENARIO_PLAYMODE_CORRECTION);
        modes.add(ILPScenarioDefinition.ScenarioPlayMode.SCENARIO_PLAYMODE_EXAM);

        return modes;
    }

    /**
     * Fixed order correct, incorrect, unanswered, which also fixes the item numbers 1 to 3 in the
     * repeat multiselect.
     */
    protected List<ILPScenarioDefinition.ScenarioRepeatOption> getRepeatOptions() {
        List<ILPScenarioDefinition.ScenarioRepeatOption> modes = new LinkedList<ILPScenarioDefinition.ScenarioRepeatOption>();
        modes.add(ILPScenarioDefinition.ScenarioRepeatOption.SCENARIO_REPEAT_OPTION_CORRECT);
        modes.add(ILPScenarioDefinition.ScenarioRepeatOption.SCENARIO_REPEAT_OPTION_INCORRECT);
        modes.add(ILPScenarioDefinition.ScenarioRepeatOption.SCENARIO_REPEAT_OPTION_UNANSWERED);
        return modes;
    }


    protected String createDropdownModes(String idPrefix, ILPScenarioDefinition.ScenarioPlayMode playModeToPreselect, boolean addFreechoice, boolean disabled) {

        String template = loadTemplateWithName(templatePath + "scenarioPlaymodeDropdown.html");

        List<ILPScenarioDefinition.ScenarioPlayMode> modes = playmodesForDropdown(addFreechoice);

        // if playModeToPreselect is null or is not included in our dropdown list, preselect first entry
        if (playModeToPreselect == null || !modes.contains(playModeToPreselect)) {
            // Examples: with addFreechoice false, a saved free choice mode falls back to edit
            // only, while a saved exam mode stays exam.
            playModeToPreselect = modes.get(0);
        }

        // set select id/name
        if (disabled) {
            // disabled adds the disabled class here and, further down, leaves the item list out.
            template = rfo("${additionalClass}", "pjsDropdownDisabled", template);
        }
        // The select name comes from idPrefix, e.g. "mode" through the overload or "launch_mode"
        // from the launch views.
        template = rfo("${name}", idPrefix, template);

        // do preselection
        template = rfo("${defaultIdentifier}", Integer.toString(playModeToPreselect.getCode()), template);
        String displayName = displayNameOfPlayMode(playModeToPreselect);
        template = rfo("${defaultLabel}", displayName, template);

        // if disabled, then do not create the items, that will avoid onclick events
        if (!disabled) {
            String items = createDropdownItemModes(modes, addFreechoice);
            template = rfo("${modeItems}", items, template);
        }

        // add tooltip text
        String tooltip = nls("${scenario.tooltip.playmode}");
        template = rfo("${scenario.tooltip.playmode}", tooltip, template);

        return template;
    }

    private String createDropdownModes(ILPScenarioDefinition.ScenarioPlayMode playModeToPreselect, boolean addFreechoice, boolean disabled) {
        // Default select name "mode", used by the static and dynamic forms.
        return createDropdownModes("mode", playModeToPreselect, addFreechoice, disabled);
    }

    private String createDropdownItemModes(List<ILPScenarioDefinition.ScenarioPlayMode> modes, boolean addFreechoice) {
        // container for modes dropdown item
        StringBuilder sb = new StringBuilder();

        // create a template item
        String itemTemplate = loadTemplateWithName(templatePath + "scenarioPlaymodeDropdownItem.html");

        // iterate over modes and do stuff
        for (ILPScenarioDefinition.ScenarioPlayMode mode : modes) {
            try {
                String itemHtml = itemTemplate;

                String displayName = displayNameOfPlayMode(mode);
                itemHtml = rfo("${labelFull}", displayName, itemHtml);
                itemHtml = rfo("${labelShort}", displayName, itemHtml);
                itemHtml = rfo("${dropdownValue}", Integer.toString(mode.getCode()), itemHtml);

                sb.append(itemHtml);
            } catch (Exception e) {
                logger.error("Could not create mode dropdown item. mode: " + mode, e);
            }
        }

        // finally throw together
        return sb.toString();
    }

    private String displayNameOfPlayMode(ILPScenarioDefinition.ScenarioPlayMode mode) {
        // Key example: a mode with code 3 looks up "scenario.label.playmode.code.3".
        return LocalizedString.getInstance().lookup("scenario.label.playmode.code." + mode.getCode());
    }

    private String formatDurationAsTextFromScenario(ILPScenario scenario) {
        // A positive max duration gives the "used up to max" text; otherwise the used duration
        // alone.
        String duration = scenario.getDurationHumanReadable();

        boolean hasDurationAndPositive = scenario.hasDuration() && scenario.getDuration() > 0;
        if (hasDurationAndPositive) {
            String maxDuration = scenario.getMaxDurationHumanReadable();
            return nls("scenario.label.duration.used.upto", duration, maxDuration);
        } else {
            return nls("scenario.label.duration.used", duration);
        }
    }

    private String formatStatisticsAsTextFromScenario(ILPScenario scenario, boolean isFinished) {
        // Finished with exercises: success percentage, e.g. 80 becomes "80%" in the correct text;
        // finished without exercises: "100%" processed; unfinished: progress percentage as
        // processed.
        if (isFinished) {
            // "finished"
            if (scenario.hasExercises()) {
                int successPercentage = scenario.getSuccessPercentage();
                String scenarioStatistics = (successPercentage + "%");
                return nls("scenario.label.statistic.correct.short", scenarioStatistics);
            } else {
                return nls("scenario.label.statistic.process.short", "100%");
            }
        } else {
            // "interrupted"
            int successPercentage = scenario.getProgressPercentage();
            String scenarioStatistics = (successPercentage + "%");
            return nls("scenario.label.statistic.process.short", scenarioStatistics);

        }
    }

    protected String getScenarioStatus(ILPScenario scenario) {

        // A null scenario gives ""; otherwise the success percentage as float text, e.g. "80.0".
        if (scenario == null) {
            return "";
        } else {
            String resultHtml = loadTemplateWithName(templatePath + "scenarioStatusSuccessRate.html");
            String text = nls("scenario.tooltip.success");
            resultHtml = rfo("${scenario.tooltip.success}", text, resultHtml);
            String percentage = Float.toString(scenario.getSuccessPercentage());
            resultHtml = rfo("${percentage}", percentage, resultHtml);
            return resultHtml;
        }
    }

    /**
     * Determines which context redirect command is used.
     *
     * @param context        the current scenario context.
     * @param defaultCommand the default command to use if no redirect has been set.
     * @return the context redirect command to use.
     */
    private String getContextRedirectCommand(ILPScenarioContext context, String defaultCommand) {
        // Example: a null context, or one with nothing defined, returns defaultCommand, e.g.
        // "overview".
        if (context != null && context.hasAnyContextDefined()) {
            return "context/redirect";
        }

        return defaultCommand;
    }

}
