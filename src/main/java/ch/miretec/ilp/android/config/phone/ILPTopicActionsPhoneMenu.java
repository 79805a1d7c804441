/*
 * Offers actions for the topic currently open in the e-book detail view as a phone sub-menu: page,
 * node and chapter navigation, plus adding, editing and deleting user topics. onCreateView first
 * caches the current view controller, then lets the base class build the view. initOptionsHolder
 * creates every holder once, and drawOptions picks which ones appear from issue properties and the
 * current topic. Add and edit share createUserTopic, which pushes an AddUserTopicActionMenu with a
 * Bundle describing the topic. Deletion asks for confirmation, looks up the topic to focus
 * afterwards, deletes the page and posts reload events through eventBroker.
 */
package ch.miretec.ilp.android.config.phone;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.vc.ILPAddUserTopicViewController;
import ch.miretec.ilp.vc.ILPEBookDetailViewController;
import ch.miretec.ilp.vc.ILPMasterViewController;

import java.util.HashMap;
import java.util.Map;

public class ILPTopicActionsPhoneMenu extends ILPAbstractPhoneMenu {
    /**
     * Shared by all instances; these warnings are the only trace of failed controller lookups and
     * topic fetches.
     */
    private static ILogger logger = ILPLogManager.getLogger(ILPTopicActionsPhoneMenu.class);

    private AndroidOptionMenuHolder addUserTopicOptionHolder;
    private AndroidOptionMenuHolder deleteUserTopicOptionHolder;
    private AndroidOptionMenuHolder editUserTopicOptionHolder;
    private AndroidOptionMenuHolder goToChapterOptionHolder;
    private AndroidOptionMenuHolder goToPageOptionHolder;
    private AndroidOptionMenuHolder goToNodeOptionHolder;
    /**
     * Cached by initializeViewController. It stays null when the current controller is not an
     * ILPEBookDetailViewController, and drawOptions and createUserTopic check for that.
     */
    private ILPEBookDetailViewController detailViewController;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before super.onCreateView, so detailViewController is already set when the base
        // class builds the view.
        initializeViewController();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void initializeViewController() {
        try {
            // A controller of another type makes this cast throw ClassCastException, which the
            // catch below turns into a warning.
            detailViewController = (ILPEBookDetailViewController) getCurrentViewController();
        } catch (Exception e) {
            logger.warn("Could not create topic action list, reason: " + e);
        }
    }

    @Override
    protected void initOptionsHolder() {
        // One master view controller is shared by the page and node actions; it is final so the
        // anonymous listeners can capture it.
        final ILPMasterViewController masterViewController = new ILPMasterViewController();

        addUserTopicOptionHolder = new AndroidOptionMenuHolder("label.tooltip.add.page",
                                                               "icons/content/new_page.png",
                                                               false,
                                                               new AndroidOptionMenuHolder.OnActionOptionsHolderAction() {
                                                                   @Override
                                                                   public void onClick() {
                                                                       createUserTopic();
                                                                   }
                                                               });
        deleteUserTopicOptionHolder = new AndroidOptionMenuHolder("label.tooltip.delete.page",
                                                                  "icons/phone/deleteOwnTopic_phone.png",
                                                                  false,
                                                                  new AndroidOptionMenuHolder.OnActionOptionsHolderAction() {
                                                                      @Override
                                                                      public void onClick() {
                                                                          // The list is redrawn after deleting because the
                                                                          // delete and edit entries depend on whether the
                                                                          // current topic is a user topic.
                                                                          deleteUserTopic();
                                                                          drawOptions();
                                                                      }
                                                                  });
        editUserTopicOptionHolder = new AndroidOptionMenuHolder("label.tooltip.edit.page",
                                                                "icons/phone/editOwnTopic_phone.png",
                                                                false,
                                                                new AndroidOptionMenuHolder.OnActionOptionsHolderAction() {
                                                                    @Override
                                                                    public void onClick() {
                                                                        // Edit reuses createUserTopic, which chooses edit or
                                                                        // create mode from the current topic, not from which
                                                                        // entry was tapped.
                                                                        createUserTopic();
                                                                    }
                                                                });
        goToChapterOptionHolder = new AndroidOptionMenuHolder("label.phone.ebook.menu.gotochapter",
                                                              "icons/phone/goToPage_phone.png",
                                                              false,
                                                              new AndroidOptionMenuHolder.OnActionOptionsHolderAction() {
                                                                  @Override
                                                                  public void onClick() {
                                                                      // A fresh ILPIssuePhoneMenu is created and pushed on
                                                                      // each tap.
                                                                      ILPIssuePhoneMenu nextMenu = new ILPIssuePhoneMenu();
                                                                      addSubMenu(nextMenu);
                                                                  }
                                                              });
        goToPageOptionHolder = new AndroidOptionMenuHolder("label.toolitem.goto.pageNumber",
                                                           "icons/phone/goToPage_phone.png",
                                                           false,
                                                           new AndroidOptionMenuHolder.OnActionOptionsHolderAction() {
                                                               @Override
                                                               public void onClick() {
                                                                   // currentIssue is read when the entry is tapped, not
                                                                   // when the holder is built, so the action follows
                                                                   // the issue current at that moment.
                                                                   masterViewController.askGotoPageNumber(currentIssue);
                                                               }
                                                           });
        goToNodeOptionHolder = new AndroidOptionMenuHolder("label.toolitem.goto.node",
                                                           "icons/phone/goToPage_phone.png",
                                                           false,
                                                           new AndroidOptionMenuHolder.OnActionOptionsHolderAction() {
                                                               @Override
                                                               public void onClick() {
                                                                   masterViewController.askGotoNode(currentIssue);
                                                               }
                                                           });
    }

    /**
     * Opens AddUserTopicActionMenu with the issue and course ids. Does nothing when
     * detailViewController or its current topic is null. A user topic opens in edit mode with action
     * "EditOwnPageDialog"; any other topic gives "create".
     */
    private void createUserTopic() {
        ILPTopic currentTopic = detailViewController == null ? null : detailViewController.currentTopic();
        if (currentTopic == null) {
            return;
        }
        boolean isEditMode = currentTopic.isUserTopic();
        AddUserTopicActionMenu addUserTopicDialog = new AddUserTopicActionMenu();
        Bundle args = new Bundle();
        // The three ids come from currentIssue and its course, so both must be non-null here.
        args.putString("issueId", currentIssue.getIssueId());
        args.putString("courseId", currentIssue.getCourse().getCourseId());
        args.putString("courseRef", currentIssue.getCourse().getReference());
        String action;
        if(isEditMode) {
            // The title is passed with " - " appended; a topic titled Intro becomes "Intro - ".
            args.putString("title", currentTopic.getTitle() + " - ");
            args.putBoolean("isUrl", currentTopic.getTopicType() == ILPTopic.TopicType.TOPIC_TYPE_LINK);
            // The url key is set only when the topic has a resource, so the receiving menu may
            // find no url even when isUrl is true.
            if(currentTopic.getResource()!=null){
                args.putString("url", currentTopic.getResource().getDataString());
            }
            action = "EditOwnPageDialog";
        } else
        {
            action = "create";
        }
        args.putString("action", action);
        args.putBoolean("isEditMode", isEditMode);
        addUserTopicDialog.setArguments(args);
        // The menu is pushed through addSubMenu, with its arguments attached beforehand.
        addSubMenu(addUserTopicDialog);
    }

    @Override
    protected void drawOptions() {
        // Clearing first makes repeated calls, such as the one after a delete, rebuild the list
        // from scratch.
        optionsList.clear();
        // The page entry follows the issue property tocShowNotes, which defaults to true; the node
        // entry below follows toolbarGotoNodeId, which defaults to false.
        if (currentIssue.propertyBooleanWithName_defaultValue("tocShowNotes", true)) {
            optionsList.add(goToPageOptionHolder);
        }
        if (currentIssue.propertyBooleanWithName_defaultValue("toolbarGotoNodeId", false)) {
            {
                optionsList.add(goToNodeOptionHolder);
            }
        }

        // The chapter and add entries are always listed. With both properties at their defaults
        // and a non-user topic open, the list is page, chapter, add: three entries. A user topic
        // adds delete and edit, for five.
        optionsList.add(goToChapterOptionHolder);
        optionsList.add(addUserTopicOptionHolder);
        // A missing controller or current topic leaves out the delete and edit entries instead of
        // failing.
        if (detailViewController != null && detailViewController.currentTopic() != null && detailViewController.currentTopic().isUserTopic()) {
            optionsList.add(deleteUserTopicOptionHolder);
            optionsList.add(editUserTopicOptionHolder);
        }

        optionsAdapter.notifyDataSetChanged();
    }

    @Override
    protected void initLeftMenuButton() {
        Bitmap bitmap = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/phone/navPrev_phone.png").getObject();
        leftMenuButton.setImageBitmap(bitmap);
        leftMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeSubMenu(ILPTopicActionsPhoneMenu.this);
            }
        });
    }

    @Override
    protected void initRightMenuButton() {
        // INVISIBLE hides the button but keeps its space in the header layout.
        rightMenuButton.setVisibility(View.INVISIBLE);
    }

    @Override
    protected String getTitle() {
        // An empty title leaves the header text blank.
        return "";
    }

    private void deleteUserTopic() {
        // The controller is fetched again here instead of using the cached field, and this cast
        // assumes an e-book detail controller.
        ILPEBookDetailViewController detailViewController = (ILPEBookDetailViewController) getCurrentViewController();
        ILPTopic topic = detailViewController.currentTopic();

        if (topic != null && topic.isUserTopic()) {
            // When askCode returns false, the method returns before anything is deleted.
            if (!ILPBaseRegistry.instance().getViewHelper().askCode("message.deleteUserTopicWithTitle", topic.getTitle())) {
                return;
            }
            // The topic to focus afterwards is found by order. With order 5 and no suborder the
            // lookup uses 4; a topic with a suborder keeps 5.
            int order = topic.getOrder();
            if (topic.getSubOrder() == null) { // set to parent
                order--;
            }

            try {
                // The lookup runs before deletePage, so a PersistenceException from it skips the
                // deletion and only logs a warning.
                ILPTopic parentTopic = ILPCourseManager.instance().fetchFirstTopicWithOrder_issue(new Integer(order),
                                                                                                  topic.getIssue());
                // delete page
                ILPAddUserTopicViewController au = new ILPAddUserTopicViewController(topic);
                au.deletePage(topic);

                // reload toc and focus on new parent
                reloadTocAndFocusOn(parentTopic);
            } catch (PersistenceException e) {
                logger.warn("Could not fetch topic: " + topic.getIssue() + e.toString());
            }

        }
    }

    /**
     * Posts reloadTopics and then topicChanged with one shared map holding the focus topic, its
     * issue and force set to true. newParentTopic must be non-null because its issue is read.
     */
    protected void reloadTocAndFocusOn(ILPTopic newParentTopic) {
        Map<String, Object> userInfo = new HashMap<String, Object>();
        userInfo.put("topic", newParentTopic);
        userInfo.put("force", true);
        userInfo.put("issue", newParentTopic.getIssue());

        // Without an event broker, no event is posted and only a warning is logged.
        if(eventBroker!=null){
            eventBroker.post("reloadTopics", userInfo);
            eventBroker.post("topicChanged", userInfo);
        } else {
            logger.warn("Event broker null. Could not post event for reloadTocAndFocusOn. Maybe a dangling object.");
        }
    }

}
