/*
 * Gradle extension holding one configurable resources directory property.
 */
package io.jon.cmp.compileinfo

import org.gradle.api.file.DirectoryProperty

abstract class CompileInfoExtension {
    abstract val resourcesDirectory: DirectoryProperty
}
