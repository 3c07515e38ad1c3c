/*
 * Unpacks a zip archive into a temp folder under a base path, checks each listed file against its
 * hash, then moves the temp contents into the base path. extract drives every stage: cleanDirs
 * wipes the old temp tree, isWithin guards each entry, createDir and createFile prepare the
 * targets, checkExtractedFileIntegrity compares hashes, and a failure at any stage reruns the
 * whole extraction with a higher counter.
 */
package com.weldelin.jakpat.helpers

import android.util.Log
import com.weldelin.global.helper.app.GITApplication
import com.weldelin.global.helper.files.FileOperator
import com.weldelin.jakpat.network.responses.FileContent
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import org.apache.commons.io.IOUtils

object ZipExtractor {

    private val TAG = ZipExtractor::class.java.simpleName

    /**
     * Removes the temp tree if it exists, so each attempt starts from an empty folder and
     * leftovers from an earlier run cannot be hash-checked in place of fresh output.
     */
    private fun cleanDirs(app: GITApplication, path: String) {
        val location = File(path)
        if (location.exists()) {
            deleteDir(app, location)
        }
    }

    /**
     * Deletes depth first, removing children before their folder, because File.delete only removes
     * a directory once it is empty.
     */
    private fun deleteDir(app: GITApplication, dir: File) {
        val contents = dir.listFiles()
        for (i in 0 until contents.size) {
            val f = contents[i]
            if (f.isDirectory) {
                this.deleteDir(app, f)
            } else {
                this.log(app, "delete file " + f.name)
                f.delete()
            }
        }
        this.log(app, "delete folder " + dir.name)
        dir.delete()
    }

    /**
     * Returns true only when unpacking, the hash checks and the move all succeed. A failed attempt
     * recurses while counter is below 5, so a first call with 0 makes at most six attempts
     * (counter 0 through 5). An IOException is not retried and propagates to the caller.
     */
    @Throws(IOException::class)
    fun extract(app: GITApplication, basePath: String, zipFile: File, zipContents: List<FileContent>, counter: Int): Boolean {
        val tempPath = "$basePath/temp"
        cleanDirs(app, tempPath)
        val zis = ZipInputStream(
                BufferedInputStream(FileInputStream(zipFile)))
        var status = true
        var zipEntry: ZipEntry?= zis.getNextEntry()
        while (zipEntry != null) {
            val name = zipEntry.name
            Log.i(TAG, "file name = $name")
            // Canonical paths resolve '..' segments and links, so an entry such as '../x' that
            // would land outside temp stops the whole extraction.
            if (!this.isWithin(File(tempPath), File(tempPath + "/" + name))) {
                status = false
                this.log(app, "entry outside of $tempPath: $name")
                break
            }
            if (zipEntry.isDirectory) {
                val created = this.createDir(tempPath + "/" + name)
                if (!created) {
                    status = false
                    this.log(app, "failed to create $tempPath/$name")
                    break
                }
            } else {
                // For 'a/b/c.txt' the last slash is at index 3, giving subpath 'a/b'. For 'c.txt'
                // the index is -1 and for '/c.txt' it is 0; both give no subfolder.
                val separatorIndex = name.lastIndexOf("/")
                // entries at the archive root have no parent folder
                val subpath = if (separatorIndex > 0) name.substring(0, separatorIndex) else ""
                if (subpath.length > 0) {
                    val created = this.createDir(tempPath + "/" + subpath)
                    if (!created) {
                        status = false
                        this.log(app, "failed to create $tempPath/$subpath")
                        break
                    }
                }
                val file = File(tempPath + "/" + name)
                val created = this.createFile(file)
                if (created) {
                    // FileOutputStream truncates a file that already exists, so a rerun overwrites
                    // earlier output instead of appending to it.
                    val fos = FileOutputStream(file)
                    // Copies only up to the end of the current entry; closeEntry then lets
                    // getNextEntry move on to the next one.
                    IOUtils.copy(zis, fos)
                    this.log(app, "extract $name")
                    fos.flush()
                    fos.close()
                    zis.closeEntry()
                } else {
                    status = false
                    this.log(app, "failed to create " + file.absolutePath)
                    break
                }
            }
            zipEntry = zis.getNextEntry()
        }
        // Reached after a break as well, so the archive stream is closed on every path that does
        // not throw.
        zis.close()
        // check file contents
        if (status) {
            status = this.checkExtractedFileIntegrity(tempPath, zipContents)
            if (status) {
                // Runs only after every listed hash has matched, so the base path receives files
                // only from a checked temp tree.
                status = FileOperator.moveAllFiles(tempPath, basePath)
                if (!status) {
                    // error moving files from extracted path to intended path
                    // try to extract it once more
                    if (counter < 5) {
                        return this.extract(app, basePath, zipFile, zipContents, counter + 1)
                    }
                }
            } else {
                // Failed checking integrity
                // try to extract it once more
                if (counter < 5) {
                    return this.extract(app, basePath, zipFile, zipContents, counter + 1)
                }
            }
        } else {
            // error extracting files to the temp path
            // try to extract it once more
            if (counter < 5) {
                return this.extract(app, basePath, zipFile, zipContents, counter + 1)
            }
        }
        return status
    }

    /**
     * Stops at the first listed file whose hash does not match. Files in temp that are absent from
     * the list are never checked, and an empty list passes.
     */
    private fun checkExtractedFileIntegrity(rootFolder: String, fileContents: List<FileContent>): Boolean {
        for (content in fileContents) {
            val file = File(rootFolder + "/" + content.file)
            val isOkay = FileOperator.checkFileContentsIntegrity(file, content.hash)
            if (!isOkay) {
                return false
            }
        }
        return true
    }

    @Throws(IOException::class)
    private fun isWithin(baseDir: File, target: File): Boolean {
        // Appending the separator keeps a sibling such as '/base/temp2' from matching the base
        // '/base/temp'.
        val base = baseDir.canonicalPath
        val path = target.canonicalPath
        return path == base || path.startsWith(base + File.separator)
    }

    @Throws(IOException::class)
    private fun createFile(file: File): Boolean {
        // A file that already exists counts as created and is reused.
        var created = file.exists()
        if (!created) {
            // cleanDirs removed temp, and an entry at the archive root has no folder of its own.
            file.parentFile.mkdirs()
            created = file.createNewFile()
        }
        return created
    }

    /**
     * A path that already exists counts as success; otherwise mkdirs also creates any missing
     * parent folders.
     */
    private fun createDir(path: String): Boolean {
        var created = false
        val dir = File(path)
        created = dir.exists()
        if (!created) {
            created = dir.mkdirs()
        }
        return created
    }

    /**
     * The app argument is unused; messages go to logcat at debug level.
     */
    private fun log(app: GITApplication, message: String) {
        Log.d(TAG, message)
    }

}
