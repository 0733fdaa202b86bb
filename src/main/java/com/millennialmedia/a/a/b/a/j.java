package com.millennialmedia.a.a.b.a;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;

import java.io.IOException;
import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class j extends TypeAdapter
{
  public static final TypeAdapterFactory a = new TypeAdapterFactory() {
    @Override
    public <T> TypeAdapter<T> create(com.google.gson.Gson gson, com.google.gson.reflect.TypeToken<T> type) {
      return type.getRawType() == Time.class ? (TypeAdapter<T>) new j() : null;
    }
  };

  private final DateFormat b = new SimpleDateFormat("hh:mm:ss a");

  public synchronized Time a(com.google.gson.stream.JsonReader in) throws IOException {
    if (in.peek() == com.google.gson.stream.JsonToken.NULL) {
      in.nextNull();
      return null;
    }
    try
    {
      Date date = this.b.parse(in.nextString());

      return new Time(date.getTime());
    } catch (ParseException e) {
      throw new JsonSyntaxException(e);
    }
  }

  @Override
  public void write(com.google.gson.stream.JsonWriter out, Object value)
    throws IOException
  {
    a(out, (Time) value);
  }

  public synchronized void a(com.google.gson.stream.JsonWriter out, Time value)
    throws IOException
  {
    out.value(value == null ? null : this.b.format(value));
  }

  @Override
  public Object read(com.google.gson.stream.JsonReader in) throws IOException {
    return a(in);
  }
}
