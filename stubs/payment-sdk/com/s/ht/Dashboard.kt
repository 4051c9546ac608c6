// Stand-in for the payment SDK's component record: SDK name, component and version.
package com.s.ht

class Dashboard private constructor(val sdk: String, val component: String, val version: String) {
    companion object {
        @JvmStatic
        fun Build(sdk: String, component: String, version: String) = Dashboard(sdk, component, version)
    }
}
