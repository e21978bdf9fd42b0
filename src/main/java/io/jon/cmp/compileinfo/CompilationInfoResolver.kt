/*
 * Derives build metadata from the build environment. It reads the Compose Gradle plugin version
 * reflectively from a class loader, picks the Skiko version and OHOS renderer from resolved
 * group:name:version coordinates, and reads the Kotlin/Native compiler version from JARs under a
 * native home. The three functions share no state and can be called in any order.
 */
package io.jon.cmp.compileinfo

import java.io.File
import java.util.jar.JarFile

object CompilationInfoResolver {
    /**
     * Reads a static field through reflection, so the class must be visible to the given loader; a
     * missing class or field throws instead of returning a default.
     */
    fun cmpPluginVersion(classLoader: ClassLoader): String =
        classLoader
            .loadClass("org.jetbrains.compose.ComposeBuildConfig")
            .getField("composeGradlePluginVersion")
            .get(null) as String

    fun skiko(platform: String, coordinates: List<String>): SkikoInfo {
        // limit = 3 keeps any further colons in the version part, so
        // "org.jetbrains.skiko:skiko:1.0:extra" yields version "1.0:extra". Entries with fewer
        // than three parts are dropped.
        val modules = coordinates.map { it.split(':', limit = 3) }.filter {
            it.size == 3 &&
                (it[0] == "org.jetbrains.skiko" || it[0].startsWith("org.jetbrains.skiko."))
        }
        // Fall back to the plain skiko artifact when no platform-specific module matches.
        val found = modules.filter {
            // For ohos and ios, only names containing the platform string are kept; for any other
            // platform every Skiko module counts.
            when (platform) {
                "ohos" -> it[1].contains("ohos")
                "ios" -> it[1].contains("ios")
                else -> true
            }
        }.ifEmpty { modules.filter { it[1] == "skiko" } }
        if (found.isEmpty()) return SkikoInfo("not-used")
        // All matched modules must share one version. Two different versions fail the build and
        // list every matched coordinate.
        val versions = found.map { it[2] }.distinct()
        require(versions.size == 1) {
            "Skiko versions differ for $platform: ${found.joinToString { it.joinToString(":") }}"
        }
        val renderer = when (platform) {
            "ohos" -> {
                val fusion = found.any {
                    it[1].contains("fusion", ignoreCase = true) || it[0].contains("fusion")
                }
                val fullPlatform = found.any {
                    // Only skiko-ohosarm64 or skiko-ohosx64 in the base group count as full Skia.
                    it[0] == "org.jetbrains.skiko" && it[1].matches(Regex("skiko-ohos(?:arm64|x64)"))
                }
                val api = found.any { it[1].endsWith("-api") }
                // Fusion and full Skia exclude each other. With neither of them, an API-only
                // selection and an unrecognised set each fail with their own message.
                require(!(fusion && fullPlatform)) {
                    "Both Skia full and Fusion are selected: ${found.joinToString { it.joinToString(":") }}"
                }
                when {
                    fusion -> "fusion-renderer"
                    fullPlatform -> "skia"
                    api -> error("Only the Skiko API is selected; no OHOS renderer implementation was resolved.")
                    else -> error("Cannot identify the OHOS renderer from: ${found.joinToString { it.joinToString(":") }}")
                }
            }

            else -> null
        }
        return SkikoInfo(versions.single(), renderer)
    }

    /**
     * Tries the embeddable compiler JAR first, then kotlin-native.jar. In each JAR the
     * META-INF/compiler.version entry takes priority over the manifest's Implementation-Version,
     * and a blank result moves on to the next JAR.
     */
    fun nativeCompilerVersion(home: File): String {
        val lib = home.resolve("konan/lib")
        listOf(
            "kotlin-native-compiler-embeddable.jar",
            "kotlin-native.jar"
        ).forEach { name ->
            val jar = lib.resolve(name)
            if (!jar.isFile) return@forEach
            JarFile(jar).use { archive ->
                val entry = archive.getJarEntry("META-INF/compiler.version")
                val version = if (entry != null) {
                    archive.getInputStream(entry).bufferedReader().use { it.readText().trim() }
                } else {
                    archive.manifest
                        ?.mainAttributes
                        ?.getValue("Implementation-Version")
                        ?.trim()
                }
                if (!version.isNullOrBlank()) return version
            }
        }
        // Reached when neither JAR exists or neither gives a non-blank version.
        error("Cannot read the Kotlin/Native compiler version from $home. Expected konan/lib compiler JAR with META-INF/compiler.version or Implementation-Version.")
    }
}
