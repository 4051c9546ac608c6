// Stand-in for React Native's com.facebook.react.ReactApplication: an Application that owns the React host.
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost
}
