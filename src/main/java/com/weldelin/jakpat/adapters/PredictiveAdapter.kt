/*
 * Keeps the full word list and a separate list of current suggestions. The adapter's count and
 * items read the suggestions, which the filter replaces on each pass.
 */
package com.weldelin.jakpat.adapters

import android.content.Context
import android.widget.ArrayAdapter
import android.widget.Filter

/**
 * Suggests the predictive words that contain what has been typed so far, anywhere in the word,
 * ignoring case.
 */
class PredictiveAdapter(context: Context, resource: Int, private val words: Array<String>) :
        ArrayAdapter<String>(context, resource, words) {

    private var suggestions: List<String> = words.toList()

    private val predictiveFilter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            // A null or blank constraint becomes the empty string, which every word contains, so
            // all words come back. For example, " Ba " trims to "ba" and matches both "Bandung"
            // and "Cuba".
            val typed = constraint?.toString()?.trim()?.toLowerCase() ?: ""
            val found = words.filter { it.toLowerCase().contains(typed) }
            val results = FilterResults()
            results.values = found
            results.count = found.size
            return results
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            // The list is replaced before notifying, so the dropdown reads the new suggestions.
            // With no match, the invalidated call tells it the data is gone.
            suggestions = results.values as List<String>
            if (results.count > 0) {
                notifyDataSetChanged()
            } else {
                notifyDataSetInvalidated()
            }
        }
    }

    override fun getCount(): Int = suggestions.size

    override fun getItem(position: Int): String = suggestions[position]

    override fun getFilter(): Filter = predictiveFilter
}
