/*
 * Wraps a Gson adapter so that reading always goes through the delegate, while writing may switch
 * to the adapter for the value's own class. The Gson instance is kept only to look that adapter up
 * at write time.
 */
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
final class TypeAdapterRuntimeTypeWrapper<T> extends TypeAdapter<T>
{
  private final Gson context;
  private final TypeAdapter<T> delegate;
  private final Type type;

  TypeAdapterRuntimeTypeWrapper(Gson context, TypeAdapter<T> delegate, Type type)
  {
    this.context = context;
    this.delegate = delegate;
    this.type = type;
  }

  @Override
  public T read(JsonReader in) throws IOException
  {
    return this.delegate.read(in);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void write(JsonWriter out, T value) throws IOException
  {
    TypeAdapter<T> chosen = this.delegate;
    // Only a non-null value whose declared type is Object, a type variable or a plain class is
    // checked; a parameterized declared type such as List<String> keeps the delegate.
    if ((value != null) && ((this.type == Object.class) || (this.type instanceof TypeVariable) || (this.type instanceof Class))) {
      Type runtimeType = value.getClass();
      if (runtimeType != this.type) {
        TypeAdapter<T> runtimeAdapter = (TypeAdapter<T>) this.context.getAdapter(TypeToken.get(runtimeType));
        // A reflective adapter for the runtime class never replaces a custom declared adapter: a
        // declared Object holding a String switches to the String adapter, but a declared type
        // with its own adapter keeps it for a reflective subclass.
        if (!(runtimeAdapter instanceof ReflectiveTypeAdapterFactory.Adapter) || (this.delegate instanceof ReflectiveTypeAdapterFactory.Adapter)) {
          chosen = runtimeAdapter;
        }
      }
    }
    chosen.write(out, value);
  }
}
