package ch.miretec.ilp.vc.annotation;

import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.fo.UIWebViewV2;
import ch.miretec.ilp.base.he.ExtendedHashMap;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.sh.ILPSharingManagerV2;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.ILPAbstractDetailViewController;
import ch.miretec.ilp.view.ILPViewMediator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ILPAnnotationDetailViewController extends ILPAnnotationViewController {
		
	/**
	 * The notes given to the constructor. Only the annotated image, editable field and highlight
	 * renderings use the whole list; every other content type renders the single current note.
	 */
	private List<ILPNote> notes;
	
	public ILPAnnotationDetailViewController(UIWebViewV2 webView, ILPAbstractDetailViewController.BrowserViewControllerDelegate delegate, ILPAnnotationViewController.PickPictureDelegate pickPictureDelegate, List<ILPNote> notes) {
		// An empty list gives the superclass a null starting note, and a null list fails on
		// isEmpty.
		super(webView, delegate, pickPictureDelegate, notes.isEmpty() ? null : notes.get(0));
		this.notes = new ArrayList<ILPNote>();
		// The caller's list reference is kept as is, so changes the caller later makes to it are
		// seen by getAnnotationHtml.
		this.notes = notes;
	}

	@Override
	public boolean webView_shouldStartLoadWithRequest_navigationType(UIWebView webView, NSURLRequest request, WebHelper.UIWebViewNavigationType navigationType) {
		String urlString = request.getUrl().toExternalForm();
		final String prunedUrlString = this.pruneURLString(urlString);
		String prefix = "http://annotation/";
		// Any URL under the annotation prefix returns false, so the web view never loads it; only
		// URLs outside the prefix reach the superclass.
		if (prunedUrlString.startsWith(prefix)) {
			String command = StringHelper.extractCommandFromUrl_after(prunedUrlString, prefix);
			
			// return immediately for loaded
			if (command.equals("loaded")) return false;
			
			// A goto with any action other than annotation is not handled here and ends at the
			// final warning branch.
			if (command.equals("goto")) {
				String action = StringHelper.extractStringFrom_after_until(prunedUrlString, "/goto/", "?");
				ExtendedHashMap<String, String> parameters = StringHelper.extractURLParametersFromURL(prunedUrlString);
				if (action.equals("annotation")) {
					this.gotoAnnotation(this.getNotePkFromParameters(parameters));
					return false;
				}
			}
			
			// saving is deferred and runs in the ui thread after a short delay
			if (command.equals("save")) {
				// The runnable parses the parameters again from the final pruned URL string, so
				// the save that runs 200 ms later uses only the URL captured at request time.
				ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
					@Override
					public void run() {
						ExtendedHashMap<String, String> pars = StringHelper.extractURLParametersFromURL(prunedUrlString);
						int notePk = getNotePkFromParameters(pars);
						ILPAnnotationDetailViewController.this.saveNoteWithPk(notePk);
					}
				}, 200);
				return false;
			}
			else if (command.equals("edit")) {
				// The view is disposed before the note is opened for editing, and the freeze
				// overlay then shows the already-open message.
				this.dispose();
				this.editNoteWithPk(this.getNotePkFromParameters(StringHelper.extractURLParametersFromURL(prunedUrlString)));
				this.webView.showOverlayFreeze(LocalizedString.nls("message.freeze.note.already.open"));
				return false;
			}
			else if (command.equals("deleteNote")) {
				this.deleteNoteWithPk(this.getNotePkFromParameters(StringHelper.extractURLParametersFromURL(prunedUrlString)));			
				return false;
			}
			else if (command.equals("shareNote")) {
				ExtendedHashMap<String, String> parameters = StringHelper.extractURLParametersFromURL(prunedUrlString);
				// With a note parameter, that note is saved and then fetched again by pk for
				// sharing, and a failed fetch is only logged. Without the parameter, the current
				// note is saved and shared instead. Both branches then navigate to the
				// prepare-transaction view.
				if (parameters.containsKey("note")) {
					int notePk = this.getNotePkFromParameters(parameters);
					this.saveNoteWithPk(notePk);
					// Then prepare note for sharing.
					try {
						ILPNote note = ILPCourseManager.instance().fetchNoteWithPk(notePk);
						ILPSharingManagerV2.instance().prepareNoteSharings(Arrays.asList(new ILPNote[] {note}));
					} catch (Exception e) {
						logger.warn("Could not fetch note with pk for sharing note.", e);
					}
				} else {
					this.saveNote();
					ILPSharingManagerV2.instance().prepareNoteSharings(Arrays.asList(new ILPNote[] {this.note}));				
				}
				ILPViewRegistry.instance().getViewMediator().navigateAndRefreshToPrepareTransaction();
				return false;
			}
			else if (command.equals("pickFile")) {
				ExtendedHashMap<String, String> parameters = StringHelper.extractURLParametersFromURL(prunedUrlString);
				// A note parameter swaps in the fetched note. A persistence error or a null result
				// keeps the previous current note, and the link-type check below then applies to
				// that note.
				if (parameters.containsKey("note")) {
					int notePk = this.getNotePkFromParameters(parameters);
					try {
						ILPNote fetched = ILPCourseManager.instance().fetchNoteWithPk(notePk);
						if (fetched != null) this.note = fetched;
					} catch (PersistenceException e) {
						logger.error("Could not load note with pk: " + notePk, e);
					}				
				}
				if (!this.note.getContentTypeEnum().equals(ILPNote.ContentType.CONTENT_TYPE_LINK)) {
					logger.warn("Note has wrong type to pickFile");
					return false;							
				}
				boolean success = this.pickFileAndSetLinkToNote();
				if (success) this.showAnnotation();
				return false;
			}
			else if (command.equals("openLink")) {
				ExtendedHashMap<String, String> parameters = StringHelper.extractURLParametersFromURL(prunedUrlString);
				int notePk = this.getNotePkFromParameters(parameters);
				// The path segment between /openLink/ and ? decides the mode: exactly externally
				// passes true, and any other value passes false.
				boolean external = StringHelper.extractStringFrom_after_until(prunedUrlString, "/openLink/", "?").equals("externally");
				this.handleOpenLink(notePk, external);
				return false;
			}
			else {
				logger.warn("Could not handle annotation URL: " + urlString);
				return false;
			}
		}
		return super.webView_shouldStartLoadWithRequest_navigationType(webView, request, navigationType);
	}
	
	/**
	 * Fetches a note by pk into the current-note field and opens its topic, or its exercise when
	 * it has no topic. It then posts noteSelected with the note, topic, exercise and issue. A
	 * fetch error returns and leaves the current note unchanged, while a missing note sets the
	 * field to null and returns before navigating.
	 */
	public void gotoAnnotation(int pk) {
		try {
			note = ILPCourseManager.instance().fetchNoteWithPk(pk);
		} catch (PersistenceException e) {
			logger.error("Could not fetch not with pk: " + pk, e);
			return;
		}
		if (note == null) return;
		
		ILPViewMediator mediator = ILPViewRegistry.instance().getViewMediator();
		if (note.getTopic() != null)	mediator.navigateAndLoadTopic(note.getTopic(), null);
		else mediator.navigateAndLoadExercise(note.getExercise(), null);
		Map<String, Object> userInfo = new HashMap<String, Object>();
		userInfo.put("note", note);
		userInfo.put("topic", note.getTopic());
		userInfo.put("exercise", note.getExercise());
		userInfo.put("issue", note.getIssue());
		userInfo.put("openPostit", Boolean.FALSE);
		mediator.postEvent("noteSelected", userInfo);		
	}
	
	/**
	 * Each of these three overrides runs the base action first and then posts
	 * annotationFilterChanged with an empty map.
	 */
	@Override
	protected void editNoteWithPk(int pk) {
		super.editNoteWithPk(pk);
		ILPViewMediator mediator = ILPViewRegistry.instance().getViewMediator();
		mediator.postEvent("annotationFilterChanged", new HashMap<String, Object>());
	}
	
	@Override
	protected void saveNoteWithPk(int pk) {
		super.saveNoteWithPk(pk);
		ILPViewMediator mediator = ILPViewRegistry.instance().getViewMediator();
		mediator.postEvent("annotationFilterChanged", new HashMap<String, Object>());
	}
	
	@Override
	protected void deleteNoteWithPk(int pk) {
		super.deleteNoteWithPk(pk);
		ILPViewMediator mediator = ILPViewRegistry.instance().getViewMediator();
		mediator.postEvent("annotationFilterChanged", new HashMap<String, Object>());
		// Deleting also posts annotationShowFilter after the filter change.
		mediator.postEvent("annotationShowFilter", new HashMap<String, Object>());
	}
		
	@Override
	protected String getAnnotationHtml() {
		ILPAnnotationHTMLBuilder builder = new ILPAnnotationHTMLBuilder(this);
		// The note type is checked before the content type. Image annotations, editable fields and
		// highlights render the whole notes list, and only other notes reach the per-content-type
		// switch.
		if (note.getNoteType() == ILPNote.NoteType.NOTE_TYPE_ANNOTATED_IMAGE) {
			return builder.getAnnotationDetailImageAnnotations(this.notes);
		}
		
		if (note.getNoteType() == ILPNote.NoteType.NOTE_TYPE_EDITABLE_FIELD) {
			return builder.getAnnotationDetailEditableFields(this.notes);
		}
	
		if (note.getNoteType() == ILPNote.NoteType.NOTE_TYPE_HIGHLIGHT) {
			return builder.getAnnotationDetailHighlights(this.notes);
		}
		
		switch (note.getContentTypeEnum()) {
		case CONTENT_TYPE_NONE:
			logger.warn("Note has no content type, no html generated nor shown");
			// A note without a content type yields an empty string, so nothing is shown.
			return "";
		case CONTENT_TYPE_RICH_TEXT:
			return builder.getAnnotationDetailNoteRichText(note);
		case CONTENT_TYPE_DRAWING_TEXT:
			return builder.getAnnotationDetailNoteDrawing(note);
		case CONTENT_TYPE_LINK:
			return builder.getAnnotationDetailNoteLink(note);
		case CONTENT_TYPE_EXTERNAL_LINK:
			return builder.getAnnotationDetailNoteExternalLink(note);
		// Content types without their own case, such as plain text, get the plain rendering.
		default:
			return builder.getAnnotationDetailNotePlain(note);
		}
	}

	public void refreshAnnotation() {
		ILPPersistenceManager.instance().refreshNote(this.note);
	}
}
