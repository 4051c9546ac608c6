// Stand-in for React Native's com.facebook.react.bridge.ReactContextBaseJavaModule: a native module holding its context.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  private final ReactApplicationContext reactContext;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    this.reactContext = reactContext;
  }

  @Override
  public void initialize() {}

  @Override
  public void invalidate() {}
}
