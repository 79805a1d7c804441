/*
 * Decides, for one issue, which resource media types (topic images, exercise images, video, audio,
 * documents) a resource filter offers and whether each is enabled. Call setShowAllIssues first,
 * then initAvailableResourceGroups, which stores the issue, clears the cached groups to show and
 * loads the groups that really exist; configureResourceGroups then turns both lists into one
 * ResourceGroupReference per media type in availableResourceTypes. The query methods below only
 * read that map, so it reflects the last configureResourceGroups call. The groups to show are
 * computed lazily and cached until the issue changes or setResourceGroupsToShow replaces them.
 */
package ch.miretec.ilp.view;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPResource.ResourceGroup;
import ch.miretec.ilp.book.mo.ILPResource.ResourceReference;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

public class ILPResourceFilter {

    private static ILogger logger = ILPLogManager.getLogger(ILPResourceFilter.class);

    /**
     * Groups found in the issue or course after filtering by the groups to show; null before
     * initAvailableResourceGroups and an empty list if loading failed.
     */
    private List<ILPResource.ResourceGroup> availableResourceGroups;
    /**
     * Cached result of resourceGroupsToShow(); null means "not computed yet", which is how
     * setCurrentIssue forces a recomputation for a new issue.
     */
    private ResourceGroup[] resourceGroupsToShow;
    private ILPIssueDef currentIssue;
    /**
     * Chooses between course-wide and issue-only loading of groups, and between course and issue
     * when checking whether exercises are loaded.
     */
    private boolean showAllIssues;

    /**
     * Defaults to true; it is only stored and returned here and plays no part in building the
     * filter.
     */
    private boolean showInTopicToc = true;

    /**
     * Defaults to topic images; if this type has no entry in the map,
     * getSelectedResourceGroupReference falls back to another entry.
     */
    private ILPResource.MediaType selectedMediaType = ILPResource.MediaType.IMAGE_TOPIC;
    /**
     * Holds an entry only for media types allowed to appear; whether the type can actually be used
     * is the entry's enabled flag.
     */
    private Map<ILPResource.MediaType, ResourceGroupReference> availableResourceTypes = new HashMap<ILPResource.MediaType, ResourceGroupReference>();

    /**
     * Computes only when an issue is set and nothing is cached; otherwise it returns the cache as
     * is, which may be null when no issue was ever set. Starts from image, audio, video and
     * document, drops image when the issue property tocShowResourceImages is false, then keeps
     * only groups the course contains. Example: property false and course groups {IMAGE, AUDIO}
     * gives {AUDIO, VIDEO, DOCUMENT} after the drop, and {AUDIO} after the intersection.
     */
    private ResourceGroup[] resourceGroupsToShow() {
        try {
            if (currentIssue != null && getResourceGroupsToShow() == null) {

                // Default
                setResourceGroupsToShow(new ResourceGroup[]{ResourceGroup.RESOURCE_GROUP_IMAGE, ResourceGroup.RESOURCE_GROUP_AUDIO, ResourceGroup.RESOURCE_GROUP_VIDEO, ResourceGroup.RESOURCE_GROUP_DOCUMENT});

                // Filter img
                if (!currentIssue.propertyBooleanWithName_defaultValue("tocShowResourceImages", true)) {
                    // Copied into a LinkedList because the list from Arrays.asList has a fixed
                    // size and its remove would throw UnsupportedOperationException.
                    List<ILPResource.ResourceGroup> defaultList = new LinkedList<ResourceGroup>(Arrays.asList(getResourceGroupsToShow()));
                    defaultList.remove(ResourceGroup.RESOURCE_GROUP_IMAGE);
                    setResourceGroupsToShow(defaultList.toArray(new ResourceGroup[defaultList.size()]));
                }
                // Always asks for the whole course here, whatever showAllIssues says, so a group
                // present anywhere in the course stays eligible.
                List<ILPResource.ResourceGroup> allResourcesOfIssues = ILPCourseManager.instance().fetchResourceGroupsOfIssue_orCourse(null, currentIssue.getCourse());
                Collection<ILPResource.ResourceGroup> resourceGroupsIntersection = ((Collection<ILPResource.ResourceGroup>) CollectionUtils.intersection(Arrays.asList(getResourceGroupsToShow()), allResourcesOfIssues));

                // The field is replaced by an array of the intersection's size before filling, so
                // the getter in the loop writes into this new array.
                setResourceGroupsToShow(new ResourceGroup[resourceGroupsIntersection.size()]);
                int i = 0;
                for (ResourceGroup resourceGroup : resourceGroupsIntersection) {
                    getResourceGroupsToShow()[i] = resourceGroup;
                    i++;
                }

            }
        } catch (PersistenceException pex) {
            // The cache still holds the default or image-filtered array set before the failed
            // fetch; being non-null, it is returned by later calls without another fetch.
            logger.error("Could not fetch resourceGroups for course of issue: " + currentIssue);
        }
        return getResourceGroupsToShow();
    }

    /**
     * Call this after initAvailableResourceGroups. currentIssue and availableResourceGroups must
     * be non-null here. Entries from an earlier call are cleared first, so only types allowed for
     * the current issue remain.
     */
    public void configureResourceGroups() {
        availableResourceTypes.clear();
        List<ResourceGroup> resourceGroups = getAvailableResourceGroups();
        // This local shadows the field; the call may compute and cache the groups if
        // initAvailableResourceGroups did not already.
        ResourceGroup[] resourceGroupsToShow = resourceGroupsToShow();
        boolean showImages = currentIssue.propertyBooleanWithName_defaultValue("tocShowResourceImages", true);
        boolean showExercises = currentIssue.propertyBooleanWithName_defaultValue("tocShowExercises", false);
        // Both operands are plain booleans, so the non-short-circuit & yields the same value as
        // &&. Image entries need both the issue property and the image group surviving
        // resourceGroupsToShow().
        boolean imageIsAllowedToShow = showImages & ArrayUtils.contains(resourceGroupsToShow, ResourceGroup.RESOURCE_GROUP_IMAGE);

        if (imageIsAllowedToShow) {
            ResourceGroupReference resourceTypeForTopics = new ResourceGroupReference();
            resourceTypeForTopics.resourceGroups = new ResourceGroup[]{ResourceGroup.RESOURCE_GROUP_IMAGE};
            resourceTypeForTopics.resourceReferences = new ResourceReference[]{ResourceReference.RESOURCE_REFERENCE_TOPIC, ResourceReference.RESOURCE_REFERENCE_USER_TOPIC};
            resourceTypeForTopics.imageOff = ApplicationConfig.instance().getUIImageForKey("icons/content/resource_topic_off.png");
            resourceTypeForTopics.imageOn = ApplicationConfig.instance().getUIImageForKey("icons/content/resource_topic_on.png");
            resourceTypeForTopics.tooltip = LocalizedString.getInstance().lookup("tooltip.resources.images.topics");
            // The entry is added whenever images may show, but it is enabled only when the issue
            // or course actually has image resources; otherwise it appears disabled.
            resourceTypeForTopics.enabled = imageIsAllowedToShow && resourceGroups.contains(ResourceGroup.RESOURCE_GROUP_IMAGE);
            availableResourceTypes.put(ILPResource.MediaType.IMAGE_TOPIC, resourceTypeForTopics);
        }

        // Exercise images additionally need tocShowExercises, which defaults to false, so issues
        // without that property get no exercise entry.
        if (imageIsAllowedToShow && showExercises) {
            ResourceGroupReference resourceTypeForExercises = new ResourceGroupReference();
            resourceTypeForExercises.resourceGroups = new ResourceGroup[]{ResourceGroup.RESOURCE_GROUP_IMAGE};
            // Users allowed to see correct answers also get images referenced from correct
            // answers; everyone else gets the same list without that reference.
            if (ILPBookRegistry.instance().authorizationManager().hasPermissionToSeeCorrectAnswers(currentIssue)) {
                resourceTypeForExercises.resourceReferences = new ResourceReference[]{ResourceReference.RESOURCE_REFERENCE_EXERCISE_TEXT,
                        ResourceReference.RESOURCE_REFERENCE_QUESTION_TEXT,
                        ResourceReference.RESOURCE_REFERENCE_ANSWER_TEMPLATE,
                        ResourceReference.RESOURCE_REFERENCE_ANSWER_USER,
                        ResourceReference.RESOURCE_REFERENCE_ANSWER_CORRECT};
            } else {
                resourceTypeForExercises.resourceReferences = new ResourceReference[]{ResourceReference.RESOURCE_REFERENCE_EXERCISE_TEXT,
                        ResourceReference.RESOURCE_REFERENCE_QUESTION_TEXT,
                        ResourceReference.RESOURCE_REFERENCE_ANSWER_TEMPLATE,
                        ResourceReference.RESOURCE_REFERENCE_ANSWER_USER};
            }
            resourceTypeForExercises.imageOff = ApplicationConfig.instance().getUIImageForKey("icons/content/resource_exercise_off.png");
            resourceTypeForExercises.imageOn = ApplicationConfig.instance().getUIImageForKey("icons/content/resource_exercise_on.png");
            resourceTypeForExercises.tooltip = LocalizedString.getInstance().lookup("tooltip.resources.images.exercises");
            // exercises are checked for the whole course when all issues are shown, otherwise for the current issue only
            resourceTypeForExercises.enabled = imageIsAllowedToShow && resourceGroups.contains(ResourceGroup.RESOURCE_GROUP_IMAGE)
                    && (showAllIssues ?
                    ILPBookHelper.hasCourseExercisesLoaded(currentIssue.getCourse()) :
                    ILPBookHelper.hasIssueExercisesLoaded(currentIssue));
            availableResourceTypes.put(ILPResource.MediaType.IMAGE_EXERCISE, resourceTypeForExercises);
        }

        // Video, audio and document entries depend only on the groups to show, not on an issue
        // property, and each includes issue-level references, which the image entries do not.
        if (ArrayUtils.contains(resourceGroupsToShow, ResourceGroup.RESOURCE_GROUP_VIDEO)) {
            ResourceGroupReference resourceTypeForVideo = new ResourceGroupReference();
            resourceTypeForVideo.resourceGroups = new ResourceGroup[]{ResourceGroup.RESOURCE_GROUP_VIDEO};

            // As for exercise images, the answer-correct reference is added only for users
            // permitted to see correct answers.
            if (ILPBookRegistry.instance().authorizationManager().hasPermissionToSeeCorrectAnswers(currentIssue)) {
                resourceTypeForVideo.resourceReferences = new ResourceReference[]{ResourceReference.RESOURCE_REFERENCE_TOPIC, ResourceReference.RESOURCE_REFERENCE_USER_TOPIC, ResourceReference.RESOURCE_REFERENCE_EXERCISE_TEXT, ResourceReference.RESOURCE_REFERENCE_QUESTION_TEXT, ResourceReference.RESOURCE_REFERENCE_ANSWER_TEMPLATE,
                        ResourceReference.RESOURCE_REFERENCE_ANSWER_USER, ResourceReference.RESOURCE_REFERENCE_ANSWER_CORRECT, ResourceReference.RESOURCE_REFERENCE_ISSUE};
            } else {
                resourceTypeForVideo.resourceReferences = new ResourceReference[]{ResourceReference.RESOURCE_REFERENCE_TOPIC, ResourceReference.RESOURCE_REFERENCE_USER_TOPIC, ResourceReference.RESOURCE_REFERENCE_EXERCISE_TEXT, ResourceReference.RESOURCE_REFERENCE_QUESTION_TEXT, ResourceReference.RESOURCE_REFERENCE_ANSWER_TEMPLATE,
                        ResourceReference.RESOURCE_REFERENCE_ANSWER_USER, ResourceReference.RESOURCE_REFERENCE_ISSUE};
            }
            resourceTypeForVideo.imageOff = ApplicationConfig.instance().getUIImageForKey("icons/content/resource_video_off.png");
            resourceTypeForVideo.imageOn = ApplicationConfig.instance().getUIImageForKey("icons/content/resource_video_on.png");
            resourceTypeForVideo.tooltip = LocalizedString.getInstance().lookup("tooltip.resources.videos");
            // Reads the field directly; it is the same list as the local resourceGroups, so
            // disabled means the group was filtered in but has no resources here.
            resourceTypeForVideo.enabled = availableResourceGroups.contains(ResourceGroup.RESOURCE_GROUP_VIDEO);
            availableResourceTypes.put(ILPResource.MediaType.VIDEO, resourceTypeForVideo);
        }

        // Same pattern as video: shown when audio is among the groups to show, with the
        // correct-answer reference only for permitted users, enabled only when audio resources
        // exist.
        if (ArrayUtils.contains(resourceGroupsToShow, ResourceGroup.RESOURCE_GROUP_AUDIO)) {
            ResourceGroupReference resourceTypeForAudio = new ResourceGroupReference();
            resourceTypeForAudio.resourceGroups = new ResourceGroup[]{ResourceGroup.RESOURCE_GROUP_AUDIO};

            if (ILPBookRegistry.instance().authorizationManager().hasPermissionToSeeCorrectAnswers(currentIssue)) {
                resourceTypeForAudio.resourceReferences = new ResourceReference[]{ResourceReference.RESOURCE_REFERENCE_TOPIC, ResourceReference.RESOURCE_REFERENCE_USER_TOPIC, ResourceReference.RESOURCE_REFERENCE_EXERCISE_TEXT, ResourceReference.RESOURCE_REFERENCE_QUESTION_TEXT, ResourceReference.RESOURCE_REFERENCE_ANSWER_TEMPLATE,
                        ResourceReference.RESOURCE_REFERENCE_ANSWER_USER, ResourceReference.RESOURCE_REFERENCE_ANSWER_CORRECT, ResourceReference.RESOURCE_REFERENCE_ISSUE};
            } else {
                resourceTypeForAudio.resourceReferences = new ResourceReference[]{ResourceReference.RESOURCE_REFERENCE_TOPIC, ResourceReference.RESOURCE_REFERENCE_USER_TOPIC, ResourceReference.RESOURCE_REFERENCE_EXERCISE_TEXT, ResourceReference.RESOURCE_REFERENCE_QUESTION_TEXT, ResourceReference.RESOURCE_REFERENCE_ANSWER_TEMPLATE,
                        ResourceReference.RESOURCE_REFERENCE_ANSWER_USER, ResourceReference.RESOURCE_REFERENCE_ISSUE};
            }
            resourceTypeForAudio.imageOff = ApplicationConfig.instance().getUIImageForKey("icons/content/resource_audio_off.png");
            resourceTypeForAudio.imageOn = ApplicationConfig.instance().getUIImageForKey("icons/content/resource_audio_on.png");
            resourceTypeForAudio.tooltip = LocalizedString.getInstance().lookup("tooltip.resources.audios");
            resourceTypeForAudio.enabled = availableResourceGroups.contains(ResourceGroup.RESOURCE_GROUP_AUDIO);
            availableResourceTypes.put(ILPResource.MediaType.AUDIO, resourceTypeForAudio);
        }

        // Same pattern for documents; nothing follows, so the map ends with at most five entries,
        // one per media type checked here.
        if (ArrayUtils.contains(resourceGroupsToShow, ResourceGroup.RESOURCE_GROUP_DOCUMENT)) {
            ResourceGroupReference resourceTypeForDocument = new ResourceGroupReference();
            resourceTypeForDocument.resourceGroups = new ResourceGroup[]{ResourceGroup.RESOURCE_GROUP_DOCUMENT};

            if (ILPBookRegistry.instance().authorizationManager().hasPermissionToSeeCorrectAnswers(currentIssue)) {
                resourceTypeForDocument.resourceReferences = new ResourceReference[]{ResourceReference.RESOURCE_REFERENCE_TOPIC, ResourceReference.RESOURCE_REFERENCE_USER_TOPIC, ResourceReference.RESOURCE_REFERENCE_EXERCISE_TEXT, ResourceReference.RESOURCE_REFERENCE_QUESTION_TEXT, ResourceReference.RESOURCE_REFERENCE_ANSWER_TEMPLATE,
                        ResourceReference.RESOURCE_REFERENCE_ANSWER_USER, ResourceReference.RESOURCE_REFERENCE_ANSWER_CORRECT, ResourceReference.RESOURCE_REFERENCE_ISSUE};
            } else {
                resourceTypeForDocument.resourceReferences = new ResourceReference[]{ResourceReference.RESOURCE_REFERENCE_TOPIC, ResourceReference.RESOURCE_REFERENCE_USER_TOPIC, ResourceReference.RESOURCE_REFERENCE_EXERCISE_TEXT, ResourceReference.RESOURCE_REFERENCE_QUESTION_TEXT, ResourceReference.RESOURCE_REFERENCE_ANSWER_TEMPLATE,
                        ResourceReference.RESOURCE_REFERENCE_ANSWER_USER, ResourceReference.RESOURCE_REFERENCE_ISSUE};
            }
            resourceTypeForDocument.imageOff = ApplicationConfig.instance().getUIImageForKey("icons/content/resource_document_off.png");
            resourceTypeForDocument.imageOn = ApplicationConfig.instance().getUIImageForKey("icons/content/resource_document_on.png");
            resourceTypeForDocument.tooltip = LocalizedString.getInstance().lookup("tooltip.resources.documents");
            resourceTypeForDocument.enabled = availableResourceGroups.contains(ResourceGroup.RESOURCE_GROUP_DOCUMENT);
            availableResourceTypes.put(ILPResource.MediaType.DOCUMENT, resourceTypeForDocument);
        }


    }

    /**
     * setCurrentIssue clears the cached groups, so resourceGroupsToShow() recomputes for this
     * issue. showAllIssues must be set before this call. Groups come from the course or the issue,
     * then are filtered by the groups to show. On any exception, availableResourceGroups becomes
     * an empty list.
     */
    public void initAvailableResourceGroups(ILPIssueDef currentIssue) {
        setCurrentIssue(currentIssue);
        try {
            if (showAllIssues) {
                availableResourceGroups = ILPCourseManager.instance().fetchResourceGroupsOfIssue_orCourse(null, currentIssue.getCourse());
            } else {
                availableResourceGroups = ILPCourseManager.instance().fetchResourceGroupsOfIssue_orCourse(currentIssue, null);
            }
            // Calling resourceGroupsToShow() here fills the cache for the new issue, so
            // configureResourceGroups later reuses the same array.
            availableResourceGroups = ILPCourseManager.instance().filterResourceGroups(availableResourceGroups, resourceGroupsToShow());
        } catch (Exception ex) {
            availableResourceGroups = new LinkedList<ResourceGroup>();
            logger.error("Could not init availableResourceGroups", ex);
        }
    }

    public boolean isShowInTopicToc() {
        return showInTopicToc;
    }

    public void setShowInTopicToc(boolean showInTopicToc) {
        this.showInTopicToc = showInTopicToc;
    }

    public void setCurrentIssue(ILPIssueDef currentIssue) {
        this.currentIssue = currentIssue;
        this.setResourceGroupsToShow(null);
    }

    /**
     * True for any configured type, including disabled ones; use isResourceTypeEnabled to know
     * whether it can be selected.
     */
    public boolean isResourceTypeShow(ILPResource.MediaType resourceType) {
        return availableResourceTypes.containsKey(resourceType);
    }

    /**
     * Types without an entry count as disabled rather than raising an error.
     */
    public boolean isResourceTypeEnabled(ILPResource.MediaType resourceType) {
        if (availableResourceTypes.containsKey(resourceType)) {
            return availableResourceTypes.get(resourceType).enabled;
        } else {
            return false;
        }

    }

    /**
     * Returns null for types that configureResourceGroups did not add.
     */
    public ResourceGroupReference getResourceGroupReferenceForType(ILPResource.MediaType type) {
        return availableResourceTypes.get(type);
    }

    public boolean isShowAllIssues() {
        return showAllIssues;
    }

    public void setShowAllIssues(boolean showAllIssues) {
        this.showAllIssues = showAllIssues;
    }

    public ILPResource.MediaType getSelectedMediaType() {
        return selectedMediaType;
    }

    public void setSelectedMediaType(ILPResource.MediaType selectedMediaType) {
        this.selectedMediaType = selectedMediaType;
    }

    /**
     * Falls back when the selected type has no entry. Example: selected IMAGE_TOPIC but images are
     * hidden, and only VIDEO and AUDIO exist; one of them is returned, which one depends on
     * HashMap iteration order, not on insertion order. Returns null when the map is empty.
     */
    public ResourceGroupReference getSelectedResourceGroupReference() {
        ResourceGroupReference resourceGroupReference = availableResourceTypes.get(selectedMediaType);
        if (resourceGroupReference == null && availableResourceTypes.size() > 0) {
            resourceGroupReference = availableResourceTypes.values().iterator().next();
        }
        return resourceGroupReference;
    }

    public List<ResourceGroup> getAvailableResourceGroups() {
        return availableResourceGroups;
    }

    public ResourceGroup[] getResourceGroupsToShow() {
        return resourceGroupsToShow;
    }

    public void setResourceGroupsToShow(ResourceGroup[] resourceGroupsToShow) {
        this.resourceGroupsToShow = resourceGroupsToShow;
    }

    /**
     * Non-static inner class whose private fields are assigned directly by configureResourceGroups
     * in the outer class; outside code can only read them through the getters below.
     */
    public class ResourceGroupReference {
        private ResourceGroup[] resourceGroups;
        private ResourceReference[] resourceReferences;
        private boolean enabled;
        private UIImage imageOff;
        private UIImage imageOn;
        private String tooltip;

        /**
         * True for the topic and exercise image entries, since they are the only entries built
         * with the image group.
         */
        public boolean isShowImages() {
            return ArrayUtils.contains(resourceGroups, ResourceGroup.RESOURCE_GROUP_IMAGE);
        }

        public ResourceGroup[] getResourceGroups() {
            return resourceGroups;
        }

        public ResourceReference[] getResourceReferences() {
            return resourceReferences;
        }
    }
}
