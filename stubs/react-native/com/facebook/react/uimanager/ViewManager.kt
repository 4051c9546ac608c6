// Stand-in for React Native's com.facebook.react.uimanager.ViewManager: a native view type (the app makes none).
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
