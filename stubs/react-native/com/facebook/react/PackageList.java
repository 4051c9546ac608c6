// Stand-in for the PackageList that React Native's Gradle plugin generates: the autolinked packages (none in this app).
package com.facebook.react;

import android.app.Application;
import java.util.ArrayList;

public class PackageList {
  private final Application application;

  public PackageList(Application application) {
    this.application = application;
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>();
  }
}
