/*
 * Builds the Gson that ApiClient uses for request and reply bodies, with adapters that write and
 * read threetenbp dates as ISO-8601 text. The nullSafe wrapper on each adapter turns a JSON null
 * into a Java null and writes null for a null date, so the adapters themselves never see null.
 */
package ch.miretec.ilp.book.aua;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import org.threeten.bp.LocalDate;
import org.threeten.bp.OffsetDateTime;
import org.threeten.bp.format.DateTimeFormatter;

/**
 * The Gson of this package's ApiClient: ISO-8601 text for threetenbp OffsetDateTime and LocalDate
 * (null stays null).
 */
public class JSON {
	public static Gson createGson() {
		return new GsonBuilder()
				.registerTypeAdapter(OffsetDateTime.class, new TypeAdapter<OffsetDateTime>() {
					@Override
					public void write(JsonWriter out, OffsetDateTime date) throws IOException {
						out.value(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(date));
					}

					@Override
					public OffsetDateTime read(JsonReader in) throws IOException {
						String date = in.nextString();
						// "+0000" as sent by some servers becomes "+00:00"
						if (date.matches(".*[+-]\\d{4}$")) {
							// Inserts a colon before the last two characters, e.g. a value ending
							// "12:30+0130" becomes "12:30+01:30", which ISO_OFFSET_DATE_TIME
							// accepts.
							date = date.substring(0, date.length() - 2) + ":" + date.substring(date.length() - 2);
						}
						return OffsetDateTime.parse(date, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
					}
				}.nullSafe())
				.registerTypeAdapter(LocalDate.class, new TypeAdapter<LocalDate>() {
					@Override
					public void write(JsonWriter out, LocalDate date) throws IOException {
						out.value(DateTimeFormatter.ISO_LOCAL_DATE.format(date));
					}

					@Override
					public LocalDate read(JsonReader in) throws IOException {
						// Only a plain year-month-day text without an offset parses; any other
						// text makes the parser throw, which ApiClient.handleResponse turns into
						// an ApiException because it catches RuntimeException.
						return LocalDate.parse(in.nextString(), DateTimeFormatter.ISO_LOCAL_DATE);
					}
				}.nullSafe())
				.create();
	}
}
