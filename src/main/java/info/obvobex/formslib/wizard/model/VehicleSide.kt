package info.obvobex.formslib.wizard.model

enum class VehicleSide {
    LEFT,
    RIGHT,
    TOP,
    FRONT_BACK;

    /**
     * The part of the thumbnail drawable names that stands for this side, e.g. "front_back".
     */
    fun resourceName(): String = name.lowercase()
}

/**
 * The side named by a key of the stored damages map, e.g. "LEFT".
 */
fun String.toVehicleSide(): VehicleSide = VehicleSide.valueOf(this)
