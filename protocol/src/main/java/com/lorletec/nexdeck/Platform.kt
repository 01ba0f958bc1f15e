/*
 * Common contract that any platform implementation fulfils by exposing a readable name string.
 */
package com.lorletec.nexdeck

interface Platform {
    val name: String
}
