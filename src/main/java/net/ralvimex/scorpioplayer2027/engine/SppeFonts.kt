package net.ralvimex.scorpioplayer2027.engine

import android.content.Context
import java.io.File
import java.nio.file.Files

/**
 * Build a private font directory pointing at the system fonts via
 * symlinks (or copies where symlinking fails).
 */
internal object SppeFonts {
    @Volatile private var cached: String? = null

    /** Directory holding the engine's fonts. Always non-null. */
    fun directory(context: Context): String {
        // The volatile read lets later calls return without locking once the path is built.
        cached?.let { return it }
        synchronized(this) {
            // Checked again under the lock so only one thread builds the directory.
            cached?.let { return it }
            val dir = File(context.filesDir, DIR)
            runCatching {
                if (!dir.isDirectory) dir.mkdirs()
            }
            var linked = 0
            for ((name, src) in PRIMARY) {
                if (link(File(src), File(dir, name))) linked++
            }
            for (name in EXTRA) {
                if (link(File("/system/fonts/$name"), File(dir, name))) linked++
            }
            // If nothing actually linked fall back to /system/fonts.
            val path = if (linked > 0) dir.absolutePath else "/system/fonts"
            // The result is cached for the process lifetime, including the /system/fonts fallback
            // when nothing linked.
            cached = path
            return path
        }
    }

    private fun link(src: File, dst: File): Boolean {
        if (!src.isFile) return false
        // An existing entry counts as linked, so later runs reuse the directory without recreating
        // links.
        if (dst.exists()) return true
        return runCatching {
            Files.createSymbolicLink(dst.toPath(), src.toPath())
            true
        }.getOrElse {
            // Symlinking can throw; a full copy is the fallback, and only a failed copy returns
            // false.
            runCatching { src.copyTo(dst, overwrite = true) }.isSuccess
        }
    }

    private val PRIMARY: List<Pair<String, String>> = listOf(
        // Default Android sans-serif family.
        "00-Roboto-Regular.ttf" to "/system/fonts/Roboto-Regular.ttf",
        "00-RobotoFlex-Regular.ttf" to "/system/fonts/RobotoFlex-Regular.ttf",
        "01-DroidSans.ttf" to "/system/fonts/DroidSans.ttf",
    )

    private val EXTRA: List<String> = listOf(
        // Coverage of CJK / RTL / Indic / emoji.
        "NotoSansCJK-Regular.ttc",
        "NotoSansArabic-Regular.ttf",
        "NotoSansDevanagari-Regular.ttf",
        "NotoSansHebrew-Regular.ttf",
        "NotoSansThai-Regular.ttf",
        "NotoSansSymbols-Regular.ttf",
        "NotoColorEmoji.ttf",
        "DroidSansFallback.ttf",
    )

    private const val DIR = "sppe-fonts"
}
