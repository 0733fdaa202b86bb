package com.millennialmedia.a.a.b.a;

import com.millennialmedia.a.a.d_2;
import com.millennialmedia.a.a.p;
import com.millennialmedia.a.a.r;
import com.millennialmedia.a.a.s;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

public final class h
  implements s
{
  private final com.millennialmedia.a.a.b.c a;
  private final d_2 b;
  private final com.millennialmedia.a.a.b.d c;

  public h(com.millennialmedia.a.a.b.c constructorConstructor, d_2 fieldNamingPolicy, com.millennialmedia.a.a.b.d excluder)
  {
    this.a = constructorConstructor;
    this.b = fieldNamingPolicy;
    this.c = excluder;
  }

  public boolean a(Field f, boolean serialize)
  {
    return (!this.c.a(f.getType(), serialize)) && (!this.c.a(f, serialize));
  }

  private String a(Field f)
  {
    com.millennialmedia.a.a.a.b_2 annotation = (com.millennialmedia.a.a.a.b_2)f.getAnnotation(com.millennialmedia.a.a.a.b_2.class);
    return annotation == null ? this.b.a(f) : annotation.a();
  }

  @Override
  public <T> r<T> a(com.millennialmedia.a.a.e gson, com.millennialmedia.a.a.c.a_2<T> type)
  {
    Class<?> raw = type.a();

    if (!Object.class.isAssignableFrom(raw)) {
      return null;
    }
    com.millennialmedia.a.a.b.h<T> constructor = this.a.a(type);
    return new a_2<T>(constructor, a(gson, type, raw));
  }

  private b_2 a(com.millennialmedia.a.a.e context, Field field, String name, com.millennialmedia.a.a.c.a_2<?> fieldType, boolean serialize, boolean deserialize)
  {
    final boolean isPrimitive = com.millennialmedia.a.a.b.i.a((Type) fieldType.a());

    return new b_2(name, serialize, deserialize)
    {
      final r<?> a = 
        context.a(fieldType);

      @Override
      void a(com.millennialmedia.a.a.d.a_2 reader, Object value)
        throws IllegalAccessException
      {
        Object fieldValue = this.a.b(reader);
        if ((fieldValue != null) || (!isPrimitive))
          field.set(value, fieldValue);
      }

      @Override
      void a(com.millennialmedia.a.a.d.c writer, Object value)
        throws IOException, IllegalAccessException
      {
        Object fieldValue = field.get(value);
        new k(context, this.a, fieldType.b()).a(writer, fieldValue);
      }
    };
  }

  private Map<String, b_2> a(com.millennialmedia.a.a.e context, com.millennialmedia.a.a.c.a_2<?> type, Class<?> raw) {
    Map result = new LinkedHashMap();
    if (raw.isInterface()) {
      return result;
    }

    Type declaredType = type.b();
    while (raw != Object.class) {
      Field[] fields = raw.getDeclaredFields();
      for (Field field : fields) {
        boolean serialize = a(field, true);
        boolean deserialize = a(field, false);
        if ((!serialize) && (!deserialize)) {
          continue;
        }
        field.setAccessible(true);
        Type fieldType = com.millennialmedia.a.a.b.b_2.a(type.b(), raw, field.getGenericType());
        b_2 fieldBinding = a(context, field, a(field), com.millennialmedia.a.a.c.a_2.a(fieldType), serialize, deserialize);

        b_2 previous = (b_2)result.put(fieldBinding.g, fieldBinding);
        if (previous != null) {
          throw new IllegalArgumentException(declaredType + " declares multiple JSON fields named " + previous.g);
        }
      }

      type = com.millennialmedia.a.a.c.a_2.a(com.millennialmedia.a.a.b.b_2.a(type.b(), raw, raw.getGenericSuperclass()));
      raw = type.a();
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

    abstract void a(com.millennialmedia.a.a.d.a_2 reader, Object value)
      throws IllegalAccessException;

    abstract void a(com.millennialmedia.a.a.d.c writer, Object value)
      throws IOException, IllegalAccessException;
  }

  public static final class a_2<T> extends r<T> {
    private final com.millennialmedia.a.a.b.h<T> a;
    private final Map<String, h.b_2> b;

    private a_2(com.millennialmedia.a.a.b.h<T> constructor, Map<String, h.b_2> boundFields) {
      this.a = constructor;
      this.b = boundFields;
    }

    @Override
    public T b(com.millennialmedia.a.a.d.a_2 in)
    {
      if (in.f() == com.millennialmedia.a.a.d.b_2.NULL) {
        in.j();
        return null;
      }

      T instance = this.a.a();
      try {
        in.c();

        while (in.e()) {
          String name = in.g();
          h.b_2 field = (h.b_2)this.b.get(name);
          if ((field == null) || (!field.i)) {
            in.n();
            continue;
          }
          field.a(in, instance);
        }
      } catch (IllegalStateException e) {
        throw new p(e);
      } catch (IllegalAccessException e) {
        throw new AssertionError(e);
      }

      in.d();
      return instance;
    }

    @Override
    public void a(com.millennialmedia.a.a.d.c out, T value) throws IOException
    {
      if (value == null) {
        out.f();
        return;
      }

      out.d();
      try {
        for (h.b_2 boundField : this.b.values()) {
          if (!boundField.h) {
            continue;
          }
          out.a(boundField.g);
          boundField.a(out, value);
        }
      }
      catch (IllegalAccessException e) {
        throw new AssertionError();
      }
      out.e();
    }
  }
}
