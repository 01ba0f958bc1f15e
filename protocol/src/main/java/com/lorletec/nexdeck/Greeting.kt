/*
 * Builds a hello greeting addressed to the name of the platform.
 */
package com.lorletec.nexdeck

class Greeting {
    private val platform = getPlatform()

    fun greet(): String {
        return sayHello(platform.name)
    }
}
