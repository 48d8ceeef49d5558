// Stand-in for TUICore's ITUINotification (the Tencent push SDK and TUICore are not served).
package com.tencent.qcloud.tuicore.interfaces;

import java.util.Map;

public interface ITUINotification {
  void onNotifyEvent(String key, String subKey, Map<String, Object> param);
}
