/*
 * Formats a greeting by placing the given name after "Hello, ", followed by "!".
 */
package com.lorletec.nexdeck

fun sayHello(to: String): String = "Hello, $to!"
