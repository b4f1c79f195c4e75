/*
 * Keeps the shell's settings in one private SharedPreferences file, with a getter and a setter for
 * each key; each getter returns a fixed default while its key is absent. Setters save with apply,
 * which updates the in-memory values at once and writes to disk in the background, so a getter
 * called right after sees the new value. Most string setters trim the value; language and form
 * factor are stored as given.
 */
package net.ralvimex.scorpioplayer2027.data

import android.content.Context

/** Shell preferences, stored in the `shell` SharedPreferences file. */
object Prefs {
    private const val FILE = "shell"
    /**
     * The file is looked up on every call; Android caches the instance per name, so all calls
     * share one map.
     */
    private fun p(c: Context) = c.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun serverUrl(c: Context): String = p(c).getString("server_url", "http://192.168.1.90:3321")!!
    fun setServerUrl(c: Context, v: String) = p(c).edit().putString("server_url", v.trim()).apply()

    /**
     * An empty default means every caller must treat "" as no key set.
     */
    fun serverKey(c: Context): String = p(c).getString("server_key", "")!!
    fun setServerKey(c: Context, v: String) = p(c).edit().putString("server_key", v.trim()).apply()

    fun startFolder(c: Context): String = p(c).getString("start_folder", "Shared")!!
    fun setStartFolder(c: Context, v: String) = p(c).edit().putString("start_folder", v.trim()).apply()

    fun remoteHost(c: Context): String = p(c).getString("remote_host", "192.168.1.90")!!
    fun setRemoteHost(c: Context, v: String) = p(c).edit().putString("remote_host", v.trim()).apply()

    /**
     * The port is stored as an int without any range check, so zero or negative values are kept as
     * given.
     */
    fun remotePort(c: Context): Int = p(c).getInt("remote_port", 3399)
    fun setRemotePort(c: Context, v: Int) = p(c).edit().putInt("remote_port", v).apply()

    fun remoteSecret(c: Context): String = p(c).getString("remote_secret", "")!!
    fun setRemoteSecret(c: Context, v: String) = p(c).edit().putString("remote_secret", v.trim()).apply()

    fun remoteCode(c: Context): String = p(c).getString("remote_code", "")!!
    fun setRemoteCode(c: Context, v: String) = p(c).edit().putString("remote_code", v.trim()).apply()

    fun language(c: Context): String = p(c).getString("language", "en")!!
    fun setLanguage(c: Context, v: String) = p(c).edit().putString("language", v).apply()

    /** Device form factor; defaults to "handheld". */
    fun formFactor(c: Context): String = p(c).getString("form_factor", "handheld")!!
    fun setFormFactor(c: Context, v: String) = p(c).edit().putString("form_factor", v).apply()
}
