package com.millennialmedia.a.a.b.a;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

public final class h
  implements TypeAdapterFactory
{
  private final com.google.gson.internal.ConstructorConstructor a;
  private final FieldNamingStrategy b;
  private final com.google.gson.internal.Excluder c;

  public h(com.google.gson.internal.ConstructorConstructor constructorConstructor, FieldNamingStrategy fieldNamingPolicy, com.google.gson.internal.Excluder excluder)
  {
    this.a = constructorConstructor;
    this.b = fieldNamingPolicy;
    this.c = excluder;
  }

  public boolean a(Field f, boolean serialize)
  {
    return (!this.c.excludeClass(f.getType(), serialize)) && (!this.c.excludeField(f, serialize));
  }

  private String a(Field f)
  {
    com.google.gson.annotations.SerializedName annotation = (com.google.gson.annotations.SerializedName)f.getAnnotation(com.google.gson.annotations.SerializedName.class);
    return annotation == null ? this.b.translateName(f) : annotation.value();
  }

  @Override
  public <T> TypeAdapter<T> create(com.google.gson.Gson gson, com.google.gson.reflect.TypeToken<T> type)
  {
    Class<?> raw = type.getRawType();

    if (!Object.class.isAssignableFrom(raw)) {
      return null;
    }
    com.google.gson.internal.ObjectConstructor<T> constructor = this.a.get(type);
    return new a_2<T>(constructor, a(gson, type, raw));
  }

  private b_2 a(com.google.gson.Gson context, Field field, String name, com.google.gson.reflect.TypeToken<?> fieldType, boolean serialize, boolean deserialize)
  {
    final boolean isPrimitive = com.google.gson.internal.Primitives.isPrimitive((Type) fieldType.getRawType());

    return new b_2(name, serialize, deserialize)
    {
      final TypeAdapter<?> a = 
        context.getAdapter(fieldType);

      @Override
      void a(com.google.gson.stream.JsonReader reader, Object value)
        throws IOException, IllegalAccessException
      {
        Object fieldValue = this.a.read(reader);
        if ((fieldValue != null) || (!isPrimitive))
          field.set(value, fieldValue);
      }

      @Override
      void a(com.google.gson.stream.JsonWriter writer, Object value)
        throws IOException, IllegalAccessException
      {
        Object fieldValue = field.get(value);
        new k(context, this.a, fieldType.getType()).write(writer, fieldValue);
      }
    };
  }

  private Map<String, b_2> a(com.google.gson.Gson context, com.google.gson.reflect.TypeToken<?> type, Class<?> raw) {
    Map result = new LinkedHashMap();
    if (raw.isInterface()) {
      return result;
    }

    Type declaredType = type.getType();
    while (raw != Object.class) {
      Field[] fields = raw.getDeclaredFields();
      for (Field field : fields) {
        boolean serialize = a(field, true);
        boolean deserialize = a(field, false);
        if ((!serialize) && (!deserialize)) {
          continue;
        }
        field.setAccessible(true);
        Type fieldType = com.google.gson.internal.GsonTypes.resolve(type.getType(), raw, field.getGenericType());
        b_2 fieldBinding = a(context, field, a(field), com.google.gson.reflect.TypeToken.get(fieldType), serialize, deserialize);

        b_2 previous = (b_2)result.put(fieldBinding.g, fieldBinding);
        if (previous != null) {
          throw new IllegalArgumentException(declaredType + " declares multiple JSON fields named " + previous.g);
        }
      }

      type = com.google.gson.reflect.TypeToken.get(com.google.gson.internal.GsonTypes.resolve(type.getType(), raw, raw.getGenericSuperclass()));
      raw = type.getRawType();
    }
    return result;
  }

  abstract static class b_2
  {
    final String g;
    final boolean h;
    final boolean i;

    protected b_2(String name, boolean serialized, boolean deserialized)
    {
      this.g = name;
      this.h = serialized;
      this.i = deserialized;
    }

    abstract void a(com.google.gson.stream.JsonReader reader, Object value)
      throws IOException, IllegalAccessException;

    abstract void a(com.google.gson.stream.JsonWriter writer, Object value)
      throws IOException, IllegalAccessException;
  }

  public static final class a_2<T> extends TypeAdapter<T> {
    private final com.google.gson.internal.ObjectConstructor<T> a;
    private final Map<String, h.b_2> b;

    private a_2(com.google.gson.internal.ObjectConstructor<T> constructor, Map<String, h.b_2> boundFields) {
      this.a = constructor;
      this.b = boundFields;
    }

    @Override
    public T read(com.google.gson.stream.JsonReader in) throws IOException
    {
      if (in.peek() == com.google.gson.stream.JsonToken.NULL) {
        in.nextNull();
        return null;
      }

      T instance = this.a.construct();
      try {
        in.beginObject();

        while (in.hasNext()) {
          String name = in.nextName();
          h.b_2 field = (h.b_2)this.b.get(name);
          if ((field == null) || (!field.i)) {
            in.skipValue();
            continue;
          }
          field.a(in, instance);
        }
      } catch (IllegalStateException e) {
        throw new JsonSyntaxException(e);
      } catch (IllegalAccessException e) {
        throw new AssertionError(e);
      }

      in.endObject();
      return instance;
    }

    @Override
    public void write(com.google.gson.stream.JsonWriter out, T value) throws IOException
    {
      if (value == null) {
        out.nullValue();
        return;
      }

      out.beginObject();
      try {
        for (h.b_2 boundField : this.b.values()) {
          if (!boundField.h) {
            continue;
          }
          out.name(boundField.g);
          boundField.a(out, value);
        }
      }
      catch (IllegalAccessException e) {
        throw new AssertionError();
      }
      out.endObject();
    }
  }
}
