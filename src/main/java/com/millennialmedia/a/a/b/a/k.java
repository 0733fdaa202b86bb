package com.millennialmedia.a.a.b.a;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

/** Writes a field through the adapter of its value's runtime type where that says more than the declared one. */
final class k<T> extends TypeAdapter<T>
{
  private final Gson a;
  private final TypeAdapter<T> b;
  private final Type c;

  k(Gson context, TypeAdapter<T> delegate, Type type)
  {
    this.a = context;
    this.b = delegate;
    this.c = type;
  }

  @Override
  public T read(JsonReader in) throws IOException
  {
    return this.b.read(in);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void write(JsonWriter out, T value) throws IOException
  {
    TypeAdapter<T> chosen = this.b;
    if ((value != null) && ((this.c == Object.class) || (this.c instanceof TypeVariable) || (this.c instanceof Class))) {
      Type runtimeType = value.getClass();
      if (runtimeType != this.c) {
        TypeAdapter<T> runtimeAdapter = (TypeAdapter<T>) this.a.getAdapter(TypeToken.get(runtimeType));
        if (!(runtimeAdapter instanceof h.a_2) || (this.b instanceof h.a_2)) {
          chosen = runtimeAdapter;
        }
      }
    }
    chosen.write(out, value);
  }
}
