// Stand-in for the payment SDK's risk-assessment step: performAssessment() runs it.
package com.s.gi

interface As {
    fun performAssessment(): Any?
}
