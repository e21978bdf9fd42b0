package io.jon.cmp.compileinfo

import java.io.File
import kotlin.system.exitProcess
import org.gradle.testfixtures.ProjectBuilder

/**
 * Does Gradle's part for the project folder in the first argument: applies its build.gradle, runs the
 * actions of each task named by the other arguments in order, and prints each file the task wrote.
 */
fun main(args: Array<String>) {
    // A failure is caught so the exit code below can still report it.
    val result = runCatching {
        val project = ProjectBuilder.builder().withProjectDir(File(args[0]).absoluteFile).build()
        project.apply(mapOf("from" to "build.gradle"))
        args.drop(1).forEach { name ->
            val task = project.tasks.getByName(name)
            // Dependencies are not run, so tasks must be named in the order they are needed.
            task.actions.forEach { it.execute(task) }
            // asFileTree walks output directories, printing every file inside them.
            task.outputs.files.asFileTree.forEach { println("$name wrote $it:\n${it.readText()}") }
        }
    }
    result.exceptionOrNull()?.printStackTrace()
    // ProjectBuilder leaves non-daemon threads behind, so the process is ended here.
    exitProcess(if (result.isSuccess) 0 else 1)
}
