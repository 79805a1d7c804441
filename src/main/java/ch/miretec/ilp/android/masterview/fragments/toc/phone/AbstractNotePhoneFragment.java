/*
 * Provides shared phone-layout behaviour for list fragments that show the notes of an issue. It
 * builds a ListView backed by an adapter the subclass supplies, reacts to issue events from the
 * event broker, and forwards a tapped note as a "noteSelected" event. onCreate must run before the
 * view methods, because it creates noteTocVC, which modelSelected and changeIssue use; subclasses
 * then set the note type on it and call configureAndReload. The inherited currentIssue is shared
 * by the event handler, the toolbar setup and changeIssue, and changeIssue keeps noteTocVC on the
 * same issue. Mail requests are sent through the platform mail helper, and failures are shown as a
 * warning.
 */
package ch.miretec.ilp.android.masterview.fragments.toc.phone;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventHandler;
import ch.miretec.ilp.android.base.helper.AndroidMailHelper;
import ch.miretec.ilp.android.masterview.R;
import ch.miretec.ilp.android.masterview.fragments.toc.AbstractMasterContentFragment;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.base.he.SendMailException;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.ILPNoteTocViewController;
import ch.miretec.ilp.vc.ILPNoteV2TocViewController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Superclass for phone layout to show the NoteV2 entries in the TOC-bar.
 */
public abstract class AbstractNotePhoneFragment extends AbstractMasterContentFragment implements ILPNoteV2TocViewController.ILPNoteTocViewControllerDelegate {

    private static ILogger logger = ILPLogManager.getLogger(CourseMarkerPhoneFragment.class);

	/**
	 * Set when the content viewer is created; subclasses' refreshData casts it to their concrete
	 * adapter type before pushing notes into it.
	 */
	protected BaseAdapter adapter;
	protected ListView listView;
	/**
	 * Created in onCreate with this fragment passed in; it holds the issue, the note type and the
	 * queried note list that subclasses read back through getNotes.
	 */
	protected ILPNoteTocViewController noteTocVC;

	/**
	 * Handed to the adapter by getAdapterForView; subclasses' refreshData passes fresh query
	 * results through the adapter's updateNotes rather than through this list.
	 */
	protected List<ILPNote> notes = new ArrayList<ILPNote>();


	public AbstractNotePhoneFragment() {
		super();
	}


	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Built here, before onCreateView, so subclasses can already set the note type on it while
		// their view is being created.
		noteTocVC = new ILPNoteTocViewController(this);
	}

	@Override
	protected void createToolbar(View masterView) {
		//No toolbar needed. Shown by parent activity.
	}

	/**
	 * Called by subclasses after masterView is inflated; currentIssue must be non-null, because
	 * its title and course are read without a check.
	 */
	protected void configurePhoneToolbar() {

		TextView textView = (TextView)masterView.findViewById(R.id.issue_title);
		ImageView imageView = (ImageView)masterView.findViewById(R.id.course_image);

		ILPCourseDef currentCourse = currentIssue.getCourse();
		textView.setText(currentIssue.getTitle());
		UIImage courseLogo = ILPSettingsHelper.instance().symbolImageForCourse_selected(currentCourse, true);
		// The UIImage carries a platform Bitmap in getObject, so it is cast before being set on
		// the view.
		imageView.setImageBitmap((Bitmap)courseLogo.getObject());
	}

	protected abstract BaseAdapter getAdapterForView();

	//Keep the recently selected row
	@Override
	protected void selectRecentRow() {
		return;
	}


	@Override
	protected void configureViewForCurrentIssue() {
	}


	@Override
	protected void createContentViewer(View masterView) {
		// The subclass supplies the adapter, so each list can use its own row layout for the same
		// note model.
		adapter = getAdapterForView();
		listView = (ListView) masterView.findViewById(R.id.masterViewList);
        Drawable divider = getActivity().getResources().getDrawable(android.R.drawable.divider_horizontal_bright);
        listView.setDivider(divider);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			//TODO Mark selected row on click
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// The cast expects the adapter's items to be ILPNote objects; false is passed for
				// openPostit, so a tap only selects the note.
				ILPNote model = (ILPNote) parent.getItemAtPosition(position);
				modelSelected(model,false);
			}
		});
		// Loads notes immediately so the list is filled without waiting for an event.
		refreshData();
	}

	@Override
	protected void hookToEvents() {
		super.hookToEvents();

		// A single handler serves all four topics, and every branch reads the "issue" property
		// first.
		EventHandler eventHandler = new EventHandler() {
			public void handleEvent(Event event) {
				final ILPIssueDef issue = (ILPIssueDef)event.getProperty("issue");

				// Events about an issue of another course are dropped before any topic is checked:
				// a different course id or a different course reference causes a return. For
				// example, with a current course id A and an event for course id B, nothing
				// happens. A null issue or a null currentIssue skips this filter.
				if (issue != null && currentIssue != null && (!currentIssue.getCourse().getCourseId().equals(issue.getCourse().getCourseId()) || !currentIssue.getCourse().getReference().equals(issue.getCourse().getReference()))) {
					return;
				}

				if ("issueChanged".equals(event.getTopic())) {
                	if (issue != null) {
						// Switching only when the issue really differs means that repeating the
						// current issue causes no reload.
						if (!issue.equals(currentIssue)) {
							// Changing the issue and reloading touch views, so both steps are
							// posted to the UI thread.
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									changeIssue(issue);
									configureAndReload();
								}
							});
						}
                    }
                }

				if ("reloadIssue".equals(event.getTopic())) {
					// Reloads only when the event names the issue already shown; the return ends
					// the handling of this event.
					if (issue != null && currentIssue.equals(issue)) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								configureAndReload();
							}
						});
						return;
					}
				}

				// Unlike issueChanged, loadIssue switches and reloads even when the issue equals
				// the current one.
				if ("loadIssue".equals(event.getTopic())) {
					if (issue != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								changeIssue(issue);
								configureAndReload();
							}
						});
						return;
					}
				}
				if ("noteUpdated".equals(event.getTopic())) {
					// Runs on the thread that delivered the event, unlike the other topics, which
					// post to the UI thread.
					configureAndReload();
				}
			}
		};

		if (eventBroker != null) {
			eventBroker.subscribe("issueChanged", eventHandler);
			eventBroker.subscribe("reloadIssue", eventHandler);
			eventBroker.subscribe("loadIssue", eventHandler);
			eventBroker.subscribe("noteUpdated", eventHandler);
		} else {
			logger.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
		}
		// The handler is kept in eventHandlers whether or not subscribing succeeded.
		eventHandlers.add(eventHandler);
	}


	@Override
	public void sendNotesByMailto(String mailString, String subject) {
		// Both mail callbacks pass the body to the same sendMail_subject call; a SendMailException
		// is shown to the user as a warning instead of being thrown on.
		AndroidMailHelper mailHelper = new AndroidMailHelper(getActivity());
		try {
			mailHelper.sendMail_subject(subject, mailString);
		} catch (SendMailException e) {
			ILPBaseRegistry.instance().getViewHelper().displayWarning(e.getLocalizedMessage());
		}
	}

	@Override
	public void sendNotesAsHtml(String htmlString, String subject)  {
		AndroidMailHelper mailHelper = new AndroidMailHelper(getActivity());
		try {
			mailHelper.sendMail_subject(subject, htmlString);
		} catch (SendMailException e) {
			ILPBaseRegistry.instance().getViewHelper().displayWarning(e.getLocalizedMessage());
		}
	}


	/**
	 * Posts event on eventBroker with selected note to open a PostIt for.
	 *
	 * @param note
	 * @param openPostit
	 */
	protected void modelSelected(ILPNote note, boolean openPostit) {
		if (note == null) {
			return;
		}

		//Select issue if different
		if (note.getIssue() != null && note.getIssue().equals(noteTocVC.getCurrentIssue()) == false) {
			ILPViewRegistry.instance().getViewMediator().changeIssue_fromIssue(note.getIssue(), currentIssue);
		}

		// Listeners get the note plus its topic, exercise and issue under separate keys, and
		// openPostit tells them whether to open the PostIt.
		Map<String, Object> ht = new HashMap<String, Object>();
		ht.put("note", note);
		ht.put("topic",note.getTopic());
		ht.put("exercise",note.getExercise());
		ht.put("issue",note.getIssue());
		ht.put("openPostit",openPostit);
		eventBroker.post("noteSelected", ht);
	}



	//Menu issue is changed from issue toc. Update view in that case
	protected void changeIssue(ILPIssueDef newIssue) {
		// Keeps the fragment's issue and the controller's issue the same; nothing is reloaded
		// here, so callers follow this with configureAndReload.
		this.currentIssue = newIssue;
		noteTocVC.setCurrentIssue(currentIssue);
	}



}
