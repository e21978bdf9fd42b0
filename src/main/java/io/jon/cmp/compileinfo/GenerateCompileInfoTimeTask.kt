/*
 * Gradle task that writes the current local time with its UTC offset in ISO-8601 form, followed by
 * a newline, to a text file under the output directory.
 */
package io.jon.cmp.compileinfo

import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "The packaging timestamp must be fresh for every resource build")
abstract class GenerateCompileInfoTimeTask : DefaultTask() {
    init {
        // Never up to date, so every run rewrites the timestamp even when nothing else changed.
        outputs.upToDateWhen { false }
    }

    @get:OutputDirectory
    abstract val outputDirectory: DirectoryProperty

    @TaskAction
    fun generate() {
        val output = outputDirectory.file("files/compile-info/jon-cmp-package-time.txt").get().asFile
        output.parentFile.mkdirs()
        output.writeText(
            OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME) + "\n"
        )
    }
}
