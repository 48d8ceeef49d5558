// Stand-in for the Tencent push SDK's TIMPushCallback (not served).
package com.tencent.qcloud.tim.push;

public interface TIMPushCallback {
  void onSuccess(Object data);

  default void onError(int errCode, String errMsg, Object data) {}
}
