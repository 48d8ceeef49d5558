// Stand-in for React Native's BaseJavaModule.
package com.facebook.react.bridge;

import java.util.Map;

public abstract class BaseJavaModule implements NativeModule {
  /** The module's constants, read by JavaScript when the module is first used. */
  public Map<String, Object> getConstants() {
    return null;
  }

  /** Called when the bridge that holds the module is torn down. */
  public void invalidate() {
  }
}
