/*
 * The activity reads the side, vehicle type and any earlier damages from its intent extras. It
 * loads the matching thumbnail drawable by a composed name and keeps the damages in one list,
 * which the view redraws after each change. Damage positions are stored as fractions of the view's
 * size, so they do not depend on the pixel size of the view. parseDamagesMap reads the JSON form
 * of the per-side damages.
 */
package info.obvobex.formslib.wizard.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import info.obvobex.formslib.R
import info.obvobex.formslib.ui.DamageInfo
import info.obvobex.formslib.ui.VehicleSideThumbnailView
import info.obvobex.formslib.ui.VehicleType
import info.obvobex.formslib.wizard.model.VehicleSide

/**
 * Shows one side of the vehicle; each tap on it marks a damage there. Save returns the side and
 * its damages, Clear removes them all.
 */
class VehicleSideDamageActivity : AppCompatActivity() {
    private val damages = ArrayList<DamageInfo>()

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vehicle_side_damage)

        val side = intent.getSerializableExtra("extra_side") as VehicleSide
        // A missing vehicle type falls back to CAR.
        val vehicleType = intent.getSerializableExtra("extra_vehicle_type") as VehicleType? ?: VehicleType.CAR
        @Suppress("UNCHECKED_CAST")
        (intent.getSerializableExtra("extra_damages") as List<DamageInfo>?)?.let { damages.addAll(it) }

        val sideView = findViewById<VehicleSideThumbnailView>(R.id.imgVehicleSide)
        // For example, side FRONT_BACK gives a name ending in "_front_back". getIdentifier returns
        // 0 when no drawable has that name.
        val name = "thumb_" + vehicleType.toVehicleResourceName() + "_" + side.resourceName()
        sideView.setImageResource(resources.getIdentifier(name, "drawable", packageName))
        sideView.setDamages(damages)
        sideView.setOnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                // Only a finger lift adds a damage. Coordinates are divided by the view's size, so
                // a tap at (150, 50) on a 300 by 200 view stores (0.5, 0.25).
                damages.add(DamageInfo(event.x / view.width, event.y / view.height))
                sideView.setDamages(damages)
            }
            // Returning true consumes ACTION_DOWN as well, which is what lets the later ACTION_UP
            // reach this listener.
            true
        }
        findViewById<Button>(R.id.btnClearDamages).setOnClickListener {
            damages.clear()
            sideView.setDamages(damages)
        }
        findViewById<Button>(R.id.btnSaveDamages).setOnClickListener {
            setResult(
                RESULT_OK, Intent().putExtra("result_extra_side", side)
                    .putParcelableArrayListExtra("result_extra_damages", damages)
            )
            finish()
        }
    }
}

/**
 * Reads the stored damages JSON, keyed by side name; null for no answer or for text that is not
 * such a map.
 */
fun parseDamagesMap(response: String?): Map<String, List<DamageInfo>>? {
    if (response.isNullOrBlank()) return null
    return try {
        Gson().fromJson(response, object : TypeToken<Map<String, List<DamageInfo>>>() {}.type)
    } catch (e: JsonParseException) {
        null
    }
}
