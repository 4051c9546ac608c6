// Stand-in for React Native's com.facebook.react.common.ReleaseLevel: which feature-flag set the app runs with.
package com.facebook.react.common

enum class ReleaseLevel { EXPERIMENTAL, CANARY, STABLE }
