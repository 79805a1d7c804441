/*
 * Renders a mixed table-of-contents list of search hits, topics, issues, classifications and
 * exercises, choosing a row layout by the runtime class of each item. getView asks getItemViewType
 * for a type index and hands off to a per-type builder. Each builder reuses a recycled row through
 * a view holder kept in the row's tag. Rows are read from rowItems, not from the list given to the
 * constructor; rowItems starts empty and is replaced by notifyDataSetChanged(List) on the UI
 * thread. Topic and exercise rows also get a processed toggle and a bookmark marker; clicking the
 * toggle persists the state through the course manager.
 */
package ch.miretec.ilp.android.masterview.fragments.toc.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.miretec.ilp.android.base.event.EventBroker;
import ch.miretec.ilp.android.base.helper.AndroidResourceHelper;
import ch.miretec.ilp.android.masterview.R;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.UIColor;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.search.ILPSearchItem;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Allows to display an ILPItem in an adapter. 
 */
public class ILPItemTocAdapter extends ArrayAdapter 
{
	/**
	 * Indices returned by getItemViewType. ListView expects every value to lie in 0 to
	 * getViewTypeCount() minus one, so a new type needs a new index and a larger count.
	 */
	private static final int VIEW_TYPE_SEARCH_ITEM		= 0;
	private static final int VIEW_TYPE_TOPIC			= 1;
	private static final int VIEW_TYPE_ISSUE			= 2;
	private static final int VIEW_TYPE_CLASSIFICATION	= 3;
	private static final int VIEW_TYPE_EXERCISE			= 4;
	
	/** Pre-Processed rows to display */
	private List<Object> rowItems		= new ArrayList<Object>();
	
	private static ILogger logger		= ILPLogManager.getLogger(ILPItemTocAdapter.class);
	private EventBroker eventBroker;
	protected Context context;
	
	/**
	 * The list is passed on to ArrayAdapter, but getCount and getItem are overridden to read
	 * rowItems. Nothing is shown until notifyDataSetChanged(List) supplies rows.
	 */
	public ILPItemTocAdapter(final Context context, final List list, final EventBroker eventBroker) 
	{
		super(context, 0, list);
		this.eventBroker = eventBroker;
		this.context = context;
	}
	
	@Override
    public View getView(final int position, final View convertView, final ViewGroup parent) 
	{
		final int viewType = this.getItemViewType(position);
		View rowView = convertView;
		final Object model = this.getItem(position);
		
		// The casts in these branches rely on getItemViewType having matched the model's class, so
		// the type checks and this dispatch must be changed together.
		if (viewType == VIEW_TYPE_SEARCH_ITEM) 
		{
			rowView = this.getViewForSearchItem(convertView, (ILPSearchItem)model);
		} 
		else if (viewType == VIEW_TYPE_TOPIC) 
		{
			// Unlike the other builders, the topic builder looks up its own model from the
			// position.
			rowView = this.getViewForTopic(position, convertView, parent);
		} 
		else if (viewType == VIEW_TYPE_ISSUE) 
		{
			rowView = this.getViewForIssue(convertView, parent, model);
		} 
		else if (viewType == VIEW_TYPE_EXERCISE)
		{
			rowView = this.getViewForExercise(convertView, position, model);
		}
		else if (viewType == VIEW_TYPE_CLASSIFICATION)
		{
			rowView = this.getViewForClassification(convertView, position, (ILPClassification)model);
		}
		else
		{
			logger.warn("No appropriate view found for model " + model);
		}
		
		return rowView;
	}
	
	/**
	 * Returns the view for the given exercise.
	 * This view may be overridden in child classes.
	 * 
	 * @param convertView
	 * @param position
	 * @param model
	 * @return
	 */
	protected View getViewForExercise(View convertView, final int position, final Object model)
	{
		final ILPExercise exercise = (ILPExercise)model;
		
		// The inflated row is not attached to a parent here, so its root layout params are not
		// taken from the ListView.
		final LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ViewHolderExercise holder;
		// Only null is checked before reusing the tag. This relies on ListView passing back only
		// views of the same type, which it does because the type here is exercise.
		if (convertView == null) 
		{

			convertView = inflater.inflate(R.layout.exercise_toc_custom_row, null);
			holder = new ViewHolderExercise();

			holder.txtExerciseId = (TextView)convertView.findViewById(R.id.exerciseId);
			
			// Visibility of the exercise id is decided only when the row is first inflated, from
			// the product flag, which defaults to shown. A recycled row keeps the visibility
			// chosen when it was created.
			if (!exercise.getIssue().getCourse().getEProduct().propertyBooleanWithName_defaultValue("tocShowLabelExerciseId", true))
			{
				holder.txtExerciseId.setVisibility(View.GONE);
			}
			else
			{
				holder.txtExerciseId.setVisibility(View.VISIBLE);
			}
			holder.txtTitle = (TextView)convertView.findViewById(R.id.title);
			holder.imgProcessed = (ImageView)convertView.findViewById(R.id.processed);
			holder.imgBookmarked = (ImageView)convertView.findViewById(R.id.bookmarked);
			convertView.setTag(holder);
		} 
		else 
		{
			holder = (ViewHolderExercise)convertView.getTag();
		}
		
		holder.txtExerciseId.setText(exercise.getExerciseId());
		holder.txtTitle.setText(exercise.getTitle());
		
		// Besides persisting the flag, this listener sets the exercise's in-memory processed flag
		// and date. createProcessedImage, called below, sets a listener on the same view, and a
		// view keeps only the last listener set.
		holder.imgProcessed.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(final View clickedView) 
			{
				final ILPExercise exercise = (ILPExercise)getItem(position);
				
				// The view's selected state serves as the current processed flag. It is set from
				// the model in createProcessedImage, so a click flips it.
				if (clickedView.isSelected() == false) 
				{
					final String imagePath = ApplicationConfig.instance().getString("icons/content/checked.png");
					final Bitmap image = (Bitmap)(ApplicationConfig.instance().getUIImageForPath(imagePath).getObject());
					clickedView.setBackgroundDrawable(new BitmapDrawable(image));
					clickedView.setSelected(true);
					exercise.setProcessed(true);
					exercise.setProcessedDate(DateTime.now());

					// If persisting fails, the failure is only logged. The icon and the in-memory
					// exercise stay changed.
					try 
					{
						ILPCourseManager.instance().markExercise_processed(exercise, true);
					} 
					catch (final PersistenceException ex) 
					{
						logger.warn("Could not mark Exercise as processed: " + exercise.getTitle());
					}
				} 
				else 
				{
					// Resource id 0 removes the checked background.
					clickedView.setBackgroundResource(0);
					clickedView.setSelected(false);
					exercise.setProcessed(false);
					exercise.setProcessedDate((DateTime)null);
					
					try 
					{
						ILPCourseManager.instance().markExercise_processed(exercise, false);
					} 
					catch (final PersistenceException ex) 
					{
						logger.warn("Could not demark Exercise as processed: " + exercise.getTitle());
					}
				}
			}
		});
		
		convertView.setBackgroundResource(R.drawable.list_item_selector);
		AdapterFormatHelper.formatExerciseTitle(exercise, holder.txtExerciseId, holder.txtTitle, convertView);
		
		this.createProcessedImage(position, holder.imgProcessed);
		this.createBookmarkedImage(position, holder.imgBookmarked);
		return convertView;
	}
	
	/**
	 * row is the background layout that is tinted with the issue's level-0 color.
	 */
	public static class ClassificationViewHolder
	{
		TextView txtTitle;
		RelativeLayout row;
	}
	
	/**
	 * Returns the view for the given classification. 
	 * This view may be overridden in child classes.
	 * 
	 * @param convertView
	 * @param position
	 * @param classification
	 * @return
	 */
	protected View getViewForClassification(View convertView, final int position, final ILPClassification classification)
	{
		ILPIssueDef issue = null;

		final LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ClassificationViewHolder holder = null;
		// The tag is type-checked as well as null-checked before reuse. A view whose tag is a
		// different holder is inflated anew rather than cast.
		if (convertView == null || !(convertView.getTag() instanceof ClassificationViewHolder)) 
		{
			convertView = inflater.inflate(R.layout.classification_toc_row, null);
			holder 		= new ClassificationViewHolder();
			holder.row	= (RelativeLayout)convertView.findViewById(R.id.row_background);
			holder.txtTitle = (TextView)convertView.findViewById(R.id.title);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ClassificationViewHolder)convertView.getTag();
		}
		
		// Try to detect the issue this item belongs to
		// This is necessary to use a proper styled row
		try 
		{
			// The issue is taken from the next row because a classification row is followed by its
			// topics or exercises. For a classification in the last row, getItem logs and returns
			// null, neither instanceof matches, and the row stays unstyled.
			final Object nextModel = this.getItem(position + 1);
			if (nextModel instanceof ILPTopic) 
			{
				final ILPTopic topic = (ILPTopic)nextModel;
				issue = topic.getIssue();
			}
			else if (nextModel instanceof ILPExercise) 
			{
				final ILPExercise exercise = (ILPExercise)nextModel;
				issue = exercise.getIssue();
			}
		} 
		catch (final Exception ex) 
		{
			// No topic found
		}

		if (issue != null) 
		{
			// Font and background come from per-issue settings keyed by classification and by the
			// tocExerciseFormatLevel0 property.
			final Typeface typeface = AndroidResourceHelper.asTypeface(ILPSettingsHelper.instance().tocFontForClassification(classification, issue));
			final UIColor backgroundColor = ILPSettingsHelper.instance().backgroundColorFromProperty_issue_defaultColor("tocExerciseFormatLevel0", issue, null);
			
			holder = (ClassificationViewHolder)convertView.getTag();
			
			// With no configured color, the background is left untouched, so a recycled row keeps
			// whatever background it already had.
			if (backgroundColor != null) 
			{
				holder.row.setBackgroundColor(Color.parseColor(backgroundColor.hexString()));
			}
			holder.txtTitle.setTypeface(typeface);
		} 
		else 
		{
			logger.warn("Could not detect classification row style for classification: " + classification.localizedName()  );
		}

		holder.txtTitle.setText(classification.localizedName());
		return convertView;
	}
	
	/**
	 * Returns the cell view for a given search item in this table view.
	 * 
	 * @param convertView
	 * @param model
	 * @return view
	 */
	protected View getViewForSearchItem(View convertView, final ILPSearchItem model) 
	{
		// Any failure, including a null model, is logged, and the possibly unfilled convertView is
		// returned.
		try 
		{
			final LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			final ViewHolderSearchItem holder;
			if (convertView == null) 
			{
				convertView = inflater.inflate(R.layout.course_search_row, null);
				holder = new ViewHolderSearchItem();
				holder.txtText = (TextView)convertView.findViewById(R.id.textSearch);
				convertView.setTag(holder);
			} 
			else 
			{
				holder = (ViewHolderSearchItem)convertView.getTag();
			}
			
			final String text = model.getMatchingSentenceInPlainText();

			// Bold the matching word..
			final SpannableString content = new SpannableString(text);
			// The search is case-insensitive: both strings are lowercased and only the first
			// occurrence is marked. For the sentence "The Cat sat" and the word "cat", start is 4
			// and end is 7, so characters 4 to 6 become bold and highlighted.
			final String match = model.getMatchingWord().toLowerCase();
			final int start = text.toLowerCase().indexOf(match);
			if (start != -1)
			{
	            final int end = start + match.length();
	            content.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	            content.setSpan(new BackgroundColorSpan(Color.parseColor("#F4BB35")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			// SPANNABLE keeps the spans attached to the text.
			holder.txtText.setText(content, TextView.BufferType.SPANNABLE);
			
			convertView.setBackgroundResource(R.drawable.list_item_selector);
		} 
		catch (final Exception ex) 
		{
			logger.error("Could not get view for searchItem in toc adapter, seachItem: " + model, ex);
		}
		
		return convertView;
	}
	
	private static class ViewHolderNodeIssue {
		TextView		title;
	}
	
	/**
	 * Accepts either an issue, shown by its title, or a classification, shown by its raw name
	 * rather than its localized one. Any other model gives an empty title.
	 */
	protected View getViewForIssue(View convertView, final ViewGroup parent, final Object model) {
		final ViewHolderNodeIssue holder;
		if (convertView == null || !(convertView.getTag() instanceof ViewHolderNodeIssue)) {
			holder = new ViewHolderNodeIssue();
			// Inflating against parent without attaching gives the row layout params suitable for
			// the list.
			convertView = LayoutInflater.from(this.context).inflate(R.layout.course_note_toc_row_node_issue, parent, false);
			holder.title 	= (TextView)convertView.findViewById(R.id.title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderNodeIssue)convertView.getTag();
		}
		
		String title = "";
		if (model instanceof ILPIssueDef) {
			final ILPIssueDef issue = (ILPIssueDef)model;
			title = issue.getTitle();
		} else if (model instanceof ILPClassification) {
			final ILPClassification node = (ILPClassification)model;
			title = node.getName();
		}
		
		holder.title.setText(title);
		return convertView;
	}
	
	private class ViewHolderSearchItem {
		TextView txtText;
	}
	
	private class ViewHolderTopic {
		TextView txtAccessPath;
		TextView txtTitle;
		/**
		 * The title's original margins, captured once per holder, so indentation applied on one
		 * bind can be undone on a later one.
		 */
		int[] titleMargins;
		ImageView imgProcessed;
		ImageView imgBookmarked;
	}
	
	private class ViewHolderExercise {
		TextView txtExerciseId;
		TextView txtTitle;
		ImageView imgProcessed;
		ImageView imgBookmarked;
	}
	
	public View getViewForTopic(final int position, View convertView, final ViewGroup parent) 
	{
		final ViewHolderTopic holder;
		
		final ILPTopic topic 	= (ILPTopic)this.getItem(position);
		final ILPIssueDef issue = topic.getIssue();

		// Whether the access path is shown is read from the topic's issue property on every bind,
		// defaulting to true.
		boolean showAccessPath	= issue.propertyBooleanWithName_defaultValue("tocShowLabelAccessPath", true);
		
		final LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if (convertView == null) 
		{
			holder = new ViewHolderTopic();
			convertView = inflater.inflate(R.layout.topic_toc_row, null);
			holder.txtAccessPath = (TextView)convertView.findViewById(R.id.access_path);
			
			if (!showAccessPath) 
			{
				holder.txtAccessPath.setVisibility(View.GONE);
			}
			
			holder.txtTitle = (TextView)convertView.findViewById(R.id.title);
			holder.imgProcessed = (ImageView)convertView.findViewById(R.id.processed);
			holder.imgBookmarked = (ImageView)convertView.findViewById(R.id.bookmarked);
			convertView.setTag(holder);
		}
		else 
		{
			holder = (ViewHolderTopic)convertView.getTag();
		}	
		
		// Margins are captured only when the holder has none yet and the params support margins.
		// After the first bind they no longer change.
		if (holder.titleMargins == null && holder.txtTitle.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
		{
			final ViewGroup.MarginLayoutParams titleParams = (ViewGroup.MarginLayoutParams)holder.txtTitle.getLayoutParams();
			holder.titleMargins = new int[] {titleParams.leftMargin, titleParams.topMargin, titleParams.rightMargin, titleParams.bottomMargin};
		}
		
		// In access-path mode the captured margins are restored, which clears any level indent a
		// recycled row carried over.
		if (showAccessPath) 
		{
			holder.txtAccessPath.setText(topic.getAccessPath());
			holder.txtAccessPath.setVisibility(View.VISIBLE);
			if (holder.titleMargins != null)
			{
				((ViewGroup.MarginLayoutParams)holder.txtTitle.getLayoutParams()).setMargins(holder.titleMargins[0], holder.titleMargins[1], holder.titleMargins[2], holder.titleMargins[3]);
			}
		}
		else 
		{
			// Indent the topic title based on the topic level
			try 
			{
				final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)holder.txtTitle.getLayoutParams();
				// The indent is in pixels, 15 per level below the first: level 1 gives 0, level 3
				// gives 30. A null level or params without margins throws, and the error is only
				// logged.
				final int newMargin = (topic.getLevel().intValue() - 1) * 15;
				layoutParams.setMargins(newMargin, 0, 0, 0);
			} 
			catch (final Exception ex) 
			{
				logger.error("Could not indent margins with topic level", ex);
			}

			holder.txtAccessPath.setVisibility(View.GONE);
		}

		// Names the setting used to transform the raw topic title for the issue.
		String customTitle = ILPSettingsHelper.instance().tocPropertyNameForTopic(topic);
		
		String title;
		if (topic.getTitle() != null) {
			title = ILPSettingsHelper.instance().transformedTextFromProperty_issue_text(customTitle, issue, topic.getTitle());
		} else {
			title = "";
		}
		
		// Link topics get two spaces and a marker symbol appended to the title.
		if (topic.getTopicType() == ILPTopic.TopicType.TOPIC_TYPE_LINK) {
			title += "  \uD83D\uDD17";
		}
		
		holder.txtTitle.setText(title);
		
		// Runs after setText so the helper works on the final title text.
		AdapterFormatHelper.formatTopicTitle(topic, holder.txtAccessPath, holder.txtTitle, convertView);
		
		
		this.createProcessedImage(position, holder.imgProcessed);
		this.createBookmarkedImage(position, holder.imgBookmarked);
		return convertView;
	}
	
	/**
	 * Returns the view type for the item at the given position.<br/>
	 * The types are: 0: search item, 1: topic, 2: issue, 3: classification, 4: exercise
	 */
	@Override
	public int getItemViewType(final int position) 
	{
		// The order of checks decides the type when a model matches more than one class.
		final Object model = this.getItem(position);
		if (model instanceof ILPIssueDef) 
		{
			return VIEW_TYPE_ISSUE;
		} 
		else if (model instanceof ILPTopic) 
		{
			return VIEW_TYPE_TOPIC;
		} 
		else if (model instanceof ILPSearchItem) 
		{
			return VIEW_TYPE_SEARCH_ITEM;
		}
		else if (model instanceof ILPExercise)
		{
			return VIEW_TYPE_EXERCISE;
		}
		else if (model instanceof ILPClassification)
		{
			return VIEW_TYPE_CLASSIFICATION;
		}
		else
		{	
			// Return any
			logger.error("Could not determine item view type for: " + model);
			// An unknown or null model falls back to the search-item type, so the search builder
			// and its catch-all handler deal with it.
			return 0;
		}
	}
	
	/**
	 * Creates the processed image for the given topic type at the given position.
	 */
	protected void createProcessedImage(final int position, final ImageView imageView) 
	{
		// Layouts without this image view skip the toggle entirely.
		if (imageView == null)
		{
			return;
		}
		
		imageView.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(final View clickedView) 
			{
				// The model is looked up again at click time by the captured position, so the
				// listener is rebound on every getView.
				final Object model = getItem(position);
				
				if (clickedView.isSelected() == false) 
				{
					// The key doubles as its own default, so without a configured override the
					// bundled checked icon path is used.
					final String imagePath 	= ApplicationConfig.instance().getString("icons/content/checked.png", "icons/content/checked.png");
					final Bitmap image 		= (Bitmap)(ApplicationConfig.instance().getUIImageForPath(imagePath).getObject());
					clickedView.setBackgroundDrawable(new BitmapDrawable(image));
					clickedView.setSelected(true);
					
					try 
					{
						if (model instanceof ILPTopic) 
						{
							final ILPTopic topic = (ILPTopic)model;
							ILPCourseManager.instance().markTopic_processed(topic, true);
						}
						else if (model instanceof ILPExercise)
						{
							final ILPExercise exercise = (ILPExercise)model;
							ILPCourseManager.instance().markExercise_processed(exercise, true);
						}
					} 
					catch (final PersistenceException ex) 
					{
						logger.warn("Could not mark Topic as processed");
					}
				} 
				else 
				{
					clickedView.setBackgroundResource(0);
					clickedView.setSelected(false);
					
					try 
					{
						if (model instanceof ILPTopic) 
						{
							ILPCourseManager.instance().markTopic_processed((ILPTopic)model, false);
						}
						else if (model instanceof ILPExercise)
						{
							ILPCourseManager.instance().markExercise_processed((ILPExercise)model, false);
						}
					} 
					catch (final PersistenceException ex) 
					{
						logger.warn("Could not demark Topic as processed");
					}
				}
			}
		});
		
		final Object model 		= this.getItem(position);
		// Only topics and exercises can be processed; any other model shows as unprocessed. The
		// selected state must match, because the click handler reads it.
		final boolean processed  = (model instanceof ILPTopic && ((ILPTopic)model).isProcessed()) || (model instanceof ILPExercise && ((ILPExercise)model).isProcessed());
		imageView.setSelected(processed);
		
		if (processed) 
		{
			final String imagePath = ApplicationConfig.instance().getString("icons/content/checked.png", "icons/content/checked.png");
			final Bitmap image = (Bitmap)(ApplicationConfig.instance().getUIImageForPath(imagePath).getObject());
			imageView.setBackgroundDrawable(new BitmapDrawable(image));
		}
		else 
		{
			imageView.setBackgroundResource(0);
		}
	}
	
	protected void createBookmarkedImage(final int position, final ImageView imageView) 
	{
		if (imageView == null) 
		{
			return;
		}

		final Object model 		= this.getItem(position);
		// The bookmark marker is display-only and has no click handler.
		final boolean bookmarked  = (model instanceof ILPTopic && ((ILPTopic)model).isBookmarked()) || (model instanceof ILPExercise && ((ILPExercise)model).isBookmarked());

		if (bookmarked) 
		{
			final String imagePath = ApplicationConfig.instance().getString("icons/content/checked_bookmark.png", "icons/content/checked_bookmark.png");
			final Bitmap image = (Bitmap)(ApplicationConfig.instance().getUIImageForPath(imagePath).getObject());
			imageView.setBackgroundDrawable(new BitmapDrawable(image));
		}
		else 
		{
			imageView.setBackgroundResource(0);
		}
	}

	@Override
    public int getCount() 
	{
		return this.rowItems.size();
	}

	@Override
	public Object getItem(final int position) 
	{
		// Out-of-range positions log and return null instead of throwing. The classification
		// builder's look-ahead to the next row relies on this.
		if (position >= 0 && position < this.rowItems.size()) 
		{
			return this.rowItems.get(position);
		} 
		else 
		{
			logger.error("Could not get item with position: " + position + ". ListSize: " + this.rowItems.size());
		}
		
		return null;
	}

	@Override
	public long getItemId(final int position) 
	{
		// The id is the index of the first equal element, so equal duplicates share an id. An
		// out-of-range position yields indexOf(null), which is -1 unless the list holds a null.
		return this.rowItems.indexOf(this.getItem(position));
	}
	
	public void notifyDataSetChanged(final List<Object> list) 
	{
		// The caller's list is kept by reference and swapped in on the UI thread, together with
		// the change notification.
		ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() 
		{
			public void run() 
			{
				// The swap and the notification run in the same UI-thread task, so the ListView
				// never sees a new count without the change notice that ListView requires.
				ILPItemTocAdapter.this.rowItems = list;
				ILPItemTocAdapter.this.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Layout ids per row type, matching those the builders above inflate.
	 */
	protected int getViewLayoutForExercise()
	{
		return R.layout.exercise_toc_custom_row;
	}
	
	protected int getViewLayoutForTopics() {
		return R.layout.topic_toc_row;
	}
	
	protected int getViewLayoutForIssue() {
		return R.layout.course_note_toc_row_node_issue;
	}
	
	protected int getViewLayoutForClassification() {
		return R.layout.classification_toc_row;
	}
	
	protected int getViewLayoutForSearchItem() {
		return R.layout.course_search_row;
	}

	@Override
	public int getViewTypeCount() {
		// VIEW_TYPE_SEARCH_ITEM		= 0; 1
		// VIEW_TYPE_TOPIC				= 1; 2
		// VIEW_TYPE_ISSUE				= 2; 3
		// VIEW_TYPE_CLASSIFICATION		= 3; 4
		// VIEW_TYPE_EXERCISE			= 4; 5
		return 5;
	}
}
