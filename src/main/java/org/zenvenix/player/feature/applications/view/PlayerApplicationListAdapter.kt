/*
 * Holds the rows of the application grid and keeps at most one selected through
 * ApplicationData.isSelected. The host calls setup once with the first page, and enableLoadMore
 * each time another page may follow. The scroll listener then calls loadNextPage one time and
 * turns itself off until the next enableLoadMore. New pages go in through addItems, which appends.
 */
package org.zenvenix.player.feature.applications.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.insight.analytics.ImageLoader
import org.zenvenix.player.R
import org.zenvenix.player.restapi.model.ApplicationData
import org.zenvenix.player.util.AppSessionManager

/**
 * The application grid. A tap selects one application (a second tap on it clears the choice);
 * once load-more is enabled, reaching the end of the list asks the listener for the next page.
 */
class PlayerApplicationListAdapter(private var context: Context) :
    RecyclerView.Adapter<PlayerApplicationListAdapter.ApplicationViewHolder>() {
    private val applications = mutableListOf<ApplicationData>()
    /**
     * Set by setup and used only to add the user's CDN signature to image URLs.
     */
    private var sessionManager: AppSessionManager? = null
    private var listener: OnItemClickListener? = null
    /**
     * Guards loadNextPage; it is true only between enableLoadMore and the next bottom reach or
     * clearItems.
     */
    private var loadMore = false

    interface OnItemClickListener {
        fun onItemClick(position: Int, applicationData: ApplicationData?)
        fun loadNextPage()
    }

    fun setup(context: Context, sessionManager: AppSessionManager, recyclerView: RecyclerView, list: MutableList<ApplicationData>) {
        this.context = context
        this.sessionManager = sessionManager
        addItems(list)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(1) turns false once the list can move no further down. The
                // flag is cleared first so that later scroll events do not ask for the same page
                // again.
                if (loadMore && !recyclerView.canScrollVertically(1)) {
                    loadMore = false
                    listener?.loadNextPage()
                }
            }
        })
    }

    fun setItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    fun addItems(list: List<ApplicationData>) {
        applications.addAll(list)
        notifyDataSetChanged()
    }

    fun clearItems() {
        applications.clear()
        // Clearing also turns load-more off, so a fresh list must enable it again.
        loadMore = false
        notifyDataSetChanged()
    }

    fun enableLoadMore() {
        loadMore = true
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ApplicationViewHolder(LayoutInflater.from(context).inflate(R.layout.ipsdk_application_item, parent, false))

    override fun onBindViewHolder(holder: ApplicationViewHolder, position: Int) {
        val application = applications[position]
        holder.title.text = application.title
        holder.itemView.isSelected = application.isSelected
        // The image URL is the item's image_url with the session user's CDN signature appended
        // directly.
        ImageLoader.load(context, application.image_url + sessionManager?.getUser()?.cdnSignature, holder.image)
        holder.itemView.setOnClickListener {
            // For example, tapping an unselected item selects it and clears all others, then
            // reports it. Tapping the selected item again leaves nothing selected and reports
            // null.
            val select = !application.isSelected
            applications.forEach { it.isSelected = false }
            application.isSelected = select
            notifyDataSetChanged()
            listener?.onItemClick(position, if (select) application else null)
        }
    }

    override fun getItemCount() = applications.size

    class ApplicationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: AppCompatTextView = view.findViewById(R.id.tv_applicationItem_title)
        val image: AppCompatImageView = view.findViewById(R.id.iv_applicationItem_image)
    }
}
