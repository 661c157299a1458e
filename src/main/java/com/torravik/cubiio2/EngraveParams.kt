package com.torravik.cubiio2

/**
 * Engraving settings of one layer, kept as the strings the user typed.
 */
data class EngraveParams(
    val power: String,
    val speed: String,
    val repeat: String,
    val material: String
)
