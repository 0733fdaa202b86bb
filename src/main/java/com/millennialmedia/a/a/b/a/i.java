package com.millennialmedia.a.a.b.a;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;

import java.io.IOException;
import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public final class i extends TypeAdapter
{
  public static final TypeAdapterFactory a = new TypeAdapterFactory() {
    @Override
    public <T> TypeAdapter<T> create(com.google.gson.Gson gson, com.google.gson.reflect.TypeToken<T> type) {
      return type.getRawType() == Date.class ? (TypeAdapter<T>) new i() : null;
    }
  };

  private final DateFormat b = new SimpleDateFormat("MMM d, yyyy");

  public synchronized Date a(com.google.gson.stream.JsonReader in) throws IOException {
    if (in.peek() == com.google.gson.stream.JsonToken.NULL) {
      in.nextNull();
      return null;
    }
    try
    {
      return new Date(this.b.parse(in.nextString()).getTime());
    } catch (ParseException e) {
      throw new JsonSyntaxException(e);
    }
  }

  @Override
  public void write(com.google.gson.stream.JsonWriter out, Object value)
    throws IOException
  {
    a(out, (Date) value);
  }

  public synchronized void a(com.google.gson.stream.JsonWriter out, Date value)
    throws IOException
  {
    out.value(value == null ? null : this.b.format(value));
  }

  @Override
  public Object read(com.google.gson.stream.JsonReader in) throws IOException {
    return a(in);
  }
}
