/*
 * Base controller for a table-of-contents view with shared actions. It asks for a page number, tag
 * or node id and navigates to the matching topic or exercise, copies application URLs to the
 * clipboard and sends print events. Input dialogs are asynchronous, so each ask method returns
 * before navigation and its callback acts only on a non-null entry. Lookups search the current
 * issue or course first and then widen. Because a hit may lie in another issue, the mediator
 * switches issue before loading it. The class also holds the current issue and the show-all-issues
 * flag that subclasses read.
 */
package ch.miretec.ilp.vc;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.ViewHelper;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.co.ILPViewRegistry;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ILPMasterViewController {

    private static ILogger logger = ILPLogManager.getLogger(ILPMasterViewController.class);

    protected ILPIssueDef currentIssue;
    /**
     * Initial value comes from the application config key, default false. Afterwards it changes
     * only through the toggle and the setter.
     */
    protected boolean showAllIssues = ApplicationConfig.instance().getBoolean("ILPView.toc.allIssues.selected", false);

    /**
     * The parameter shadows the currentIssue field; the callback uses the issue passed in at call
     * time, not the field.
     */
    public void askGotoPageNumber(final ILPIssueDef currentIssue) {
        try {
            ILPBaseRegistry.instance().getViewHelper().askTextCodeAsync("label.toolitem.goto.pageNumber", "", "label.tooltip.page", new ViewHelper.InputResultCallback() {

                @Override
                public void handleResult(String pageNumber) {
                    // A null entry skips navigation. The text is passed to the mediator as typed,
                    // without parsing.
                    if (pageNumber != null) {
                        ILPViewRegistry.instance().getViewMediator().navigateToTopicOnPageNumber(currentIssue, pageNumber);
                    }
                }
            });
        } catch (Exception e) {
            // Only errors while creating the dialog are caught here. The callback runs later,
            // outside this try.
            logger.error("Could not create askTextCodeAsync Dialog for askGotoPageNumber", e);
        }
    }

    public void askGotoTag(final ILPIssueDef currentIssue) {

        try {
            ILPBaseRegistry.instance().getViewHelper().askTextCodeAsync("label.toolitem.goto.tag", "", "label.toolitem.tag", new ViewHelper.InputResultCallback() {

                @Override
                public void handleResult(String tag) {
                    if (tag != null) {
                        processGotoTagEntry(tag, currentIssue);
                    }

                }
            });
        } catch (Exception e) {
            logger.error("Could not create askTextCodeAsync Dialog for askGotoTag", e);
        }
    }

    private void processGotoTagEntry(String tag, ILPIssueDef currentIssue) {
        try {
            // A blank or whitespace-only tag does nothing and shows no notice.
            if (StringUtils.isNotBlank(tag)) {
                ILPTopic topic = null;
                // first try to find the topic in the same issue
                topic = ILPCourseManager.instance().fetchTopicMatchingAnyTag_issue(tag, currentIssue);
                if (topic == null) {
                    // Falls back to the whole course when the issue itself has no topic with that
                    // tag.
                    topic = ILPCourseManager.instance().fetchTopicMatchingAnyTag_course(tag, currentIssue.getCourse());
                }
                if (topic != null) {
                    // Switches to the topic's issue first, because after the course-wide fallback
                    // it may differ from currentIssue.
                    ILPViewRegistry.instance().getViewMediator().changeIssue_fromIssue(topic.getIssue(), currentIssue);
                    // The anchor is the tag with a prefix; for example, tag "intro" gives
                    // "topicTag-intro".
                    String tagURI = "topicTag-" + tag;
                    ILPViewRegistry.instance().getViewMediator().navigateAndLoadTopic(topic, tagURI, 0, null, null);
                } else {
                    ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.no.topic.found");
                }
            }
        } catch (Exception e) {
            logger.error("Could not ask and navigate to tag", e);
        }
    }

    public void askGotoNode(final ILPIssueDef currentIssue) {
        try {
            ILPBaseRegistry.instance().getViewHelper().askTextCodeAsync("label.toolitem.goto.node", "", "label.toolitem.node", new ViewHelper.InputResultCallback() {

                @Override
                public void handleResult(String nodeEntry) {
                    if (nodeEntry != null) {
                        processGotoNodeEntry(nodeEntry, currentIssue);
                    }
                }
            });
        } catch (Exception e) {
            logger.error("Could not create askTextCodeAsync Dialog for askGotoNode", e);
        }
    }

    private void processGotoNodeEntry(String nodeEntry, ILPIssueDef currentIssue) {
        try {
            // The typed entry is combined with the course's mandant id and the issue's author id
            // into a full node id before any lookup.
            final String nodeId = ILPBookHelper.formatNodeId(currentIssue.getCourse().getMandantId(), currentIssue.detectAuthorId(), nodeEntry);
            ILPTopic topic = null;
            // first try to find topic/exercise in the same course
            topic = ILPCourseManager.instance().fetchTopicWithNodeId(nodeId, currentIssue.getCourse());
            if (topic == null) {
                topic = ILPCourseManager.instance().fetchAnyTopicWithNodeId(nodeId);
            }
            if (topic != null) {
                ILPViewRegistry.instance().getViewMediator().changeIssue_fromIssue(topic.getIssue(), currentIssue);
                ILPViewRegistry.instance().getViewMediator().navigateAndLoadTopic(topic, null, 0, null, null);
                return;
            }
            ILPExercise exercise = ILPCourseManager.instance().fetchExerciseWithNodeId(nodeId, currentIssue.getCourse());
            if (exercise == null) {
                exercise = ILPCourseManager.instance().fetchAnyExerciseWithNodeId(nodeId);
            }
            if (exercise != null) {
                ILPViewRegistry.instance().getViewMediator().changeIssue_fromIssue(exercise.getIssue(), currentIssue);
                ILPViewRegistry.instance().getViewMediator().navigateAndLoadExercise(exercise, null);
                return;
            }
            // Reached only when all four lookups return null.
            ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.no.node.found");
        } catch (Exception e) {
            logger.error("Could not ask and navigate to topic/exercise with nodeId", e);
        }
    }

    /**
     * A null topic is ignored silently; otherwise the URL is copied and a notice shown. The three
     * overloads below follow the same steps for the formatted URL or for an exercise.
     */
    public void copyApplicationUrl(ILPTopic topic) {
        if (topic == null) {
            return;
        }
        // create link from the given topic
        String url = ILPBookSettingsHelper.instance().applicationUrlForTopic(topic);
        ILPBaseRegistry.instance().getResourceHelper().copyToClipboard(url);
        ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.application.url.copied");
    }

    public void copyApplicationUrlFormatted(ILPTopic topic) {
        if (topic == null) {
            return;
        }
        String url = ILPBookSettingsHelper.instance().applicationUrlFormattedForTopic(topic);
        ILPBaseRegistry.instance().getResourceHelper().copyToClipboard(url);
        ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.application.url.copied");
    }

    public void copyApplicationUrl(ILPExercise exercise) {
        if (exercise == null) {
            return;
        }
        String url = ILPBookSettingsHelper.instance().applicationUrlForExercise(exercise);
        ILPBaseRegistry.instance().getResourceHelper().copyToClipboard(url);
        ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.application.url.copied");
    }

    public void copyApplicationUrlFormatted(ILPExercise exercise) {
        if (exercise == null) {
            return;
        }
        String url = ILPBookSettingsHelper.instance().applicationUrlFormattedForExercise(exercise);
        ILPBaseRegistry.instance().getResourceHelper().copyToClipboard(url);
        ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.application.url.copied");
    }

    /**
     * Requires a non-null topic, since its issue is read first. Printing itself is left to whoever
     * handles the event.
     */
    public void printPage(ILPTopic topic) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("issue", topic.getIssue());
        params.put("topic", topic);
        ILPViewRegistry.instance().getViewMediator().sendEvent("printCurrentTopic", params);
    }

    public void printPage(ILPExercise exercise) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("issue", exercise.getIssue());
        params.put("exercise", exercise);
        ILPViewRegistry.instance().getViewMediator().sendEvent("printCurrentExercise", params);
    }

    public void toggleShowAllIssues() {
        showAllIssues = !showAllIssues;
    }

    public boolean isShowAllIssues() {
        return showAllIssues;
    }

    public void setShowAllIssues(boolean showAllIssues) {
        this.showAllIssues = showAllIssues;
    }

    public ILPIssueDef getCurrentIssue() {
        return currentIssue;
    }

    public void setCurrentIssue(ILPIssueDef currentIssue) {
        this.currentIssue = currentIssue;
    }

}
