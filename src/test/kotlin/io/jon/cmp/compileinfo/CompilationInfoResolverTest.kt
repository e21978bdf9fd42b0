/*
 * Pins the rules of CompilationInfoResolver with small literal inputs. The Skiko cases cover
 * picking a module by platform, naming the ohos renderer and failing on conflicting or missing
 * modules. The native cases build compiler JARs in a temporary Kotlin/Native home and check which
 * JAR and which version source is read first. The compilerJar helper is also used by the plugin
 * test to fake a compiler under kotlin.native.home.
 */
package io.jon.cmp.compileinfo

import java.io.File
import java.util.jar.Attributes
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.io.TempDir

/**
 * Writes konan/lib/[name] under [home], with a compiler.version entry and an Implementation-Version when given.
 */
internal fun compilerJar(home: File, name: String, compilerVersion: String? = null, manifestVersion: String? = null) {
    val manifest = Manifest()
    manifest.mainAttributes[Attributes.Name.MANIFEST_VERSION] = "1.0"
    manifestVersion?.let { manifest.mainAttributes[Attributes.Name.IMPLEMENTATION_VERSION] = it }
    // The konan/lib folders are created on demand, and a second call with the same name overwrites
    // the earlier JAR.
    val jar = home.resolve("konan/lib/$name").apply { parentFile.mkdirs() }
    // With no compilerVersion, the JAR holds only its manifest.
    JarOutputStream(jar.outputStream(), manifest).use { out ->
        compilerVersion?.let {
            out.putNextEntry(JarEntry("META-INF/compiler.version"))
            out.write(it.toByteArray())
        }
    }
}

/**
 * The Skiko and Kotlin/Native rules that each generated PlatformCompileInfo rests on.
 */
class CompilationInfoResolverTest {
    @TempDir
    lateinit var home: File

    /**
     * Adds the org.jetbrains.skiko group, so callers pass only artifact:version.
     */
    private fun skiko(platform: String, vararg modules: String) =
        CompilationInfoResolver.skiko(platform, modules.map { "org.jetbrains.skiko:$it" })

    @Test
    fun `ohos reports the renderer that was resolved and fails when none or both are`() {
        // The fusion module gives renderer fusion-renderer and the plain ohosarm64 module gives
        // skia. Both together are rejected with IllegalArgumentException, and only the api module
        // or another architecture gives IllegalStateException.
        assertEquals(SkikoInfo("0.9", "fusion-renderer"), skiko("ohos", "skiko-ohosarm64-fusion:0.9"))
        assertEquals(SkikoInfo("0.9", "skia"), skiko("ohos", "skiko-ohosarm64:0.9"))
        assertFailsWith<IllegalArgumentException> { skiko("ohos", "skiko-ohosarm64:0.9", "skiko-ohosarm64-fusion:0.9") }
        assertFailsWith<IllegalStateException> { skiko("ohos", "skiko-ohos-api:0.9") }
        assertFailsWith<IllegalStateException> { skiko("ohos", "skiko-ohosx86:0.9") }
    }

    @Test
    fun `the platform module is picked, plain skiko is the fallback and versions must agree`() {
        // The ios module's 0.8 wins over the 0.7 of skiko and skiko-awt, so a version mismatch
        // with other modules does not matter.
        assertEquals(SkikoInfo("0.8"), skiko("ios", "skiko:0.7", "skiko-awt:0.7", "skiko-iosarm64:0.8"))
        // With no ios module, plain skiko's 0.7 is reported and skiko-awt's 0.8 is ignored.
        assertEquals(SkikoInfo("0.7"), skiko("ios", "skiko:0.7", "skiko-awt:0.8"))
        // On desktop, skiko 0.7 next to skiko-awt 0.8 is rejected, and with no Skiko module at all
        // the result is not-used.
        assertFailsWith<IllegalArgumentException> { skiko("desktop", "skiko:0.7", "skiko-awt:0.8") }
        assertEquals(SkikoInfo("not-used"), CompilationInfoResolver.skiko("desktop", listOf("org.example:app:1.0")))
    }

    @Test
    fun `the embeddable JAR is read first, compiler version before the manifest, and no version fails`() {
        // A JAR with neither a compiler.version entry nor an Implementation-Version gives no
        // version and fails.
        compilerJar(home, "kotlin-native.jar")
        assertFailsWith<IllegalStateException> { CompilationInfoResolver.nativeCompilerVersion(home) }
        // The trailing newline is trimmed, and compiler.version 2.0.20 wins over the manifest's
        // 1.0.
        compilerJar(home, "kotlin-native.jar", compilerVersion = "2.0.20\n", manifestVersion = "1.0")
        assertEquals("2.0.20", CompilationInfoResolver.nativeCompilerVersion(home))
        // Once the embeddable JAR exists, its manifest 2.1.0 is read ahead of kotlin-native.jar's
        // 2.0.20.
        compilerJar(home, "kotlin-native-compiler-embeddable.jar", manifestVersion = "2.1.0")
        assertEquals("2.1.0", CompilationInfoResolver.nativeCompilerVersion(home))
    }
}
