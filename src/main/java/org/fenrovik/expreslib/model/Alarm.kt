/*
 * Holds an alarm's title and audio reference, both nullable.
 */
package org.fenrovik.expreslib.model

data class Alarm(val title: String?, val audio: String?)
