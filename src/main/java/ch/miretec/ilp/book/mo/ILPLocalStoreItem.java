/*
 * Maps a row of ZILPLOCALSTOREITEM: a required key with an optional value and segment, attached to
 * a topic or an exercise from which its issue is read. Instances sort by segment first, then by
 * primary key.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = ILPLocalStoreItem.TABLE_NAME)
public class ILPLocalStoreItem extends AbstractCoreDataModel implements Comparable<ILPLocalStoreItem>  {
  
  
  ///////////////////////////////////////////////////////////
  ////////////////////// Constants //////////////////////////
  ///////////////////////////////////////////////////////////
  private static final long serialVersionUID = 1L;

  /**
   * Orders by segment using String.compareTo, which compares char values, so segment "B" sorts
   * before "a". Only when the segments are equal does the order fall back to the primary key, in
   * ascending order.
   */
  @Override
public int compareTo(ILPLocalStoreItem otherItem) {
	  
	int segmentComparedValue = this.getSegment().compareTo(otherItem.getSegment());	  
	
	if (segmentComparedValue != 0)
		return segmentComparedValue;

	
	return Integer.valueOf(getPk()).compareTo(Integer.valueOf(otherItem.getPk()));
}

  public static final String TABLE_NAME = "ZILPLOCALSTOREITEM";
  public static final String KEY_FIELD_NAME = "ZKEY";
  public static final String VALUE_FIELD_NAME = "ZVALUE";
  public static final String SEGMENT_FIELD_NAME = "ZSEGMENT";
  public static final String TOPIC_FK_FIELD_NAME = "ZTOPIC";
  public static final String EXERCISE_FK_FIELD_NAME = "ZEXERCISE";
  
  
  ///////////////////////////////////////////////////////////
  ////////////////////// Variables //////////////////////////
  ///////////////////////////////////////////////////////////
  @DatabaseField(canBeNull = false, columnName = KEY_FIELD_NAME, index=true)
  private String key;
  
  /**
   * Value and segment may be null in the database; only the key is required.
   */
  @DatabaseField(canBeNull = true, columnName = VALUE_FIELD_NAME)
  private String value;
  
  @DatabaseField(canBeNull = true, columnName = SEGMENT_FIELD_NAME)
  private String segment;
  
  /**
   * foreignAutoRefresh with level 1 makes ORMLite load the topic row when this item is queried,
   * but not the topic's own foreign references; the exercise field below is loaded the same way.
   */
  @DatabaseField(columnName = TOPIC_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1, index=true)
  private ILPTopic topic;
  
  @DatabaseField(columnName = EXERCISE_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1, index=true)
  private ILPExercise exercise;
  
  ///////////////////////////////////////////////////////////
  /////////////////////// Logger ////////////////////////////
  ///////////////////////////////////////////////////////////
  private static ILogger logger = ILPLogManager.getLogger(ILPLocalStoreItem.class);
  
  
  ///////////////////////////////////////////////////////////
  ////////////////////// Getter/Setter //////////////////////
  ///////////////////////////////////////////////////////////
  public ILPIssueDef getIssue() {
    // The topic takes precedence: when both references are set, the exercise's issue is ignored,
    // and when neither is set the result is null.
    ILPIssueDef returnValue = null;
    
    if (topic != null) {
      returnValue = topic.getIssue();
    } else if (exercise != null) {
      returnValue = exercise.getIssue();
    }
    
    return returnValue;
  }
  
  public String getKey() { return key; }
  public void setKey(String key) { this.key = key; }
  
  public String getValue() { return value; }
  public void setValue(String value) { this.value = value; }
  
  public String getSegment() { return segment; }
  public void setSegment(String segment) { this.segment = segment; }
  
  public ILPTopic getTopic() { return topic; }
  public void setTopic(ILPTopic topic) { this.topic = topic; }
  
  public ILPExercise getExercise() { return exercise; }
  public void setExercise(ILPExercise exercise) { this.exercise = exercise; }
  
  /////////////////////////////////////////////////////////
  ////////// Implementation of Object /////////////////////
  /////////////////////////////////////////////////////////
  @Override
  public String toString() {
    // Omits the foreign topic and exercise, so printing never touches related rows.
    return "ILPLocalStoreItem [key=" + key + ", value=" + value + ", segment=" + segment + "]";
  }
}
