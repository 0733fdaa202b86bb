/*
 * Converts java.sql.Date to and from JSON strings in the "MMM d, yyyy" pattern. FACTORY hands out
 * a new adapter only when the requested raw type is exactly java.sql.Date. A SimpleDateFormat must
 * not be shared between threads unguarded, so read and write are synchronized on the adapter that
 * owns it.
 */
package com.millennialmedia.a.a.b.a;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public final class SqlDateTypeAdapter extends TypeAdapter<Date>
{
  public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
      // The match is exact, so subclasses of java.sql.Date fall through to other factories.
      return type.getRawType() == Date.class ? (TypeAdapter<T>) new SqlDateTypeAdapter() : null;
    }
  };

  /**
   * Built with the default locale, so month names follow the device's language.
   */
  private final DateFormat format = new SimpleDateFormat("MMM d, yyyy");

  @Override
  public synchronized Date read(JsonReader in) throws IOException {
    if (in.peek() == JsonToken.NULL) {
      in.nextNull();
      return null;
    }
    try
    {
      // Parsing goes through the millisecond value, and unparseable text becomes a
      // JsonSyntaxException.
      return new Date(this.format.parse(in.nextString()).getTime());
    } catch (ParseException e) {
      throw new JsonSyntaxException(e);
    }
  }

  @Override
  public synchronized void write(JsonWriter out, Date value)
    throws IOException
  {
    // A null value is written as JSON null.
    out.value(value == null ? null : this.format.format(value));
  }
}
