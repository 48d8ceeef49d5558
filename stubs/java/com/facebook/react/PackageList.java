// Stand-in for the PackageList that React Native's autolinking writes: the packages of the npm
// libraries in package.json that have Android code.
package com.facebook.react;

import java.util.ArrayList;
import java.util.Arrays;
import org.wonday.orientation.OrientationPackage;
import com.tencent.qcloud.rntimpush.TencentCloudPushPackage;

public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {}

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
        new OrientationPackage(),
        new TencentCloudPushPackage()));
  }
}
