// Stand-in for the Tencent push SDK's TIMPushMessage (not served).
package com.tencent.qcloud.tim.push;

public class TIMPushMessage {
  public String messageID;
  public String title;
  public String desc;
  public String ext;
}
