// Stand-in for the payment SDK's string-decoding state: position (Build), current character
// (Connect) and rotation (As).
package com.s.eh

class You {
    var Build: Int = 0
    var Connect: Char = '\u0000'
    var As: Int = 0
}
