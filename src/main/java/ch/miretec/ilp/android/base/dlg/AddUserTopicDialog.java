/*
 * Shows the user-topic form inside a DialogFragment. onAttach takes the event broker from the host
 * activity. onCreateView then loads the topic named by the "topic" argument, lets a controller
 * fill the template file names, and hands topic, templates and controller to an AddUserTopicView,
 * whose form becomes the dialog's content.
 */
package ch.miretec.ilp.android.base.dlg;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.miretec.ilp.android.base.event.EventBroker;
import ch.miretec.ilp.android.base.event.EventBrokerInterface;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.vc.ILPAddUserTopicViewController;

/**
 * Dialog around an AddUserTopicView. Besides the view's arguments it takes "topic", the pk of the
 * parent topic of a new page or of the page that is edited.
 */
public class AddUserTopicDialog extends DialogFragment {

	private EventBroker eventBroker;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// With a host that offers no broker the field stays null, and the view then saves without
		// posting change events.
		if (activity instanceof EventBrokerInterface) {
			eventBroker = ((EventBrokerInterface) activity).getEventBroker();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The same argument bundle goes on to the view, which reads its own keys from it.
		ILPTopic topic = ILPCourseManager.instance().fetchTopicWithPk(getArguments().getInt("topic"));
		ILPAddUserTopicViewController controller = new ILPAddUserTopicViewController(topic);
		controller.fillTemplateFilenames();

		AddUserTopicView addUserTopicView = new AddUserTopicView(getActivity(), getArguments(), new AddUserTopicView.OnButtonPressedCallback() {
			public void onOkPressed() {
				// The view calls this only after save returned true, so the dialog closes only
				// once the page is saved.
				dismiss();
			}

			public void onCancelPressed() {
				// Cancel saves nothing and just closes the dialog.
				dismiss();
			}
		}, eventBroker);
		addUserTopicView.setCurrentTopic(topic);
		addUserTopicView.setTemplateFilenames(controller.getTemplateFilenames());
		addUserTopicView.setAddUserTopicViewController(controller);
		return addUserTopicView.getAddUserTopicView();
	}
}
