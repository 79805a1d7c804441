/*
 * Holds which annotations a user wants to see: lists of colors, note types and content types, plus
 * flags for checked, unchecked, sent and received sharings, topics and the full-toc flag. The
 * constructor calls loadSettings, which reads each value from the profile's UserDefaults and falls
 * back to built-in defaults when a key is absent. saveSettings writes the same keys back, storing
 * each list as a comma-joined string of codes, and the fill methods turn those strings back into
 * list entries. The add methods keep every list free of duplicates, and the load path relies on
 * them.
 */
package ch.miretec.ilp.book.search;

import ch.miretec.ilp.base.co.UserDefaults;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseGroup;
import ch.miretec.ilp.book.mo.ILPNote.AnnotationColor;
import ch.miretec.ilp.book.mo.ILPNote.ContentType;
import ch.miretec.ilp.book.mo.ILPNote.NoteType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ILPAnnotationSettingsFilter
		extends ILPBaseSettingsFilter
{
	/**
	 * Every settings key shares this prefix, so all of the filter's keys sit together in the user
	 * defaults.
	 */
	private static final String SETTINGS_PREFIX = "annotation.filter.";
	
	public static final String kUserSettingsShowColors = SETTINGS_PREFIX + "colors";
	public static final String kUserSettingsShowNoteTypes = SETTINGS_PREFIX + "noteTypes";
	public static final String kUserSettingsShowNoteContentTypes = SETTINGS_PREFIX + "noteContentTypes";
	public static final String kUserSettingsShowChecked = SETTINGS_PREFIX + "checked";
	public static final String kUserSettingsShowUnchecked = SETTINGS_PREFIX + "unchecked";
	public static final String kUserSettingsShowSendSharings = SETTINGS_PREFIX + "sendSharings";
	public static final String kUserSettingsShowReceivedSharings = SETTINGS_PREFIX + "receivedSharings";
	public static final String kUserSettingsShowAllIssues = SETTINGS_PREFIX + "allIssues";
	public static final String kUserSettingsShowTopics = SETTINGS_PREFIX + "showTopics";
	
	/**
	 * Field initializers run before the constructor body, so these lists already exist when the
	 * constructor's loadSettings call starts filling them.
	 */
	private List<AnnotationColor> showColors = new ArrayList<AnnotationColor>();
	private List<NoteType> showNoteTypes = new ArrayList<NoteType>();
	private List<ContentType> showContentTypes = new ArrayList<ContentType>();

	private boolean showChecked;
	private boolean showUnchecked;
	private boolean showReceived;
	private boolean showShared;
	
	/**
	 * Stays null until setAvailableExerciseGroups is called, because neither loadSettings nor
	 * saveSettings touches it.
	 */
	private List<ExerciseGroup> availableExerciseGroups;
	private ExerciseGroup selectedExerciseGroup;
	
	private boolean showSharingAll;
	private boolean showTopic;

	
	
	
	public ILPAnnotationSettingsFilter()
	{
		loadSettings();
	}
	
	

	/*********
	 *  Color
	 */
	public void addColor(AnnotationColor color)
	{
		// The contains check keeps each color at most once, so a color listed twice in a stored
		// string is added only once.
		if (!showColors.contains(color))
		{
			showColors.add(color);
		}
	}
	public void removeColor(AnnotationColor color)
	{
		// List.remove(Object) drops only the first match, which is enough because addColor never
		// lets a duplicate in.
		if (showColors.contains(color))
		{
			showColors.remove(color);
		}
	}
	/*********
	 *  Note Type
	 */
	public void addNoteType(NoteType noteType)
	{
		if (!showNoteTypes.contains(noteType))
		{
			showNoteTypes.add(noteType);
		}
	}
	public void removeNoteType(NoteType noteTypes)
	{
		if (showNoteTypes.contains(noteTypes))
		{
			showNoteTypes.remove(noteTypes);
		}
	}
	/*********
	 *  Note Content Type
	 */
	public void addContentType(ContentType contentType)
	{
		if (!showContentTypes.contains(contentType))
		{
			showContentTypes.add(contentType);
		}
	}
	public void removeContentType(ContentType contentType)
	{
		if (showContentTypes.contains(contentType))
		{
			showContentTypes.remove(contentType);
		}
	}
	
	
	/**
	 * Returns the live list, not a copy, so changes the caller makes to it change this filter and
	 * what saveSettings writes.
	 */
	public List<NoteType> getShowNoteTypes()
	{
		return showNoteTypes;
	}
	public List<AnnotationColor> getShowColors()
	{
		return showColors;
	}
	/**
	 * Replaces the list reference; later addColor and removeColor calls then change the caller's
	 * list.
	 */
	public void setShowColors(List<AnnotationColor> showColors)
	{
		this.showColors = showColors;
	}
	
	public List<ExerciseGroup> getAvailableExerciseGroups()
	{
		return availableExerciseGroups;
	}
	public void setAvailableExerciseGroups(List<ExerciseGroup> availableExerciseGroups)
	{
		this.availableExerciseGroups = availableExerciseGroups;
	}

	public ExerciseGroup getSelectedExerciseGroup()
	{
		return selectedExerciseGroup;
	}
	public void setSelectedExerciseGroup(ExerciseGroup selectedExerciseGroup)
	{
		this.selectedExerciseGroup = selectedExerciseGroup;
	}

	
	/**
	 * Every code is followed by a comma, so codes 1 and 3 give "1,3,", and an empty list gives "".
	 */
	private String getShowColorsSerialized()
	{
		String colors = "";
		for (AnnotationColor color : showColors)
		{
			colors += color.getCode() + ",";
		}
		return colors;
	}
	/**
	 * Adds to the current list without clearing it, so calling loadSettings again merges the
	 * stored colors into the ones already present.
	 */
	private void fillColorsSerialized(String colorsCodes)
	{
		
		
		// In case the User Defaults does not have any color yet, use the default colors
		if (colorsCodes == null)
		{
			colorsCodes = AnnotationColor.ANNOTATION_COLOR_1.getCode() + ","
							+ AnnotationColor.ANNOTATION_COLOR_2.getCode() + ","
							+ AnnotationColor.ANNOTATION_COLOR_3.getCode() + ","
							+ AnnotationColor.ANNOTATION_COLOR_4.getCode();
		}
		// split drops trailing empty strings, so "1,3," gives ["1","3"], while "" gives [""],
		// which the blank check below then skips.
		String[] colorsSplit = colorsCodes.split(",");
		for (int i = 0; i < colorsSplit.length; i++)
		{
			String color = colorsSplit[i];
			if (StringUtils.isNotBlank(color))
			{
				// Integer.parseInt throws NumberFormatException if a stored entry is not a number.
				addColor(AnnotationColor.get(Integer.parseInt(color)));
			}
		}
	}
	

	private String getShowNoteTypesSerialized()
	{
		String noteTypes = "";
		for (NoteType noteType : showNoteTypes)
		{
			noteTypes += noteType.getCode() + ",";
		}
		return noteTypes;
	}
	/**
	 * Works like fillColorsSerialized, except that NoteType.get receives the code text as is
	 * rather than a parsed integer.
	 */
	public void fillNoteTypesSerialized(String noteTypesCodes)
	{
		// In case the User Defaults does not have any note type yet, use the default note types
		if (noteTypesCodes == null)
		{
			noteTypesCodes = NoteType.NOTE_TYPE_SIDENOTE.getCode() + ","
							+ NoteType.NOTE_TYPE_ANNOTATED_IMAGE.getCode();
		}
		String[] noteTypesSplit = noteTypesCodes.split(",");
		for (int i = 0; i < noteTypesSplit.length; i++)
		{
			String noteType = noteTypesSplit[i];
			if (StringUtils.isNotBlank(noteType))
			{
				addNoteType(NoteType.get(noteType));
			}
		}
	}
	

	private String getShowContentTypesSerialized()
	{
		String contentTypesCodes = "";
		for (ContentType contentType : showContentTypes)
		{
			contentTypesCodes += contentType.getCode() + ",";
		}
		return contentTypesCodes;
	}
	private void fillContentTypesSerialized(String contentTypesCodes)
	{
		// In case the User Defaults does not have any content type yet, use the default content types
		if (contentTypesCodes == null)
		{
			contentTypesCodes = ContentType.CONTENT_TYPE_DRAWING_TEXT.getCode() + ","
							+ ContentType.CONTENT_TYPE_LINK.getCode() + ","
							+ ContentType.CONTENT_TYPE_PLAIN_TEXT.getCode() + ","
							+ ContentType.CONTENT_TYPE_RICH_TEXT.getCode() + ","
							+ ContentType.CONTENT_TYPE_EXTERNAL_LINK.getCode();
		}
		String[] contentTypesSplit = contentTypesCodes.split(",");
		for (int i = 0; i < contentTypesSplit.length; i++)
		{
			String contentType = contentTypesSplit[i];
			if (StringUtils.isNotBlank(contentType))
			{
				// A non-numeric entry makes parseInt throw, as in the colors case.
				addContentType(ContentType.get(Integer.parseInt(contentType)));
			}
		}
	}
	
	
	
	
	
	
	
	public void setShowNoteTypes(List<NoteType> showNoteTypes)
	{
		this.showNoteTypes = showNoteTypes;
	}
	
	public List<ContentType> getShowContentTypes()
	{
		return showContentTypes;
	}
	public void setShowContentTypes(List<ContentType> showContentTypes)
	{
		this.showContentTypes = showContentTypes;
	}
	
	public boolean isShowChecked()
	{
		return showChecked;
	}
	public void setShowChecked(boolean showChecked)
	{
		this.showChecked = showChecked;
	}
	

	public boolean isShowUnchecked()
	{
		return showUnchecked;
	}
	public void setShowUnchecked(boolean showUnchecked)
	{
		this.showUnchecked = showUnchecked;
	}

	public boolean isShowReceived()
	{
		return showReceived;
	}
	public void setShowReceived(boolean showReceived)
	{
		this.showReceived = showReceived;
	}
	
	public boolean isShowShared()
	{
		return showShared;
	}
	public void setShowShared(boolean showShared)
	{
		this.showShared = showShared;
	}
	

	
	public boolean isShowSharingAll()
	{
		return showSharingAll;
	}
	public void setShowSharingAll(boolean showSharingAll)
	{
		this.showSharingAll = showSharingAll;
	}

	public boolean isShowTopics()
	{
		return showTopic;
	}
	public void setShowTopics(boolean showTopic)
	{
		this.showTopic = showTopic;
	}
	
	
	/**
	 * The key names say sendSharings and allIssues, but they store showShared and showFullToc.
	 * loadSettings reads the same pairs, so a key can be renamed only in both methods together.
	 */
	@Override
	public void saveSettings()
	{
		UserDefaults.profileDefaults().setBoolean(kUserSettingsShowSendSharings, isShowShared());
		UserDefaults.profileDefaults().setBoolean(kUserSettingsShowReceivedSharings, isShowReceived());
		UserDefaults.profileDefaults().setBoolean(kUserSettingsShowAllIssues, showFullToc);
		UserDefaults.profileDefaults().setBoolean(kUserSettingsShowTopics, isShowTopics());
		
		UserDefaults.profileDefaults().setBoolean(kUserSettingsShowChecked, isShowChecked());
		UserDefaults.profileDefaults().setBoolean(kUserSettingsShowUnchecked, isShowUnchecked());
		// Lists are stored as strings from the serializers, so empty lists are written as "" and
		// stay empty on the next load.
		UserDefaults.profileDefaults().setObject_forKey(kUserSettingsShowColors, getShowColorsSerialized());
		UserDefaults.profileDefaults().setObject_forKey(kUserSettingsShowNoteTypes, getShowNoteTypesSerialized());
		UserDefaults.profileDefaults().setObject_forKey(kUserSettingsShowNoteContentTypes, getShowContentTypesSerialized());
		// Called once, after all nine values have been set.
		UserDefaults.profileDefaults().synchronizeUserDefaults();
	}
	
	
	
	
	/**
	 * Defaults when a key is missing: both sharing flags and showFullToc start false, while
	 * topics, checked and unchecked start true. The list defaults come from the fill methods.
	 */
	@Override
	public void loadSettings()
	{
		setShowShared(UserDefaults.profileDefaults().booleanForKey(kUserSettingsShowSendSharings, false));
		setShowReceived(UserDefaults.profileDefaults().booleanForKey(kUserSettingsShowReceivedSharings, false));
		showFullToc = UserDefaults.profileDefaults().booleanForKey(kUserSettingsShowAllIssues, false);
		setShowTopics(UserDefaults.profileDefaults().booleanForKey(kUserSettingsShowTopics, true));
		
		setShowChecked(UserDefaults.profileDefaults().booleanForKey(kUserSettingsShowChecked, true));
		setShowUnchecked(UserDefaults.profileDefaults().booleanForKey(kUserSettingsShowUnchecked, true));
		fillColorsSerialized(UserDefaults.profileDefaults().stringForKey(kUserSettingsShowColors, null));
		fillNoteTypesSerialized(UserDefaults.profileDefaults().stringForKey(kUserSettingsShowNoteTypes, null));
		fillContentTypesSerialized(UserDefaults.profileDefaults().stringForKey(kUserSettingsShowNoteContentTypes, null));
	}



	@Override
	public String toString()
	{
		// Prints showFullToc twice, once labelled showAllIssues after the key it is stored under.
		return "ILPAnnotationFilter [showColors=" + showColors + ", showNoteTypes=" + showNoteTypes
			+ ", showContentTypes=" + showContentTypes + ", showAllIssues=" + showFullToc
			+ ", showChecked=" + showChecked + ", showUnchecked=" + showUnchecked + ", showReceived=" + showReceived + ", showShared="
			+ showShared + ", showSharingAll=" + showSharingAll + ", showTopic=" + showTopic + ", showFullToc=" + showFullToc + "]";
	}
	
}
