/*
 * Builds the HTML for resource detail views: overviews of audio, video and document resources in
 * cover or list form, image overviews in cover or slideshow form, a single-video page, and
 * standalone audio and video player snippets. Most entry points load a structure template and pass
 * the growing string through a chain of fill methods. Each fill method loads a sub-template, fills
 * its ${...} slots through rfo, rfol or rao, and inserts the result into a slot of the outer
 * string; finalizeHtml runs last. The first resource of the list stands for the whole page when
 * choosing list and row templates, extra styles and scripts, and whether the scenario dropdown
 * appears. Titles, extra CSS and final markup changes come from the
 * ILPResourceDetailViewController and its additional view controller, URLs from
 * ILPResourceManager, and settings from ILPSettingsHelper. Windows and Android checks switch the
 * image structure templates, thumbnail URL parameters and tile links.
 */
package ch.miretec.ilp.vc;

import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPResource.ResourceDetailState;
import ch.miretec.ilp.book.mo.ILPResource.ResourceGroup;
import ch.miretec.ilp.book.mo.ILPScenarioDefinition;
import ch.miretec.ilp.book.mo.ILPScenarioDefinition.ScenarioModelContent;
import ch.miretec.ilp.book.rm.ILPResourceManager;
import ch.miretec.ilp.book.scenario.ILPScenarioManager;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.vc.portalv2.ILPAbstractPortalV2ViewController.PortalV2PresentationType;
import ch.miretec.ilp.vc.portalv2.ILPPortalV2HTMLBuilder;
import ch.miretec.ilp.vc.webv2.ILPAbstractWebV2HTMLBuilder;
import ch.miretec.ilp.vc.webv2.ILPAbstractWebV2ViewController;
import ch.miretec.ilp.vc.webv2.ILPWebV2BoxMessage.WebV2BoxMessageState;
import ch.miretec.ilp.vc.webv2.ILPWebV2BoxMessage.WebV2BoxMessageTarget;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

/**
 * Holds no instance fields of its own. Each method works only on its arguments, the templates it
 * loads, the view controller and singleton managers, so one builder can produce several pages in
 * turn.
 */
public class ILPResourceDetailHTMLBuilder extends ILPAbstractWebV2HTMLBuilder {

    /**
     * Several fill methods log caught exceptions here and go on with partial or empty HTML instead
     * of rethrowing, so failures show up in the log rather than at the caller.
     */
    private final static ILogger logger = ILPLogManager.getLogger(ILPResourceDetailHTMLBuilder.class);

    /**
     * Package-private. The controller passed in must be an ILPResourceDetailViewController,
     * because getViewController casts it, and every step that reads titles or the additional view
     * controller goes through that cast.
     */
    ILPResourceDetailHTMLBuilder(ILPAbstractWebV2ViewController inViewController) {
        super(inViewController);
    }

    /**
     * Narrows the inherited controller by casting it. A controller of any other type makes each
     * call here throw ClassCastException.
     */
    @Override
    public ILPResourceDetailViewController getViewController() {
        return (ILPResourceDetailViewController) super.getViewController();
    }

    /**
     * Builds the audio/video/document overview page. Each step receives the string the previous
     * step returned, so the order decides which slots exist when a step runs. inResources needs at
     * least one element: fillAdditionalStyles and fillAdditionalScripts read its first element to
     * pick extra assets, and list view does the same for its templates.
     */
    String getResourcesOverview(List<ILPResource> inResources, PortalV2PresentationType presentationType) {
        String lTempFilledHTML = getStructureHtml();
        lTempFilledHTML = fillSubHeaderViewFilter(lTempFilledHTML, presentationType);
        lTempFilledHTML = fillContentOverview(lTempFilledHTML, inResources, presentationType);
        lTempFilledHTML = fillAdditionalStyles(lTempFilledHTML, inResources, presentationType);
        lTempFilledHTML = fillAdditionalScripts(lTempFilledHTML, inResources, presentationType);
        lTempFilledHTML = finalizeHtml(lTempFilledHTML);
        return lTempFilledHTML;
    }

    /**
     * Runs the same chain as getResourcesOverview, but for images. The structure template may be
     * an OS-specific one, the view filter offers cover and slideshow instead of cover and list,
     * and the content step builds image tiles or slideshow slides.
     */
    String getImageOverview(List<ILPResource> inResources, PortalV2PresentationType presentationType) {
        String lTempFilledHTML = getImageOverviewStructureTemplate(presentationType);
        lTempFilledHTML = fillSubHeaderViewFilterWithCoverSlideshow(lTempFilledHTML, presentationType);
        lTempFilledHTML = fillContentImageOverview(lTempFilledHTML, inResources, presentationType);
        lTempFilledHTML = fillAdditionalStyles(lTempFilledHTML, inResources, presentationType);
        lTempFilledHTML = fillAdditionalScripts(lTempFilledHTML, inResources, presentationType);
        lTempFilledHTML = finalizeHtml(lTempFilledHTML);
        return lTempFilledHTML;
    }

    /**
     * Returns only the finalized structure template. No content, filter, style or script step
     * runs, so the resource-dependent slots are not filled here.
     */
    public String getEmptyOverview() {
        String lTempFilledHTML = getStructureHtml();
        lTempFilledHTML = finalizeHtml(lTempFilledHTML);
        return lTempFilledHTML;
    }

    /**
     * Builds a standalone video player snippet for one resource. The URL is the manager's opening
     * URL converted to a URI string. If any part of that fails, a warning box is injected into the
     * current view, the error is logged and the player gets an empty URL, so the caller still
     * receives markup.
     */
    String getVideoElementForResource(ILPResource resource) {
        String lTempFilledHTML = loadTemplateWithName("templates/media/mediaVideoPlayerTemplate.html");
        String lTempResourceUrl;
        try {
            // URL.toURI can throw for URLs that are not valid URIs. The catch below covers that as
            // well as failures of the manager call itself.
            lTempResourceUrl = ILPResourceManager.instance().urlForOpeningResource(resource).toURI().toString();
        } catch (Exception e) {
            getViewController().injectMessageBox(
                "resourceDetail.message.noPlayPossible.title",
                "resourceDetail.message.noPlayPossible.text",
                WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN,
                WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT,
                true,
                true,
                null
            );
            logger.error("Could not get resourceUrl from resource with pk: " + resource.getPk() + ". Use empty string as resourceUrl.", e);
            // The empty string lets the template filling below run unchanged on the failure path.
            lTempResourceUrl = "";
        }
        lTempFilledHTML = rfo("${resourceMediaType}", resource.getMediaType(), lTempFilledHTML);
        lTempFilledHTML = rfo("${resourceUrl}", lTempResourceUrl, lTempFilledHTML);
        lTempFilledHTML = finalizeHtml(lTempFilledHTML);
        return lTempFilledHTML;
    }

    /**
     * Audio twin of getVideoElementForResource: the same URL lookup, warning box and empty-URL
     * fallback, with only the player template differing.
     */
    String getAudioElementForResource(ILPResource resource) {
        String lTempFilledHTML = loadTemplateWithName("templates/media/mediaAudioPlayerTemplate.html");
        String lTempResourceUrl;
        try {
            lTempResourceUrl = ILPResourceManager.instance().urlForOpeningResource(resource).toURI().toString();
        } catch (Exception e) {
            getViewController().injectMessageBox(
                "resourceDetail.message.noPlayPossible.title",
                "resourceDetail.message.noPlayPossible.text",
                WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN,
                WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT,
                true,
                true,
                null
            );
            logger.error("Could not get resourceUrl from resource with pk: " + resource.getPk() + ". Use empty string as resourceUrl.", e);
            lTempResourceUrl = "";
        }
        lTempFilledHTML = rfo("${resourceMediaType}", resource.getMediaType(), lTempFilledHTML);
        lTempFilledHTML = rfo("${resourceUrl}", lTempResourceUrl, lTempFilledHTML);
        lTempFilledHTML = finalizeHtml(lTempFilledHTML);
        return lTempFilledHTML;
    }

    /**
     * Builds a page that holds one video in cover form. The resource is wrapped in a one-element
     * list because fillAdditionalStyles and fillAdditionalScripts read the first element; for a
     * video they pick the media player assets. COVER_VIEW is passed because those fillers branch
     * on the type only for images. No view filter is filled on this page.
     */
    public String getSingleVideoElement(ILPResource resource) {
        String lTempFilledHTML = getStructureHtml();
        List<ILPResource> lTempResourceList = Arrays.asList(resource);
        lTempFilledHTML = fillContentSingleVideo(lTempFilledHTML, resource);
        lTempFilledHTML = fillAdditionalStyles(lTempFilledHTML, lTempResourceList, PortalV2PresentationType.PORTAL_PRESENTATION_COVER_VIEW);
        lTempFilledHTML = fillAdditionalScripts(lTempFilledHTML, lTempResourceList, PortalV2PresentationType.PORTAL_PRESENTATION_COVER_VIEW);
        // Gets an extra body CSS class from the additional view controller, called with false. The
        // returned text fills ${additionalCssClass}.
        String additionalCssClass = getViewController().getAdditionalViewController().addditionalBodyCSSClass(false);
        lTempFilledHTML = rfo("${additionalCssClass}", additionalCssClass, lTempFilledHTML);
        // The additional view controller may alter the assembled page before finalizeHtml runs, so
        // any change it makes also passes through finalization.
        lTempFilledHTML = getViewController().getAdditionalViewController().modifyHtml_withDetailViewController(lTempFilledHTML);
        lTempFilledHTML = finalizeHtml(lTempFilledHTML);
        return lTempFilledHTML;
    }

    /**
     * Loads the cover/list toggle and localizes its labels. It marks the active button by filling
     * one CSS slot with selected and the other with empty text. For any type other than cover or
     * list, neither button slot is filled here. The finished toggle goes into
     * ${subHeaderViewFilter} of the page.
     */
    private String fillSubHeaderViewFilter(String inTemplate, PortalV2PresentationType presentationType) {
        String lTempFilledHTML = inTemplate;
        String lTempViewFilterHTML = loadTemplateWithName("templates/media/mediaSubHeaderViewFilterTemplate.html");
        lTempViewFilterHTML = rfol("portalV2.aria.viewFilter", lTempViewFilterHTML);
        lTempViewFilterHTML = rfol("portalV2.label.cover", lTempViewFilterHTML);
        lTempViewFilterHTML = rfol("portalV2.label.list", lTempViewFilterHTML);
        // Example: LIST_VIEW gives ${cssButtonCover} empty text and ${cssButtonList} the value
        // selected.
        if (presentationType.equals(PortalV2PresentationType.PORTAL_PRESENTATION_COVER_VIEW)) {
            lTempViewFilterHTML = rfo("${cssButtonCover}", "selected", lTempViewFilterHTML);
            lTempViewFilterHTML = rfo("${cssButtonList}", "", lTempViewFilterHTML);
        } else if (presentationType.equals(PortalV2PresentationType.PORTAL_PRESENTATION_LIST_VIEW)) {
            lTempViewFilterHTML = rfo("${cssButtonCover}", "", lTempViewFilterHTML);
            lTempViewFilterHTML = rfo("${cssButtonList}", "selected", lTempViewFilterHTML);
        }
        lTempFilledHTML = rfo("${subHeaderViewFilter}", lTempViewFilterHTML, lTempFilledHTML);
        return lTempFilledHTML;
    }

    /**
     * Works like fillSubHeaderViewFilter, but with a slideshow button in place of the list button.
     * A LIST_VIEW type matches neither branch and leaves both button CSS slots unfilled.
     */
    private String fillSubHeaderViewFilterWithCoverSlideshow(String inTemplate, PortalV2PresentationType presentationType) {
        String lTempFilledHTML = inTemplate;
        String lTempViewFilterHTML = loadTemplateWithName("templates/media/mediaSubHeaderViewFilterWithCoverSlideshowTemplate.html");
        lTempViewFilterHTML = rfol("portalV2.aria.viewFilter", lTempViewFilterHTML);
        lTempViewFilterHTML = rfol("portalV2.label.cover", lTempViewFilterHTML);
        lTempViewFilterHTML = rfol("portalV2.label.slideshow", lTempViewFilterHTML);
        if (presentationType.equals(PortalV2PresentationType.PORTAL_PRESENTATION_COVER_VIEW)) {
            lTempViewFilterHTML = rfo("${cssButtonCover}", "selected", lTempViewFilterHTML);
            lTempViewFilterHTML = rfo("${cssButtonSlideshow}", "", lTempViewFilterHTML);
        } else if (presentationType.equals(PortalV2PresentationType.PORTAL_PRESENTATION_SLIDESHOW_VIEW)) {
            lTempViewFilterHTML = rfo("${cssButtonCover}", "", lTempViewFilterHTML);
            lTempViewFilterHTML = rfo("${cssButtonSlideshow}", "selected", lTempViewFilterHTML);
        }
        lTempFilledHTML = rfo("${subHeaderViewFilter}", lTempViewFilterHTML, lTempFilledHTML);
        return lTempFilledHTML;
    }

    /**
     * Returns true only when the manager reports the resource as downloadable and it is either an
     * asset resource or externally downloadable. For example, a downloadable resource that is
     * neither gives false. Used for the list-wide install/delete buttons and the per-video
     * open-externally icon.
     */
    private boolean isResourceDownloadable(ILPResource res) {
        boolean isDownloadable = ILPResourceManager.instance().isDownloadable(res);
        if (isDownloadable) {
            return res.isAssetResource() || res.isExternalDownloadable();
        }
        return false;
    }

    /**
     * Builds the ${content} of the overview. Cover view fills media tiles. List view picks
     * templates from the first resource, then sets button visibility, localized labels, rows and
     * the scenario dropdown. Any other type logs a warning and leaves the content empty. Failures
     * while filling items are only logged, so the page is still produced.
     */
    private String fillContentOverview(String inTemplate, List<ILPResource> inResources, PortalV2PresentationType presentationType) {
        String lTempFilledHTML;
        String lTempContentHTML;
        if (presentationType.equals(PortalV2PresentationType.PORTAL_PRESENTATION_COVER_VIEW)) {
            lTempContentHTML = loadTemplateWithName("templates/media/mediaContentOverviewCoverTemplate.html");
            try {
                // If filling the tiles throws, lTempContentHTML keeps the loaded but unfilled
                // cover template.
                lTempContentHTML = fillContentOverviewCoverItems(lTempContentHTML, inResources);
            } catch (Exception e) {
                logger.error("Could not fill contents of resources (CoverItems).", e);
            }
        } else if (presentationType.equals(PortalV2PresentationType.PORTAL_PRESENTATION_LIST_VIEW)) {
            // The first resource stands for the whole list. List view therefore needs at least one
            // element, and the first resource's group decides both the template and the scenario
            // dropdown below.
            ILPResource firstRes = inResources.get(0);

            // The video list template is used only when videos play inside the app: the first
            // resource is a video, resources are not opened externally, and the system is not
            // Android. fillContentOverviewListItems applies the same test to choose the matching
            // row template.
            if (firstRes.getResourceGroup() == ResourceGroup.RESOURCE_GROUP_VIDEO && !ILPSettingsHelper.instance().isOpenResourcesExternally() && !SystemHelper.isAndroidSystem()) {
                lTempContentHTML = loadTemplateWithName("templates/media/mediaContentOverviewListVideoTemplate.html");
            } else {
                lTempContentHTML = loadTemplateWithName("templates/media/mediaContentOverviewListTemplate.html");
            }
            
            
            // The install and delete buttons share one visibility rule. Both are hidden with
            // pHidden unless at least one resource passes isResourceDownloadable or is saved
            // locally (what delete takes). The loop stops at the first match.
            boolean atLeastOneResourceDownloadableOrRemovable = false;
            for (ILPResource res : inResources) {
                if (isResourceDownloadable(res) || res.getResourceState() == ResourceDetailState.RESOURCE_STATE_SAVED_LOCALLY) {
                    atLeastOneResourceDownloadableOrRemovable = true;
                    break;
                }
            }
            
            String lTempHiddenCss = atLeastOneResourceDownloadableOrRemovable ? "" : "pHidden";
            lTempContentHTML = rfo("${hideInstallButtonCss}", lTempHiddenCss, lTempContentHTML);
            lTempContentHTML = rfo("${hideDeleteButtonCss}", lTempHiddenCss, lTempContentHTML);
            
            // Fills the labels and aria texts for the list header, the bulk install/update/delete
            // actions, annotation keeping, progress and cancel controls, passing each key to rfol.
            lTempContentHTML = rfol("portalV2.label.list.title", lTempContentHTML);
            lTempContentHTML = rfol("portalV2.label.list.size", lTempContentHTML);
            lTempContentHTML = rfol("portalV2.label.list.status", lTempContentHTML);
            lTempContentHTML = rfol("portalV2.aria.label.selectAllResources", lTempContentHTML);
            lTempContentHTML = rfol("portalV2.label.selectAllResources", lTempContentHTML);
            lTempContentHTML = rfol("resourceDetail.label.download", lTempContentHTML);
            lTempContentHTML = rfol("portalV2.label.update", lTempContentHTML);
            lTempContentHTML = rfol("portalV2.label.delete", lTempContentHTML);
            lTempContentHTML = rfol("portalV2.aria.course.installAllSelectedResources", lTempContentHTML);
            lTempContentHTML = rfol("portalV2.aria.course.deleteAllSelectedResources", lTempContentHTML);
            lTempContentHTML = rfol("portalV2.label.progressBar.initialActivity", lTempContentHTML);
            lTempContentHTML = rfol("portalV2.label.keepAnnotation", lTempContentHTML);
            lTempContentHTML = rfol("portalV2.aria.label.keepAnnotationForAll", lTempContentHTML);
            lTempContentHTML = rfol("portalV2.label.action.cancelProcessing", lTempContentHTML);
            lTempContentHTML = rfol("portalV2.aria.action.cancelProcessing", lTempContentHTML);
            lTempContentHTML = rfol("portal.download.button.open", lTempContentHTML);

            try {
                // As in cover view, a failure here leaves the list template with its rows unfilled
                // and is only logged.
                lTempContentHTML = fillContentOverviewListItems(lTempContentHTML, inResources);
            } catch (Exception e) {
                logger.error("Could not fill contents of resources (ListItems).", e);
            }
            
            // The scenario dropdown appears only for video lists, and only when a static scenario
            // definition with resource model content exists. Otherwise ${hideAddToScenario} gets
            // pHidden through rao, and ${scenarioDropdown} is not touched here.
            if (ILPScenarioManager.getInstance().staticScenarioDefWithModelContentExists(ScenarioModelContent.SCENARIO_MODELCONTENT_RESOURCE)
                    && firstRes.getResourceGroup() == ResourceGroup.RESOURCE_GROUP_VIDEO) {
                lTempContentHTML = rfo("${scenarioDropdown}", fillScenarioDropdownList(), lTempContentHTML);
            } else {
                lTempContentHTML = rao("${hideAddToScenario}", "pHidden", lTempContentHTML);
            }
        } else {
            // Reached for SLIDESHOW_VIEW and any other type. The page still gets its ${content}
            // slot, filled with empty text.
            logger.warn("Given presentation type is not handled to fillContentOverview: " + presentationType.getCode());
            lTempContentHTML = "";
        }
        // Every branch ends here, inserting the built content (possibly empty or only partly
        // filled) into the outer template passed in.
        lTempFilledHTML = rfo("${content}", lTempContentHTML, inTemplate);
        return lTempFilledHTML;
    }
    
    /**
     * Wraps the scenario items in the dropdown template, with the data name scenario and a
     * localized default label. Any exception yields an empty string, so the list page still
     * renders without the dropdown.
     */
    private String fillScenarioDropdownList() {
        try {
            String lTempHTML = loadTemplateWithName("templates/media/mediaDropdown.html");
            lTempHTML = rfo("${dropdownDataName}", "scenario", lTempHTML);
            lTempHTML = rfo("${defaultLabel}", nls("label.scenario"), lTempHTML);
            lTempHTML = rfo("${scenarioItems}", fillScenarioDropdownListItems(), lTempHTML);
            
            return lTempHTML;
        } catch (Exception e) {
            logger.error("Could not get scenario list for dropdown in resourceDetailView", e);
        }
        return "";
    }
    
    /**
     * Builds one dropdown entry per static scenario definition with resource model content, using
     * each definition's pk as the value. A null or empty definition list gives an empty string. A
     * definition whose entry fails is logged and skipped, so the others still appear.
     */
    private String fillScenarioDropdownListItems() {
        String lTempHTML = loadTemplateWithName("templates/media/mediaDropdownItem.html");
        
        List<ILPScenarioDefinition> lTempStaticScenarioDefs = ILPScenarioManager.getInstance().getStaticDefinitionsWithModelContent(ScenarioModelContent.SCENARIO_MODELCONTENT_RESOURCE);
        if (CollectionUtils.isEmpty(lTempStaticScenarioDefs)) {
            return "";
        }
        
        StringBuilder lTempOutput = new StringBuilder();
        for (ILPScenarioDefinition definition : lTempStaticScenarioDefs) {
            try {
                String lTempScenarioLabel = definition.getName();
                // Names longer than 20 characters are cut to 17 characters plus "...", so a
                // 25-character name becomes exactly 20 characters. labelFull receives the full
                // name and labelShort the shortened text.
                lTempScenarioLabel = StringUtils.abbreviate(lTempScenarioLabel, 20);
                
                // Each entry starts from the unmodified item template, so no entry carries over
                // values from the previous one.
                String lTempItem = rfo("${dropdownValue}", "" + definition.getPk(), lTempHTML);
                lTempItem = rfo("${labelFull}", definition.getName(), lTempItem);
                lTempItem = rfo("${labelShort}", lTempScenarioLabel, lTempItem);
                
                lTempOutput.append(lTempItem);
            } catch (Exception e) {
                logger.error("Could not create scenarioDef item for list in resourceDetailView. definition: " + definition, e);
            }
        }
        return lTempOutput.toString();
    }

    /**
     * Builds the ${content} of the image overview: tiles for COVER_VIEW, or, for SLIDESHOW_VIEW, a
     * slideshow with localized previous/next labels plus one indicator and one slide per resource.
     * Other types are logged as errors and give empty content. Unlike fillContentOverview,
     * exceptions here are not caught.
     */
    private String fillContentImageOverview(String inTemplate, List<ILPResource> inResources, PortalV2PresentationType presentationType) {
        String lTempFilledHTML;
        String lTempContentHTML;
        if (presentationType.equals(PortalV2PresentationType.PORTAL_PRESENTATION_COVER_VIEW)) {
            lTempContentHTML = loadTemplateWithName("templates/media/mediaContentImageOverviewCoverTemplate.html");
            lTempContentHTML = fillContentImageOverviewCoverItems(lTempContentHTML, inResources);
        } else if (presentationType.equals(PortalV2PresentationType.PORTAL_PRESENTATION_SLIDESHOW_VIEW)) {
            lTempContentHTML = loadTemplateWithName("templates/media/mediaContentImageOverviewSlideshowTemplate.html");
            lTempContentHTML = rfol("portalV2.label.slideshow.previous", lTempContentHTML);
            lTempContentHTML = rfol("portalV2.label.slideshow.next", lTempContentHTML);
            // Indicators and slides are built from the same list in the same order. Indicator i
            // and slide i therefore refer to the same resource, and both mark index 0 active.
            lTempContentHTML = fillContentImageOverviewSlideshowIndicators(lTempContentHTML, inResources);
            lTempContentHTML = fillContentImageOverviewSlideshowItems(lTempContentHTML, inResources);
        } else {
            logger.error("Unhandled presentation type for image overview: " + presentationType.getCode());
            lTempContentHTML = "";
        }
        lTempFilledHTML = rfo("${content}", lTempContentHTML, inTemplate);
        return lTempFilledHTML;
    }

    /**
     * Builds one image tile per resource from a template loaded once. On Windows or Android, the
     * image URL gets max-width 240, max-height 160 and the media type as URL parameters, and each
     * anchor in the tile gets an href to the local detail page of that resource. With an empty
     * inTemplate, the joined tiles are returned on their own instead of being inserted into
     * ${contentCoverItems}.
     */
    private String fillContentImageOverviewCoverItems(String inTemplate, List<ILPResource> inResources) {
        StringBuffer lTempOutput = new StringBuffer(500);
        String lTempItemHTMLOrigin = loadTemplateWithName("templates/media/mediaContentImageOverviewCoverItemTemplate.html");
        String lTempItemHTML = null;
        // Read once before the loop. The Android check, by contrast, is repeated for each resource
        // inside the loop.
        boolean isWindowsOS = SystemUtils.IS_OS_WINDOWS;
        String lTempUrlPath = null;
        for (ILPResource resource : inResources) {
            lTempUrlPath = resource.downloadOrHrefUrl();
            if (isWindowsOS || SystemHelper.isAndroidSystem()) {
                // Example: for a resource whose media type is image/png, StringHelper adds three
                // parameters in this order: max-width 240, max-height 160 and mimeType image/png.
                lTempUrlPath = StringHelper.addURLParameterToString(lTempUrlPath, "max-width", "240");
                lTempUrlPath = StringHelper.addURLParameterToString(lTempUrlPath, "max-height", "160");
                lTempUrlPath = StringHelper.addURLParameterToString(lTempUrlPath, "mimeType", "" + resource.getMediaType());
            }
            // String.replace changes every occurrence of ${resourcePk} in the tile, not just the
            // first.
            lTempItemHTML = lTempItemHTMLOrigin.replace("${resourcePk}", "" + resource.getPk());
            lTempItemHTML = rfo("${resourceUrl}", lTempUrlPath, lTempItemHTML);
            lTempItemHTML = rfo("${altImage}", resource.getTitle(), lTempItemHTML);
            if (isWindowsOS || SystemHelper.isAndroidSystem()) {
                // String.replace touches every "<a " in the tile, so each anchor gets the same
                // href placed right after its tag name. For example, pk 42 yields the localhost
                // URL followed by resourceDetail/detail?resource=42.
                lTempItemHTML = lTempItemHTML.replace("<a ", "<a href=\"" + ILPBaseTypes.localhostUrlString() + "resourceDetail/detail?resource=" + resource.getPk() + "\" ");
            }
            lTempOutput.append(lTempItemHTML);
        }
        if (StringHelper.isEmpty(inTemplate)) {
            return lTempOutput.toString();
        }
        return rfo("${contentCoverItems}", lTempOutput.toString(), inTemplate);
    }

    /**
     * Creates one indicator per resource, numbered from 0 in list order. Only index 0 has
     * ${indicatorActive} filled, with the value active. Example: three images give indicators 0, 1
     * and 2, and only the first is marked active. Only the list size is used, not the resources
     * themselves.
     */
    private String fillContentImageOverviewSlideshowIndicators(String inTemplate, List<ILPResource> inResources) {
        StringBuffer lTempOutput = new StringBuffer(500);
        String lTempItemHTMLOrigin = loadTemplateWithName("templates/media/mediaContentImageOverviewSlideshowIndicatorTemplate.html");
        String lTempItemHTML = null;
        for (int i = 0; i < inResources.size(); i++) {
            lTempItemHTML = rfo("${slideIndex}", Integer.toString(i), lTempItemHTMLOrigin);
            if (i == 0) {
                lTempItemHTML = rfo("${indicatorActive}", "active", lTempItemHTML);
            }
            lTempOutput.append(lTempItemHTML);
        }
        if (StringHelper.isEmpty(inTemplate)) {
            return lTempOutput.toString();
        }
        return rfo("${slideshowIndicators}", lTempOutput.toString(), inTemplate);
    }

    /**
     * Builds one slide per resource with its pk, downloadOrHrefUrl and title as alt text. The
     * counter i marks only the first slide active, matching indicator 0. Unlike the image tiles,
     * no OS-dependent size parameters or links are added.
     */
    private String fillContentImageOverviewSlideshowItems(String inTemplate, List<ILPResource> inResources) {
        StringBuffer lTempOutput = new StringBuffer(500);
        String lTempItemHTMLOrigin = loadTemplateWithName("templates/media/mediaContentImageOverviewSlideshowItemTemplate.html");
        String lTempItemHTML = null;
        int i = 0;
        for (ILPResource resource : inResources) {
            lTempItemHTML = lTempItemHTMLOrigin.replace("${resourcePk}", "" + resource.getPk());
            lTempItemHTML = rfo("${resourceUrl}", resource.downloadOrHrefUrl(), lTempItemHTML);
            lTempItemHTML = rfo("${altImage}", resource.getTitle(), lTempItemHTML);
            if (i == 0) {
                lTempItemHTML = rfo("${slideActive}", "active", lTempItemHTML);
            }
            lTempOutput.append(lTempItemHTML);
            ++i;
        }
        if (StringHelper.isEmpty(inTemplate)) {
            return lTempOutput.toString();
        }
        return rfo("${slideshowItems}", lTempOutput.toString(), inTemplate);
    }

    /**
     * Builds one list row per resource. The row template is chosen once from the first resource,
     * using the same video test as fillContentOverview. For an empty list the template stays empty
     * and the loop adds nothing. Each row gets its pk, unique key, title and subtitle from the
     * view controller, icon, size, state CSS, localized state label and tooltips.
     */
    private String fillContentOverviewListItems(String inTemplate, List<ILPResource> inResources) {
        StringBuffer lTempOutput = new StringBuffer(500);
        String lTempItemHTMLOrigin = "";
        String lTempItemHTML;
        
        if (!inResources.isEmpty()) {
            ILPResource tempResFirst = inResources.get(0);
            if (tempResFirst.getResourceGroup() == ResourceGroup.RESOURCE_GROUP_VIDEO && !ILPSettingsHelper.instance().isOpenResourcesExternally() && !SystemHelper.isAndroidSystem()) {
                lTempItemHTMLOrigin = loadTemplateWithName("templates/media/mediaContentOverviewListItemVideoTemplate.html");
            } else {
                lTempItemHTMLOrigin = loadTemplateWithName("templates/media/mediaContentOverviewListItemTemplate.html");
            }
        }
        
        for (ILPResource resource : inResources) {
            String lTempStatusCss = "";
            String lTempStatusLocalize = "";
            ResourceDetailState resourceState = resource.getResourceState();
            String lTempTitle = getViewController().getResourceTitle(resource);
            
            String lTempSubTitle = getViewController().getResourceSubTitle(resource);
            String lTempIconCss = resource.getResourceIconCss();
            String lTempIconCssExternalVideo = resource.getExternalVideoIconCss();
            // formatBytesNicely gives the display text. A result of "0" is blanked so that rows of
            // zero size show no size, while ${itemSizeInBytes} still gets the raw byte count.
            String lTempSize = ConverterUtil.formatBytesNicely(resource.getSizeBytes());
            if (lTempSize.equalsIgnoreCase("0")) {
                lTempSize = "";
            }
            lTempStatusCss = resourceState.getCssClass();
            lTempStatusLocalize = nls(resourceState.getLocalizable());
            
            // Locally saved media-edit resources get no selection checkbox
            if (resourceState == ResourceDetailState.RESOURCE_STATE_SAVED_LOCALLY && resource.getAssetDefinition().isMediaEdit()) {
                // The two branches target different slots: ${hideSelectionCheckbox} for rows
                // without a checkbox, and ${inputCheckbox} with a checkbox input otherwise. Both
                // start from the untouched row template, so no row gets both.
                lTempItemHTML = rao("${hideSelectionCheckbox}", "pHidden", lTempItemHTMLOrigin);
            } else {
                lTempItemHTML = rao("${inputCheckbox}", "<input type=\"checkbox\" id=\"\" name=\"selection\" />", lTempItemHTMLOrigin);
            }
            
            // Pk, unique key and title use String.replace, so every occurrence of those slots is
            // filled; the other slots go through rfo.
            lTempItemHTML = lTempItemHTML.replace("${resourcePk}", "" + resource.getPk());
            lTempItemHTML = lTempItemHTML.replace("${itemUniqueKey}", resource.getUniqueKey());
            // Here the placeholder is passed to rfol with its ${...} wrapper, unlike the bare keys
            // used in fillContentOverview.
            lTempItemHTML = rfol("${portalV2.aria.label.selectResource}", lTempItemHTML);
            lTempItemHTML = lTempItemHTML.replace("${itemTitle}", lTempTitle);
            lTempItemHTML = rfo("${itemSubTitle}", lTempSubTitle, lTempItemHTML);
            
            // This test is the opposite of the template test. A video opened externally, when not
            // on Android, gets the external video icon; everything else gets the resource icon.
            // For example, a video with external opening on Windows shows getExternalVideoIconCss.
            if (resource.getResourceGroup() == ResourceGroup.RESOURCE_GROUP_VIDEO && ILPSettingsHelper.instance().isOpenResourcesExternally() && !SystemHelper.isAndroidSystem()) {
                lTempItemHTML = rfo("${iconCss}", lTempIconCssExternalVideo, lTempItemHTML);
            } else {
                lTempItemHTML = rfo("${iconCss}", lTempIconCss, lTempItemHTML);
            }
            
            // Only video rows fill ${hideOpenResourceExternally}; rows of other groups leave it
            // unfilled here.
            if (resource.getResourceGroup() == ResourceGroup.RESOURCE_GROUP_VIDEO) {
                
                // Show open externally icon only if resource is downloadable
                boolean hideShowOpenExternallyIcon = !isResourceDownloadable(resource);
                String lTempHiddenCss = hideShowOpenExternallyIcon ? "pHidden" : "";
                lTempItemHTML = rfo("${hideOpenResourceExternally}", lTempHiddenCss, lTempItemHTML);
            }
            
            // ${iconCssExternal} gets the fixed class resourceVideoExternal in every row, whatever
            // the resource group.
            lTempItemHTML = rfo("${iconCssExternal}", "resourceVideoExternal", lTempItemHTML);
            lTempItemHTML = rfo("${itemSize}", lTempSize, lTempItemHTML);
            lTempItemHTML = rfo("${itemSizeInBytes}", "" + resource.getSizeBytes(), lTempItemHTML);
            lTempItemHTML = lTempItemHTML.replace("${itemStatusCss}", lTempStatusCss);
            lTempItemHTML = rfo("${itemStatusLabel}", lTempStatusLocalize, lTempItemHTML);
            // Both tooltips are looked up directly through LocalizedString rather than through
            // nls.
            lTempItemHTML = rfo("${titleOpenExternally}", LocalizedString.getInstance().lookup("label.tooltip.openExtern"), lTempItemHTML);
            lTempItemHTML = rfo("${titleOpen}", LocalizedString.getInstance().lookup("portal.download.button.open"), lTempItemHTML);
            lTempOutput.append(lTempItemHTML);
        }
        if (StringHelper.isEmpty(inTemplate)) {
            return lTempOutput.toString();
        }
        return rfo("${contentListItems}", lTempOutput.toString(), inTemplate);
    }

    /**
     * Builds the ${content} for getSingleVideoElement: the cover body with one video tile. Only
     * the player path asks ILPResourceManager to load the resource, and its return value becomes
     * the URL. The placeholder path keeps the URL empty.
     */
    private String fillContentSingleVideo(String inTemplate, ILPResource resource) {
        String lTempBodyHTML = loadTemplateWithName("templates/media/mediaContentOverviewCoverTemplate.html");
        String lTempItemHTMLOrigin = loadTemplateWithName("templates/media/mediaContentOverviewCoverItemVideoTemplate.html");
        String lTempItemHTMLVideoPlayer = loadTemplateWithName("templates/media/mediaVideoPlayerTemplate.html");
        String lTempItemHTMLVideoPlaceholder = loadTemplateWithName("templates/media/mediaVideoPlaceholderTemplate.html");
        String lTempItemHTML;
        String lTempResourceUrl = "";
        // The condition reduces to "not (asset and downloaded)". Example: an asset that is not
        // downloaded gets the placeholder, and a resource that is not an asset gets it too,
        // whatever its download state.
        if ((resource.isAssetResource() && !resource.isAssetDownloaded()) || resource.isAssetResource() == false) {
            // resource is not available locally: use the placeholder instead of the player
            lTempItemHTML = rfo("${playerOrPlaceholder}", lTempItemHTMLVideoPlaceholder, lTempItemHTMLOrigin);
        } else {
            lTempItemHTML = rfo("${playerOrPlaceholder}", lTempItemHTMLVideoPlayer, lTempItemHTMLOrigin);
            lTempResourceUrl = ILPResourceManager.instance().requestToLoadResourse(resource);
        }

        ResourceDetailState resourceState = resource.getResourceState();

        // The cover image depends only on the resource group, via ILPSettingsHelper. The poster
        // below is a fixed bundle icon.
        String lTempCoverImageUrl = ILPSettingsHelper.instance().resourceCoverImageBundleUrlForResourceGroup(resource.getResourceGroup());

        String lTempTitle = getViewController().getResourceTitle(resource);
        String lTempStatusCss = resourceState.getCssClass();

        lTempItemHTML = lTempItemHTML.replace("${resourcePk}", "" + resource.getPk());
        lTempItemHTML = rfo("${iconCss}", resource.getResourceIconCss(), lTempItemHTML);
        lTempItemHTML = rfo("${srcCoverImage}", lTempCoverImageUrl, lTempItemHTML);
        lTempItemHTML = rfo("${resourcePosterUrl}", "http://bundle/icons/common/video.png", lTempItemHTML);
        lTempItemHTML = rfo("${resourceUrl}", lTempResourceUrl, lTempItemHTML);
        lTempItemHTML = rfo("${resourceMediaType}", resource.getMediaType(), lTempItemHTML);
        lTempItemHTML = rfo("${resourceTitle}", lTempTitle, lTempItemHTML);
        lTempItemHTML = lTempItemHTML.replace("${itemStatusCss}", lTempStatusCss);

        // Insertion happens on two levels: the tile goes into ${contentCoverItems} of the cover
        // body, and that body goes into ${content} of the page.
        String lTempHTML = rfo("${contentCoverItems}", lTempItemHTML, lTempBodyHTML);
        lTempHTML = rfo("${content}", lTempHTML, inTemplate);
        return lTempHTML;
    }

    /**
     * Builds one cover tile per resource, with all seven templates loaded once before the loop.
     * Audio and video tiles get a player and a manager URL when the resource is a downloaded
     * asset, and a placeholder with an empty URL otherwise. Documents and any other group use the
     * document template, with a warning for groups other than documents. The common fields are
     * then filled the same way in every tile.
     */
    private String fillContentOverviewCoverItems(String inTemplate, List<ILPResource> inResources) {
        StringBuffer lTempOutput = new StringBuffer(500);
        String lTempItemHTMLOriginAudio = loadTemplateWithName("templates/media/mediaContentOverviewCoverItemAudioTemplate.html");
        String lTempItemHTMLOriginVideo = loadTemplateWithName("templates/media/mediaContentOverviewCoverItemVideoTemplate.html");
        String lTempItemHTMLOriginDocuments = loadTemplateWithName("templates/media/mediaContentOverviewCoverItemDocumentTemplate.html");
        String lTempItemHTMLVideoPlaceholder = loadTemplateWithName("templates/media/mediaVideoPlaceholderTemplate.html");
        String lTempItemHTMLVideoPlayer = loadTemplateWithName("templates/media/mediaVideoPlayerTemplate.html");
        String lTempItemHTMLAudioPlaceholder = loadTemplateWithName("templates/media/mediaAudioPlaceholderTemplate.html");
        String lTempItemHTMLAudioPlayer = loadTemplateWithName("templates/media/mediaAudioPlayerTemplate.html");
        String lTempItemHTML;
        for (ILPResource resource : inResources) {
            
            // Reset for each resource, so a URL from a previous item never leaks into a tile that
            // uses the placeholder or the document template.
            String lTempResourceUrl = "";
            
            switch (resource.getResourceGroup()) {
                case RESOURCE_GROUP_AUDIO:
                    // Assigned before the try, so the tile still has a template if anything inside
                    // throws. It keeps the raw audio template, or the player markup with an empty
                    // URL if the load request itself failed.
                    lTempItemHTML = lTempItemHTMLOriginAudio;
                    try {
                        if ((resource.isAssetResource() && !resource.isAssetDownloaded()) || resource.isAssetResource() == false) {
                            // resource is not available locally: use the audio placeholder instead of the player
                            lTempItemHTML = rfo("${playerOrPlaceholder}", lTempItemHTMLAudioPlaceholder, lTempItemHTMLOriginAudio);
                        } else {
                            lTempItemHTML = rfo("${playerOrPlaceholder}", lTempItemHTMLAudioPlayer, lTempItemHTMLOriginAudio);
                            lTempResourceUrl = ILPResourceManager.instance().requestToLoadResourse(resource);
                        }
                    } catch (Exception e) {
                        logger.error("Could not get resourceUrl from audio resource with identifier: " + resource.getIdentifier(), e);
                    }
                    break;
                case RESOURCE_GROUP_VIDEO:
                    // Same fallback as audio: the raw video template stays if the checks throw,
                    // and the player with an empty URL stays if only the load request fails.
                    lTempItemHTML = lTempItemHTMLOriginVideo;
                    try {
                        if ((resource.isAssetResource() && !resource.isAssetDownloaded()) || resource.isAssetResource() == false) {
                            // resource is not available locally: use the video placeholder instead of the player
                            lTempItemHTML = rfo("${playerOrPlaceholder}", lTempItemHTMLVideoPlaceholder, lTempItemHTMLOriginVideo);
                        } else {
                            lTempItemHTML = rfo("${playerOrPlaceholder}", lTempItemHTMLVideoPlayer, lTempItemHTMLOriginVideo);
                            lTempResourceUrl = ILPResourceManager.instance().requestToLoadResourse(resource);
                        }
                    } catch (Exception e) {
                        logger.error("Could not get resourceUrl from video resource with identifier: " + resource.getIdentifier(), e);
                    }
                    break;
                // RESOURCE_GROUP_IMAGE and any group not listed above fall through to here and get
                // the document tile.
                case RESOURCE_GROUP_DOCUMENT:
                default:
                    if (!ResourceGroup.RESOURCE_GROUP_DOCUMENT.equals(resource.getResourceGroup())) {
                        logger.warn("Unsupported resource group for cover item, taking tplDocument for: " + resource);
                    }
                    lTempItemHTML = lTempItemHTMLOriginDocuments;
                    break;
            }
            
            ResourceDetailState resourceState = resource.getResourceState();
            
            String lTempCoverImageUrl = ILPSettingsHelper.instance().resourceCoverImageBundleUrlForResourceGroup(resource.getResourceGroup());
            
            String lTempTitle = getViewController().getResourceTitle(resource);
            String lTempStatusCss = resourceState.getCssClass();
            
            lTempItemHTML = lTempItemHTML.replace("${resourcePk}", "" + resource.getPk());
            lTempItemHTML = rfo("${iconCss}", resource.getResourceIconCss(), lTempItemHTML);
            lTempItemHTML = rfo("${srcCoverImage}", lTempCoverImageUrl, lTempItemHTML);
            // Every tile, including audio and document tiles, gets the same fixed poster URL.
            lTempItemHTML = rfo("${resourcePosterUrl}", "http://bundle/icons/common/video.png", lTempItemHTML);
            lTempItemHTML = rfo("${resourceUrl}", lTempResourceUrl, lTempItemHTML);
            lTempItemHTML = rfo("${resourceMediaType}", resource.getMediaType(), lTempItemHTML);
            lTempItemHTML = rfo("${resourceTitle}", lTempTitle, lTempItemHTML);
            lTempItemHTML = lTempItemHTML.replace("${itemStatusCss}", lTempStatusCss);
            
            lTempOutput.append(lTempItemHTML);
        }
        if (StringHelper.isEmpty(inTemplate)) {
            return lTempOutput.toString();
        }
        return rfo("${contentCoverItems}", lTempOutput.toString(), inTemplate);
    }

    /**
     * Picks extra script markup from the first resource: media player scripts for audio or video,
     * slideshow scripts for images in SLIDESHOW_VIEW, and nothing otherwise. A null list returns
     * the template unchanged, while an empty list throws at get(0). The chosen text, even when
     * empty, passes through the additional view controller before filling ${additionalScripts}.
     */
    private String fillAdditionalScripts(String inTemplate, List<ILPResource> inResources, PortalV2PresentationType presentationType) {
        String lTempFilledHTML;
        String lTempAdditionalScripts;
        if (inResources == null) {
            return inTemplate;
        }
        
        switch (inResources.get(0).getResourceGroup()) {
            case RESOURCE_GROUP_AUDIO:
            case RESOURCE_GROUP_VIDEO:
                lTempAdditionalScripts = loadTemplateWithName("templates/media/mediaAdditionalScriptsMediaelement.html");
                break;
            case RESOURCE_GROUP_IMAGE:
                if (presentationType.equals(PortalV2PresentationType.PORTAL_PRESENTATION_SLIDESHOW_VIEW)) {
                    lTempAdditionalScripts = loadTemplateWithName("templates/media/mediaAdditionalScriptsSlideshow.html");
                } else {
                    lTempAdditionalScripts = "";
                }
                break;
            default:
                lTempAdditionalScripts = "";
                break;
        }
        
        // Runs for every branch, so the additional view controller can add or change scripts even
        // when no template was chosen.
        lTempAdditionalScripts = getViewController().getAdditionalViewController().modifyMetaTags_withDetailViewController(lTempAdditionalScripts);
        
        lTempFilledHTML = rfo("${additionalScripts}", lTempAdditionalScripts, inTemplate);
        return lTempFilledHTML;
    }

    /**
     * Style counterpart of fillAdditionalScripts, but without the null check or the controller
     * hook. Audio and video get media player styles, and images get slideshow styles or, in
     * COVER_VIEW, popup styles. Other cases fill ${additionalStyles} with empty text. The first
     * element decides for the whole list.
     */
    private String fillAdditionalStyles(String inTemplate, List<ILPResource> inResources, PortalV2PresentationType presentationType) {
        String lTempFilledHTML;
        String lTempAdditionalStyles;
        switch (inResources.get(0).getResourceGroup()) {
            case RESOURCE_GROUP_AUDIO:
            case RESOURCE_GROUP_VIDEO:
                lTempAdditionalStyles = loadTemplateWithName("templates/media/mediaAdditionalStylesMediaelement.html");
                break;
            case RESOURCE_GROUP_IMAGE:
                if (presentationType.equals(PortalV2PresentationType.PORTAL_PRESENTATION_SLIDESHOW_VIEW)) {
                    lTempAdditionalStyles = loadTemplateWithName("templates/media/mediaAdditionalStylesSlideshow.html");
                } else if (presentationType.equals(PortalV2PresentationType.PORTAL_PRESENTATION_COVER_VIEW)) {
                    lTempAdditionalStyles = loadTemplateWithName("templates/media/mediaAdditionalStylesPopup.html");
                } else {
                    lTempAdditionalStyles = "";
                }
                break;
            default:
                lTempAdditionalStyles = "";
                break;
        }
        lTempFilledHTML = rfo("${additionalStyles}", lTempAdditionalStyles, inTemplate);
        return lTempFilledHTML;
    }

    /**
     * Example: on a system that is neither Windows nor Android, every type gives the default
     * structure. On Windows or Android, COVER_VIEW and SLIDESHOW_VIEW get their own templates, and
     * LIST_VIEW falls back to the default.
     */
    private String getImageOverviewStructureTemplate(PortalV2PresentationType presentationType) {// Windows and Android use their own structure templates for image overviews
        if (!SystemUtils.IS_OS_WINDOWS && !SystemHelper.isAndroidSystem()) {
            return getStructureHtml();
        }
        if (presentationType.equals(PortalV2PresentationType.PORTAL_PRESENTATION_COVER_VIEW)) {
            return loadTemplateWithName("templates/media/mediaStructureImageCoverOverviewWindowsTemplate.html");
        }
        if (presentationType.equals(PortalV2PresentationType.PORTAL_PRESENTATION_SLIDESHOW_VIEW)) {
            return loadTemplateWithName("templates/media/mediaStructureImageSlideshowOverviewWindowsTemplate.html");
        }
        return getStructureHtml();
    }

    
    
    /**
     * Default page skeleton, used by every entry point except image overviews on Windows or
     * Android.
     */
    @Override
    public String getStructureHtml() {
        return loadTemplateWithName("templates/media/mediaStructureTemplate.html");
    }
    
    
}
