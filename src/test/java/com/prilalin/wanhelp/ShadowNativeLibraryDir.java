package com.prilalin.wanhelp;

import android.content.Context;
import android.provider.FontsContract;
import java.io.IOException;
import java.nio.file.Files;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric leaves the app's native-library folder unset, and SoLoader.init needs one. A phone's
 * package manager gives every app that folder before the app starts; this shadow does so at the
 * last framework call before Application.onCreate.
 */
@Implements(FontsContract.class)
public class ShadowNativeLibraryDir {
  @Implementation
  protected static void setApplicationContextForResources(Context context) throws IOException {
    context.getApplicationInfo().nativeLibraryDir = Files.createTempDirectory("lib").toString();
  }
}
