package com.weldelin.global.helper.network

import java.io.File
import java.security.MessageDigest

object MD5 {

    /**
     * True when the MD5 of the file's bytes, in hex, equals md5 (case ignored). A null or empty
     * md5 never matches.
     */
    @JvmStatic
    fun checkMD5(md5: String?, file: File): Boolean {
        if (md5.isNullOrEmpty()) return false
        return calculateMD5(file).equals(md5, ignoreCase = true)
    }

    private fun calculateMD5(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            var read = input.read(buffer)
            while (read != -1) {
                digest.update(buffer, 0, read)
                read = input.read(buffer)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
