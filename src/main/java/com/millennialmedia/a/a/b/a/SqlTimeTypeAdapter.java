/*
 * Converts java.sql.Time to and from JSON strings on a 12-hour clock, "hh:mm:ss a". FACTORY serves
 * only the exact java.sql.Time class, with a new adapter each time. The adapter's single
 * SimpleDateFormat is guarded by synchronizing read and write, since that class must not be used
 * by several threads at once.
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
import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class SqlTimeTypeAdapter extends TypeAdapter<Time>
{
  public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
      // The match is exact, so subclasses of Time are left to other factories.
      return type.getRawType() == Time.class ? (TypeAdapter<T>) new SqlTimeTypeAdapter() : null;
    }
  };

  /**
   * Hours run 01 to 12, with an AM/PM marker whose text follows the default locale.
   */
  private final DateFormat format = new SimpleDateFormat("hh:mm:ss a");

  @Override
  public synchronized Time read(JsonReader in) throws IOException {
    if (in.peek() == JsonToken.NULL) {
      in.nextNull();
      return null;
    }
    try
    {
      // Only hours, minutes, seconds and the marker are read, so the rest of the value comes from
      // the parser's defaults. Text that does not match becomes a JsonSyntaxException.
      Date date = this.format.parse(in.nextString());

      return new Time(date.getTime());
    } catch (ParseException e) {
      throw new JsonSyntaxException(e);
    }
  }

  @Override
  public synchronized void write(JsonWriter out, Time value)
    throws IOException
  {
    // A null value is written as JSON null; milliseconds are not part of the pattern, so they are
    // dropped.
    out.value(value == null ? null : this.format.format(value));
  }
}
