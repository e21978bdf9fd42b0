/*
 * Walks a resolved Gradle dependency graph breadth-first from the root and collects each module
 * component as a "group:module:version" string, returned sorted and without duplicates. Components
 * with other identifier types are traversed but not listed, and any unresolved dependency aborts
 * with a GradleException.
 */
package io.jon.cmp.compileinfo

import org.gradle.api.GradleException
import org.gradle.api.Transformer
import org.gradle.api.artifacts.component.ComponentIdentifier
import org.gradle.api.artifacts.component.ModuleComponentIdentifier
import org.gradle.api.artifacts.result.ResolvedComponentResult
import org.gradle.api.artifacts.result.ResolvedDependencyResult
import org.gradle.api.artifacts.result.UnresolvedDependencyResult

internal class ResolvedCoordinates : Transformer<List<String>, ResolvedComponentResult> {
    override fun transform(root: ResolvedComponentResult): List<String> {
        // The sorted set removes duplicate coordinates and fixes the output order, whatever order
        // the traversal reaches them in.
        val resolved = sortedSetOf<String>()
        val visited = mutableSetOf<ComponentIdentifier>()
        val queue = ArrayDeque<ResolvedComponentResult>()
        queue += root

        while (queue.isNotEmpty()) {
            val component = queue.removeFirst()
            // Skips components already expanded, so cycles and shared dependencies are processed
            // once.
            if (!visited.add(component.id)) continue

            when (val id = component.id) {
                is ModuleComponentIdentifier -> resolved += "${id.group}:${id.module}:${id.version}"
                else -> Unit
            }

            component.dependencies.forEach {
                when (it) {
                    is ResolvedDependencyResult -> queue += it.selected
                    is UnresolvedDependencyResult -> throw GradleException("CompileInfo cannot resolve ${it.attempted.displayName}.", it.failure)
                    else -> Unit
                }
            }
        }

        return resolved.toList()
    }
}
