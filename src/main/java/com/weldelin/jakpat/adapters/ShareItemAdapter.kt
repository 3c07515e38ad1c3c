/*
 * Fills a list with the activities that accept a plain-text ACTION_SEND and reports which of them
 * are Facebook and Twitter. loadData queries the package manager, replaces the stored list,
 * notifies the list view and then calls the listener. getView draws each stored entry in the
 * platform's icon-and-label row. Before the first loadData the list is empty, so getCount is 0.
 */
package com.weldelin.jakpat.adapters

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

/**
 * Lists the apps that can share a text. The context must be a ShareItemListener: loadData tells it
 * which entries are Facebook and Twitter.
 */
class ShareItemAdapter(private val context: Context) : BaseAdapter() {

    interface ShareItemListener {
        fun onReceiveInfo(fbInfo: ResolveInfo?, twitInfo: ResolveInfo?)
    }

    private var items: List<ResolveInfo> = emptyList()

    fun loadData() {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        items = context.packageManager.queryIntentActivities(shareIntent, 0)
        // find takes the first entry whose package name starts with the prefix, or null if none
        // matches, so either argument given to the listener may be null.
        val fbInfo = items.find { it.activityInfo.packageName.startsWith(FACEBOOK_PACKAGE) }
        val twitInfo = items.find { it.activityInfo.packageName.startsWith(TWITTER_PACKAGE) }
        // The cast after this throws ClassCastException when the context does not implement
        // ShareItemListener.
        notifyDataSetChanged()
        (context as ShareItemListener).onReceiveInfo(fbInfo, twitInfo)
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): ResolveInfo = items[position]

    /**
     * Ids are positions, so the same id can point to a different app after another loadData.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is reused as it is; a new one is inflated with attachToRoot false because
        // the list attaches it itself.
        val view = convertView
                ?: LayoutInflater.from(context).inflate(android.R.layout.activity_list_item, parent, false)
        val info = getItem(position)
        view.findViewById<TextView>(android.R.id.text1).text = info.loadLabel(context.packageManager)
        view.findViewById<ImageView>(android.R.id.icon).setImageDrawable(info.loadIcon(context.packageManager))
        return view
    }

    companion object {
        private const val FACEBOOK_PACKAGE = "com.facebook.katana"
        private const val TWITTER_PACKAGE = "com.twitter.android"
    }
}
