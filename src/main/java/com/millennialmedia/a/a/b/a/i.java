package com.millennialmedia.a.a.b.a;

import com.millennialmedia.a.a.p;
import com.millennialmedia.a.a.r;
import com.millennialmedia.a.a.s;

import java.io.IOException;
import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public final class i extends r
{
  public static final s a = new s() {
    @Override
    public <T> r<T> a(com.millennialmedia.a.a.e gson, com.millennialmedia.a.a.c.a_2<T> type) {
      return type.a() == Date.class ? (r<T>) new i() : null;
    }
  };

  private final DateFormat b = new SimpleDateFormat("MMM d, yyyy");

  public synchronized Date a(com.millennialmedia.a.a.d.a_2 in) {
    if (in.f() == com.millennialmedia.a.a.d.b_2.NULL) {
      in.j();
      return null;
    }
    try
    {
      return new Date(this.b.parse(in.h()).getTime());
    } catch (ParseException e) {
      throw new p(e);
    }
  }

  @Override
  public void a(com.millennialmedia.a.a.d.c out, Object value)
    throws IOException
  {
    a(out, (Date) value);
  }

  public synchronized void a(com.millennialmedia.a.a.d.c out, Date value)
    throws IOException
  {
    out.b(value == null ? null : this.b.format(value));
  }

  @Override
  public Object b(com.millennialmedia.a.a.d.a_2 in) {
    return a(in);
  }
}
