/*
 * Maps a note-like annotation to the ZILPNOTE table through ORMLite and turns its stored codes
 * into enum values and colors. Each note belongs to a topic or an exercise and owns a lazily
 * loaded collection of ILPLink rows. Type, content type and color are stored as raw codes and read
 * back through the nested NoteType, ContentType and AnnotationColor lookups, which fall back to
 * defaults on unknown input. The links and sharings collections are attached on first access
 * through the note DAO. copyInto moves the scalar state to another note and writes each link
 * straight to the database.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.UIColor;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.HTMLUtils;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.search.ILPAnnotationPresentationStyle;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.json.ionesoft.JSONException;
import org.json.ionesoft.JSONObject;

@DatabaseTable(tableName = ILPNote.TABLE_NAME)
public class ILPNote extends AbstractSharingModel {
	/**
	 * One logger shared by all notes; it reports JSON parse failures and failures to attach
	 * foreign collections.
	 */
	private static ILogger	logger	= ILPLogManager.getLogger(ILPNote.class);

	public static final String	TABLE_NAME								= "ZILPNOTE";

	/**
	 * Column names are public constants so other code can refer to the same columns the
	 * annotations below use.
	 */
	public static final String	KEY_FIELD_NAME							= "ZKEY";
	public static final String	CHECKED_FIELD_NAME						= "ZCHECKED";
	public static final String	NODEINDEX_FIELD_NAME					= "ZNODEINDEX";
	public static final String	DATE_FIELD_NAME							= "ZDATE";
	public static final String	LASTUPDATE_FIELD_NAME					= "ZLASTUPDATE";
	public static final String	ACCESSPATH_FIELD_NAME					= "ZACCESSPATH";
	public static final String	TITLE_FIELD_NAME						= "ZTITLE";
	public static final String	COLOR_FIELD_NAME						= "ZCOLOR";
	public static final String	ALPHA_FIELD_NAME						= "ZALPHA";

	public static final String	TYPE_FIELD_NAME							= "ZTYPE";
	public static final String	PRESENTATIONSTYLE_FIELD_NAME			= "ZPRESENTATIONSTYLE";

	public static final String	CONTENTTYPE_FIELD_NAME					= "ZCONTENTTYPE";
	public static final String	TEXT_FIELD_NAME							= "ZTEXT";
	public static final String	NOTEDELETED_FIELD_NAME					= "ZNOTEDELETED";
	public static final String	TOPIC_FK_FIELD_NAME						= "ZTOPIC";
	public static final String	EXERCISE_FK_FIELD_NAME					= "ZEXERCISE";
	public static final String	COLOR_INDEX_FIELD_NAME					= "ZCOLORINDEX";

	/** Contains a linkage reference between an application with internal bookmark and this program resource. */
	@DatabaseField(columnName = KEY_FIELD_NAME, canBeNull = true, index = true)
	private String					key;

	@DatabaseField(columnName = CHECKED_FIELD_NAME, canBeNull = true)
	private Boolean					checked;

	@DatabaseField(columnName = NODEINDEX_FIELD_NAME, canBeNull = true, index = true)
	private Integer					nodeIndex;

	@DatabaseField(columnName = DATE_FIELD_NAME, canBeNull = true)
	private DateTime				date;

	@DatabaseField(columnName = LASTUPDATE_FIELD_NAME, canBeNull = true)
	private DateTime				lastUpdate;

	/** The access path to this note in the corresponding topic page */
	@DatabaseField(columnName = ACCESSPATH_FIELD_NAME, canBeNull = true, index = true)
	private String					accessPath;

	@DatabaseField(columnName = TITLE_FIELD_NAME, canBeNull = true)
	private String					title;

	@DatabaseField(columnName = COLOR_INDEX_FIELD_NAME, canBeNull = true)
	private Integer					colorIndex;

	@DatabaseField(columnName = COLOR_FIELD_NAME, canBeNull = true)
	@Deprecated
	private String					color;

	@DatabaseField(columnName = ALPHA_FIELD_NAME, canBeNull = true)
	private Float					alpha;

	/**
	 * The type column is the only column declared canBeNull = false, so setType or setNoteType
	 * must run before the note is first created in the database.
	 */
	@DatabaseField(columnName = TYPE_FIELD_NAME, canBeNull = false, index = true)
	private String					type;

	@DatabaseField(columnName = CONTENTTYPE_FIELD_NAME, canBeNull = true)
	private Integer					contentType;

	@DatabaseField(columnName = PRESENTATIONSTYLE_FIELD_NAME, canBeNull = true)
	private String					presentationStyle;

	@DatabaseField(columnName = TEXT_FIELD_NAME, canBeNull = true)
	private String					text;

	@DatabaseField(columnName = NOTEDELETED_FIELD_NAME, canBeNull = true, index = true)
	private Boolean					noteDeleted;

	/**
	 * ORMLite refreshes the linked topic and its own foreign fields up to three levels deep when a
	 * note is loaded, so getIssue and getLevel can read topic data without an extra query.
	 */
	@DatabaseField(foreign = true, columnName = TOPIC_FK_FIELD_NAME, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3, index = true)
	private ILPTopic				topic;

	@DatabaseField(foreign = true, columnName = EXERCISE_FK_FIELD_NAME, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3, index = true)
	private ILPExercise				exercise;

	/**
	 * ORMLite fills this collection when the note is read from the database; on a note built in
	 * memory it stays null until getLinks attaches an empty one.
	 */
	@ForeignCollectionField
	private ForeignCollection<ILPLink>	links;

	/**
	 * Builds the lookup key from the fixed prefix "label.noteType." and the given type string,
	 * then returns the localized text for that key.
	 */
	public static String localizedNoteType(String noteTypeString) {
	    return ILPBaseSettingsHelper.localizedStringForKey_appendedKey("label.noteType.", noteTypeString);
	}

	/**
	 * Requires a non-null accessPath. The path is split on the literal "|" (escaped because split
	 * takes a regex), and only the first segment is passed on; for "p/q|r" that segment is "p/q".
	 * A path such as "|" splits into no fields at all, so the method returns null.
	 */
	public String extractParagraphFromAccessPath() {
		String paragraph = null;
		String fields[] = accessPath.split("\\|");
		if (fields.length > 0) {
			paragraph = StringHelper.stringByDeletingLastPathComponent(fields[0]);
		}

		return paragraph;
	}

	/**
	 * Unlike getChecked, this never returns null: a null column value counts as unchecked.
	 */
	public Boolean isChecked() {
		return checked != null && checked;
	}

	public Boolean getChecked() {
		return checked;
	}

	public void setChecked(Boolean checked) {
		this.checked = checked;
	}

	public Integer getNodeIndex() {
		return nodeIndex;
	}

	public void setNodeIndex(Integer nodeIndex) {
		this.nodeIndex = nodeIndex;
	}

	public DateTime getDate() {
		return date;
	}

	public void setDate(DateTime date) {
		this.date = date;
	}

	/**
	 * Turns a java.util.Date into a Joda DateTime and keeps null as null.
	 */
	public void setDate(Date date) {
		this.date = date != null ? new DateTime(date) : null;
	}

	public DateTime getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(DateTime lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate != null ? new DateTime(lastUpdate) : null;
	}

	public String getAccessPath() {
		return accessPath;
	}

	public void setAccessPath(String accessPath) {
		this.accessPath = accessPath;
	}

	/**
	 * Returns null when no color index is stored. Otherwise it looks up the configured hex string
	 * of the annotation color and overlays the stored alpha; without a stored alpha the parsed
	 * color keeps whatever alpha UIColor gives it.
	 */
	public UIColor uiColor() {
		if (colorIndex != null) {
			UIColor uiColor = UIColor.colorWithHexString(getAnnotationColor().getHexString());
			// apply the stored alpha if present
			if (getAlpha() != null) {
				uiColor.setAlpha(getAlpha());
			}
			return uiColor;
		}

		return null;
	}

	/**
	 * Needs a non-null color. It snaps the color to the nearest of the four annotation colors and
	 * keeps the color's own alpha, so an arbitrary color is not stored exactly.
	 */
	public void setUiColor(UIColor uiColor) {
		setAnnotationColor(ILPNote.AnnotationColor.get(uiColor));
		setAlpha(uiColor.alpha());
	}

	@Deprecated
	public String getColor() {
		// Derives the value from the annotation color once and caches it in the persisted field.
		// Only highlight and sidenote types get a value; other types keep returning null. Because
		// the value is cached, a later change of colorIndex does not change it.
		if (color == null) {
			// derive it from the annotation color
			if (getNoteType().equals(NoteType.NOTE_TYPE_HIGHLIGHT)) {
				color = getAnnotationColor().oldMarkerColor().asString();
			} else if (getNoteType().equals(NoteType.NOTE_TYPE_SIDENOTE)) {
				color = getAnnotationColor().oldSidenoteColor().asString();
			}
		}
		return color;
	}

	@Deprecated
	public void setColor(String color) {
		this.color = color;
	}

	public Integer getColorIndex() {
		return colorIndex;
	}

	public void setColorIndex(Integer colorIndex) {
		this.colorIndex = colorIndex;
	}

	/**
	 * A missing color index is read as code 0, which is not in the table, so AnnotationColor.get
	 * falls back to ANNOTATION_COLOR_1.
	 */
	public AnnotationColor getAnnotationColor() {
		Integer colorIndex = getColorIndex();
		return AnnotationColor.get(colorIndex == null ? 0 : colorIndex);
	}

	/**
	 * A null argument is ignored and keeps the current index, so this setter cannot clear the
	 * color.
	 */
	public void setAnnotationColor(AnnotationColor annotationColor) {
		if (annotationColor != null) {
			setColorIndex(annotationColor.getCode());
		}
	}

	public Float getAlpha() {
		return alpha;
	}

	public void setAlpha(Float alpha) {
		this.alpha = alpha;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * Besides returning the title, this getter also clears the stored field when it holds the text
	 * "null".
	 */
	public String getTitle() {
		if ("null".equals(title)) { // Legacy
			title = null;
		}
		return title;
	}

	public void setTitle(String title) {
		this.title = "null".equals(title) ? null : title; // Legacy
	}

	/**
	 * Reads the raw field rather than getTitle, and returns an empty string instead of null.
	 */
	public String getTitlePlainText() {
		return title != null ? HTMLUtils.stringByConvertingHTMLToPlainText(title) : "";
	}

	/**
	 * Fallback order: the title; then, for a plain-text sidenote with text, that text truncated to
	 * 20 characters; then the formatted creation date; and finally "-".
	 */
	public String getAnyTitle() {
		if (StringUtils.isNotEmpty(title)) {
			return title;
		} else {
			if (getNoteType() == NoteType.NOTE_TYPE_SIDENOTE && getContentTypeEnum() == ContentType.CONTENT_TYPE_PLAIN_TEXT
					&& StringUtils.isNotEmpty(text)) {
				return StringHelper.truncate_toLength(text, 20);
			}
			if (date != null) {
				return ConverterUtil.formatTimestampNicely(date.toDate());
			}
			return "-";
		}
	}

	@Deprecated
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Never returns null: blank or unknown codes map to NOTE_TYPE_UNDEFINED.
	 */
	public NoteType getNoteType() {
		return NoteType.get(type);
	}

	/**
	 * Throws on a null argument, because it reads the code from the enum.
	 */
	public void setNoteType(NoteType noteType) {
		this.type = noteType.getCode();
	}

	public Integer getContentType() {
		return contentType;
	}

	public void setContentType(Integer contentType) {
		this.contentType = contentType;
	}

	/**
	 * A null column gives CONTENT_TYPE_NONE, but a stored code outside 0..7 gives null, because
	 * ContentType.get(int) has no fallback.
	 */
	public ContentType getContentTypeEnum() {
		if (contentType != null) {
			return ContentType.get(contentType.intValue());
		}
		return ContentType.CONTENT_TYPE_NONE;
	}

	public void setContentTypeEnum(ContentType contentType) {
		this.contentType = contentType.getCode();
	}

	public String getPresentationStyle() {
		return presentationStyle;
	}

	/**
	 * Always returns an object. Null or empty style text gives an empty JSONObject, and unparsable
	 * text is logged as a warning and also gives an empty one.
	 */
	public JSONObject getPresentationStyleJsonObject() {
		JSONObject jsonObject = new JSONObject();
		if (presentationStyle != null && !StringHelper.isEmpty(presentationStyle)) {
			try {
				jsonObject = new JSONObject(presentationStyle);
			} catch (JSONException e) {
				logger.warn(String.format(Locale.ENGLISH, "Could not create JSONObject from given string: %s. Empty JSONObject returned", presentationStyle), e);
			}
		}
		return jsonObject;
	}

	public void setPresentationStyle(String presentationStyle) {
		this.presentationStyle = presentationStyle;
	}

	/**
	 * Builds a new style object from a fresh parse on every call, so changing the returned object
	 * does not change the note until it is passed to setAnnotationPresentationStyle.
	 */
	public ILPAnnotationPresentationStyle getAnnotationPresentationStyle() {
		return new ILPAnnotationPresentationStyle(getPresentationStyleJsonObject());
	}

	public void setAnnotationPresentationStyle(ILPAnnotationPresentationStyle style) {
		setPresentationStyle(style.getJsonString());
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Boolean getNoteDeleted() {
		return noteDeleted;
	}

	public boolean isDeleted() {
		return noteDeleted != null && noteDeleted;
	}

	public void setNoteDeleted(Boolean noteDeleted) {
		this.noteDeleted = noteDeleted;
	}

	public ILPTopic getTopic() {
		return topic;
	}

	public void setTopic(ILPTopic topic) {
		this.topic = topic;
	}

	public ILPExercise getExercise() {
		return exercise;
	}

	public void setExercise(ILPExercise exercise) {
		this.exercise = exercise;
	}

	/**
	 * The topic takes precedence: the exercise is asked only when no topic is set, and a note with
	 * neither gives null.
	 */
	public ILPIssueDef getIssue() {
		if (topic != null) {
			return topic.getIssue();
		} else if (exercise != null) {
			return exercise.getIssue();
		}
		return null;
	}

	/**
	 * Attaches an empty ORMLite collection on first use and then refreshes it, which loads the
	 * rows tied to this note. If that fails with an SQLException, the error is logged and null is
	 * returned.
	 */
	public ForeignCollection<ILPLink> getLinks() {
		if (links == null) {
			try {
				ILPPersistenceManager.instance().getNoteDao().assignEmptyForeignCollection(this, "links");
				links.refreshCollection();
			} catch (SQLException e) {
				logger.error("Could not create empty foreign collection for note.links", e);
			}
		}
		return links;
	}

	/**
	 * Goes through getFirstLink, which does not attach a collection, so a note whose links were
	 * never loaded reports no links.
	 */
	public boolean hasLinks() {
		return (getFirstLink() != null);
	}

	public void setLinks(ForeignCollection<ILPLink> links) {
		this.links = links;
	}

	public void addLinksObject(ILPLink link) {
		getLinks().add(link);
	}

	public void removeLinksObject(ILPLink link) {
		getLinks().remove(link);
	}

	public void removeAllLinksObjects() {
		// Copies the links into a list first, so removing them does not disturb the iteration over
		// the collection.
		List<ILPLink> linksForRemoval = new ArrayList<>();
		for (ILPLink link : getLinks()) {
			linksForRemoval.add(link);
		}
		for (ILPLink link : linksForRemoval) {
			getLinks().remove(link);
		}
	}

	/**
	 * @return the first link of this note, or null if there is none
	 */
	public ILPLink getFirstLink() {
		// ORMLite closeable iterators hold a database cursor, so the finally block closes the
		// iterator on every path, including early returns. Any exception while reading is
		// swallowed and reported as null.
		CloseableIterator<ILPLink> iterator = null;
		try {
			if (links == null) {
				return null;
			}
			iterator = links.closeableIterator();
			if (iterator.hasNext()) {
				return iterator.next();
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (iterator != null) {
				try {
					iterator.close();
				} catch (IOException e) {
					// nothing to do here
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first link whose type, URL, name and file reference all match, comparing the
	 * strings through StringHelper.isEquals. It returns null when the collection was never loaded,
	 * when nothing matches, or when iteration throws.
	 */
	public ILPLink getLinkMatching(ILPLink.LinkType linkType, String url, String name, String fileReference) {
		CloseableIterator<ILPLink> iterator = null;
		try {
			if (links == null) {
				return null;
			}
			iterator = links.closeableIterator();
			while (iterator.hasNext()) {
				ILPLink link = iterator.next();
				if (link.getLinkType().equals(linkType) //
						&& StringHelper.isEquals(link.getUrl(), url) //
						&& StringHelper.isEquals(link.getName(), name) //
						&& StringHelper.isEquals(link.getFileReference(), fileReference)) {
					return link;
				}
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (iterator != null) {
				try {
					iterator.close();
				} catch (IOException e) {
					// nothing to do here
				}
			}
		}
		return null;
	}

	@Override
	public String toString() {
		// Uses the raw fields and the pk field inherited from the superclass.
		return "ILPNote [" + "title= " + title + ", " + "type=" + type + ", " + "contentType=" + contentType + ", " + "pk=" + pk + "]";
	}

	/**
	 * Gives the topic's access path when a topic is set; otherwise the exercise id. It returns an
	 * empty string instead of null when a value is absent.
	 */
	public String getReferencingModelId() {
		if (getTopic() != null) {
			return (getTopic().getAccessPath() != null ? getTopic().getAccessPath() : "");
		} else {
			return (getExercise() != null && getExercise().getExerciseId() != null) ? getExercise().getExerciseId() : "";
		}
	}

	public String getReferencingModelTitle() {
		if (getTopic() != null) {
			return (getTopic().getTitle() != null ? getTopic().getTitle() : "");
		} else {
			return (getExercise() != null && getExercise().getTitle() != null) ? getExercise().getTitle() : "";
		}
	}

	/**
	 * Defers to the topic first, then the exercise, and gives 0 when the note has neither.
	 */
	public Integer getLevel() {
		if (getTopic() != null) {
			return getTopic().getLevel();
		} else if (getExercise() != null) {
			return getExercise().getLevel();
		} else {
			return 0;
		}
	}

	@Override
	public ForeignCollection<ILPSharing> getSharings() {
		if (sharings == null) {
			try {
				ILPPersistenceManager.instance().getNoteDao().assignEmptyForeignCollection(this, "sharings");
				sharings.refreshCollection();
			} catch (SQLException e) {
				logger.error("Could not create empty foreign collection for sharings", e);
				ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
			}
		}
		return sharings;
	}

	/**
	 * Copies the data of the receiver into the given note
	 * 
	 * @param destinationNote
	 */
	public void copyInto(ILPNote destinationNote) throws SQLException {
		// Copies scalar state only; the destination keeps its own topic, exercise and primary key,
		// and nothing here saves the destination note itself.
		destinationNote.setAccessPath(getAccessPath());
		destinationNote.setAlpha(getAlpha());
		// setColorIndex two lines below overrides this. For a source with a null index,
		// setAnnotationColor first stores code 1, because AnnotationColor.get(0) falls back to
		// ANNOTATION_COLOR_1, and setColorIndex(null) then clears it again.
		destinationNote.setAnnotationColor(getAnnotationColor());
		destinationNote.setAnnotationPresentationStyle(getAnnotationPresentationStyle());
		destinationNote.setChecked(getChecked());
		destinationNote.setColorIndex(getColorIndex());
		destinationNote.setContentType(getContentType());
		destinationNote.setDate(getDate());
		destinationNote.setKey(getKey());
		destinationNote.setLastUpdate(getLastUpdate());
		destinationNote.setNodeIndex(getNodeIndex());
		destinationNote.setNoteDeleted(getNoteDeleted());
		destinationNote.setNoteType(getNoteType());
		// Overwrites the style set by setAnnotationPresentationStyle above, so the destination
		// ends up with the source's raw style text, even when that text is not valid JSON.
		destinationNote.setPresentationStyle(getPresentationStyle());
		destinationNote.setText(getText());
		destinationNote.setTitle(getTitle());
		// Each source link updates an equal link already on the destination, or becomes a new link
		// pointing at the destination. It is written through the link DAO at once. If the
		// destination's links were never loaded, getLinkMatching finds nothing and every link is
		// created anew.
		for (ILPLink link : getLinks()) {
			ILPLink newLink = destinationNote.getLinkMatching(link.getLinkType(), link.getUrl(), link.getName(), link.getFileReference());
			if (newLink == null) {
				newLink = new ILPLink();
				newLink.setNote(destinationNote);
			}
			link.copyInto(newLink);
			if (newLink.isInDatabase()) {
				ILPPersistenceManager.instance().getLinkDao().update(newLink);
			} else {
				ILPPersistenceManager.instance().getLinkDao().create(newLink);
			}
		}
		destinationNote.setSharingTypeEnum(getSharingTypeEnum());
	}

	/**
	 * Each constant has a persisted code, a label key, a CSS class and a configuration key for its
	 * hex color.
	 */
	public static enum AnnotationColor {
		ANNOTATION_COLOR_1(1, "annotation.label.color.1", "annotationColor1", "ILPBook.annotation.color.1.hex"), //
		ANNOTATION_COLOR_2(2, "annotation.label.color.2", "annotationColor2", "ILPBook.annotation.color.2.hex"), //
		ANNOTATION_COLOR_3(3, "annotation.label.color.3", "annotationColor3", "ILPBook.annotation.color.3.hex"), //
		ANNOTATION_COLOR_4(4, "annotation.label.color.4", "annotationColor4", "ILPBook.annotation.color.4.hex");

		private int				code;
		private String			localizable;
		private String			cssClass;
		private String			hexColor;

		AnnotationColor(int code, String localizable, String cssClass, String hexColorRequest) {
			// The hex color is read from ApplicationConfig when the enum class is first
			// initialized, so the configuration must be available before any AnnotationColor is
			// touched.
			this.hexColor = ApplicationConfig.instance().stringForKey(hexColorRequest);
			this.code = code;
			this.localizable = localizable;
			this.cssClass = cssClass;
		}

		private static final Map<Integer, AnnotationColor> lookup = new HashMap<>();
		static {
			for (AnnotationColor d : EnumSet.allOf(AnnotationColor.class)) {
				lookup.put(d.getCode(), d);
			}
		}

		public int getCode() {
			return code;
		}

		public String getLocalizable() {
			return localizable;
		}

		public String getCssClass() {
			return cssClass;
		}

		public String getHexString() {
			return hexColor;
		}

		public String formatHexStringWithAlpha(float alpha) {
			// Expects alpha in 0..1 and truncates rather than rounds: 1.0 gives 255, written as
			// "ff", and 0.5 gives 127.5, cast to 127, written as "7f". The two digits are appended
			// after the configured hex string.
			String asHex = String.format(Locale.ENGLISH, "%02x", (int) (alpha * 255));
			return getHexString() + asHex;
		}

		/**
		 * Unknown codes, including 0, fall back to ANNOTATION_COLOR_1 instead of returning null.
		 */
		public static AnnotationColor get(int code) {
			AnnotationColor annotationColor = lookup.get(code);
			return annotationColor == null ? ANNOTATION_COLOR_1 : annotationColor;
		}

		/**
		 * Nearest-color search: a minDelta of -1 marks that nothing has been measured yet. Because
		 * the comparison is strict, a tie keeps the earlier constant.
		 */
		public static AnnotationColor get(UIColor originalColor) {
			AnnotationColor annotationColor = ANNOTATION_COLOR_1;
			float minDelta = -1;
			for (AnnotationColor ac : AnnotationColor.values()) {
				UIColor defaultColor = UIColor.colorWithHexString(ac.getHexString());
				float delta = originalColor.deltaTo(defaultColor);
				if (minDelta < 0 || minDelta > delta) {
					annotationColor = ac;
					minDelta = delta;
				}
			}
			return annotationColor;
		}

		/**
		 * An empty or null string gives ANNOTATION_COLOR_1; any other string is parsed by UIColor
		 * and snapped to the nearest annotation color.
		 */
		public static AnnotationColor annotationColorFromColorString(String colorString) {
			if (StringUtils.isNotEmpty(colorString)) {
				return AnnotationColor.get(UIColor.colorFromString(colorString));
			} else {
				return AnnotationColor.ANNOTATION_COLOR_1;
			}
		}

		/**
		 * @return the old marker color
		 * @deprecated this method is only present for backward compatibility purpose, with the old handling of the colors
		 */
		@Deprecated
		public UIColor oldMarkerColor() {
			// Maps this color to a named HTML color through the book settings, for code that still
			// reads the deprecated color column.
			ILPBookSettingsHelper settings = ILPBookSettingsHelper.instance();
			return UIColor.colorWithHTMLName(settings.markerColorHtmlNameForIndex(this));
		}

		/**
		 * @return the old sidenote color
		 * @deprecated this method is only present for backward compatibility purpose, with the old handling of the colors
		 */
		@Deprecated
		public UIColor oldSidenoteColor() {
			ILPBookSettingsHelper settings = ILPBookSettingsHelper.instance();
			return UIColor.colorWithHTMLName(settings.noteColorHtmlNameForIndex(this));
		}
	}

	public static enum NoteType {
		/**
		 * The undefined type has an empty code, and get never reaches it through the map: blank
		 * input returns it before the lookup.
		 */
		NOTE_TYPE_UNDEFINED("",""),
		NOTE_TYPE_SUMMARY("S", "summary"), 
		NOTE_TYPE_SIDENOTE("N","sidenote"), 
		NOTE_TYPE_HIGHLIGHT("H","highlight"), 
		NOTE_TYPE_EDITABLE_FIELD("E","editableField"),
		NOTE_TYPE_ANNOTATED_IMAGE("A", "annotatedImage");

		private String	code;
		private String	shortName;

		NoteType(String code, String shortName) {
			this.code = code;
			this.shortName = shortName;
		}

		private static final Map<String, NoteType> lookup = new HashMap<>();
		private static final Map<String, NoteType> shortNameLookup = new HashMap<>();
		static {
			for (NoteType noteType : EnumSet.allOf(NoteType.class)) {
				lookup.put(noteType.getCode(), noteType);
				shortNameLookup.put(noteType.getShortName(), noteType);
			}
		}

		public String getCode() {
			return code;
		}

		public String getShortName() {
			return shortName;
		}

		/**
		 * Never returns null: blank or unknown codes give NOTE_TYPE_UNDEFINED.
		 */
		public static NoteType get(String code) {
			if (StringHelper.isBlank(code)){
				return NOTE_TYPE_UNDEFINED;
			}
			NoteType noteType = lookup.get(code);
			return noteType == null ? NOTE_TYPE_UNDEFINED : noteType;
		}

		public static NoteType getForShortName(String shortName) {
			if (StringHelper.isBlank(shortName)){
				return NOTE_TYPE_UNDEFINED;
			}
			NoteType noteType = shortNameLookup.get(shortName);
			return noteType == null ? NOTE_TYPE_UNDEFINED : noteType;
		}
	}

	public enum ContentType {
		CONTENT_TYPE_NONE(0, "noteContentTypeNone", "none"), //
		CONTENT_TYPE_PLAIN_TEXT(1, "noteContentTypePlainText", "plain"), //
		CONTENT_TYPE_RICH_TEXT(2, "noteContentTypeRichText", "rich"), //
		CONTENT_TYPE_LINK(3, "noteContentTypeLink", "file"), //
		CONTENT_TYPE_DRAWING_TEXT(4, "noteContentTypeDrawingText", "draw"), //
		CONTENT_TYPE_EDITABLE_TEXT_ENTRY(5, "noteContentTypeEditableTextEntry", "editableTextEntry"),
		CONTENT_TYPE_EDITABLE_CHECKBOX(6, "noteContentEditableCheckbox", "editableCheckbox"),
		CONTENT_TYPE_EXTERNAL_LINK(7, "noteContentTypeExternalLink", "external_link");

		private int		code;
		private String	cssClass;
		private String	shortName;
		/**
		 * Codes 0 to 7 are stored in the content-type column; the short names are a second key for
		 * lookup by name.
		 */
		private ContentType(int code, String cssClass, String shortName) {
			this.code = code;
			this.cssClass = cssClass;
			this.shortName = shortName;
		}

		private static final Map<Integer, ContentType> lookup = new HashMap<>();
		private static final Map<String, ContentType> shortNameLookup = new HashMap<>();
		static {
			for (ContentType d : EnumSet.allOf(ContentType.class)) {
				lookup.put(d.getCode(), d);
				shortNameLookup.put(d.getShortName(), d);
			}
		}

		public int getCode() {
			return code;
		}

		/**
		 * Returns null for any code not in the table, and has no fallback.
		 */
		public static ContentType get(int code) {
			return lookup.get(code);
		}

		/**
		 * Parses the text as a decimal int first, so null or non-numeric input throws
		 * NumberFormatException instead of returning null.
		 */
		public static ContentType get(String code) {
			int codeInt = Integer.parseInt(code);
			return lookup.get(codeInt);
		}

		/**
		 * Blank input gives CONTENT_TYPE_NONE, but a non-blank name that matches nothing gives
		 * null.
		 */
		public static ContentType getForShortName(String shortName) {
			if (StringHelper.isBlank(shortName)){
				return CONTENT_TYPE_NONE;
			}
			return shortNameLookup.get(shortName);
		}

		public String getCssClass() {
			return cssClass;
		}

		public String getShortName() {
			return shortName;
		}
	}
}
