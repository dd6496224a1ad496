/*
 * Bottom sheet that lets the user choose between the streets (NORMAL) and satellite map types.
 * newInstance stores the current type's name in the fragment arguments, and onViewCreated reads it
 * back to highlight that option, falling back to streets when it is absent. onCreateView takes the
 * hosting context as the listener when it implements MapTypeListener. Taps on either option are
 * forwarded to that listener together with the dialog, so the host decides whether to dismiss it.
 * Only the close button dismisses the sheet from inside this class.
 */
package info.obvobex.lib.pois.newpoi

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import info.obvobex.lib.log.LogModule
import info.obvobex.lib.pois.R
import info.obvobex.mapskit.factory.Maps

import org.jetbrains.anko.textColorResource

class MapTypeBottomSheetDialog : BottomSheetDialogFragment() {

    private var mapTypeListener: MapTypeListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style is set in onCreate because the dialog is built afterwards, and the theme has
        // to be in place before that happens.
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.PoisBottomSheetDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // If the context implements neither interface, the listener stays null and taps on the
        // options do nothing. requireContext throws when the fragment is not attached.
        when (val activity = requireContext()) {
            is MapTypeListener -> mapTypeListener = activity
            is LogModule -> activity.logger.w("${MapTypeListener::class.java.simpleName} needs to be implemented by parent activity")
        }

        return inflater.inflate(R.layout.pois_lib_select_map_type_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Close button listener
        view.findViewById<ImageButton>(R.id.close_button).setOnClickListener {
            dialog?.dismiss()
        }

        // Check which type is currently selected, if any
        val previouslySelectedType = arguments?.getString(EXTRA_MAP_TYPE)?.let { Maps.Type.valueOf(it) } ?: Maps.Type.NORMAL

        // Show it
        if (previouslySelectedType == Maps.Type.NORMAL) {
            view.findViewById<View>(R.id.map_type_streets_border).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.map_type_streets_label).textColorResource = R.color.theme_blue
        } else {
            // Any type other than NORMAL reaches this branch and highlights satellite.
            view.findViewById<View>(R.id.map_type_satellite_border).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.map_type_satellite_label).textColorResource = R.color.theme_blue
        }

        // Set listeners
        view.findViewById<LinearLayout>(R.id.map_type_satellite_button).setOnClickListener {
            // dialog may be null here; the listener receives it unchanged and this class does not
            // dismiss it.
            mapTypeListener?.onMapTypeSelected(dialog, Maps.Type.SATELLITE)
        }
        view.findViewById<LinearLayout>(R.id.map_type_streets_button).setOnClickListener {
            mapTypeListener?.onMapTypeSelected(dialog, Maps.Type.NORMAL)
        }
    }

    companion object {

        private const val EXTRA_MAP_TYPE = "extra_map_type"

        /**
         * @param mapType Type already selected (if any)
         */
        @JvmStatic
        fun newInstance(mapType: Maps.Type?): MapTypeBottomSheetDialog {
            return MapTypeBottomSheetDialog().apply {
                arguments = Bundle().apply {
                    // A null mapType stores a null string, so onViewCreated falls back to NORMAL.
                    putString(EXTRA_MAP_TYPE, mapType?.name)
                }
            }
        }
    }

    // Activities which use this dialog must implement this listeners in order to be notified about the selected type
    interface MapTypeListener {
        /**
         * Called on each tap of an option, including the one that is already highlighted.
         */
        fun onMapTypeSelected(dialog: Dialog?, mapType: Maps.Type)
    }
}
