// Stand-in for React Native's FLog, on Android's Log.
package com.facebook.common.logging;

import android.util.Log;

public class FLog {
  public static void d(String tag, String msg) {
    Log.d(tag, msg);
  }

  public static void i(String tag, String msg) {
    Log.i(tag, msg);
  }

  public static void w(String tag, String msg, Throwable tr) {
    Log.w(tag, msg, tr);
  }
}
