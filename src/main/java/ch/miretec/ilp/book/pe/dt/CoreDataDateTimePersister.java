/*
 * Stores Joda DateTime values as a LONG column counting whole seconds since the start of 2001 in
 * the default time zone, and turns such counts back into DateTime.
 */
package ch.miretec.ilp.book.pe.dt;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.DateTimeType;

import org.joda.time.DateTime;

public class CoreDataDateTimePersister extends DateTimeType {

	public static DateTime zeroDate = new DateTime(2001,1,1,0,0);
	
	private static final CoreDataDateTimePersister singleton = new CoreDataDateTimePersister();
	
	private CoreDataDateTimePersister(){
		super(SqlType.LONG, new Class<?>[] { DateTime.class });
	}
	
	public static CoreDataDateTimePersister getSingleton(){
		return singleton;
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject)
	{
		DateTime date = (DateTime)javaObject;
		if (date == null){
			return null;
		}
		
		// A date 90.5 seconds after zeroDate gives 90500 ms / 1000 = 90, so sub-second precision
		// is dropped on save.
		return (date.getMillis() - zeroDate.getMillis()) / 1000;
	}
	
	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos){
		Long seconds = (Long)sqlArg;
		return new DateTime(seconds * 1000 + zeroDate.getMillis());
	}

}
