package core

import java.io.File
import java.io.FileFilter

/** The program's own leftovers in the cache directory: temp files (File.createTempFile's ".tmp"). Never a directory. */
class CacheFileFilter : FileFilter {
    override fun accept(file: File): Boolean = file.isFile && file.name.endsWith(".tmp")
}
