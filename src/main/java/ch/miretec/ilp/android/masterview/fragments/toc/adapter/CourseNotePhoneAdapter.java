/*
 * Binds notes to course_note_row rows. Each row shows an access path and a topic or exercise
 * title, the note title, the issue title, and a body. The body is either HTML-formatted text, a
 * drawing rendered in a WebView, or a thumbnail of the note's first link when that link is an
 * image. fillHolderForTopic and fillHolderForExercise set the header and then share fillHolder for
 * the rest. The whole row is tinted with the note's annotation color at 35% alpha, and updateNotes
 * refills the list passed to the constructor in place.
 */
package ch.miretec.ilp.android.masterview.fragments.toc.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.miretec.ilp.android.masterview.R;
import ch.miretec.ilp.base.fo.UIColor;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.vc.ILPNoteTocViewController;

import java.util.List;

public class CourseNotePhoneAdapter extends BaseAdapter {
	private Context context;
	private List<ILPNote> noteItems;
	private ILPNoteTocViewController viewController;

	public CourseNotePhoneAdapter(Context context, ILPNoteTocViewController vc, List<ILPNote> rowItems) {
		this.context = context;
		this.noteItems = rowItems;
		this.viewController = vc;
	}

	/* private view holder class */
	private class ViewHolder {
		TextView accessPath;
		TextView topicTitle;
		TextView noteTitle;
		TextView noteText;
		ImageView noteImage;
		WebView svgView;
		RelativeLayout svgContainer;
		TextView issueTitle;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.course_note_row, null);

			holder = new ViewHolder();
			holder.accessPath = (TextView) convertView.findViewById(R.id.access_path);
			holder.topicTitle = (TextView) convertView.findViewById(R.id.topic_title);
			holder.noteTitle = (TextView) convertView.findViewById(R.id.titleNote);
			holder.noteText = (TextView) convertView.findViewById(R.id.textNote);
			holder.noteImage = (ImageView) convertView.findViewById(R.id.note_thumbnail_image);
			holder.svgView = (WebView) convertView.findViewById(R.id.note_thumbnail_svg);
			holder.svgContainer = (RelativeLayout) convertView.findViewById(R.id.note_thumbnail_svg_container);

			// Returning true consumes every touch on the drawing preview, so the WebView never
			// handles scrolling or zooming. Together with the next two lines, the preview stays a
			// passive image inside the row.
			holder.svgView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});

			holder.svgView.setClickable(false);
			holder.svgView.setFocusable(false);

			holder.issueTitle = (TextView) convertView.findViewById(R.id.issue_title);
			// Visibility is decided only when a row is inflated. Recycled rows keep the choice
			// made at that time, so a later change to isShowAllIssues reaches only newly inflated
			// rows.
			if (viewController.isShowAllIssues()) {
				holder.issueTitle.setVisibility(View.VISIBLE);
			} else {
				holder.issueTitle.setVisibility(View.GONE);
			}
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ILPNote rowItem = (ILPNote) getItem(position);

		if (rowItem.getTopic() != null) {
			fillHolderForTopic(holder, rowItem);
		} else {
			fillHolderForExercise(holder, rowItem);
		}

		UIColor backgroundColorOriginal = UIColor.colorWithHexString(ILPNote.AnnotationColor.get(rowItem.uiColor()).getHexString());

		UIColor backgroundColor = backgroundColorOriginal.colorWithAlphaComponent(0.35f);
		convertView.setBackgroundColor(backgroundColor.asIntColor());
		return convertView;
	}

	private void fillHolderForTopic(ViewHolder holder, ILPNote rowItem) {
		holder.accessPath.setText(rowItem.getTopic().getAccessPath());
		holder.topicTitle.setText(rowItem.getTopic().getTitle());
		fillHolder(holder, rowItem);
	}

	private void fillHolderForExercise(ViewHolder holder, ILPNote rowItem) {
		holder.accessPath.setText(rowItem.getExercise().getExerciseId());
		holder.topicTitle.setText(rowItem.getExercise().getTitle());
		fillHolder(holder, rowItem);
	}

	/**
	 * Every branch sets the visibility of the drawing container, the text and the image
	 * explicitly. Recycled rows may still carry another note's layout, so leaving any of these
	 * unset would show stale content.
	 */
	private void fillHolder(ViewHolder holder, ILPNote rowItem) {
		holder.noteTitle.setText(rowItem.getTitlePlainText());
		holder.issueTitle.setText(rowItem.getIssue().getTitle());

		// For drawing notes, the note text holds markup that is wrapped in html and body tags. It
		// is loaded with a null base URL, and the plain-text view is hidden.
		if (rowItem.getContentTypeEnum().equals(ILPNote.ContentType.CONTENT_TYPE_DRAWING_TEXT)) {
			String html = rowItem.getText();
			holder.svgContainer.setVisibility(View.VISIBLE);
			// Overview mode combined with a wide viewport scales the loaded content down to fit
			// the preview's width.
			holder.svgView.getSettings().setLoadWithOverviewMode(true);
			holder.svgView.getSettings().setUseWideViewPort(true);

			holder.svgView.loadDataWithBaseURL(null, "<html><body>" + html + "</body></html>", "text/html", "UTF-8", null);
			holder.noteText.setVisibility(View.GONE);
		} else {
			holder.svgContainer.setVisibility(View.GONE);
			holder.noteText.setVisibility(View.VISIBLE);
			// A null text is replaced with an empty string before Html.fromHtml, so the text view
			// is simply blank.
			holder.noteText.setText(Html.fromHtml(rowItem.getText() != null ? rowItem.getText() : ""));
		}

		// The image is hidden first and shown only if the first link points to an image and a
		// thumbnail loads. When it loads, the text view is hidden. A null thumbnail leaves the
		// text or drawing as chosen above.
		holder.noteImage.setVisibility(View.GONE);
		if (rowItem.hasLinks()) {
			ILPLink lnk = rowItem.getFirstLink();
			if (lnk.urlPointsToImage()) {
				UIImage image = UIImage.thumbnailImageFromPath(lnk.getUrl());
				if (image != null) {
					holder.noteImage.setVisibility(View.VISIBLE);
					holder.noteImage.setImageBitmap((Bitmap) image.getObject());
					holder.noteText.setVisibility(View.GONE);
				}
			}
		} else {
			holder.noteImage.setVisibility(View.GONE);
		}
	}

	@Override
	public int getCount() {
		return noteItems.size();
	}

	@Override
	public Object getItem(int position) {
		return noteItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the first equal element's index, so equal notes share one id.
		return noteItems.indexOf(getItem(position));
	}

	/**
	 * Clears and refills the constructor's list in place. It does not notify observers itself.
	 */
	public void updateNotes(List<ILPNote> notes) {
		noteItems.clear();
		noteItems.addAll(notes);
	}
}
