/*
 * Gradle task that gathers the Kotlin, Gradle, Compose and Skiko versions, plus the OHOS renderer
 * when one is resolved, into a map. It writes the map as generated Kotlin source under the output
 * directory. When nativeHome is set, the Kotlin version is read from that compiler installation
 * instead of kotlinVersion, and the task is then never considered up to date.
 */
package io.jon.cmp.compileinfo

import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Small generated version information")
abstract class GenerateCompileInfoTask : DefaultTask() {
    init {
        // The native compiler version is read from disk, so never trust up-to-date checks when it is used.
        outputs.upToDateWhen { !nativeHome.isPresent }
    }

    @get:Input abstract val platform: Property<String>
    @get:Input abstract val kotlinVersion: Property<String>
    @get:Input abstract val gradleVersion: Property<String>
    @get:Input abstract val cmpVersion: Property<String>
    @get:Input abstract val resolvedCoordinates: ListProperty<String>
    /**
     * When this is absent, kotlinVersion is used and the normal up-to-date checks on the declared
     * inputs apply.
     */
    @get:Input @get:Optional abstract val nativeHome: Property<String>
    @get:OutputDirectory abstract val outputDirectory: DirectoryProperty

    @TaskAction
    fun generate() {
        val skiko = CompilationInfoResolver.skiko(platform.get(), resolvedCoordinates.get())
        val kotlin = nativeHome.orNull
            ?.let { CompilationInfoResolver.nativeCompilerVersion(File(it)) }
            ?: kotlinVersion.get()
        // The renderer key is added only when the resolver returned one, which for non-OHOS
        // platforms is never.
        val values = buildMap {
            skiko.renderer?.let { put("renderer", it) }
            put("kotlin", kotlin)
            put("gradle", gradleVersion.get())
            put("cmp", cmpVersion.get())
            put("skiko", skiko.version)
        }
        val output = outputDirectory.file("io/jon/cmp/compileinfo/PlatformCompileInfo.kt").get().asFile
        output.parentFile.mkdirs()
        // Leaves the file untouched when the generated text is identical, so an unchanged result
        // causes no rewrite.
        output.writeIfChanged(CompileInfoSource.actual(values))
    }
}

/**
 * Compares the whole existing text before writing; a missing file is always written.
 */
private fun File.writeIfChanged(content: String) {
    if (!exists() || readText() != content) {
        writeText(content)
    }
}
