package net.ralvimex.scorpioplayer2027.tv

import net.ralvimex.scorpioplayer2027.engine.TvFocus

/** The TV settings menu: settings.json's focus ring in the TV form factor. */
internal object Settings {
    /** Switches the engine to the TV form factor and builds the ring over settings.json. */
    fun hydrateEnv(): Int {
        TvFocus.setFormFactorTv()
        return TvFocus.build("settings.json")
    }
}
