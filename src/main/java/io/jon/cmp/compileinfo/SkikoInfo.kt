/*
 * Holds a Skiko version with an optional renderer, null by default.
 */
package io.jon.cmp.compileinfo

data class SkikoInfo(val version: String, val renderer: String? = null)
