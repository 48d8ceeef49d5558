// Stand-in for ShareSDK (not served): it hands out platforms only after MobSDK holds a policy grant.
package cn.sharesdk.framework;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.google.GooglePlus;
import cn.sharesdk.line.Line;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.sharesdk.whatsapp.WhatsApp;
import com.mob.MobSDK;

public class ShareSDK {
  /** A platform by its NAME, or null before MobSDK holds a grant or for an unknown name. */
  public static Platform getPlatform(String name) {
    if (!MobSDK.INSTANCE.getPolicyGranted()) {
      return null;
    }
    switch (name) {
      case Wechat.NAME: return new Wechat();
      case WechatMoments.NAME: return new WechatMoments();
      case WechatFavorite.NAME: return new WechatFavorite();
      case QQ.NAME: return new QQ();
      case Facebook.NAME: return new Facebook();
      case Twitter.NAME: return new Twitter();
      case Line.NAME: return new Line();
      case WhatsApp.NAME: return new WhatsApp();
      case GooglePlus.NAME: return new GooglePlus();
      case Email.NAME: return new Email();
      case "Apple": return new Platform("Apple", null);
      default: return null;
    }
  }
}
