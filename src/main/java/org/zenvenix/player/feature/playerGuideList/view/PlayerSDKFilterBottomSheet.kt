/*
 * Offers tour types as radio buttons in a bottom sheet and pre-checks the one given to
 * newInstance. On a change it reports the checked button's tag to the listener and closes. The
 * starting type travels in the fragment arguments under "filter_type", while the listener lives
 * only in a field set by setListener.
 */
package org.zenvenix.player.feature.playerGuideList.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.zenvenix.player.R

/**
 * Picks the tour type the guide list shows. Each choice's tag is the type; "all" has none.
 */
class PlayerSDKFilterBottomSheet : BottomSheetDialogFragment() {
    private var listener: FilterSelectionListener? = null

    interface FilterSelectionListener {
        fun onFilterChanged(filterType: String?)
    }

    companion object {
        fun newInstance(filterType: String?) = PlayerSDKFilterBottomSheet().apply {
            arguments = Bundle().apply { putString("filter_type", filterType) }
        }
    }

    fun setListener(listener: FilterSelectionListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val group = inflater.inflate(R.layout.ipsdk_filter_bottom_sheet, container, false) as RadioGroup
        group.findViewWithTag<RadioButton>(arguments?.getString("filter_type"))?.isChecked = true
        // The listener is attached after the initial check, so pre-selecting the current type does
        // not report a change and dismiss the sheet straight away.
        group.setOnCheckedChangeListener { _, checkedId ->
            listener?.onFilterChanged(group.findViewById<View>(checkedId).tag as String?)
            dismiss()
        }
        return group
    }
}
