/*
 * Builds, in code, a vertical form with a title field, an optional URL field, an optional template
 * spinner and Cancel and OK buttons, taking its mode and initial values from the argument bundle.
 * The owner must call setCurrentTopic, setTemplateFilenames and setAddUserTopicViewController
 * before OK is pressed, since save uses the controller and, in edit mode, the current topic. On
 * OK, save creates or edits the page through the controller. On success it posts reloadTopics and
 * topicChanged to the broker and only then runs the callback. Cancel only runs the callback.
 */
package ch.miretec.ilp.android.base.dlg;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ch.miretec.ilp.android.base.event.EventBroker;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.vc.ILPAddUserTopicViewController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Form for a user's own page (user topic): its title and, for a link page, its URL, and for a new
 * page the template to start from. It is not a View itself; getAddUserTopicView returns the form.
 * Arguments: "title", "url", "isUrl", "isEditMode", "queryParams". A new page goes under the current
 * topic; in edit mode the current topic is the page that is edited.
 */
public class AddUserTopicView {

	public interface OnButtonPressedCallback {
		void onOkPressed();

		void onCancelPressed();
	}

	private final LinearLayout view;
	private final EditText titleField;
	private final EditText urlField;
	private final Spinner templateSpinner;
	private final boolean isEditMode;
	private final boolean isUrl;
	private final String queryParams;
	private final OnButtonPressedCallback callback;
	private final EventBroker eventBroker;
	private ILPTopic currentTopic;
	private ILPAddUserTopicViewController addUserTopicViewController;
	private List<String> templateFilenames = new ArrayList<String>();

	public AddUserTopicView(Activity activity, Bundle arguments, OnButtonPressedCallback callback, EventBroker eventBroker) {
		// A null bundle is read as an empty one, so every key falls back to its default: a new,
		// non-link page with blank fields.
		Bundle args = arguments != null ? arguments : new Bundle();
		this.callback = callback;
		this.eventBroker = eventBroker;
		isEditMode = args.getBoolean("isEditMode", false);
		isUrl = args.getBoolean("isUrl", false);
		queryParams = args.getString("queryParams", "");
		LocalizedString strings = LocalizedString.getInstance();
		// 12 dp in pixels; e.g. a density of 2.0 gives 24 px of padding on each side.
		int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);

		view = new LinearLayout(activity);
		view.setOrientation(LinearLayout.VERTICAL);
		view.setPadding(pad, pad, pad, pad);

		view.addView(label(activity, strings.lookup("label.title")));
		titleField = new EditText(activity);
		titleField.setInputType(InputType.TYPE_CLASS_TEXT);
		titleField.setText(args.getString("title", ""));
		view.addView(titleField);

		// A new page may be a link page; an edited page keeps its kind.
		TextView urlLabel = label(activity, strings.lookup("label.url"));
		urlField = new EditText(activity);
		urlField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		urlField.setText(args.getString("url", ""));
		// The URL field exists in every mode so save can always read it, but it is shown only for
		// a new page or an edited link page.
		if (!isEditMode || isUrl) {
			view.addView(urlLabel);
			view.addView(urlField);
		}

		templateSpinner = new Spinner(activity);
		// Templates apply only to new pages, so in edit mode the spinner is built but never shown.
		if (!isEditMode) {
			view.addView(templateSpinner);
		}

		LinearLayout buttons = new LinearLayout(activity);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		Button cancel = new Button(activity);
		cancel.setText(strings.lookup("label.cancel"));
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AddUserTopicView.this.callback.onCancelPressed();
			}
		});
		Button ok = new Button(activity);
		ok.setText(strings.lookup("label.ok"));
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (save()) {
					AddUserTopicView.this.callback.onOkPressed();
				}
			}
		});
		buttons.addView(cancel);
		buttons.addView(ok);
		view.addView(buttons);
	}

	private static TextView label(Activity activity, String text) {
		TextView label = new TextView(activity);
		label.setText(text);
		return label;
	}

	/**
	 * Creates or changes the page through the controller and tells the table of contents. False
	 * leaves the form open, e.g. after the controller's notice about an empty title.
	 */
	private boolean save() {
		String title = titleField.getText().toString().trim();
		String url = urlField.getText().toString().trim();
		ILPTopic topic;
		if (isEditMode) {
			if (isUrl) {
				addUserTopicViewController.editURLPage(title, url, currentTopic);
			} else {
				addUserTopicViewController.editPage(title, currentTopic);
			}
			// The edit calls return nothing, so success is judged here. An empty title, or an
			// empty URL on a link page, counts as a failure; e.g. a title of "  " trims to "" and
			// gives null.
			topic = title.isEmpty() || (isUrl && url.isEmpty()) ? null : currentTopic;
		} else if (!url.isEmpty()) {
			topic = addUserTopicViewController.addURLPage(title, url);
		} else {
			// The selection is null when the template list is empty, and addPage then gets a null
			// template name.
			Object template = templateSpinner.getSelectedItem();
			topic = addUserTopicViewController.addPage(title, template != null ? template.toString() : null, null, queryParams,
					ILPTopic.TopicType.TOPIC_TYPE_EDITABLE_HTML, false);
		}
		if (topic == null) {
			return false;
		}
		if (eventBroker != null) {
			Map<String, Object> properties = new HashMap<String, Object>();
			properties.put("topic", topic);
			properties.put("issue", topic.getIssue());
			// Both events carry this same map; in edit mode the topic and its issue are those of
			// the edited page.
			properties.put("force", true);
			eventBroker.post("reloadTopics", properties);
			eventBroker.post("topicChanged", properties);
		}
		return true;
	}

	public void setCurrentTopic(ILPTopic currentTopic) {
		this.currentTopic = currentTopic;
	}

	public void setTemplateFilenames(List<String> templateFilenames) {
		// A null list becomes an empty one, so the spinner shows nothing and save passes no
		// template.
		this.templateFilenames = templateFilenames != null ? templateFilenames : new ArrayList<String>();
		// The spinner shows each entry's toString, and save passes that same string back as the
		// template name.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_item, this.templateFilenames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		templateSpinner.setAdapter(adapter);
	}

	public void setAddUserTopicViewController(ILPAddUserTopicViewController addUserTopicViewController) {
		this.addUserTopicViewController = addUserTopicViewController;
	}

	public View getAddUserTopicView() {
		return view;
	}
}
