/*
 * Writes a build.gradle into a temporary folder, evaluates it with ProjectBuilder and runs task
 * actions directly to check the generated files. A local Maven repository holds only POMs, so
 * dependency resolution succeeds without any JAR. Tests cover the desktop source, which is
 * rewritten only when it changes, and the time file wired into Compose's resource copy. They also
 * cover a dependency that fails to resolve, and an iOS target that reads its compiler version from
 * a fake Kotlin/Native home.
 */
package io.jon.cmp.compileinfo

import java.io.File
import java.time.OffsetDateTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertTrue
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.testfixtures.ProjectBuilder
import org.jetbrains.kotlin.gradle.dsl.KotlinMultiplatformExtension
import org.junit.jupiter.api.io.TempDir

/**
 * Applies the plugin as an app's build.gradle does, against a local repository of small POMs.
 */
class CompileInfoPluginTest {
    @TempDir
    lateinit var dir: File

    /**
     * Each POM follows the Maven layout group/artifact/version/artifact-version.pom, which the
     * file-URI repository below looks up.
     */
    private fun skikoPom(name: String, version: String) =
        dir.resolve("repo/org/jetbrains/skiko/$name/$version/$name-$version.pom").apply { parentFile.mkdirs() }
            .writeText("<project><modelVersion>4.0.0</modelVersion><groupId>org.jetbrains.skiko</groupId><artifactId>$name</artifactId><version>$version</version></project>")

    /**
     * The default stdlib dependency is turned off because the local repository does not hold it.
     * The extra properties are written ahead of the plugins.
     */
    private fun project(kotlin: String, properties: String = ""): Project {
        dir.resolve("build.gradle").writeText(
            """
            ext['kotlin.stdlib.default.dependency'] = 'false'
            $properties
            apply plugin: 'org.jetbrains.kotlin.multiplatform'
            apply plugin: 'org.jetbrains.compose'
            apply plugin: 'io.jon.cmp.compileinfo'
            repositories { maven { url = '${dir.resolve("repo").toURI()}' } }
            kotlin { $kotlin }
            """
        )
        return ProjectBuilder.builder().withProjectDir(dir).build().also { it.apply(mapOf("from" to "build.gradle")) }
    }

    /**
     * Actions are run directly with no task graph, so dependencies do not run, no up-to-date check
     * is done, and every call executes the actions again.
     */
    private fun Project.run(name: String): Task = tasks.getByName(name).apply { actions.forEach { it.execute(this) } }

    private fun generated(sourceSet: String) =
        dir.resolve("build/generated/compileInfo/$sourceSet/io/jon/cmp/compileinfo/PlatformCompileInfo.kt")

    private val desktop = "jvm('desktop'); sourceSets { desktopMain.dependencies { implementation 'org.jetbrains.skiko:skiko-awt:0.8.4' } }"

    @Test
    fun `desktop gets its versions once in desktopMain and resource builds get the packaging time`() {
        skikoPom("skiko-awt", "0.8.4")
        val project = project(desktop)
        project.run("generateDesktopMainCompileInfo")
        assertEquals(
            """
            package io.jon.cmp.compileinfo

            actual object PlatformCompileInfo {
                actual val values: Map<String, String> = mapOf(
                    "kotlin" to "2.1.0",
                    "gradle" to "8.10",
                    "cmp" to "1.7.3",
                    "skiko" to "0.8.4",
                )
            }

            """.trimIndent(),
            generated("desktopMain").readText()
        )
        // A second run with the same values leaves the file untouched.
        generated("desktopMain").setLastModified(1_000_000)
        // The second run produces the same text, so the modification time set above must survive,
        // which shows the file is not written again.
        project.run("generateDesktopMainCompileInfo")
        assertEquals(1_000_000, generated("desktopMain").lastModified())
        val desktopMain = project.extensions.getByType(KotlinMultiplatformExtension::class.java).sourceSets.getByName("desktopMain")
        // The generated folder is a source folder through srcDir(task) in the plugin.
        assertTrue(dir.resolve("build/generated/compileInfo/desktopMain") in desktopMain.kotlin.srcDirs)

        val time = project.run("generateCompileInfoTime")
        // The customDirectory registration makes Compose's commonMain copy task depend on the time
        // task.
        assertTrue(time in project.tasks.getByName("copyNonXmlValueResourcesForCommonMain").taskDependencies.getDependencies(null))
        // The check is that parsing succeeds: text that is not an ISO date-time with offset throws
        // and fails the test.
        OffsetDateTime.parse(dir.resolve("src/commonMain/composeResources/files/compile-info/jon-cmp-package-time.txt").readText().trim())
    }

    @Test
    fun `a dependency that does not resolve fails the task`() {
        // Gradle wraps the transform's failure in the query of the task's property.
        val failure = assertFails { project(desktop).run("generateDesktopMainCompileInfo") }
        // The first GradleException in the cause chain carries the message of the failed
        // resolution.
        val cause = generateSequence(failure) { it.cause }.filterIsInstance<GradleException>().first()
        assertEquals("CompileInfo cannot resolve org.jetbrains.skiko:skiko-awt:0.8.4.", cause.message)
    }

    @Test
    fun `ios reports its skiko module and the compiler version under kotlin native home`() {
        // skiko 0.8.3 and skiko-iosarm64 0.8.4 differ, and the platform module's 0.8.4 is
        // expected.
        skikoPom("skiko", "0.8.3")
        skikoPom("skiko-iosarm64", "0.8.4")
        // The JAR goes to dir/konan/lib, so kotlin.native.home is set to dir, and the kotlin value
        // becomes the compiler's 2.0.99 instead of 2.1.0.
        compilerJar(dir, "kotlin-native-compiler-embeddable.jar", compilerVersion = "2.0.99")
        project(
            "iosArm64(); sourceSets { iosArm64Main.dependencies { implementation 'org.jetbrains.skiko:skiko:0.8.3'; implementation 'org.jetbrains.skiko:skiko-iosarm64:0.8.4' } }",
            "ext['kotlin.native.home'] = '${dir.invariantSeparatorsPath}'"
        ).run("generateIosArm64MainCompileInfo")
        val source = generated("iosArm64Main").readText()
        assertTrue("\"kotlin\" to \"2.0.99\"" in source && "\"skiko\" to \"0.8.4\"" in source, source)
    }
}
