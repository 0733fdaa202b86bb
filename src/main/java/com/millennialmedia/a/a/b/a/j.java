package com.millennialmedia.a.a.b.a;

import com.millennialmedia.a.a.p;
import com.millennialmedia.a.a.r;
import com.millennialmedia.a.a.s;

import java.io.IOException;
import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class j extends r
{
  public static final s a = new s() {
    @Override
    public <T> r<T> a(com.millennialmedia.a.a.e gson, com.millennialmedia.a.a.c.a_2<T> type) {
      return type.a() == Time.class ? (r<T>) new j() : null;
    }
  };

  private final DateFormat b = new SimpleDateFormat("hh:mm:ss a");

  public synchronized Time a(com.millennialmedia.a.a.d.a_2 in) {
    if (in.f() == com.millennialmedia.a.a.d.b_2.NULL) {
      in.j();
      return null;
    }
    try
    {
      Date date = this.b.parse(in.h());

      return new Time(date.getTime());
    } catch (ParseException e) {
      throw new p(e);
    }
  }

  @Override
  public void a(com.millennialmedia.a.a.d.c out, Object value)
    throws IOException
  {
    a(out, (Time) value);
  }

  public synchronized void a(com.millennialmedia.a.a.d.c out, Time value)
    throws IOException
  {
    out.b(value == null ? null : this.b.format(value));
  }

  @Override
  public Object b(com.millennialmedia.a.a.d.a_2 in) {
    return a(in);
  }
}
