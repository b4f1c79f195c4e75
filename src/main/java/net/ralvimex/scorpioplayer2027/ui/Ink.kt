package net.ralvimex.scorpioplayer2027.ui

import androidx.compose.ui.graphics.Color

/** The shell's palette: dark panels, light text, one orange accent (R.color.sp_ink / sp_accent). */
object Ink {
    val background = Color(0xFF0E1116)
    val panel = Color(0xFF171B22)
    val panelHigh = Color(0xFF27303C)
    val line = Color(0xFF2F3743)
    val divider = Color(0xFF2A313C)
    val text = Color(0xFFE9EDF2)
    val textDim = Color(0xFF98A2B0)
    val accent = Color(0xFFFF7A1A)
    val accentDim = Color(0xFF8C4A16)
    val danger = Color(0xFFFF5D5D)
    val ok = Color(0xFF4CC98A)
}
