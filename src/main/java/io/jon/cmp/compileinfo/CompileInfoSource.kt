package io.jon.cmp.compileinfo

/**
 * Writes the actual PlatformCompileInfo that each platform compiles against the app's expect object.
 */
internal object CompileInfoSource {
    fun actual(values: Map<String, String>): String = buildString {
        appendLine("package io.jon.cmp.compileinfo")
        appendLine()
        appendLine("actual object PlatformCompileInfo {")
        appendLine("    actual val values: Map<String, String> = mapOf(")
        // One entry per line in the map's iteration order; the trailing comma is valid Kotlin.
        values.forEach { (key, value) -> appendLine("        \"$key\" to \"$value\",") }
        appendLine("    )")
        appendLine("}")
    }
}
