/*
 * JVM binding for getPlatform, which builds a fresh JVMPlatform on every call.
 */
package com.lorletec.nexdeck

fun getPlatform(): Platform = JVMPlatform()
