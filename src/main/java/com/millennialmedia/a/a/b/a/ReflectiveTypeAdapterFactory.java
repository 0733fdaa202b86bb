/*
 * Implements a Gson TypeAdapterFactory that turns plain objects into JSON objects and back by
 * reflecting over their declared fields. create gets an instance factory from the
 * ConstructorConstructor and a name-to-field map from getBoundFields, which walks the class and
 * its superclasses. The resulting Adapter reads by looking up each JSON name in that map and
 * writes by visiting the map in insertion order. Each BoundField holds the field's own
 * TypeAdapter, fetched once from the Gson instance when the binding is made. Exclusion and naming
 * come from the Excluder and FieldNamingStrategy given to the constructor.
 */
package com.millennialmedia.a.a.b.a;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.Excluder;
import com.google.gson.internal.GsonTypes;
import com.google.gson.internal.ObjectConstructor;
import com.google.gson.internal.Primitives;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ReflectiveTypeAdapterFactory
  implements TypeAdapterFactory
{
  private final ConstructorConstructor constructorConstructor;
  private final FieldNamingStrategy fieldNamingPolicy;
  private final Excluder excluder;

  public ReflectiveTypeAdapterFactory(ConstructorConstructor constructorConstructor, FieldNamingStrategy fieldNamingPolicy, Excluder excluder)
  {
    this.constructorConstructor = constructorConstructor;
    this.fieldNamingPolicy = fieldNamingPolicy;
    this.excluder = excluder;
  }

  public boolean includeField(Field f, boolean serialize)
  {
    // The two directions are checked separately, so a field can be write-only or read-only. It
    // counts for a direction only if neither its type nor the field itself is excluded for that
    // direction.
    return (!this.excluder.excludeClass(f.getType(), serialize)) && (!this.excluder.excludeField(f, serialize));
  }

  private String getFieldName(Field f)
  {
    SerializedName annotation = f.getAnnotation(SerializedName.class);
    // A SerializedName annotation overrides the naming strategy.
    return annotation == null ? this.fieldNamingPolicy.translateName(f) : annotation.value();
  }

  @Override
  public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type)
  {
    Class<?> raw = type.getRawType();

    // isAssignableFrom is false for primitive classes such as int, so those are left to other
    // factories.
    if (!Object.class.isAssignableFrom(raw)) {
      return null;
    }
    ObjectConstructor<T> constructor = this.constructorConstructor.get(type);
    return new Adapter<T>(constructor, getBoundFields(gson, type, raw));
  }

  private BoundField createBoundField(Gson context, Field field, String name, TypeToken<?> fieldType, boolean serialize, boolean deserialize)
  {
    // Records once whether the field's raw type is primitive, for the null check in readIntoField.
    final boolean isPrimitive = Primitives.isPrimitive(fieldType.getRawType());

    return new BoundField(name, serialize, deserialize)
    {
      final TypeAdapter<?> typeAdapter = 
        context.getAdapter(fieldType);

      @Override
      void readIntoField(JsonReader reader, Object value)
        throws IOException, IllegalAccessException
      {
        Object fieldValue = this.typeAdapter.read(reader);
        // For example, a JSON null for an int field leaves the constructed default in place
        // instead of trying to set null on a primitive.
        if ((fieldValue != null) || (!isPrimitive))
          field.set(value, fieldValue);
      }

      @Override
      void write(JsonWriter writer, Object value)
        throws IOException, IllegalAccessException
      {
        Object fieldValue = field.get(value);
        // The value is written through a runtime-type wrapper around the declared-type adapter,
        // and the wrapper is built anew on every write.
        new TypeAdapterRuntimeTypeWrapper(context, this.typeAdapter, fieldType.getType()).write(writer, fieldValue);
      }
    };
  }

  private Map<String, BoundField> getBoundFields(Gson context, TypeToken<?> type, Class<?> raw) {
    Map<String, BoundField> result = new LinkedHashMap<String, BoundField>();
    // Interfaces have no instance fields to bind, so they get an empty map.
    if (raw.isInterface()) {
      return result;
    }

    Type declaredType = type.getType();
    // Walks from the given class up to, but not including, Object.
    while (raw != Object.class) {
      Field[] fields = raw.getDeclaredFields();
      for (Field field : fields) {
        boolean serialize = includeField(field, true);
        boolean deserialize = includeField(field, false);
        if ((!serialize) && (!deserialize)) {
          continue;
        }
        // Needed so private fields can be read and written later.
        field.setAccessible(true);
        // Resolving against the current type means a field declared as T in a generic parent gets
        // the concrete type argument.
        Type fieldType = GsonTypes.resolve(type.getType(), raw, field.getGenericType());
        BoundField fieldBinding = createBoundField(context, field, getFieldName(field), TypeToken.get(fieldType), serialize, deserialize);

        // Subclass fields are entered first. A parent field with the same JSON name throws rather
        // than silently replacing the subclass's field.
        BoundField previous = result.put(fieldBinding.name, fieldBinding);
        if (previous != null) {
          throw new IllegalArgumentException(declaredType + " declares multiple JSON fields named " + previous.name);
        }
      }

      // The superclass is resolved against the subclass's type, so type arguments carry up the
      // chain.
      type = TypeToken.get(GsonTypes.resolve(type.getType(), raw, raw.getGenericSuperclass()));
      raw = type.getRawType();
    }
    return result;
  }

  abstract static class BoundField
  {
    final String name;
    final boolean serialized;
    final boolean deserialized;

    protected BoundField(String name, boolean serialized, boolean deserialized)
    {
      this.name = name;
      this.serialized = serialized;
      this.deserialized = deserialized;
    }

    abstract void readIntoField(JsonReader reader, Object value)
      throws IOException, IllegalAccessException;

    abstract void write(JsonWriter writer, Object value)
      throws IOException, IllegalAccessException;
  }

  public static final class Adapter<T> extends TypeAdapter<T> {
    private final ObjectConstructor<T> constructor;
    private final Map<String, BoundField> boundFields;

    private Adapter(ObjectConstructor<T> constructor, Map<String, BoundField> boundFields) {
      this.constructor = constructor;
      this.boundFields = boundFields;
    }

    @Override
    public T read(JsonReader in) throws IOException
    {
      // A JSON null yields null without constructing an instance.
      if (in.peek() == JsonToken.NULL) {
        in.nextNull();
        return null;
      }

      T instance = this.constructor.construct();
      try {
        in.beginObject();

        while (in.hasNext()) {
          String name = in.nextName();
          BoundField field = this.boundFields.get(name);
          // Unknown names and fields excluded from reading are skipped, so extra JSON keys are
          // ignored.
          if ((field == null) || (!field.deserialized)) {
            in.skipValue();
            continue;
          }
          field.readIntoField(in, instance);
        }
      } catch (IllegalStateException e) {
        // Reader state errors, such as finding something other than an object, surface as
        // JsonSyntaxException.
        throw new JsonSyntaxException(e);
      } catch (IllegalAccessException e) {
        // Access was granted in getBoundFields, so a failure here is treated as impossible.
        throw new AssertionError(e);
      }

      in.endObject();
      return instance;
    }

    @Override
    public void write(JsonWriter out, T value) throws IOException
    {
      if (value == null) {
        out.nullValue();
        return;
      }

      out.beginObject();
      try {
        // Fields are written in map order: the class's own fields first, then those of its
        // superclasses.
        for (BoundField boundField : this.boundFields.values()) {
          // Fields marked read-only are left out of the output.
          if (!boundField.serialized) {
            continue;
          }
          out.name(boundField.name);
          boundField.write(out, value);
        }
      }
      catch (IllegalAccessException e) {
        throw new AssertionError();
      }
      out.endObject();
    }
  }
}
