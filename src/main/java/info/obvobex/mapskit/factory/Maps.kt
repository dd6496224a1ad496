package info.obvobex.mapskit.factory

object Maps {
    /**
     * The map types a user can choose: streets or satellite.
     */
    enum class Type { NORMAL, SATELLITE }
}
