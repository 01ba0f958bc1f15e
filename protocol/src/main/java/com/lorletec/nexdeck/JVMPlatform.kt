/*
 * Names the platform by reading the running JVM's "java.version" system property.
 */
package com.lorletec.nexdeck

class JVMPlatform : Platform {
    override val name: String = "Java ${System.getProperty("java.version")}"
}
