/*
 * Shows the topics of the current issue as a selectable list, with a toolbar that shows a progress
 * percentage and has buttons for actions, adding a user topic, issue info, the dashboard and the
 * content filter. The shared tocItems list is replaced by refreshData or by a search aggregator,
 * and each time the adapter is handed the new list. Tapping a row resolves it to a topic, records
 * it as selected through ILPCourseManager, optionally marks it processed and posts "topicChanged"
 * on the event broker. Handlers subscribed in hookToEvents react to events for adding, editing and
 * deleting user topics, search and filter changes, and drive the same methods as the toolbar.
 */
package ch.miretec.ilp.android.masterview.fragments.toc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import ch.miretec.ilp.android.base.dlg.AddUserTopicDialog;
import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventHandler;
import ch.miretec.ilp.android.masterview.R;
import ch.miretec.ilp.android.masterview.fragments.toc.adapter.ILPItemTocAdapter;
import ch.miretec.ilp.android.masterview.fragments.toc.dlg.TopicActionDialog;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.ExtendedHashMap;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.search.ILPSearchItem;
import ch.miretec.ilp.book.search.ILPSearchItemAggregator;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.ILPAddUserTopicViewController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class TopicTocFragment extends AbstractTopicTocFragment implements PopupMenu.OnMenuItemClickListener {

    /**
     * Adapter bound to topicListView, fed whatever tocItems currently holds.
     */
    private ILPItemTocAdapter tocItemAdapter;
    /**
     * Percentage label from the inflated toolbar; it stays null until createToolbar runs, and
     * updateProgressLabel checks for that.
     */
    private TextView progressLabel;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created before delegating to the base class, so any view setup run there already finds a
        // non-null adapter to bind.
        tocItemAdapter = new ILPItemTocAdapter(getActivity(), tocItems, null);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void createToolbar(View viewFragment) {
        // Inflates the toolbar layout straight into rightOptionContainer (attach flag true), and
        // the returned view is searched for the individual buttons below.
        View customView = getActivity().getLayoutInflater().inflate(R.layout.master_options_ebook, rightOptionContainer, true);

        progressLabel = (TextView) customView.findViewById(R.id.ebook_progress);
        // Progress display is turned on before the label is first filled, so updateProgressLabel
        // shows a percentage rather than clearing the text.
        setShowProgress(true);

        contentMenuLabel.setText(String.format(Locale.ENGLISH, "%s %s", LocalizedString.getInstance().lookup("label.dropdown.sign"), LocalizedString.getInstance().lookup("label.course.toc.title")));
        contentMenuLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIssuePopupMenu(v);
            }
        });

        updateProgressLabel();

        ImageView actionButton = (ImageView) customView.findViewById(R.id.show_ebook_actions);
        Bitmap actionBitmap = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/common/action.png").getObject();
        actionButton.setImageBitmap(actionBitmap);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActionPopupMenu(v);
            }
        });

        ImageView addTopicButton = (ImageView)customView.findViewById(R.id.ebook_add_topic);
        Bitmap addTopicBitmap = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/content/new_page.png").getObject();
        addTopicButton.setImageBitmap(addTopicBitmap);
        addTopicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addUserTopic();
            }
        });

        // The info button already exists in the fragment layout; it is only made visible when the
        // issue sets the property "toolbarShowInfoButton" to true, defaulting to false, and is
        // skipped when no issue is loaded.
        if(currentIssue != null && currentIssue.propertyBooleanWithName_defaultValue("toolbarShowInfoButton", false)) {
            ImageButton infoButton = (ImageButton) viewFragment.findViewById(R.id.issueInfoButton);
            infoButton.setVisibility(View.VISIBLE);
            Bitmap infoBitmap = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/content/info.png").getObject();
            infoButton.setImageBitmap(infoBitmap);
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigateToIssueInfo();
                }
            });
        }

        dashboardButton = (ImageView) customView.findViewById(R.id.show_ebook_dashboard);
        // The dashboard button is assigned before the base helper is called with the kind "topic",
        // which configures that field.
        initializeDashboardButton("topic");

        initializeContentFilterButton(customView);
    }

    private void initializeContentFilterButton(View customView) {
        // When the topic filter setting is disabled, contentFilterButton is not assigned here and
        // no click listener is attached.
        if(ILPSettingsHelper.instance().isShowTopicFilterSettingsEnabled()) {
            Bitmap filterSettingsBitmap = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/content/filter_settings_on.png").getObject();

            contentFilterButton = (ImageView) customView.findViewById(R.id.show_ebook_content_filter);
            contentFilterButton.setImageBitmap(filterSettingsBitmap);
            contentFilterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleAndConfigureSettingsFilterToolItem();
                }
            });
        }
    }

    /**
     * Posts "showIssueInfo" with the current issue; with no broker only a warning is logged and
     * nothing is shown.
     */
    protected void navigateToIssueInfo() {
        Map<String, Object> properties = new HashMap<>();
        properties.put("issue", currentIssue);
        if (eventBroker != null) {
            eventBroker.post("showIssueInfo", properties);
        } else {
            logger.warn("Event broker null. Could not post event issueInfo. Maybe a dangling object.");
        }
    }

    @Override
    protected void createContentViewer(View viewFragment) {
        topicListView = (ListView) viewFragment.findViewById(R.id.masterViewList);
        // Single choice mode lets setItemChecked mark exactly one highlighted row.
        topicListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        topicListView.setAdapter(tocItemAdapter);
        topicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int currentTopicPos, long id) {
                // Rows can be topics or search items, since tocItems is swapped for a search
                // result list when a topic filter is applied.
                Object selectedObject = parent.getItemAtPosition(currentTopicPos);
                if (selectedObject instanceof ILPTopic) {
                    ILPTopic currentTopic = (ILPTopic) selectedObject;
                    if (currentTopic != null) {

                        // When the issue's TOC is disabled, the tap changes nothing apart from a
                        // log line.
                        if (!ILPViewRegistry.instance().isTocDisabled(currentTopic.getIssue())) {
                            // Stamps the topic with the current time as its last update before it
                            // is selected.
                            currentTopic.setLastUpdate(new Date());
                            view.setSelected(true);
                            topicListView.setItemChecked(currentTopicPos, true);

                            // The anonymous class's parameter shadows the fragment field, so the
                            // outer instance must be named to store the position.
                            TopicTocFragment.this.currentTopicPos = currentTopicPos;
                            modelSelected(currentTopic);

                            // In simple UI mode both side menus are closed after selection and the
                            // row is re-selected through selectRecentRow.
                            if(ILPSettingsHelper.instance().isSimpleUI()) {
                                eventBroker.post("closeRightMenu");
                                eventBroker.post("closeLeftMenu");

                                selectRecentRow();
                            }
                        } else {
                            logger.info("_____TOC IS DISABLED____");
                        }
                    }
                } else if (selectedObject instanceof ILPSearchItem) {
                    // Search items skip the TOC-disabled check; modelSelected resolves them to
                    // their topic.
                    modelSelected(selectedObject);
                }
            }
        });
        topicListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                // Long-pressing a user topic opens its edit dialog; any other row is ignored.
                // Returning true consumes the gesture, so no normal click fires after a long
                // press, even on rows that are not edited.
                final ILPTopic topic = item instanceof ILPTopic ? (ILPTopic) item : null;
                if (topic != null && topic.isUserTopic()) {
                    editUserTopic(topic);
                }

                return true;
            }
        });

        // Fills the list once the listeners are in place.
        refreshData();
    }

    @Override
    protected void hookToEvents() {
        super.hookToEvents();

        // One handler serves all six subscribed event topics and tells them apart with getTopic().
        EventHandler eventHandler = new EventHandler() {
            @Override
            public void handleEvent(Event event) {
                ILPIssueDef issue = (ILPIssueDef)event.getProperty("issue");
                // Events carrying an issue are ignored when that issue's course has both a
                // different id and a different reference from this fragment's course; events
                // without an issue go on.
                if (issue != null && !issue.getCourse().getCourseId().equals(courseId) && !issue.getCourse().getReference().equals(courseReference)) {
                    return;
                }
                // A user topic is only added when the issue's course matches on both id and
                // reference and this fragment is not a bookmark TOC.
                if("addUserTopic".equals(event.getTopic()) && issue != null && issue.getCourse().getCourseId().equals(courseId) && issue.getCourse().getReference().equals(courseReference) && !isBookmarkToc()) {
                    String title = (String) event.getProperty("title");
                    ILPTopic parentTopic = (ILPTopic) event.getProperty("parentTopic");
                    ExtendedHashMap<String, String> parameterMap = (ExtendedHashMap<String, String>)event.getProperty("parameterMap");

                    addUserTopic(parentTopic, title, parameterMap);
                }
                else if("editUserTopic".equals(event.getTopic())){
                    ILPTopic topic = (ILPTopic) event.getProperty("topic");
                    if(topic == null){
                        logger.error("Could not edit userTopic, userTopic is null");
                        return;
                    }
                    editUserTopic(topic);

                }
                else if("deleteUserTopic".equals(event.getTopic())){
                    // Deletion always acts on currentTopic, not on a topic carried by the event.
                    deleteUserTopic();
                }
                else if("topicFilterChanged".equals(event.getTopic())) {
                    if(!isBookmarkToc()) {
                        // Only a filter change that carries an aggregator replaces the list;
                        // bookmark TOCs ignore filter changes entirely.
                        if(event.getProperty("searchItemAggregator") != null) {
                            ILPSearchItemAggregator searchItemAggregator = (ILPSearchItemAggregator)event.getProperty("searchItemAggregator");
                            configureTocForSearchItemAggregator(issue, searchItemAggregator);
                        }
                    }
                }
                else if("search".equals(event.getTopic())) {
                    // With topic filter settings disabled, search events are ignored; otherwise
                    // the filter is shown with the search text, which
                    // reloadSettingsFilterByFilterState passes to openSettingsFilter.
                    if(ILPSettingsHelper.instance().isShowTopicFilterSettingsEnabled()) {
                        String searchText = (String) event.getProperty("searchText");
                        Boolean ebook = (Boolean) event.getProperty("ebook");
                        if (ebook == null) {
                            ebook = false;
                        }

                        setContentFilterStateAndReloadSettingsFilter(ContentFilterState.CONTENT_FILTER_STATE_DISPLAYED, searchText);
                    }
                }
                // A separate if rather than another else-if; since each event has one topic, the
                // result is the same. After a reset the previously open topic is refreshed in the
                // list again.
                if("topicFilterReset".equals(event.getTopic())) {
                    setContentFilterStateAndReloadSettingsFilter(ContentFilterState.CONTENT_FILTER_STATE_OFF);
                    if(currentTopic!= null) {
                        selectTopicInTOC(currentTopic);
                    }
                }
            }
        };

        // Without a broker nothing is subscribed, but the handler is still kept in eventHandlers.
        if (eventBroker != null) {
            eventBroker.subscribe("addUserTopic", eventHandler);
            eventBroker.subscribe("editUserTopic", eventHandler);
            eventBroker.subscribe("deleteUserTopic", eventHandler);
            eventBroker.subscribe("search", eventHandler);
            eventBroker.subscribe("topicFilterChanged", eventHandler);
            eventBroker.subscribe("topicFilterReset", eventHandler);
        } else {
            logger.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
        }
        eventHandlers.add(eventHandler);
    }

    private void configureTocForSearchItemAggregator(ILPIssueDef issue, ILPSearchItemAggregator searchItemAggregator) {
        if(searchItemAggregator != null) {
            // Replaces the list with the aggregator's topics for the given issue and hands the new
            // list to the adapter.
            tocItems = searchItemAggregator.getTopicList(issue);
            tocItemAdapter.notifyDataSetChanged(tocItems);
        }
    }

    public void resetView() {
        // Hides the filter button and reloads the plain topic list.
        toggleShowContentFilterButton(false);
        refreshData();
    }

    @Override
    public void refreshData() {
        super.refreshData();
        // A new list is built on every call, so the adapter must be given the new reference;
        // notifying it without the list would leave it showing the old one.
        tocItems = new ArrayList<>();
        tocItems.addAll(fetchTopics());

        // Before createContentViewer has run there is no list view, and the data is only stored.
        // Otherwise the adapter update is posted to the UI thread, so refreshData may be called
        // from other threads.
        if (topicListView != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    TopicTocFragment.this.tocItemAdapter.notifyDataSetChanged(tocItems);
                    TopicTocFragment.this.topicListView.invalidateViews();
                }
            });
        }
    }

    @Override
    protected void modelSelected(Object object) {
        // The argument is reduced to a topic: a topic is used as is, a search item gives its topic
        // and is kept for the event, and any other value ends the method.
        ILPTopic currentTopic;
        ILPSearchItem searchItem = null;
        if (object instanceof ILPTopic) {
            currentTopic = (ILPTopic) object;
            object = currentTopic;
        } else if (object instanceof ILPSearchItem) {
            ILPSearchItem selectedSearchItem = (ILPSearchItem) object;
            searchItem = selectedSearchItem;
            currentTopic = selectedSearchItem.getTopic();
            object = currentTopic;
        } else {
            currentTopic = null;
            object = null;
        }

        // This also stops when a search item has no topic, so the steps below can rely on
        // currentTopic being non-null.
        if (object == null) {
            return;
        }
        try {
            // A persistence failure when marking the topic as selected is only logged; the topic
            // is still opened.
            ILPCourseManager.instance().markAsSelectedTopic(currentTopic);
        } catch (PersistenceException e) {
            logger.error("Could not mark selected topic: " + currentTopic.getTitle());
        }

        // A bookmark TOC can list topics from several issues, so choosing one from another issue
        // first switches the mediator and controller to that issue.
        if (isBookmarkToc() && !currentTopic.getIssue().equals(this.masterViewController.getCurrentIssue())) {
            ILPViewRegistry.instance().getViewMediator().changeIssue_fromIssue(currentTopic.getIssue(), currentIssue);
            this.masterViewController.setCurrentIssue(currentTopic.getIssue());
        }
        Map<String, Object> properties = new HashMap<>();
        properties.put("topic", object);
        // Tells receivers whether the previously open topic should be marked processed, following
        // the same setting used just below.
        properties.put("markPreviousAsProcessed", ILPSettingsHelper.instance().isMarkTopicOpenAsProcessed());
        properties.put("issue", currentTopic.getIssue());
        if(searchItem != null) {
            properties.put("searchItem", searchItem);
        }
        if (eventBroker != null) {
            eventBroker.post("topicChanged", properties);
        } else {
            logger.warn("Event broker null. Could not post event markPreviousAsProcessed. Maybe a dangling object.");
        }

        // Marking the topic processed also refreshes its row and the progress label.
        if(ILPSettingsHelper.instance().isMarkTopicOpenAsProcessed()) {
            updateCurrentTopicAsProcessed(currentTopic, true);
        }
        // Stored only after the event is posted, so handlers triggered by "topicChanged" still see
        // the previous currentTopic here.
        this.currentTopic = currentTopic;

        toggleShowContentFilterButton(false);

        /*
        select option in toolbar
         */
        if(getContentFilterState() == ContentFilterState.CONTENT_FILTER_STATE_DISPLAYED) {
            setContentFilterState(ContentFilterState.CONTENT_FILTER_STATE_ACTIVE);
        }
    }

    protected void updateCurrentTopicAsProcessed(ILPTopic currentTopic, boolean markAsProcessed) {
        try {
            // A failed update is logged, but the row and the progress label are still refreshed.
            ILPCourseManager.instance().markTopic_processed(currentTopic, markAsProcessed);
        } catch (PersistenceException e) {
            logger.warn("Could not set topic to processed: " + currentTopic, e);
        }

        refreshTopicInToc(currentTopic);
        updateProgressLabel();
    }

    @Override
    public void updateProgressLabel() {
        // Runs on the UI thread so that callers on other threads can update the label. Example: a
        // processed fraction of 0.375 becomes 37.5 and is formatted with no decimals as "38%".
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (progressLabel == null) {
                    return;
                }
                // When progress display is off, the label is cleared instead of showing 0%.
                if (isShowProgress()) {
                    try {
                        progressLabel.setText(String.format(Locale.ENGLISH,
                                "%.0f%%", 100 * ILPCourseManager.instance().percentProcessedTopicsOfIssue(currentIssue)));
                    } catch (PersistenceException e) {
                        logger.error("Could not fetch number of processed exercises in issue: " + currentIssue.getIssueId());
                    }
                } else {
                    progressLabel.setText("");
                }
            }
        });
    }

    protected void addUserTopic() {
        // A user topic is always added below the open topic; without one a warning is shown.
        if (currentTopic == null) {
            ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.userTopic.select.topic");
            return;
        }

        // Suggested title is the parent's title plus a separator, e.g. "Intro" gives "Intro - ".
        String title = currentTopic.getTitle() + " - ";
        addUserTopic(currentTopic, title, new ExtendedHashMap<String, String>());
    }

    protected void addUserTopic(ILPTopic parentTopic, String title, ExtendedHashMap<String, String> parameterMap) {
        ILPAddUserTopicViewController controller = new ILPAddUserTopicViewController(parentTopic);
        String queryParams;

        String templateFilename = null;
        // Each option is read separately and keeps its default when the map is null: no template,
        // no node id, not standalone, and do not open an existing page.
        if(parameterMap!= null) {
            templateFilename = parameterMap.get("templateFilename", null);
        }

        String nodeId = null;
        if(parameterMap!= null) {
            nodeId = parameterMap.get("nodeId", null);
        }

        boolean standalone = false;
        if(parameterMap!= null) {
            // Only the text "true" in any letter case turns on standalone, which selects the
            // standalone editable HTML type instead of the plain one.
            standalone = Boolean.parseBoolean(parameterMap.get("standalone", "false"));
        }

        boolean openIfExists = false;
        if(parameterMap!= null) {
            openIfExists = ConverterUtil.convertToBoolean_defaultValue(parameterMap.get("openIfExists"), false);
        }

        ILPTopic.TopicType topicType = ILPTopic.TopicType.TOPIC_TYPE_EDITABLE_HTML;

        if(standalone) {
            topicType = ILPTopic.TopicType.TOPIC_TYPE_EDITABLE_STANDALONE_HTML;
        }

        // Every map entry, not only the ones read above, is passed on as query parameters; a null
        // map gives an empty string.
        if(parameterMap!= null) {
            queryParams = parameterMap.buildQueryParams();
        } else {
            queryParams = "";
        }

        // With a template name the page is created at once and "reloadTopics" and "topicChanged"
        // are posted for it; if addPage returns null, nothing is posted.
        if(StringUtils.isNotEmpty(templateFilename)) {
            ILPTopic topic = controller.addPage(title, templateFilename, nodeId, queryParams, topicType, openIfExists);
            if(topic != null) {
                Map<String, Object> properties = new HashMap<>();
                properties.put("topic", topic);
                eventBroker.post("reloadTopics", properties);
                eventBroker.post("topicChanged", properties);
            }
        } else {
            // Without a template the user picks one in a dialog; this path reads parentTopic's
            // primary key, so it needs a non-null parent.
            controller.fillTemplateFilenames();

            AddUserTopicDialog settingsDlg = new AddUserTopicDialog();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putBoolean("isEditMode", false);
            args.putInt("topic", parentTopic.getPk());
            args.putString("queryParams", queryParams);
            settingsDlg.setArguments(args);
            settingsDlg.show(getActivity().getFragmentManager(), "OwnPageDialog");
        }

    }

    protected void editUserTopic(final ILPTopic topic) {

        // The controller is built around the open topic, while the topic being edited is passed to
        // its edit calls.
        ILPAddUserTopicViewController controller = new ILPAddUserTopicViewController(currentTopic);
        String title = topic.getTitle();
        String url = topic.getResource() != null ? topic.getResource().getDataString() : null;

        AddUserTopicDialog settingsDlg = new AddUserTopicDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("url", url);
        // Link topics are flagged so the dialog edits a URL; other topics pass the resource's data
        // string, or null when there is no resource.
        args.putBoolean("isUrl", topic.getTopicType() == ILPTopic.TopicType.TOPIC_TYPE_LINK);
        args.putBoolean("isEditMode", true);
        args.putInt("topic", topic.getPk());
        settingsDlg.setArguments(args);
        // show() only schedules the dialog, so the controller's edit call below runs right after
        // this method continues.
        settingsDlg.show(getActivity().getFragmentManager(), "EditOwnPageDialog");

        if (topic.getTopicType() == ILPTopic.TopicType.TOPIC_TYPE_LINK) {
            controller.editURLPage(title, url, topic);
        } else {
            controller.editPage(title, topic);
        }
    }

    protected void deleteUserTopic() {
        // Only an open user topic can be deleted, and only after the user confirms with its title.
        if (currentTopic == null || !currentTopic.isUserTopic()) {
            return;
        }

        if (!ILPBaseRegistry.instance().getViewHelper().askCode("message.deleteUserTopicWithTitle", currentTopic.getTitle())) {
            return;
        }

        // focus moves to the topic preceding the deleted one
        int previousTopicOrder = currentTopic.getOrder();
        // A main topic, with no sub-order, moves focus to the order before it, e.g. order 5
        // fetches the first topic with order 4. A sub-topic keeps its order, so focus goes to the
        // first topic sharing order 5.
        if (currentTopic.getSubOrder() == null) {
            previousTopicOrder--;
        }
        ILPTopic previousTopic;
        try {
            // The neighbour is fetched before deletion; if that fetch fails, the page is not
            // deleted and only a warning is logged.
            previousTopic = ILPCourseManager.instance().fetchFirstTopicWithOrder_issue(previousTopicOrder, currentTopic.getIssue());
            ILPAddUserTopicViewController controller = new ILPAddUserTopicViewController(currentTopic);
            controller.deletePage(currentTopic);
            super.reloadTocAndFocusOn(previousTopic);
        } catch (PersistenceException e) {
            logger.warn("Could not fetch topic: " + currentTopic.getIssue() + e.toString());
        }
    }

    protected Collection<ILPTopic> fetchTopics() {
        try {
            // With no issue, or when fetching throws, an empty list is returned, so refreshData
            // always gets a non-null collection.
            if (currentIssue != null) {
                return ILPCourseManager.instance().fetchAllVisibleTopicsOfIssue(currentIssue);
            }
        } catch (Exception e) {
            logger.info("Could not get topics from issue: " + currentIssue + e.toString());
        }
        return new ArrayList<>();
    }

    @Override
    protected void selectTopicInTOC(ILPTopic topic) {
        // Bringing a topic back into view counts as opening it when that setting is on.
        if(ILPSettingsHelper.instance().isMarkTopicOpenAsProcessed()) {
            updateCurrentTopicAsProcessed(topic, true);
        }
        refreshTopicInToc(topic);
    }

    /*
    display popup
     */
    @Override
    protected void showActionPopupMenu(View v) {

        TopicActionDialog settingsDlg = new TopicActionDialog();
        Bundle args = new Bundle();
        args.putSerializable("topic", currentTopic);
        // The button's screen position is passed as x and y so the action dialog can be placed
        // next to it.
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        args.putFloat("x", location[0]);
        args.putFloat("y", location[1]);
        settingsDlg.setArguments(args);
        settingsDlg.setMasterViewController(masterViewController);
        settingsDlg.show(getFragmentManager(), "actionDialog");
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returning false reports every menu item as not handled here.
        return false;
    }

    /*
    update methods
     */
    @Override
    protected void notifyDataSetChanged() {
        // Needs topicListView, so this may only be called after createContentViewer.
        tocItemAdapter.notifyDataSetChanged(tocItems);
        topicListView.invalidateViews();
    }

    @Override
    protected void toggleAllIssuesButton() {
        super.toggleAllIssuesButton();

        // Flips the controller's show-all-issues flag and then rebuilds the view for the current
        // issue with that flag.
        masterViewController.setShowAllIssues(!masterViewController.isShowAllIssues());
        this.configureViewForCurrentIssue();
    }

    @Override
    protected void updateMenuIssueChange(ILPIssueDef selectedIssue) {
    }

    @Override
    protected void reloadSettingsFilterByFilterState(String filter) {
        // Open filter: reopen it with the text. Active filter: reload the open topic. Off: rebuild
        // the plain list first, then reload the topic.
        if(getContentFilterState() == ContentFilterState.CONTENT_FILTER_STATE_DISPLAYED) {
            openSettingsFilter(filter);
        }
        else if(getContentFilterState() == ContentFilterState.CONTENT_FILTER_STATE_ACTIVE) {
            ILPViewRegistry.instance().getViewMediator().reloadTopic(currentTopic, true);
        }
        else if(getContentFilterState() == ContentFilterState.CONTENT_FILTER_STATE_OFF) {
            resetFilterAndExpandLevel();
            ILPViewRegistry.instance().getViewMediator().reloadTopic(currentTopic, true);
        }
    }

    private void resetFilterAndExpandLevel() {
        // Rebuilding the list from fetchTopics drops any list taken from a search aggregator.
        refreshData();
    }

    protected void openSettingsFilter(String filter) {
        // Uses the "showTopicFilter" key for this topic list.
        super.openSettingsFilter("showTopicFilter", filter);
    }

    @Override
    protected void reloadCurrentModel() {
        reloadCurrentTopic();
    }

    public void reloadCurrentTopic() {
        Map<String, Object> properties = new HashMap<>();
        properties.put("issue", currentIssue);
        // The broker is used without a null check here, unlike in navigateToIssueInfo and
        // hookToEvents.
        eventBroker.post("reloadCurrentTopic", properties);
    }

}
