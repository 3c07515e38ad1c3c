/*
 * Pairs a file string with its hash, both empty by default.
 */
package com.weldelin.jakpat.network.responses

data class FileContent (
        var file: String = "",
        var hash: String = ""
)
