/*
 * Keeps the app-wide theme mode in a StateFlow that composables collect, and persists it in
 * private SharedPreferences under one key. Until init runs, the flow holds LIGHT. Only the first
 * init call loads the saved name, because later calls find prefs already set.
 */
package com.example.ui.theme

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ThemeManager {
    private const val PREFS_NAME = "crush_theme_preferences"
    private const val KEY_THEME_MODE = "theme_mode"

    private val _themeMode = MutableStateFlow(ThemeMode.LIGHT)
    val themeMode: StateFlow<ThemeMode> = _themeMode.asStateFlow()

    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        if (prefs == null) {
            prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val savedModeName = prefs?.getString(KEY_THEME_MODE, ThemeMode.LIGHT.name)
            // A missing, null or unrecognized stored name falls back to LIGHT.
            val parsedMode = try {
                ThemeMode.valueOf(savedModeName ?: ThemeMode.LIGHT.name)
            } catch (e: Exception) {
                ThemeMode.LIGHT
            }
            _themeMode.value = parsedMode
        }
    }

    fun setThemeMode(context: Context, mode: ThemeMode) {
        // The flow updates before the write, so the UI changes at once, and apply saves in the
        // background.
        _themeMode.value = mode
        if (prefs == null) {
            prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }
        prefs?.edit()?.putString(KEY_THEME_MODE, mode.name)?.apply()
    }
}
