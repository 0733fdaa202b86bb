package com.nineoldandroids;

public final class R
{
  public static final class drawable
  {
    public static final int ic_launcher = 2130837572;
  }

  public static final class layout
  {
    public static final int main = 2130903060;
  }

  public static final class string
  {
    public static final int app_name = 2131296310;
    public static final int hello = 2131296313;
  }

  public static final class style
  {
    public static final int AppBaseTheme = 2131492866;
    public static final int AppTheme = 2131492867;
  }
}
