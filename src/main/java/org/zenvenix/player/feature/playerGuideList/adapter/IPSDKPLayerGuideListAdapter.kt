/*
 * Feeds a RecyclerView of tour rows, each showing the title and a play button. It keeps the full
 * list from init or setItems, plus a visible list that applyFilter derives from it. setItems and
 * setFilterType both rerun the filter and redraw every row. init must be called before rows are
 * created, because it sets the context used to inflate them.
 */
package org.zenvenix.player.feature.playerGuideList.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import org.zenvenix.player.R
import org.zenvenix.player.restapi.model.Tour

/**
 * The guide list: the tours given by setItems whose tour_type contains the filter type (all of
 * them for no filter).
 */
class IPSDKPLayerGuideListAdapter : RecyclerView.Adapter<IPSDKPLayerGuideListAdapter.GuideViewHolder>() {
    /**
     * Reading this lateinit field before init throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    private var listener: OnGuideClickListener? = null
    private var allTours: List<Tour> = listOf()
    private var tours: List<Tour> = listOf()
    private var filterType: String? = null

    interface OnGuideClickListener {
        fun onTourClicked(tour: Tour)
        fun onTourPlay(tour: Tour)
    }

    fun init(context: Context, list: MutableList<Tour>, listener: OnGuideClickListener) {
        this.context = context
        this.listener = listener
        setItems(list)
    }

    fun setItems(list: MutableList<Tour>) {
        // The given list is stored as the same reference, not copied.
        allTours = list
        applyFilter()
    }

    fun setFilterType(filterType: String?) {
        this.filterType = filterType
        applyFilter()
    }

    private fun applyFilter() {
        val type = filterType
        // The match is a case-sensitive substring test: a filter of "smartTip" keeps a tour typed
        // "smartTip" but not one typed "smarttip", and a null or "" filter shows every tour.
        tours = if (type.isNullOrEmpty()) allTours else allTours.filter { it.tour_type.contains(type) }
        notifyDataSetChanged()
    }

    override fun getItemCount() = tours.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        GuideViewHolder(LayoutInflater.from(context).inflate(R.layout.ipsdk_guide_list_item, parent, false))

    override fun onBindViewHolder(holder: GuideViewHolder, position: Int) {
        val tour = tours[position]
        holder.title.text = tour.tour_title
        // Each bind sets fresh listeners that capture this row's tour, so a recycled holder never
        // reports the tour it showed before.
        holder.itemView.setOnClickListener { listener?.onTourClicked(tour) }
        holder.play.setOnClickListener { listener?.onTourPlay(tour) }
    }

    class GuideViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: AppCompatTextView = view.findViewById(R.id.tv_guideItem_title)
        val play: View = view.findViewById(R.id.bt_guideItem_play)
    }
}
