/*
 * Sets up the compileInfo extension and registers two kinds of generation tasks that feed Compose
 * resources and Kotlin sources. One task writes a build time into the resources folder, whose
 * default is set below. Each non-common target's non-test compilations get a task that writes
 * versions into generated Kotlin. The Kotlin tasks are registered only inside the Compose
 * callback, so a project gets them only when both plugins are applied. Task properties are wired
 * as providers, so nothing is resolved until a task runs.
 */
package io.jon.cmp.compileinfo

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.jetbrains.compose.ComposeExtension
import org.jetbrains.compose.resources.ResourcesExtension
import org.jetbrains.kotlin.gradle.plugin.KotlinBasePlugin
import org.jetbrains.kotlin.gradle.plugin.KotlinPlatformType
import org.jetbrains.kotlin.gradle.plugin.KotlinTargetsContainer

/**
 * Creates the compileInfo extension and joins the compile info tasks to the Compose and Kotlin plugins.
 */
class CompileInfoPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        // The extension is created before the time task, and its outputDirectory is bound to the
        // extension property rather than to a copied value, so a folder set later in the
        // compileInfo block still reaches the task.
        val extension = project.extensions.create("compileInfo", CompileInfoExtension::class.java)
        // Compose's own folder for common resources, so the time file joins the app's resources.
        extension.resourcesDirectory.convention(project.layout.projectDirectory.dir("src/commonMain/composeResources"))
        val time = project.tasks.register("generateCompileInfoTime", GenerateCompileInfoTimeTask::class.java) {
            it.outputDirectory.set(extension.resourcesDirectory)
        }
        // withId runs the action at once if the plugin is already applied, otherwise when it is
        // applied later, so the order of apply lines in a build script does not matter.
        project.plugins.withId("org.jetbrains.compose") { compose ->
            // Compose's commonMain resource tasks then depend on the time task, so each resource build writes a new time.
            project.extensions.getByType(ComposeExtension::class.java).extensions.getByType(ResourcesExtension::class.java)
                .customDirectory("commonMain", time.flatMap { it.outputDirectory })
            project.plugins.withId("org.jetbrains.kotlin.multiplatform") { kotlin ->
                project.extensions.getByType(KotlinTargetsContainer::class.java).targets.all { target ->
                    if (target.platformType == KotlinPlatformType.common) return@all
                    // Names ending in "test" in any case are left out, so a compilation named test
                    // gets no task; all also covers compilations created later.
                    target.compilations.matching { !it.name.endsWith("test", ignoreCase = true) }.all { compilation ->
                        val sourceSet = compilation.defaultSourceSet
                        // For source set desktopMain this registers
                        // generateDesktopMainCompileInfo, and for iosArm64Main it registers
                        // generateIosArm64MainCompileInfo.
                        val task = project.tasks.register(
                            "generate${sourceSet.name.replaceFirstChar { it.uppercase() }}CompileInfo",
                            GenerateCompileInfoTask::class.java
                        ) {
                            // Target iosArm64 gives "ios", ohosArm64 gives "ohos", and desktop
                            // stays "desktop".
                            it.platform.set(
                                when {
                                    target.name.startsWith("ohos") -> "ohos"
                                    target.name.startsWith("ios") -> "ios"
                                    else -> target.name
                                }
                            )
                            it.kotlinVersion.set((kotlin as KotlinBasePlugin).pluginVersion)
                            it.gradleVersion.set(project.gradle.gradleVersion)
                            it.cmpVersion.set(CompilationInfoResolver.cmpPluginVersion(compose.javaClass.classLoader))
                            // The compile classpath is resolved only when the task queries this
                            // property, so a dependency that cannot be found fails the task run
                            // rather than configuration.
                            it.resolvedCoordinates.set(
                                project.configurations.named(compilation.compileDependencyConfigurationName)
                                    .flatMap { configuration -> configuration.incoming.resolutionResult.rootComponent }
                                    .map(ResolvedCoordinates())
                            )
                            // Only native targets get the Kotlin/Native home; the property is read
                            // when the task asks for it and is null when unset.
                            if (target.platformType == KotlinPlatformType.native) {
                                it.nativeHome.set(project.provider { project.findProperty("kotlin.native.home")?.toString() })
                            }
                            it.outputDirectory.set(project.layout.buildDirectory.dir("generated/compileInfo/${sourceSet.name}"))
                        }
                        // Passing the task provider both adds its output folder as a source folder
                        // and makes the compilation depend on the task.
                        sourceSet.kotlin.srcDir(task)
                    }
                }
            }
        }
    }
}
