/*
 * Runs the resource detail web page: it catches navigation requests from the embedded web view,
 * turns the pseudo URLs the page sends (logger, board and resourceDetail commands) into actions,
 * and renders resource lists through the HTML builder set in the constructor. Resource lists come
 * from the course manager for the current issue, filtered by resource groups and references. The
 * load helpers record these as currentIssue, currentResourceGroups, currentResourceReferences and
 * allIssues, and later requests reuse them (presentation changes, TOC sync). Install, delete,
 * scenario, jump and some open requests run on new threads and hand UI work to the view mediator's
 * runInUIThread. Unless simple UI is on, a load while lastSettingsPage is set shows the settings
 * filter page instead of the resources.
 */
package ch.miretec.ilp.vc;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.co.UserDefaults;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIDevice;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.fo.UIWebViewResource;
import ch.miretec.ilp.base.fo.UIWebViewV2;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.ExtendedHashMap;
import ch.miretec.ilp.base.he.Helper;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPInitializer;
import ch.miretec.ilp.book.he.ILPProgressIndicator;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPScenarioDefinition;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.rm.ILPResourceManager;
import ch.miretec.ilp.book.scenario.ILPScenarioManager;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.portalv2.ILPAbstractPortalV2ViewController;
import ch.miretec.ilp.vc.webv2.ILPAbstractWebV2ViewController;
import ch.miretec.ilp.vc.webv2.ILPWebV2BoxMessage;
import ch.miretec.ilp.vc.webv2.ILPWebV2BoxMessageCommand;
import ch.miretec.ilp.view.ILPResourceFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * MVC classe für Resource Detail Seiten (HTML); Delegate der View Klasse.
 *
 */

public class ILPResourceDetailViewController
        extends ILPAbstractWebV2ViewController
{
    /**
     * Package-private, so other classes in this package can read these overview image bounds.
     */
    static final int MAX_HEIGHT_OVERVIEW_IMAGES   = 160;
    static final int MAX_WIDTH_OVERVIEW_IMAGES    = 240;
    /**
     * Cap on listed resources. Single-issue loads are cut to this many entries. All-issue loads
     * stop fetching further issues once the count goes past it.
     */
    private static final int MAX_RESOURCES_COUNT  = 150;

    private static final ILogger         logger     = ILPLogManager.getLogger(ILPResourceDetailViewController.class);
    /**
     * Created lazily by getAdditionalViewController and replaceable through setViewController.
     */
    private        ILPAdditionalViewController additionalViewController;

    /**
     * Groups and references of the last reference-based load. handleRequestView, the short
     * loadResourcesOfIssue overload and synchToc reuse them.
     */
    private ILPResource.ResourceGroup[] currentResourceGroups ;
    private ILPResource.ResourceReference[] currentResourceReferences;
    /**
     * Whether loads span all issues of the current issue's course. Set by the load helpers and
     * switched by the ?allIssues= flag on board URLs.
     */
    private boolean allIssues;
    /**
     * Summed by formatResourceQuestion. basicLoadResources takes its own parameter of the same
     * name and does not touch this field.
     */
    private List<ILPResource> resources = new ArrayList<ILPResource>();

    // wenn nicht simpleUI dann ist true bis das erste mal nach einer
    // Settingsseite was anderes angezeigt wird.
    private boolean lastSettingsPage=true;

    /**
     * Hands the web view and browser delegate to the base class and installs the resource detail
     * builder. getHtmlBuilder casts back to that builder type, so the builder must stay an
     * ILPResourceDetailHTMLBuilder.
     */
    public ILPResourceDetailViewController(
            UIWebViewV2            theWebView,
            ILPAbstractDetailViewController.BrowserViewControllerDelegate delegate)
    {
        super(theWebView, delegate);
        super.setHtmlBuilder(new ILPResourceDetailHTMLBuilder(this));
    }

    /**
     * Progress indicator handed back into initializeViewController on every call, so it keeps its
     * value across loads.
     */
    private ILPProgressIndicator delegate;
    /**
     * First resource of the last rendered list, or the single video resource. It is null after an
     * empty load.
     */
    private ILPResource            currentResource;
    /**
     * Issue used for loading and for choosing which referencing topic or exercise is preferred
     * when syncing the TOC or jumping to content.
     */
    private ILPIssueDef            currentIssue;


    /**
     * Framework to inject all required data into this view controller.
     *
     * @param theWebView
     * @param currentResource
     */
    private void initializeViewController(
            UIWebViewV2 theWebView,
            ILPResource currentResource,
            ILPProgressIndicator delegate)
    {
        // Callers pass this.webView and this.delegate back in, so in practice only the current
        // resource changes here.
        this.currentResource = currentResource;
        webView          = theWebView;
        this.delegate        = delegate;
    }

    /* Delegate */

    @Override
    public boolean webView_shouldStartLoadWithRequest_navigationType(
            UIWebView              webView,
            NSURLRequest           request,
            WebHelper.UIWebViewNavigationType navigationType)
    {
        // The raw URL is kept besides the pruned one. The logger and addToScenario branches read
        // values from the raw string.
        final String urlString = request.getUrl().toExternalForm();
        // The builder's image links point below localhost (http://localhost/resourceDetail/...).
        final String prunedUrlString = pruneURLString(ILPBaseTypes.pruneURLString(urlString));

        // Returning false stops the web view from loading the URL. These three prefixes are
        // anchor-only links and are swallowed.
        if (prunedUrlString.startsWith("http://#")) return false;
        if (prunedUrlString.startsWith("http://bundle/#")) return false;
        if (prunedUrlString.startsWith("http://bundle/webResources/#")) return false;

        if(prunedUrlString.startsWith("http://logger")) {
            final String level = StringHelper.extractStringFrom_after_until(urlString, "logger/", "?");
            final String message = StringHelper.decodeFromPercentEscapeString(StringHelper.extractStringFrom_after(urlString, "message="));

            if(level.equals("info")) {
                logger.info(String.format(Locale.ENGLISH, "JS: %s", message));
            } else if(level.equals("warn")) {
                logger.warn(String.format(Locale.ENGLISH, "JS: %s", message));
            } else if(level.equals("error")) {
                logger.error(String.format(Locale.ENGLISH, "JS: %s", message));
            } else {
                logger.debug("JS: " + message);
            }

            return false;
        }

        // Board commands come from the settings/board page. The "loaded" notice is ignored. Any
        // keyword not matched below falls through to the end of the method and returns true.
        if(prunedUrlString.startsWith("http://board/")) {
            if(prunedUrlString.contains("loaded")) {
                return false;
            }

            String params = StringHelper.extractStringFrom_after(prunedUrlString, "http://board/");
            // The issue is refreshed from the book registry, not taken from the field, so board
            // commands always act on the registry's current issue.
            currentIssue = ILPBookRegistry.instance().getCurrentIssue();
            // Must be cleared before any loadResourcesOfIssue call below. Otherwise, outside
            // simple UI, that call would just redraw the settings filter page.
            lastSettingsPage = false;

            // When neither flag is present, allIssues keeps its previous value.
            if(params.contains("?allIssues=true")) {
                allIssues=true;
            }
            if(params.contains("?allIssues=false")) {
                allIssues=false;
            }

            // Strips the query so the keyword checks see only the command. For example,
            // "showVideos?allIssues=true" becomes "showVideos".
            if(params.contains("?")) {
                params = StringUtils.substringBefore(params, "?");
            }
            // The filter must get its issue before its groups are initialised and configured. Only
            // then does getResourceGroupReferenceForType return the groups and references for a
            // media type.
            ILPResourceFilter filter = new ILPResourceFilter();
            filter.setCurrentIssue(currentIssue);
            filter.initAvailableResourceGroups(currentIssue);
            filter.configureResourceGroups();
            ILPResourceFilter.ResourceGroupReference r;
            // Only the two image commands also post a TOC sync with the media type. Videos, audios
            // and documents just load.
            if(params.contains("showTopicImages")) {
                r= filter.getResourceGroupReferenceForType(
                        ILPResource.MediaType.IMAGE_TOPIC);
                // reload is true, so the "nothing changed" early returns in loadResourcesOfIssue
                // never skip a command from the board.
                loadResourcesOfIssue(currentIssue,
                        r.getResourceGroups(),
                        r.getResourceReferences(),
                        true,
                        allIssues);
                // Reads currentResourceGroups as left by the load just above. So the TOC sync uses
                // the groups that were actually loaded, when a load helper ran.
                synchTocForResourceGroupsWithMediaType(
                        ILPResource.MediaType.IMAGE_TOPIC);
                return false;
            }
            if(params.contains("showExerciseImages")) {
                r = filter.getResourceGroupReferenceForType(
                        ILPResource.MediaType.IMAGE_EXERCISE);
                loadResourcesOfIssue(currentIssue,
                        r.getResourceGroups(),
                        r.getResourceReferences(),
                        true,
                        allIssues);
                synchTocForResourceGroupsWithMediaType(ILPResource.MediaType.IMAGE_EXERCISE);
                return false;
            }
            if(params.contains("showVideos")) {
                r = filter.getResourceGroupReferenceForType(
                        ILPResource.MediaType.VIDEO);
                loadResourcesOfIssue(currentIssue,
                        r.getResourceGroups(),
                        r.getResourceReferences(),
                        true,
                        allIssues);
                return false;
            }
            if(params.contains("showAudios")) {
                r = filter.getResourceGroupReferenceForType(
                        ILPResource.MediaType.AUDIO);
                loadResourcesOfIssue(currentIssue,
                        r.getResourceGroups(),
                        r.getResourceReferences(),
                        true,
                        allIssues);
                return false;
            }
            // References are passed as null so that loadResourcesOfIssue takes its
            // all-resources-of-groups path, which sorts by title, instead of the reference-based
            // paths.
            if(params.contains("showDocuments")) {
                r = filter.getResourceGroupReferenceForType(
                        ILPResource.MediaType.DOCUMENT);
                loadResourcesOfIssue(currentIssue,
                        r.getResourceGroups(),
                        null,
                        true,
                        allIssues);
                return false;
            }
            // The explanation box added in loadResourceFilter carries the command text
            // "acknowledgedExplanation/resourceSettings". When the segment after it up to "?" is
            // "resourceSettings", the flag is stored and that box is no longer added.
            if(params.contains("acknowledgedExplanation")) {
                if(StringHelper.extractStringFrom_after_until(prunedUrlString, "/acknowledgedExplanation/","?").equals("resourceSettings")) {
                    ILPSettingsHelper.instance().setAcknowledgedExplanationForResourceSettings(true)  ;
                    return false;
                }
            }
        }

        // Resource detail actions are sent by pages built by ILPResourceDetailHTMLBuilder, whose
        // links live under this prefix.
        if(prunedUrlString.startsWith("http://resourceDetail/")) {
            String action = StringHelper.extractStringFrom_after(prunedUrlString, "http://resourceDetail/");

            if(action.contains("?")) {
                action = StringUtils.substringBefore(action, "?");
            }
            if(action.contains("/")) {
                action = StringUtils.substringBefore(action, "/");
            }

            // This try only covers work done on this thread. Exceptions thrown inside the started
            // threads' run methods are not caught here.
            try {
                if (action.equals("loaded")) {
                    // Inherited flag set when the page reports it has loaded. basicLoadResources
                    // resets it to false before putting in new HTML.
                    pageLoaded = true;

                    return false ;
                }

                // Install and delete loop over every selected resource with progress updates, so
                // they run on a new thread. updateListedResource hands the page changes back to
                // the UI thread.
                if (action.equals("install")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handleRequestInstall(prunedUrlString);
                        }
                    }).start();

                    return false ;
                }

                if (action.equals("delete")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handleRequestDelete(prunedUrlString);
                        }
                    }).start();

                    return false;
                }

                // Detail and openResource run on the calling thread. Failures they let escape end
                // in the catch below and are logged with the URL minus its parameters.
                if (action.equals("detail")) {
                    handleRequestDetail(prunedUrlString);

                    return false;
                }

                if (action.equals("openResource")) {
                    handleRequestOpenResource(prunedUrlString);

                    return false;
                }

                if (action.equals("injectVideo")) {
                    logger.info("Request inject video");
                    handleRequestInjectVideo(prunedUrlString);

                    return false;
                }

                if (action.equals("injectAudio")) {
                    logger.info("Request inject audio");
                    handleRequestInjectAudio(prunedUrlString);

                    return false;
                }

                // Only raises the cancel flag. The download and delete loops check it before each
                // resource, so the resource in progress still finishes.
                if (action.equals("cancel")) {
                    logger.info("Request cancel download");
                    handleCancelDonwload();

                    return false;
                }

                // Stores the chosen presentation type and reloads the list, both on a new thread.
                if (action.equals("navigationPresentation")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handleRequestView(prunedUrlString);
                        }
                    }).start();

                    return false;
                }

                if (action.equals("addToScenario")) {
                    // The scenario definition pk is read from the raw URL after "addToScenario/".
                    // The selected resources are read later from the pruned URL's parameters.
                    String definitionPK = StringHelper.extractCommandFromUrl_after(urlString, "addToScenario/");

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handleRequestAddToScenario(definitionPK, prunedUrlString);
                        }
                    }).start();

                    return false;
                }

                // Navigation to the referencing topic or exercise is started from a new thread.
                // handleJumpToContent posts the actual navigation to the UI thread.
                if (action.equals("jumpTo")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handleJumpToContent(prunedUrlString);
                        }
                    }).start();

                    return false;
                }
            } catch (Exception ex) {
                Helper.logActionText_withException(String.format(Locale.ENGLISH, "Could not handle or failed while handling url: %s", StringHelper.removeURLParams(prunedUrlString)), ex);

                return false;
            }
        }

        // Reached by non-command URLs, resourceDetail actions not listed above, and board keywords
        // that matched nothing.
        logger.debug("Unhandled request in resourceDetailViewController: " + prunedUrlString);

        // Ladet URL im aktuellen Browser Tab.
        return true;
    }

    /**
     * Uses the field this.webView, not the parameter of the same name. On systems other than
     * Android, it turns the web view's logger on after each finished load.
     */
    public void webViewDidFinishLoad(UIWebViewResource webView) {
        if (!SystemHelper.isAndroidSystem()) {
            this.webView.enableLogger(true);
        }
    }

    /* Public */

    public void loadResourceFilter(ILPIssueDef currentIssue)
    {
        // The settings page reflects the current allIssues flag, so its all-issues choice matches
        // the list that was last loaded.
        ILPResourceSettingsHTMLBuilder builder = new ILPResourceSettingsHTMLBuilder(this,currentIssue,allIssues);
        // The explanation box is added until the user presses its "do not show" command, which the
        // board branch of the navigation handler stores.
        if(!ILPSettingsHelper.instance().isAcknowledgedExplanationForResourceSettings()) {
            ILPWebV2BoxMessage boxMessage = new ILPWebV2BoxMessage(
                    LocalizedString.nls("board.resource.settings.explanation.title"),
                    LocalizedString.nls("board.resource.settings.explanation.text"),
                    ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_INFO,
                    true);
            boxMessage.addCommand(new ILPWebV2BoxMessageCommand("acknowledgedExplanation/resourceSettings", LocalizedString.nls("label.doNotShow")));
            this.addPreparedBoxMessage(boxMessage);
        }
        logger.info("Show resource settings filter html");
        String html= builder.getResourcesSettings();
        getWebView().setText(html);
        // Marks the filter page as showing. Outside simple UI, loadResourcesOfIssue keeps
        // redrawing this page until a board command or a non-empty basicLoadResources clears the
        // flag.
        lastSettingsPage = true;
    }

    /* Actions */

    private void synchToc(
            ILPResource    resource)
    {
        // Looks first for a referencing topic, then for an exercise, each preferring currentIssue.
        // The current groups and references are added only when one was found.
        Map<String, Object> context = new HashMap<String, Object>();

        ILPTopic topic = resource.getFirstReferencingTopicPreferringIssue(currentIssue);
        ILPExercise exercise = null;
        if (topic != null) {
            context.put("topic", topic);
            context.put("issue", topic.getIssue());
        } else {
            exercise = resource.getFirstReferencingExercisePreferringIssue(currentIssue);
            if (exercise != null) {
                context.put("exercise", exercise);
                context.put("issue", exercise.getIssue());
            }
        }
        if ( topic!=null || exercise!=null ){
            context.put("resourceGroups", this.currentResourceGroups);
            context.put("resourceReferences", this.currentResourceReferences);
        }

        // An empty context means neither a topic nor an exercise references the resource, so no
        // event is posted and the TOC stays as it is.
        if (context.size() > 0) {
            ILPViewRegistry.instance().getViewMediator().postEvent("issueChanged", context);
            // synch toc
            ILPViewRegistry.instance().getViewMediator().postEvent("synchToc", context);
        }
    }

    private void synchTocForResourceGroupsWithMediaType(
            ILPResource.MediaType mediaType) {
        // Unlike synchToc, this sends no topic, exercise or issue, only the loaded groups and the
        // selected media type.
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("resourceGroups", this.currentResourceGroups);
        context.put("selectedMediaType", mediaType);
        ILPViewRegistry.instance().getViewMediator().postEvent("synchToc", context);
    }

    private void handleRequestDetail(
            String          url)
    {
        // The resource pk comes from the "resource" URL parameter, with "" as the default when it
        // is absent.
        ExtendedHashMap<String, String> urlParameters = StringHelper.extractURLParametersFromURL(url);
        int resourcePk = StringHelper.parseInt(urlParameters.get("resource", ""));
        try {
            ILPResource resource = ILPCourseManager.instance().fetchResourceWithPk(resourcePk);
            // Only resources of the five listed groups sync the TOC; other groups are ignored. A
            // failed fetch, or an exception from the switch itself, is logged as a warning and
            // dropped.
            switch (resource.getResourceGroup()) {
                case RESOURCE_GROUP_IMAGE:
                case RESOURCE_GROUP_VIDEO:
                case RESOURCE_GROUP_AUDIO:
                case RESOURCE_GROUP_DOCUMENT:
                case RESOURCE_GROUP_ZIP:
                    synchToc(resource);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            logger.warn("Could not fetchResourceWithPk: " + resourcePk, ex);
        }
    }

    private void handleRequestInstall(
            String    url)
    {
        // Runs on a worker thread started by the navigation handler. The "resources" parameter
        // holds the selected pk list, which the course manager resolves.
        Map<String, String> urlParameters = StringHelper.extractURLParametersFromURL(url);
        logger.info("Handle request install resource(s) with pk(s): " + urlParameters.get("resources"));

        List<ILPResource> requestedResources = getSelectedResourcesFromURLParameter(urlParameters.get("resources"));
        // Only resources in the ready-to-download state are kept. For example, if three are
        // selected and one is already saved locally, only the other two are downloaded.
        List<ILPResource> installables = filterResourcesToInstall(requestedResources);

        downloadResources(installables);
    }

    private void handleRequestDelete(
            String    url)
    {
        // Mirrors the install path, also on a worker thread.
        Map<String, String> urlParameters = StringHelper.extractURLParametersFromURL(url);
        logger.info("Handle request delete resource(s) with pk(s): " + urlParameters.get("resources"));

        List<ILPResource> requestedResources = getSelectedResourcesFromURLParameter(urlParameters.get("resources"));
        // Only resources saved locally are kept, so a selection that includes not-yet-downloaded
        // resources deletes just the local ones.
        List<ILPResource> deleteables = filterResourcesToDelete(requestedResources);

        deleteResources(deleteables);
    }

    private void handleRequestView(
            String    url)
    {
        logger.info("Handle request view");
        ExtendedHashMap<String, String> urlParameters = StringHelper.extractURLParametersFromURL(url);
        // An empty or missing presentationType changes no setting, but the list is still reloaded.
        String presentationType = urlParameters.get("presentationType", "");

        if (!StringHelper.isEmpty(presentationType)) {
            // Images and the other media types have separate presentation settings. Which one is
            // written depends on whether the current groups include images.
            if (currentResourceGroupsContainImage()) {
                ILPSettingsHelper.instance().setResourceDetailImagesPresentationType(ILPAbstractPortalV2ViewController.PortalV2PresentationType.get(presentationType));
            } else {
                ILPSettingsHelper.instance().setResourceDetailVideoAudioDocPresentationType(ILPAbstractPortalV2ViewController.PortalV2PresentationType.get(presentationType));
            }
        }

        // reload is true so the unchanged-state early returns are bypassed. Outside simple UI, a
        // set lastSettingsPage still redirects to the filter page.
        this.loadResourcesOfIssue(currentIssue,
                currentResourceGroups,
                currentResourceReferences,
                true,
                allIssues);
    }

    /**
     * With a blank pk nothing happens. Any failure is logged with the full URL.
     */
    private void handleRequestInjectVideo(String url) {
        ExtendedHashMap<String, String> urlParameters = StringHelper.extractURLParametersFromURL(url);
        String resourcePk = urlParameters.get("resource", "");

        try {
            if (StringHelper.isNotBlank(resourcePk)) {
                int id = StringHelper.parseInt(resourcePk);

                ILPResource resource = ILPCourseManager.instance().fetchResourceWithPk(id);

                // A resource that is not an asset resource cannot be played inline. The same URL
                // is handed to the open-resource path instead.
                if (!resource.isAssetResource()) {
                    handleRequestOpenResource(url);
                    return;
                }

                // The builder's video markup is put into the existing page at the spot keyed by
                // the resource pk, without reloading the page.
                String videoElement = getHtmlBuilder().getVideoElementForResource(resource);

                getWebView().injectVideo(id, videoElement);
            }
        } catch (Exception e) {
            logger.error("Could not handleRequestInjectVideo for urlString: " + url, e);
        }
    }

    /**
     * Same flow as video injection. A resource that is not an asset resource is only logged; there
     * is no open fallback.
     */
    private void handleRequestInjectAudio(String url) {
        ExtendedHashMap<String, String> urlParameters = StringHelper.extractURLParametersFromURL(url);
        String resourcePk = urlParameters.get("resource", "");
        try {
            if (StringHelper.isNotBlank(resourcePk)) {
                int id = StringHelper.parseInt(resourcePk);

                ILPResource resource = ILPCourseManager.instance().fetchResourceWithPk(id);

                if (!resource.isAssetResource()) {
                    logger.info("Clicked on resource that is not an asset resource. No injection possible.");
                    return;
                }

                String audioElement = getHtmlBuilder().getAudioElementForResource(resource);

                getWebView().injectAudio(id, audioElement);
            }
        } catch (Exception e) {
            logger.error("Could not handleRequestInjectVideo for urlString: " + url, e);
        }
    }

    private void handleRequestAddToScenario(String scenarioPk, String urlString) {
        // The page sends the literal text "undefined" when no scenario definition is chosen. In
        // that case, or with a null pk, an info box asks for one and nothing else happens.
        if (scenarioPk == null || scenarioPk.equals("undefined")) {
            this.injectMessageBox(null,
                    LocalizedString.getInstance().lookup("scenario.add.elements.missing.definition.message"),
                    ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_INFO,
                    ILPWebV2BoxMessage.WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);

            return;
        }

        try {
            Map<String, String> urlParameters = StringHelper.extractURLParametersFromURL(urlString);
            List<ILPResource> resources = this.getSelectedResourcesFromURLParameter(urlParameters.get("resources"));

            // With an empty selection, an info box naming the scenario definition is shown.
            // Integer.valueOf throws for a non-numeric pk, and that ends in the catch below.
            if (resources.isEmpty()) {
                ILPScenarioDefinition scenarioDef = ILPCourseManager.instance().fetchScenarioDefByPK(Integer.valueOf(scenarioPk));

                this.injectMessageBox(null,
                        LocalizedString.getInstance().lookup("scenario.add.elements.missing.selection.message", scenarioDef.getName()),
                        ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_INFO,
                        ILPWebV2BoxMessage.WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
            }

            // addResourcesToScenario itself does nothing for an empty list or an unparsable pk.
            // reloadElements is posted with the pk as a String whenever no exception occurs.
            this.addResourcesToScenario(scenarioPk, resources);

            Map<String, Object> context = new HashMap<>();
            context.put("definitionPk", scenarioPk);

            ILPViewRegistry.instance().getViewMediator().postEvent("reloadElements", context);
        } catch (Exception e) {
            logger.error("Could not handle request to add resources to scenaro with params: " + urlString, e);
        }
    }

    /**
     * Runs on a worker thread. The fetch and lookup happen here, and only the navigation is posted
     * to the UI thread.
     */
    private void handleJumpToContent(String url) {
        ExtendedHashMap<String, String> urlParameters = StringHelper.extractURLParametersFromURL(url);
        int resourcePk = StringHelper.parseInt(urlParameters.get("resource", ""));

        try {
            ILPResource resource = ILPCourseManager.instance().fetchResourceWithPk(resourcePk);

            // A referencing topic wins over an exercise. Both lookups prefer currentIssue. When
            // neither exists, nothing happens.
            final ILPTopic topic = resource.getFirstReferencingTopicPreferringIssue(currentIssue);

            if (topic != null) {
                ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        ILPViewRegistry.instance().getViewMediator().navigateAndLoadTopicWithImageHref(topic, resource.getHref());
                    }
                });
            } else {
                final ILPExercise exercise = resource.getFirstReferencingExercisePreferringIssue(currentIssue);

                if (exercise != null) {
                    ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
                        @Override
                        public void run() {
                            ILPViewRegistry.instance().getViewMediator().navigateAndLoadExercisesWithImageHref(Arrays.asList(exercise), resource.getHref());
                        }
                    });
                }
            }
        } catch (Exception e) {
            logger.error("Could not jump to content for resource with pk: " + resourcePk, e);
        }
    }

    private void handleCancelDonwload() {
        // Inherited flag read by the download and delete loops before each resource. Both loops
        // reset it before they start.
        cancelRequested=true;
    }

    private void handleRequestOpenResource(String url) {
        ExtendedHashMap<String, String> urlParameters = StringHelper.extractURLParametersFromURL(url);
        final String resourcePk = urlParameters.get("resource", "");
        logger.info("Handle request open resource: " + resourcePk);
        // The page can ask for an external open with "externally"; it is false when the parameter
        // is absent.
        boolean createdExternally   = ConverterUtil.convertToBoolean_defaultValue(urlParameters.get("externally"), false);

        try {
            if (StringHelper.isNotBlank(resourcePk)) {
                final ILPResource resource = ILPCourseManager.instance().fetchResourceWithPk(StringHelper.parseInt(resourcePk));

                // Offline, only resources whose asset is already downloaded can open. Anything
                // else shows a notice instead.
                if (!UIDevice.currentDevice().networkAvailable(false) && !resource.isAssetDownloaded()) {
                    logger.warn("Cant load resource because of no network. Inform user.");
                    ILPBaseRegistry.instance().getViewHelper().displayNotice(LocalizedString.getInstance().lookup("needs.internet.title"));

                    return;
                }

                // The user setting can force videos to open externally. Documents below always do,
                // whatever the URL asked.
                if (resource.getResourceGroup() == ILPResource.ResourceGroup.RESOURCE_GROUP_VIDEO && ILPSettingsHelper.instance().isOpenResourcesExternally()) {
                    createdExternally = true;
                }

                if (resource.getResourceGroup() == ILPResource.ResourceGroup.RESOURCE_GROUP_DOCUMENT) {
                    // Documents are always opened externally
                    createdExternally = true;
                }

                // Resources stored locally, whether plain assets or media-edit, open at once
                // without any download.
                if (resource.getResourceLocation().equals(ILPResource.ResourceLocation.RESOURCE_LOCATION_ASSET_LOCAL)
                        || resource.getResourceLocation().equals(ILPResource.ResourceLocation.RESOURCE_LOCATION_MEDIA_EDIT_LOCAL)) {
                    openResource(resource, createdExternally);
                } else {
                    // Because && binds tighter than ||, this reads (external and asset server) or
                    // media-edit server or the download-media setting. For example, an
                    // asset-server video opened inline with download-media off skips the download
                    // and opens directly.
                    if (createdExternally && resource.getResourceLocation() == ILPResource.ResourceLocation.RESOURCE_LOCATION_ASSET_SERVER
                            || resource.getResourceLocation() == ILPResource.ResourceLocation.RESOURCE_LOCATION_MEDIA_EDIT_SERVER
                            || ILPSettingsHelper.instance().isDownloadMedia()) {
                        // createdExternally is reassigned above, so it is not effectively final.
                        // The inner class needs this final copy.
                        final boolean finalCreatedExternally = createdExternally;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                            // Downloads on a new thread, then opens on the UI thread. The open
                            // runs whatever the download result was.
                            downloadResources(new ArrayList<ILPResource>(Arrays.asList(resource)));

                            ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    openResource(resource, finalCreatedExternally);
                                }
                            });
                            }
                        }).start();
                    } else {
                        openResource(resource, createdExternally);
                    }
                }
            } else {
                logger.warn(String.format("Could not open media. No resourcePk received in url: %s.", url));
                return;
            }
        } catch (PersistenceException e) {
            logger.error(String.format(Locale.ENGLISH, "Could not fetch resource with pk: %s", resourcePk), e);
        }
    }

    /**
     * Reloads with the groups, references and all-issues flag from the last load.
     */
    public void loadResourcesOfIssue(ILPIssueDef     issue,boolean reload)
    {
        this.loadResourcesOfIssue(issue,this.currentResourceGroups,this.currentResourceReferences,reload,allIssues);
    }

    public void loadResourcesOfIssue(
            ILPIssueDef            currentIssue,
            ILPResource.ResourceGroup[] theResourceGroups,
            ILPResource.ResourceReference[] theResourceReferences,
            boolean reload,
            boolean showAllIssues)
    {
        // The previous issue is kept for the change check below. The field is updated first, so it
        // holds the new issue even when the method returns early.
        ILPIssueDef previousIssue       = this.currentIssue;
        this.currentIssue               = currentIssue;
        // With neither groups nor references there is nothing to load or show.
        if ( theResourceGroups==null && theResourceReferences==null ) return;
        // wenn nicht simpleUI dann erstmal immer die Settingsseite
        if ( lastSettingsPage && !ILPSettingsHelper.instance().isSimpleUI())  {
            loadResourceFilter(this.currentIssue);
            return;
        }

        // When all issues are shown and groups, references and flag are unchanged, the reload is
        // skipped without comparing issues. The all-issue loads iterate the issues of the issue's
        // course. ArrayUtils.isEquals compares the arrays element by element.
        if ( !reload
                && showAllIssues && allIssues==showAllIssues
                && ArrayUtils.isEquals(theResourceGroups,currentResourceGroups)
                && ArrayUtils.isEquals(theResourceReferences,currentResourceReferences) ) {
            return;
        }
        // Otherwise the reload is skipped only when the issue (null-safe via Objects.equals), both
        // arrays and the flag all match the last load.
        if ( !reload
                && Objects.equals(currentIssue, previousIssue) && ArrayUtils.isEquals(theResourceGroups,currentResourceGroups)
                && ArrayUtils.isEquals(theResourceReferences,currentResourceReferences) && showAllIssues==allIssues) {
            return;
        }
        List<ILPResource> newResources=new ArrayList<ILPResource>();
        // Topic references (normal or user) and exercise-text references are fetched separately,
        // and their lists are appended in that order.
        if ( theResourceReferences!=null
                && (ArrayUtils.contains(theResourceReferences, ILPResource.ResourceReference.RESOURCE_REFERENCE_TOPIC)
                || ArrayUtils.contains(theResourceReferences,ILPResource.ResourceReference.RESOURCE_REFERENCE_USER_TOPIC)) ) {
                newResources.addAll(loadResourcesReferencedByTopicsOfIssue(currentIssue,theResourceGroups,theResourceReferences,reload,showAllIssues));
        }
        if ( theResourceReferences!=null && ArrayUtils.contains(theResourceReferences, ILPResource.ResourceReference.RESOURCE_REFERENCE_EXERCISE_TEXT) ) {
            newResources.addAll(loadResourcesReferencedByExercisesOfIssue(currentIssue,theResourceGroups,theResourceReferences,reload,showAllIssues));
        }
        // With null references, every resource of the groups is listed, sorted by title rather
        // than by the reference order.
        if ( theResourceReferences==null ) {
            newResources.addAll(loadAllRessourcesOfResourceGroupsOfIssue(currentIssue,theResourceGroups,showAllIssues));
        }
        // Called even with an empty list; basicLoadResources then shows the no-resources message.
        basicLoadResources(newResources);
    }

    private List<ILPResource> loadResourcesReferencedByTopicsOfIssue(
            ILPIssueDef currentIssue,
            ILPResource.ResourceGroup[] theResourceGroups,
            ILPResource.ResourceReference[] theResourceReferences,
            boolean reload,
            boolean showAllIssues)
    {
        // A null issue yields an empty list and leaves the stored state as it was.
        if ( currentIssue==null ) {
            return new ArrayList<ILPResource>();
        }
        // Records the request as the current state. handleRequestView and the short
        // loadResourcesOfIssue overload later reload from it.
        this.currentIssue=currentIssue;
        this.currentResourceGroups=theResourceGroups;
        this.currentResourceReferences=theResourceReferences;
        this.allIssues=showAllIssues;

        try {
            List<ILPResource> newResources = new ArrayList<ILPResource>();
            // Per issue of the course, resources are fetched sorted by "ZORDER". After the first
            // issue that pushes the count past 150, fetching stops but all fetched entries are
            // kept. For example, three issues of 100 each stop after the second, with 200 entries
            // and a truncation warning.
            if ( showAllIssues ) {
                for ( ILPIssueDef issue : currentIssue.getCourse().getIssues() ) {
                    newResources.addAll(ILPCourseManager.instance().fetchResourcesReferencedByTopicsOfIssue_resourceGroups_resourceReferences_topicType_sortBy(
                            issue,
                            theResourceGroups,
                            theResourceReferences,
                            null,
                            "ZORDER"));
                    if ( newResources.size()>MAX_RESOURCES_COUNT ) {
                        addPreparedBoxMessageTitleCode_textCode_state(
                                "resourceDetail.message.resources.truncated.title",
                                "resourceDetail.message.resources.truncated.text",
                                ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN);
                        break;
                    }
                }
            }
            else {
                newResources.addAll(ILPCourseManager.instance().fetchResourcesReferencedByTopicsOfIssue_resourceGroups_resourceReferences_topicType_sortBy(
                        this.currentIssue,
                        theResourceGroups,
                        theResourceReferences,
                        null,
                        "ZORDER"));
                // A single issue is cut to its first 150 entries with subList. A warning box is
                // prepared with only the truncated-title key as its text.
                if ( newResources.size()>MAX_RESOURCES_COUNT ) {
                    newResources=newResources.subList(0,MAX_RESOURCES_COUNT);
                    addPreparedBoxMessageTitleCode_textCode_state(
                            null,
                            "resourceDetail.message.resources.truncated.title",
                            ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN);
                }
            }
            return newResources;
        }
        catch ( Exception e) {
            logger.error("Could not load referenced resources by topics of issue: " + currentIssue);
        }
        return new ArrayList<ILPResource>();
    }


    /**
     * Same flow as the topic loader, but with exercise-text references. It reads the fields just
     * assigned, which equal the parameters.
     */
    private List<ILPResource> loadResourcesReferencedByExercisesOfIssue(
            ILPIssueDef currentIssue,
            ILPResource.ResourceGroup[] theResourceGroups,
            ILPResource.ResourceReference[] theResourceReferences,
            boolean reload,
            boolean showAllIssues)
    {
        if ( currentIssue==null ) {
            return new ArrayList<ILPResource>();
        }
        this.currentIssue=currentIssue;
        this.currentResourceGroups=theResourceGroups;
        this.currentResourceReferences=theResourceReferences;
        this.allIssues=showAllIssues;

        try {
            List<ILPResource> newResources = new ArrayList<ILPResource>();
            // Same per-issue stop rule as the topic loader: fetching ends once the count exceeds
            // 150, keeping what was fetched.
            if ( allIssues ) {
                for ( ILPIssueDef issue : this.currentIssue.getCourse().getIssues() ) {
                    newResources.addAll(ILPCourseManager.instance().fetchResourcesReferencedByExercisesOfIssue_resourceGroups_resourceReferences_exerciseGroup_sortBy(
                            issue,
                            this.currentResourceGroups,
                            this.currentResourceReferences,
                            null,
                            "ZORDER"));
                    if ( newResources.size()>MAX_RESOURCES_COUNT ) {
                        addPreparedBoxMessageTitleCode_textCode_state(
                                "resourceDetail.message.resources.truncated.title",
                                "resourceDetail.message.resources.truncated.text",
                                ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN);
                        break;
                    }
                }
            }
            else {
                newResources.addAll(ILPCourseManager.instance().fetchResourcesReferencedByExercisesOfIssue_resourceGroups_resourceReferences_exerciseGroup_sortBy(
                        this.currentIssue,
                        this.currentResourceGroups,
                        this.currentResourceReferences,
                        null,
                        "ZORDER"));
                // Single issue: cut to the first 150 exercise-referenced resources, with a warning
                // box.
                if ( newResources.size()>MAX_RESOURCES_COUNT ) {
                    newResources=newResources.subList(0,MAX_RESOURCES_COUNT);
                    addPreparedBoxMessageTitleCode_textCode_state(
                            null,
                            "resourceDetail.message.resources.truncated.title",
                            ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN);
                }
            }
            return newResources;
        }
        catch ( Exception e) {
            logger.error("Could not load referenced resources by exercises of issue: " + this.currentIssue);
        }
        return new ArrayList<ILPResource>();
    }

    /**
     * Used for the null-references path. Unlike the two reference-based loaders, it leaves
     * currentResourceReferences as it was.
     */
    private List<ILPResource> loadAllRessourcesOfResourceGroupsOfIssue(
            ILPIssueDef currentIssue,
            ILPResource.ResourceGroup[] theResourceGroups,
            boolean showAllIssues)
    {
        if ( currentIssue==null ) {
            return new ArrayList<ILPResource>();
        }
        this.currentIssue=currentIssue;
        this.currentResourceGroups=theResourceGroups;
        this.allIssues=showAllIssues;

        try {
            List<ILPResource> newResources = new ArrayList<ILPResource>();
            // Lists every resource of the groups per issue, sorted by "ZTITLE", with the same stop
            // rule once the count passes 150.
            if ( allIssues ) {
                for ( ILPIssueDef issue : this.currentIssue.getCourse().getIssues() ) {
                    newResources.addAll(ILPCourseManager.instance().fetchResourcesOfIssue_resourceGroups_sortBy(
                            issue,
                            this.currentResourceGroups,
                            "ZTITLE"));
                    if ( newResources.size()>MAX_RESOURCES_COUNT ) {
                        addPreparedBoxMessageTitleCode_textCode_state(
                                "resourceDetail.message.resources.truncated.title",
                                "resourceDetail.message.resources.truncated.text",
                                ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN);
                        break;
                    }
                }
            }
            else {
                newResources.addAll(ILPCourseManager.instance().fetchResourcesOfIssue_resourceGroups_sortBy(
                        this.currentIssue,
                        this.currentResourceGroups,
                        "ZTITLE"));
                // Single issue: keeps the first 150 entries and prepares the warning box.
                if ( newResources.size()>MAX_RESOURCES_COUNT ) {
                    newResources=newResources.subList(0,MAX_RESOURCES_COUNT);
                    addPreparedBoxMessageTitleCode_textCode_state(
                            null,
                            "resourceDetail.message.resources.truncated.title",
                            ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN);
                }
            }
            return newResources;
        }
        catch ( Exception e) {
            logger.error("Could not load referenced resources by exercises of issue: " + this.currentIssue);
        }
        return new ArrayList<ILPResource>();
    }

    public void loadSingleResourceVideo(UIWebViewResource webView, ILPResource resource, boolean createdExternally) {
        // The field is set before the null check, so a null resource also clears currentResource.
        this.currentResource=resource;
        if(resource == null) {
            return;
        }

        this.initializeViewController(webView, resource, this.delegate);
        // External requests go through openResource. Otherwise the page is replaced by the
        // builder's single-video markup, loaded against the common base URL.
        if(createdExternally) {
            this.openResource(resource, true);
        } else {
            String html = getHtmlBuilder().getSingleVideoElement(resource);
            getWebView().loadHTMLString_baseURL(html, ILPBaseTypes.baseUrl());
        }

        // A toolbar is created in both cases. If no additional controller was set, the default one
        // is created here.
        getAdditionalViewController().createToolbar(null, false);
    }

    public void basicLoadResources(final List<ILPResource>  resources)
    {
        String html = "";
        // A null or empty list shows the no-resources warning on the bare page structure.
        if ( resources!=null && resources.size()!=0) {
            removeAllMessageBoxes() ;
            lastSettingsPage = false;
            // The first resource decides the layout for the whole list. For example, a list
            // starting with an image uses the image overview, even if later entries are videos.
            currentResource = resources.get(0);
            this.initializeViewController(this.webView, currentResource, this.delegate);

            logger.info("Loading " + resources.size() + " resources");

            if(currentResource != null) {
                // Images and the other media use separate presentation settings, the same ones
                // that handleRequestView writes.
                if (currentResource.getResourceGroup().equals(ILPResource.ResourceGroup.RESOURCE_GROUP_IMAGE)) {
                    ILPAbstractPortalV2ViewController.PortalV2PresentationType type = ILPSettingsHelper.instance().getResourceDetailImagesPresentationType();
                    html = getHtmlBuilder().getImageOverview(resources, type);
                }
                else {
                    ILPAbstractPortalV2ViewController.PortalV2PresentationType type = ILPSettingsHelper.instance().getResourceDetailVideoAudioDocPresentationType();
                    html = getHtmlBuilder().getResourcesOverview(resources, type);
                }
            }
        }
        else {
            addPreparedBoxMessageTitleCode_textCode_state("resourceDetail.message.noResources.title", "resourceDetail.message.noResources.text", ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN);
            currentResource=null;
            String baseHtml = getHtmlBuilder().getStructureHtml();
            html = getHtmlBuilder().finalizeHtml(baseHtml);
        }

        // Cleared so that the "loaded" action from the new page is what marks it loaded again. The
        // browser delegate is told before the text changes.
        pageLoaded = false;
        browserDelegate.willStartLoadingPage();
        final String htmlString = html;
        // The HTML is built on the calling thread, which may be a worker thread. Setting it in the
        // web view happens on the UI thread.
        ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
            @Override
            public void run() {
                if (getWebView() != null) {
                    getWebView().setText(htmlString);

                    // When the "dumpHtml" default is set (false when unset), the page is also
                    // written to a file named after the issue id, but only if an issue is set.
                    if (UserDefaults.globalDefaults().booleanForKey("dumpHtml", Boolean.FALSE)) {
                        if (currentIssue != null) {
                            ILPInitializer.instance().dumpHtml(htmlString, "resources-" + currentIssue.getIssueId() + ".html");
                        }
                    }
                }
            }
        });
    }

    public void positionAtResourcesOfTopic(
            ILPTopic topic,
            ILPResource.ResourceGroup[] resourceTypes)
    {
        // Scrolls the already loaded page to the element whose id is the pk of the first resource
        // of the topic, sorted by title. With no resources nothing moves, and failures are only
        // logged.
        try {
            List<ILPResource> newResources = ILPCourseManager.instance().fetchResourcesOfTopic_resourceGroups_sortBy(
                    topic,
                    resourceTypes,
                    "ZTITLE");

            if (newResources.size() > 0) {
                ILPResource resource = newResources.get(0);

                getWebView().positionAtElementWithId("" + resource.getPk());
            }
        } catch (Exception ex) {
            logger.error("Could not position at resources of topic: " + topic, ex);
        }
    }

    public void positionAtResourcesOfExercise(
            ILPExercise exercise,
            ILPResource.ResourceGroup[] theResourceGroups,
            ILPResource.ResourceReference[] theResourceReferences)
    {
        // Same as for topics, but the exercise's resources are also filtered by reference type
        // before taking the first.
        try {
            List<ILPResource> newResources = ILPCourseManager.instance().fetchResourcesOfExercise_resourceGroups_resourceReferences_sortBy(
                    exercise,
                    theResourceGroups,
                    theResourceReferences,
                    "ZTITLE");

            if (newResources.size() > 0) {
                ILPResource resource = newResources.get(0);
                getWebView().positionAtElementWithId("" + resource.getPk());
            }
        } catch (Exception ex) {
            logger.error("Could not position at resources of exercise: " + exercise, ex);
        }
    }

    /**
     * Download resources.
     *
     * @param    resources    a list of ILPResource instances
     */
    private boolean downloadResources(
            List<ILPResource>    resources)
    {
        // Indicators are added per resource and the UI is prepared before the loop. The error and
        // cancel flags are reset so an earlier cancel cannot stop this run.
        addKeyProgressIndicatorsFromList(resources);
        prepareUIForDownload() ;
        prepareUIProgressIndicators() ;
        this.errorAborted        = false;
        this.cancelRequested     = false;

        logger.info("Downloading " + resources.size() + " resources");

        boolean downloadsSuccessfull = true;

        for (ILPResource resource: resources) {
            // Cancel is checked before each resource only. Skipped resources keep their listed
            // state, and finalizeUIAfterDownload runs in every case.
            if (!this.cancelRequested) {
                scrollUIToProgressIndicatorOf(resource);

                ILPProgressIndicator keyProgressIndicator = getKeyProgressIndicatorOf(resource);

                // &= does not short-circuit, so every remaining resource is still downloaded after
                // a failure. The result is false if any one failed.
                downloadsSuccessfull &= downloadResource(resource, keyProgressIndicator);

                updateListedResource(resource);
            }
        }

        finalizeUIAfterDownload();

        return downloadsSuccessfull;
    }

    /**
     * Download a single resource.
     *
     * @param    resource    the ILPResource to download
     */
    private boolean downloadResource(
            ILPResource resource,
            ILPProgressIndicator progressIndicator)
    {
        // The timeout comes from the settings helper, based on the resource's size in bytes.
        boolean downloadSuccessfull = ILPResourceManager.instance().downloadResource_progressIndicator(resource,
                progressIndicator,
                ILPBaseSettingsHelper.instance().calculateDownloadTimeoutSecsForFileSize(resource.getSizeBytes(), 30));

        // The indicator is set to the "downloaded" text at full progress whatever the result was.
        progressIndicator.setActivity(LocalizedString.getInstance().lookup("resourceDetail.message.downloaded"));
        progressIndicator.setProgress(1.0f);

        return downloadSuccessfull;
    }

    private void addResourcesToScenario(String scenarioPk, List<ILPResource> resources) {
        // NumberUtils.isParsable guards the conversion. For example, "12" adds to definition 12,
        // while "undefined" or an empty list adds nothing.
        if ((resources != null) && (!resources.isEmpty()) && (NumberUtils.isParsable(scenarioPk))) {
            ILPScenarioManager.getInstance().addModelsArrayToScenarioDef(Integer.valueOf(scenarioPk), resources.toArray());
        }
    }

    private String formatResourceQuestion(String textKey, boolean asset) {
        // Sums, in MiB, the sizes of resources whose downloaded state differs from asset. With
        // asset true that means the not-yet-downloaded ones. For example, one such resource of
        // 1572864 bytes gives 1.5.
        float totalSize = 0;
        for(ILPResource resource : this.resources) {
            boolean isDownloaded = resource.isAssetDownloaded();
            if(isDownloaded != asset) {
                totalSize += resource.getSizeBytes() / 1024.0 / 1024.0;
            }
        }
        // Returns null when no resource counts, so callers can skip the question.
        if(totalSize == 0) {
            return null;
        }
        // The total is formatted with two decimals in the default locale, so 1.5 becomes "1.50",
        // or "1,50" under a German locale.
        String question = LocalizedString.getInstance().lookup(textKey, String.format("%.2f", totalSize));
        if(totalSize < 0) {
            question = StringHelper.removePostfixAfter(question, "?") + "?";
        }
        return question;
    }

    /**
     * Opens the given resource, optionally externally.
     */
    private void openResource(
            final ILPResource resource,
            boolean createdExternally)
    {
        // A null resource is only logged at debug.
        if (resource == null) {
            logger.debug("No item selected");
            return;
        }

        // make sure that issue is still granted
        if(ILPBookHelper.hasIssueBeenGrantedOrExcerpt(resource.getIssue())) {
            try {
                ILPViewRegistry.instance().getViewMediator().openResource(resource, createdExternally);

                // After an external open, the listed state is refreshed, since opening may have
                // changed the stored asset.
                if(createdExternally) {
                    updateListedResource(resource);
                }
            } catch (Exception e) {
                logger.error("Could not load requested resource: " + resource.getHref(), e);

                ILPBaseRegistry.instance().getViewHelper().alertWarning("message.asset.resourceNotFound");
            }
        }
    }

    private void deleteResources(List<ILPResource> resources) {
        // Unlike downloadResources, this clears the indicator map first, so only the resources
        // being deleted get indicators.
        this.keyProgressIndicators.clear();
        addKeyProgressIndicatorsFromList(resources);
        prepareUIForDownload();
        prepareUIProgressIndicators();
        this.errorAborted = false;
        this.cancelRequested = false;

        // Every indicator shows "deleting" at once. Each one switches to "deleted" at full
        // progress as its resource is done.
        setActivityToAllProgressIndicators(LocalizedString.getInstance().lookup("resourceDetail.message.deleting"));

        for (ILPResource resource : resources) {
            if (!cancelRequested) {
                deleteResource(resource);
                scrollUIToProgressIndicatorOf(resource);
                getKeyProgressIndicatorOf(resource).setProgress(1.0f);
                getKeyProgressIndicatorOf(resource).setActivity(LocalizedString.getInstance().lookup("resourceDetail.message.deleted"));
                updateListedResource(resource);
            }
        }

        // Cancel is reset after the loop, so a cancel pressed during deletion does not carry over.
        this.cancelRequested = false;
        finalizeUIAfterDownload();
    }

    private void deleteResource(ILPResource resource) {
        ILPResourceManager.instance().deleteLocalAssetServerResource(resource);
    }

    /* Private */

    private boolean currentResourceGroupsContainImage() {
        // ArrayUtils.contains returns false for a null array, so with no current groups the
        // video/audio/document setting is the one written.
        return ArrayUtils.contains(this.currentResourceGroups, ILPResource.ResourceGroup.RESOURCE_GROUP_IMAGE);
    }

    private List<ILPResource> getSelectedResourcesFromURLParameter(String resourcesPKList) {
        // Resolves the "resources" URL parameter, a pk list, into resources via the course
        // manager.
        return ILPCourseManager.instance().resourcesFromPKList(resourcesPKList);
    }

    private List<ILPResource> filterResourcesToInstall(List<ILPResource> resources) {
        List<ILPResource> filteredResources = new ArrayList<ILPResource>();
        // Called with the resolved list, which must not be null, since it is iterated directly.
        for (ILPResource resource: resources) {
            if (resource.getResourceState().equals(ILPResource.ResourceDetailState.RESOURCE_STATE_READY_TO_DOWNLOAD)) {
                filteredResources.add(resource);
            }
        }
        return filteredResources;
    }

    private List<ILPResource> filterResourcesToDelete(List<ILPResource> resources) {
        List<ILPResource> filteredResources = new ArrayList<ILPResource>();
        for (ILPResource resource: resources) {
            if (resource.getResourceState().equals(ILPResource.ResourceDetailState.RESOURCE_STATE_SAVED_LOCALLY)) {
                filteredResources.add(resource);
            }
        }
        return filteredResources;
    }

    String getResourceTitle(ILPResource resource)
    {
        // Treats both null and the literal text "null" as missing. It then falls back to the first
        // referencing topic's full title, then an exercise's, then the href. If all are missing,
        // the result is "".
        String title = resource.getTitle();

        if (title == null || title.equals("null")) {
            ILPTopic topic = resource.getFirstReferencingTopicPreferringIssue(currentIssue);

            if (topic != null) {
                title = topic.getFullTitle();
            } else {
                ILPExercise exercise = resource.getFirstReferencingExercisePreferringIssue(currentIssue);

                if (exercise != null) {
                    title = exercise.getFullTitle();
                } else {
                    title = resource.getHref();
                }
            }

        }

        return (title == null ||title.equals("null")) ? "" : title;
    }

    String getResourceSubTitle(ILPResource resource)
    {
        // The topic's title is used when a topic exists. Only when that is empty and the resource
        // has no title of its own does the href's last path component become the subtitle.
        String answer = "";

        if (resource.getTopic() != null) {
            answer = resource.getTopic().getTitle();
        }
        if (StringUtils.isEmpty(answer) && StringUtils.isEmpty(resource.getTitle())) {
            answer = StringHelper.lastPathComponent(resource.getHref());
        }

        return answer;
    }

    @Override
    public UIWebViewResource getWebView() {
        // The field is typed as the base web view. The cast throws ClassCastException if a view of
        // another type was passed in.
        return (UIWebViewResource) this.webView;
    }

    @Override
    public ILPResourceDetailHTMLBuilder getHtmlBuilder() {
        return (ILPResourceDetailHTMLBuilder) super.getHtmlBuilder();
    }

    private void updateListedResource(final ILPResource resource) {
        // The state is read on the calling thread. The page update uses that snapshot on the UI
        // thread.
        final ILPResource.ResourceDetailState resourceState = resource.getResourceState();

        ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    getWebView().setResourceState(resource.getPk(), resourceState.getCssClass(), LocalizedString.getInstance().lookup(resourceState.getLocalizable()));

                    // Downloaded media-edit resources lose their selection checkbox. Failures of
                    // the page update are logged and do not reach the caller.
                    if(resource.getAssetDefinition().isMediaEdit() && resource.isAssetDownloaded()) {
                        getWebView().removeCheckboxOfResource(resource.getPk());
                    }
                } catch(Exception e) {
                    logger.error("Could update listed resource: " + String.valueOf(resource), e);
                }
            }
        });
    }

    public void activated() {
    }

    public ILPAdditionalViewController getAdditionalViewController() {
        // Created on first use, so a controller set through setViewController beforehand takes
        // precedence.
        if(this.additionalViewController == null) {
            this.additionalViewController = new ILPDefaultAdditionalViewController();
        }
        return this.additionalViewController;
    }

    public void setViewController(ILPAdditionalViewController viewController) {
        this.additionalViewController = viewController;
    }

    public static interface ResourceDetailViewControllerDelegate
            extends ILPAbstractDetailViewController.ILPAbstractDetailViewControllerDelegate {

        public void loadCurrentResource();

        public void loadResourceAndSynchToc(ILPResource resource);

        public void synchToc(ILPResource resource);

    }

    public boolean isLastSettingsPage() {
        return lastSettingsPage;
    }

    /**
     * Setting true makes the next loadResourcesOfIssue show the filter page unless simple UI is
     * on.
     */
    public void setLastSettingsPage(boolean lastSettingsPage) {
        this.lastSettingsPage = lastSettingsPage;
    }
}
