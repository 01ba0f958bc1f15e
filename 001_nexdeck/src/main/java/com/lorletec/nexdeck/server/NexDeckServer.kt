/*
 * Holds the server version as a top-level compile-time constant.
 */
package com.lorletec.nexdeck.server

const val VERSION = "0.1.0"
