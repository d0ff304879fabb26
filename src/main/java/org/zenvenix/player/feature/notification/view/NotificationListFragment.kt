/*
 * Lists the cached tours that belong to the host app and carry mobile notification settings.
 * onCreateView reads the cache from AppSessionManager once, filters it, and hands the result to
 * the guide list adapter with this fragment as the click listener. It shows the empty-state view
 * when nothing passes the filter. Tours cached after the view is built appear only when the view
 * is created again.
 */
package org.zenvenix.player.feature.notification.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.sdk.core.base.fragment.BaseFragment
import org.zenvenix.player.R
import org.zenvenix.player.feature.playerGuideList.adapter.IPSDKPLayerGuideListAdapter
import org.zenvenix.player.restapi.model.Tour
import org.zenvenix.player.util.AppSessionManager
import org.zenvenix.player.util.CommonUtil

/**
 * The notification guides of this app; one opens in the notification dialog, as on its screen.
 */
class NotificationListFragment : BaseFragment(), IPSDKPLayerGuideListAdapter.OnGuideClickListener {

    companion object {
        fun newInstance() = NotificationListFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.ipsdk_notification_list_fragment, container, false)
        view.findViewById<AppCompatTextView>(R.id.tv_toolbar_title).text = getString(R.string.ipsdk_notifications)
        view.findViewById<Toolbar>(R.id.toolbar).apply {
            setNavigationIcon(R.drawable.ipsdk_ic_back_arrow)
            // The back arrow pops the top entry of the activity's fragment back stack rather than
            // finishing the activity.
            setNavigationOnClickListener { requireActivity().supportFragmentManager.popBackStack() }
        }
        // A tour is kept only if its app_name equals this app's package name and its settings
        // parse to a non-null mobileNotificationSettings; a tour whose tour_settings is null or
        // empty parses to a default TourSettings and is dropped.
        val tours = AppSessionManager(requireContext()).getTours().filter {
            it.app_name == requireContext().packageName &&
                CommonUtil.parseTourSettings(it.tour_settings).mobileNotificationSettings != null
        }.toMutableList()
        view.findViewById<RecyclerView>(R.id.rv_notification_list).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = IPSDKPLayerGuideListAdapter().apply { init(requireContext(), tours, this@NotificationListFragment) }
        }
        view.findViewById<View>(R.id.tv_notification_empty).visibility = if (tours.isEmpty()) View.VISIBLE else View.GONE
        return view
    }

    override fun onTourClicked(tour: Tour) {
        // The dialog receives a one-item list holding just the tapped tour, and is tagged with the
        // dialog's class name.
        IPSDKNotificationDialog().apply { setGuideList(mutableListOf(tour)) }
            .show(requireActivity().supportFragmentManager, IPSDKNotificationDialog::class.java.name)
    }

    /**
     * A tap on the play button does the same as a tap on the row.
     */
    override fun onTourPlay(tour: Tour) = onTourClicked(tour)
}
