// Stand-in for TUICore's TUIConstants (not served): the push click event and its ext key.
package com.tencent.qcloud.tuicore;

public final class TUIConstants {
  public static final class TIMPush {
    public static final String EVENT_NOTIFY = "TIMPushNotifyEvent";
    public static final String EVENT_NOTIFY_NOTIFICATION = "TIMPushNotifyEventNotification";
  }

  public static final class TUIOfflinePush {
    public static final String NOTIFICATION_EXT_KEY = "ext";
  }
}
