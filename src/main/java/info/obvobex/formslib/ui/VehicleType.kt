package info.obvobex.formslib.ui

enum class VehicleType {
    CAR,
    MOTORCYCLE;

    /**
     * The part of the thumbnail drawable names that stands for this type, e.g. "car".
     */
    fun toVehicleResourceName(): String = name.lowercase()
}
