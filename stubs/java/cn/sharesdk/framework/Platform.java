// Stand-in for ShareSDK's Platform (not served). share hands the content to the platform's app:
// with the app missing the listener gets a not-installed error, otherwise the app is started with
// the content. authorize stands in for the platform's sign-in: it makes an account kept in the
// platform's db.
package cn.sharesdk.framework;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import com.mob.MobSDK;
import java.util.HashMap;
import java.util.UUID;

public class Platform {
  public static final int SHARE_TEXT = 1;
  public static final int SHARE_WEBPAGE = 4;
  public static final int ACTION_AUTHORIZING = 1;
  public static final int ACTION_SHARE = 9;

  private final String name;
  private final String clientPackage;
  private PlatformActionListener platformActionListener;

  public Platform(String name, String clientPackage) {
    this.name = name;
    this.clientPackage = clientPackage;
  }

  public String getName() {
    return name;
  }

  /**
   * The flag is ignored here, unlike ShareSDK, where it turns single sign-on through the
   * platform's app off or on.
   */
  public void SSOSetting(boolean disabled) {}

  public PlatformActionListener getPlatformActionListener() {
    return platformActionListener;
  }

  public void setPlatformActionListener(PlatformActionListener listener) {
    platformActionListener = listener;
  }

  public PlatformDb getDb() {
    return PlatformDb.Companion.of(name);
  }

  public boolean isAuthValid() {
    return getDb().isValid();
  }

  /**
   * Only the stored account is dropped and removeCookie is ignored, whereas ShareSDK can also
   * clear the web sign-in cookies.
   */
  public void removeAccount(boolean removeCookie) {
    getDb().removeAccount();
  }

  /**
   * permissions are ignored and onComplete runs at once on the calling thread, while ShareSDK
   * waits for the user to sign in through the platform's app or a web page.
   */
  public void authorize(String[] permissions) {
    if (!MobSDK.INSTANCE.getPolicyGranted()) {
      fail(ACTION_AUTHORIZING, new IllegalStateException("privacy policy not granted"));
      return;
    }
    String userId = name.toLowerCase() + "_" + UUID.randomUUID().toString().substring(0, 8);
    getDb().putAccount(UUID.randomUUID().toString().replace("-", ""), userId, name + " user " + userId,
        "https://example.invalid/" + userId + ".png");
    PlatformDb db = getDb();
    HashMap<String, Object> res = new HashMap<>();
    res.put("token", db.getToken());
    res.put("userId", db.getUserId());
    res.put("userName", db.getUserName());
    res.put("userIcon", db.getUserIcon());
    if (platformActionListener != null) {
      platformActionListener.onComplete(this, ACTION_AUTHORIZING, res);
    }
  }

  public void share(ShareParams params) {
    if (!MobSDK.INSTANCE.getPolicyGranted()) {
      fail(ACTION_SHARE, new IllegalStateException("privacy policy not granted"));
      return;
    }
    Application application = ActivityThread.currentApplication();
    if (clientPackage != null) {
      try {
        application.getPackageManager().getPackageInfo(clientPackage, 0);
      } catch (PackageManager.NameNotFoundException e) {
        fail(ACTION_SHARE, new IllegalStateException("ClientNotExistException: " + name + " client not installed"));
        return;
      }
    }
    HashMap<String, Object> shared = params.toMap();
    Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
    if (clientPackage != null) {
      intent.setPackage(clientPackage);
    }
    for (String key : shared.keySet()) {
      intent.putExtra(key, String.valueOf(shared.get(key)));
    }
    intent.putExtra(Intent.EXTRA_TEXT, params.url != null ? params.url : params.text);
    try {
      if (params.activity != null) {
        params.activity.startActivity(intent);
      } else {
        application.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      }
    } catch (RuntimeException e) {
      fail(ACTION_SHARE, e);
      return;
    }
    if (platformActionListener != null) {
      platformActionListener.onComplete(this, ACTION_SHARE, shared);
    }
  }

  private void fail(int action, Throwable error) {
    if (platformActionListener != null) {
      platformActionListener.onError(this, action, error);
    }
  }

  public static class ShareParams {
    private String title;
    private String url;
    private String text;
    private String imageUrl;
    private String imagePath;
    private String quote;
    private int shareType;
    private Activity activity;

    public void setTitle(String title) { this.title = title; }
    public void setUrl(String url) { this.url = url; }
    public void setText(String text) { this.text = text; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public void setImagePath(String imagePath) { this.imagePath = imagePath; }
    public void setQuote(String quote) { this.quote = quote; }
    public int getShareType() { return shareType; }
    public void setShareType(int shareType) { this.shareType = shareType; }
    public void setActivity(Activity activity) { this.activity = activity; }

    HashMap<String, Object> toMap() {
      HashMap<String, Object> map = new HashMap<>();
      String[] keys = {"title", "url", "text", "imageUrl", "imagePath", "quote"};
      String[] values = {title, url, text, imageUrl, imagePath, quote};
      for (int i = 0; i < keys.length; i++) {
        if (values[i] != null) {
          map.put(keys[i], values[i]);
        }
      }
      map.put("shareType", shareType);
      return map;
    }
  }
}
