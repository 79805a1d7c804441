/*
 * Maps one row of the ZILPLINK table through ORMLite: a named link whose URL and type code decide
 * how it is shown. The stored url is read back normalized through getUrl, and the display name,
 * preview image, full URL and HTML media type are all derived from that normalized value. For the
 * preview and the media type, the MIME type is guessed from the filename rather than taken from
 * the mimeType column. The integer type column is turned into a LinkType through a code lookup,
 * and the topic, answer and note references are refreshed through the persistence manager each
 * time they are read. copyInto moves the plain columns to another link but not its foreign
 * references or key.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.he.ILPUrlModelHelper;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

@DatabaseTable(tableName = ILPLink.TABLE_NAME)
public class ILPLink extends AbstractCoreDataModel {  
  
  ///////////////////////////////////////////////////
  //////////////// Enum Constants ///////////////////
  ///////////////////////////////////////////////////
  public enum LinkType {
    /**
     * Each constant carries the integer stored in the ZTYPE column; codes must stay unique,
     * because the lookup map keys on them and a later duplicate would replace the earlier entry.
     */
    LINK_TYPE_UNDEFINED(0),
    LINK_TYPE_WEBSITE(1),
    LINK_TYPE_IMAGE_WEB(2),
    LINK_TYPE_IMAGE_LOCAL(3),
    LINK_TYPE_ONENOTE(4),
    LINK_TYPE_ASSET_EXCHANGE(5);

    /**
     * Filled once by the static block below from all constants, so for example code 3 maps to
     * LINK_TYPE_IMAGE_LOCAL.
     */
    private static final Map<Integer, LinkType> lookup = new HashMap<Integer, LinkType>();

    static {
      for (LinkType s : EnumSet.allOf(LinkType.class)) lookup.put(s.getCode(), s);
    }

    private int code;

    LinkType(int code) {
      this.code = code;
    }

    public int getCode() { return code; }
    /**
     * Returns null for a code that no constant carries, e.g. 9; the String overload below maps
     * that case to LINK_TYPE_UNDEFINED instead.
     */
    public static LinkType get(int code) { return lookup.get(code); }
    public static LinkType get(String strCode) {
      // Text that does not parse as an int, including null, makes parseInt throw and ends in the
      // catch with a logged error; a parsable but unknown code such as "9" returns
      // LINK_TYPE_UNDEFINED without logging.
      try {
        Integer intCode = Integer.parseInt(strCode);
        LinkType linkType = lookup.get(intCode);
        if (linkType != null) {
          return linkType;
        } else {
          return LINK_TYPE_UNDEFINED;
        }
      } catch (Exception e) {
        logger.error("Undefined LinkType code: " + strCode + ", defaulting to " + LINK_TYPE_UNDEFINED.name());
        return LINK_TYPE_UNDEFINED;
      }
    }
}
  
  ///////////////////////////////////////////////////
  ////////////////// Constants //////////////////////
  ///////////////////////////////////////////////////
  public static final String TABLE_NAME                 = "ZILPLINK";
  public static final String TOPIC_FK_FIELD_NAME        = "ZTOPIC";
  public static final String ANSWER_FK_FIELD_NAME       = "ZANSWER";
  public static final String NOTE_FK_FIELD_NAME         = "ZNOTE";
  public static final String NAME_FIELD_NAME            = "ZNAME";
  public static final String TYPE_FIELD_NAME            = "ZTYPE";
  public static final String URL_FIELD_NAME             = "ZURL";
  public static final String CREATION_DATE_FIELD_NAME   = "ZCREATIONDATE";
  public static final String FILE_REFERNCE_FIELD_NAME   = "ZFILEREFERENCE";
  public static final String MIME_TYPE_FIELD_NAME       = "ZMIMETYPE";
  public static final String LOCAL_STORE_ITEM_KEY_FIELD_NAME = "ZLOCALSTOREITEMKEY";

  ///////////////////////////////////////////////////
  /////////////////// Variables /////////////////////
  ///////////////////////////////////////////////////
  
  @DatabaseField(canBeNull = false, columnName = NAME_FIELD_NAME, index = true)
  private String name;
  
  /**
   * Holds the LinkType code, not the enum; getLinkType converts it on every call, and setType
   * accepts any integer.
   */
  @DatabaseField(canBeNull = false, columnName = TYPE_FIELD_NAME, index = true)
  private Integer type;
  
  @DatabaseField(canBeNull = true, columnName = URL_FIELD_NAME)
  private String url;
  
  @DatabaseField(canBeNull = true, columnName = CREATION_DATE_FIELD_NAME)
  private DateTime creationDate;
  
  /**
   * Without foreignAutoRefresh, ORMLite fills only the id of the referenced row, which is why the
   * getters below refresh before returning; the answer and note fields work the same way.
   */
  @DatabaseField(columnName = TOPIC_FK_FIELD_NAME, foreign = true, index = true)
  private ILPTopic  topic;
 
  @DatabaseField(columnName = ANSWER_FK_FIELD_NAME, foreign = true, index = true)
  private ILPAnswer answer;

  @DatabaseField(columnName = NOTE_FK_FIELD_NAME, foreign = true, index = true)
  private ILPNote note;

  @DatabaseField(canBeNull = true, columnName = FILE_REFERNCE_FIELD_NAME)
  private String fileReference;
  
  @DatabaseField(canBeNull = true, columnName = MIME_TYPE_FIELD_NAME)
  private String mimeType;

  @DatabaseField(canBeNull = true, columnName = LOCAL_STORE_ITEM_KEY_FIELD_NAME)
  private String localStoreItemKey;

  ///////////////////////////////////////////////////
  //////////////////// Logger ///////////////////////
  ///////////////////////////////////////////////////
  private static ILogger logger = ILPLogManager.getLogger(ILPLink.class);

  ///////////////////////////////////////////////////
  //////////////// Getter / Setter //////////////////
  ///////////////////////////////////////////////////
  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  
  /**
   * A non-empty name wins. Otherwise the last path component of the normalized URL is used, and a
   * null result becomes an empty string, so this method never returns null.
   */
  public String getDisplayName() {
    if ((name != null) && name.length() > 0) {
      return name;
    }
    
    String returnValue = StringHelper.lastPathComponent(getUrl());
    if (returnValue == null) {
      returnValue = "";
    }
    
    return returnValue;
  }
  
  /**
   * Picture links return a real image URL; every other MIME type gets an icon path under the
   * bundle base. The branches are tested top to bottom, so a type matched by two helpers gets the
   * first icon, and a type matched by none gets file_other.svg.
   */
  public String getPreviewImage() {
    String filePath = ILPBaseTypes.bundleLocalhostUrlString();
    String mimeType = ConverterUtil.mimeTypeForFilename(getUrl());
    
    // Because of the trailing &&, this branch is entered only for picture MIME types. On Android,
    // a non-picture link reaches getUrl().startsWith only when it has a URL.
    if ((SystemHelper.isPictureFormat(mimeType) ||
        (SystemHelper.isAndroidSystem() && getUrl() != null && !getUrl().startsWith("/com.android.providers")))
        && SystemHelper.isPictureFormat(mimeType)) {
      // Asset-exchange pictures use the relative assetExchange path built from fileReference
      // instead of the URL, so the exception in getAssetExchangeUrl is not reached from here.
      if (getLinkType() == LinkType.LINK_TYPE_ASSET_EXCHANGE) {
        return getAssetExchangeUrl();
      } else {
        // Example: a local picture at path p becomes localhostUrlString() + "imageresource/" + the
        // encoded p; the encoding is left to ILPUrlModelHelper.
        return ILPBaseTypes.localhostUrlString() + "imageresource/" + ILPUrlModelHelper.encodeUrl(getUrl());
      }
    } else if (SystemHelper.isAudioFormat(mimeType)) {
      filePath = filePath + "icons/common/file_audio_off.svg";
    } else if (SystemHelper.isPDFFormat(mimeType)) {
      filePath = filePath + "icons/common/file_pdf.svg";
    } else if (SystemHelper.isVideoFormat(mimeType)) {
      filePath = filePath + "icons/common/file_video_off.svg";
    } else if (SystemHelper.isDocxFormat(mimeType)) {
      filePath = filePath + "icons/common/file_doc.svg";
    } else if (SystemHelper.isPowerpointFormat(mimeType)) {
      filePath = filePath + "icons/common/file_ppt.svg";
    } else {
      filePath = filePath + "icons/common/file_other.svg";
    }
    
    return filePath;
  }
  
  public Integer getTypeCode() { return type; }

  public void setType(Integer type) { this.type = type; }
  
  /**
   * An unknown stored code comes back as null here, because the int lookup is used rather than the
   * String overload.
   */
  public LinkType getLinkType() { return LinkType.get(this.type.intValue()); }
  public void setLinkType(LinkType linkType) { this.type = linkType.getCode(); }
  
  /**
   * Normalizes on every read and leaves the stored field untouched; a null field stays null.
   */
  public String getUrl() {
    String returnValue = null;
    
    if (url != null) {
      returnValue = StringHelper.normalizeForFilePath(url);
    }
    
    return returnValue;
  }
  public void setUrl(String url) { this.url = url; }
  
  public DateTime getCreationDate() { return creationDate; }
  public void setCreationDate(DateTime creationDate) { this.creationDate = creationDate; }
  /**
   * Wraps a java.util.Date in a Joda DateTime so both overloads fill the same field; null clears
   * it.
   */
  public void setCreationDate(Date creationDate) {
    this.creationDate = (creationDate != null) ? new DateTime(creationDate) : null;
  }

  /**
   * Every read asks the persistence manager to refresh the id-only reference before handing it
   * out.
   */
  public ILPTopic getTopic() {
    ILPPersistenceManager.instance().refreshTopic(topic);
    return topic;
  }
  public void setTopic(ILPTopic topic) { this.topic = topic; }
  
  public ILPAnswer getAnswer() {
    ILPPersistenceManager.instance().refreshAnswer(answer);
    return answer;
  }
  public void setAnswer(ILPAnswer answer) { this.answer = answer; }
  
  public SharingModel getNote() {
    ILPPersistenceManager.instance().refreshNote(note);
    return note;
  }
  public void setNote(ILPNote note) { this.note = note; }
  
  public String getFileReference() { return fileReference; }
  public void setFileReference(String fileReference) { this.fileReference = fileReference; }
  
  public String getMimeType() {
    return mimeType;
  }

  public void setMimeType(String mimeType) {
    this.mimeType = mimeType;
  }
  
  public String getLocalStoreItemKey() { return localStoreItemKey; }
  public void setLocalStoreItemKey(String localStoreItemKey) { this.localStoreItemKey = localStoreItemKey; }
  
  /**
   * Reads the raw field, not the normalized getUrl value, and returns an empty string when no URL
   * is stored.
   */
  public String getUrlSuffix() {
    String returnValue = "";
    
    if (url != null) {
      returnValue = StringHelper.extractPostfixAfter(url, ".");
    }
    
    return returnValue;
  }
  
  /**
   * The list holds lower-case suffixes only, and List.contains uses equals, so the comparison is
   * case-sensitive.
   */
  public boolean urlPointsToImage() {
    List<String> imageSuffixes = Arrays.asList("jpg", "jpeg", "png", "svg");
    return StringHelper.isNotBlank(getUrlSuffix()) && imageSuffixes.contains(getUrlSuffix());
  }
  
  ///////////////////////////////////////////////////
  //////////// Implementation of Object /////////////
  ///////////////////////////////////////////////////
  @Override
  public String toString() {
    // Prints the raw stored url and type code, not the normalized URL or the enum.
    return "ILPLink [name=" + name + ", type=" + type + ", url=" + url + ", pk=" + pk + "]";
  }
  
  ///////////////////////////////////////////////////
  //////////// Own methods //////////////////////////
  ///////////////////////////////////////////////////
  public String getFullUrl() {
    // URLs that already start with assetExchange skip the imageresource/ prefix; e.g.
    // assetExchange/x yields the localhost base plus the encoded assetExchange/x.
    if (getUrl().startsWith("assetExchange")) {
      return ILPBaseTypes.localhostUrlString() + ILPUrlModelHelper.encodeUrl(getUrl());
    } else {
      return ILPBaseTypes.localhostUrlString() + "imageresource/" + ILPUrlModelHelper.encodeUrl(getUrl());
    }
  }
  
  /**
   * Only pictures, audio and video get an HTML media keyword; PDFs, documents and presentations
   * fall through to unknown.
   */
  public String getHTMLType() {
    String mimeType = ConverterUtil.mimeTypeForFilename(getUrl());
    
    String returnValue = "unknown";
    if (SystemHelper.isPictureFormat(mimeType)) {
      returnValue = "image";
    } else if (SystemHelper.isAudioFormat(mimeType)) {
      returnValue = "audio";
    } else if (SystemHelper.isVideoFormat(mimeType)) {
      returnValue = "video";
    }
    
    return returnValue;
  }
  
  /**
   * Builds a relative path from fileReference alone, the same form getPreviewImage returns for
   * asset-exchange pictures; every other link type throws.
   */
  public String getAssetExchangeUrl() {
    if (getLinkType() == LinkType.LINK_TYPE_ASSET_EXCHANGE) {
      return "assetExchange/" + fileReference;
    } else {
      throw new UnsupportedOperationException("getAssetExchangeURL() is not supported for other link types than: LinkType.LINK_TYPE_ASSET_EXCHANGE.");
    }
  }
  
  /**
   * Copies the column values only: pk and the topic, answer and note references stay as they are
   * on the target. The URL arrives in normalized form because getUrl is used.
   */
  public void copyInto(ILPLink link) {
    link.setCreationDate(this.getCreationDate());
    link.setFileReference(this.getFileReference());
    link.setLocalStoreItemKey(this.getLocalStoreItemKey());
    link.setMimeType(this.getMimeType());
    link.setName(this.getName());
    // Copies the raw stored code, also one that maps to no link type.
    link.setType(this.getTypeCode());
    link.setUrl(this.getUrl());
  }  
}
