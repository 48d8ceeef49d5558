// Stand-in for TUICore's event bus (not served): listeners registered by event key and sub-key.
package com.tencent.qcloud.tuicore;

import com.tencent.qcloud.tuicore.interfaces.ITUINotification;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TUICore {
  private static final List<Object[]> registrations = new ArrayList<>();

  public static synchronized void registerEvent(String key, String subKey, ITUINotification notification) {
    registrations.add(new Object[] {key, subKey, notification});
  }

  /** Fires an event to each listener registered for its key and sub-key. */
  public static void notifyEvent(String key, String subKey, Map<String, Object> param) {
    List<Object[]> snapshot;
    synchronized (TUICore.class) {
      snapshot = new ArrayList<>(registrations);
    }
    for (Object[] registration : snapshot) {
      if (registration[0].equals(key) && registration[1].equals(subKey)) {
        ((ITUINotification) registration[2]).onNotifyEvent(key, subKey, param);
      }
    }
  }
}
