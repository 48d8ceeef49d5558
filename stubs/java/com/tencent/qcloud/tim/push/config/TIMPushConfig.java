// Stand-in for the Tencent push SDK's TIMPushConfig (not served): it keeps the context and platform.
package com.tencent.qcloud.tim.push.config;

import android.content.Context;

public class TIMPushConfig {
  private static final TIMPushConfig instance = new TIMPushConfig();
  private Context context;
  private long runningPlatform;

  public static TIMPushConfig getInstance() {
    return instance;
  }

  public void setContext(Context context) {
    this.context = context;
  }

  public Context getContext() {
    return context;
  }

  public void setRunningPlatform(long platform) {
    runningPlatform = platform;
  }

  public long getRunningPlatform() {
    return runningPlatform;
  }
}
