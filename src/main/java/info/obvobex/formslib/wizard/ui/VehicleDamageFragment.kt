/*
 * Collects damage marks for each side of a vehicle as a form answer. The damages live in
 * responseMap, keyed by side: onCreate refills it from saved instance state, onInitialised refills
 * it from the stored response, and onViewCreated draws each entry on its side's thumbnail. Tapping
 * a thumbnail opens VehicleSideDamageActivity with that side's current list. The returned list
 * replaces or removes that side, then the whole map is written back as JSON and the thumbnail is
 * refreshed. Motorcycles show only the left and right sides.
 */
package info.obvobex.formslib.wizard.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.google.gson.Gson

import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.ui.DamageInfo
import info.obvobex.formslib.ui.VehicleSideThumbnailView
import info.obvobex.formslib.ui.VehicleType
import info.obvobex.formslib.wizard.model.VehicleSide
import info.obvobex.formslib.wizard.model.toVehicleSide

import java.util.HashMap

import org.jetbrains.anko.intentFor

class VehicleDamageFragment : BaseFragment() {
    override fun getItemViewId() = R.layout.fragment_vehicle_damage

    /**
     * A side with no damages is absent rather than mapped to an empty list. addOrReplaceDamages
     * keeps this rule by removing a side whose new list is empty.
     */
    private val responseMap = HashMap<VehicleSide, List<DamageInfo>>()
    private var vehicleType: VehicleType = VehicleType.CAR

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null) {
            @Suppress("UNCHECKED_CAST")
            savedInstanceState.getSerializable(STATE_DAMAGES)?.let { state->
                responseMap.putAll(state as Map<VehicleSide, List<DamageInfo>>)
            }
        }

        // Falls back to CAR when there are no arguments or the arguments lack a vehicle type.
        vehicleType = arguments?.getSerializable(ARG_VEHICLE_TYPE) as VehicleType? ?: VehicleType.CAR
    }

    override fun onInitialised() {
        super.onInitialised()

        // Each stored key is converted with toVehicleSide before use. Entries are only added or
        // replaced, so a side already restored from saved state but absent from the response stays
        // in the map.
        val map = parseDamagesMap(responseValue)
        map?.keys?.forEach { key->
            val side = key.toVehicleSide()
            map[key]?.let {
                responseMap[side] = it
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        requireView().findViewById<TextView>(R.id.txtTitle)
            .text = title.ifEmpty { getString(R.string.vehicle_damages_question) }

        requireView().findViewById<VehicleSideThumbnailView>(R.id.imgBtnVehicleLeft).apply {
            setImageResource(getVehicleImageResourceId(VehicleSide.LEFT))
        }.setOnClickListener { launchLeftSideDamage() }

        requireView().findViewById<VehicleSideThumbnailView>(R.id.imgBtnVehicleRight).apply {
            setImageResource(getVehicleImageResourceId(VehicleSide.RIGHT))
        }.setOnClickListener { launchRightSideDamage() }

        // For motorcycles, the top and front/back thumbnails are hidden and get no click
        // listeners, so only left and right can be edited.
        if (vehicleType == VehicleType.MOTORCYCLE) {
            requireView().findViewById<VehicleSideThumbnailView>(R.id.imgBtnVehicleTop).visibility = View.GONE
            requireView().findViewById<VehicleSideThumbnailView>(R.id.imgBtnVehicleFrontBack).visibility = View.GONE
        } else {
            requireView().findViewById<VehicleSideThumbnailView>(R.id.imgBtnVehicleTop).apply {
                setImageResource(getVehicleImageResourceId(VehicleSide.TOP))
            }.setOnClickListener { launchTopSideDamage() }

            requireView().findViewById<VehicleSideThumbnailView>(R.id.imgBtnVehicleFrontBack).apply {
                setImageResource(getVehicleImageResourceId(VehicleSide.FRONT_BACK))
            }.setOnClickListener { launchFrontBackSideDamage() }
        }

        // Draws damages that were restored or parsed before the view existed. Sides not in the map
        // keep the thumbnail as first set up.
        responseMap.keys.forEach { side ->
            responseMap[side]?.let { damages ->
                when(side) {
                    VehicleSide.LEFT -> requireView().findViewById<VehicleSideThumbnailView>(R.id.imgBtnVehicleLeft).apply { setDamages(damages) }
                    VehicleSide.RIGHT -> requireView().findViewById<VehicleSideThumbnailView>(R.id.imgBtnVehicleRight).apply { setDamages(damages) }
                    VehicleSide.TOP -> requireView().findViewById<VehicleSideThumbnailView>(R.id.imgBtnVehicleTop).apply { setDamages(damages) }
                    VehicleSide.FRONT_BACK -> requireView().findViewById<VehicleSideThumbnailView>(R.id.imgBtnVehicleFrontBack).apply { setDamages(damages) }
                }
            }
        }
    }

    private fun getVehicleImageResourceId(side: VehicleSide) : Int {
        // The drawable name is built from the vehicle type and the side, as thumb_<type
        // name>_<side name>. getIdentifier returns 0 when no drawable has that name.
        val name = "thumb_" + vehicleType.toVehicleResourceName() + "_" + side.resourceName()
        return resources.getIdentifier(name, "drawable", requireContext().packageName)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The map is saved as a Serializable, which onCreate casts back to a map of side to damage
        // list.
        outState.putSerializable(STATE_DAMAGES, responseMap)
    }

    private fun launchLeftSideDamage() {
        launchSideDamage(VehicleSide.LEFT)
    }

    private fun launchRightSideDamage() {
        launchSideDamage(VehicleSide.RIGHT)
    }

    private fun launchTopSideDamage() {
        launchSideDamage(VehicleSide.TOP)
    }

    private fun launchFrontBackSideDamage() {
        launchSideDamage(VehicleSide.FRONT_BACK)
    }

    private fun launchSideDamage(side: VehicleSide) {
        // The side's current list is sent as the starting point; it is null for a side with no
        // damages yet. All four thumbnails share one request code, so the side is read back from
        // the result extras rather than from the code.
        startActivityForResult(
                requireActivity().intentFor<VehicleSideDamageActivity>(
                    "extra_side" to side,
                    "extra_damages" to responseMap[side],
                    "extra_vehicle_type" to vehicleType
                ),
                REQUEST_CODE_SIDE_DAMAGE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_SIDE_DAMAGE && resultCode == Activity.RESULT_OK) {
            val side = data?.getSerializableExtra("result_extra_side") as VehicleSide?
            val damages = data?.getParcelableArrayListExtra<DamageInfo>("result_extra_damages")
            // A result that is not OK, or that lacks either the side or the damage list, leaves
            // the answer unchanged.
            if (damages != null && side != null) {
                addOrReplaceDamages(side, damages)
            }
        }
    }

    private fun addOrReplaceDamages(side: VehicleSide, damages: List<DamageInfo>) {
        when {
            damages.isEmpty() -> responseMap.remove(side)
            else -> responseMap[side] = damages
        }
        // Gson serializes the entire map, so the response reflects every side, not just the one
        // edited.
        setResponse(Gson().toJson(responseMap))

        // The thumbnail receives the new list even when it is empty, although the map entry is
        // removed in that case.
        when(side) {
            VehicleSide.LEFT -> requireView().findViewById<VehicleSideThumbnailView>(R.id.imgBtnVehicleLeft).apply { setDamages(damages) }
            VehicleSide.RIGHT -> requireView().findViewById<VehicleSideThumbnailView>(R.id.imgBtnVehicleRight).apply { setDamages(damages) }
            VehicleSide.TOP -> requireView().findViewById<VehicleSideThumbnailView>(R.id.imgBtnVehicleTop).apply { setDamages(damages) }
            VehicleSide.FRONT_BACK -> requireView().findViewById<VehicleSideThumbnailView>(R.id.imgBtnVehicleFrontBack).apply { setDamages(damages) }
        }
    }

    companion object {
        private const val ARG_VEHICLE_TYPE = "key_vehicle_type"
        private const val REQUEST_CODE_SIDE_DAMAGE = 1
        private const val STATE_DAMAGES = "state_damages"

        /**
         * Stores the key under "key" and the type under ARG_VEHICLE_TYPE, which onCreate reads
         * back.
         */
        fun create(key: String, vehicleType: VehicleType): VehicleDamageFragment {
            return VehicleDamageFragment().apply {
                arguments = Bundle().apply {
                    putString("key", key)
                    putSerializable(ARG_VEHICLE_TYPE, vehicleType)
                }
            }
        }

        /**
         * Same as the key variant, except that the question definition is passed as a Parcelable
         * under "question".
         */
        fun create(questionDef: QuestionDef, vehicleType: VehicleType): VehicleDamageFragment {
            return VehicleDamageFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("question", questionDef)
                    putSerializable(ARG_VEHICLE_TYPE, vehicleType)
                }
            }
        }
    }
}
