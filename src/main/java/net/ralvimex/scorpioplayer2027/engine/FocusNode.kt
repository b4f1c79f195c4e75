/*
 * Models one focusable node with a grid row and column, and derived flags that classify it by its
 * type string.
 */
package net.ralvimex.scorpioplayer2027.engine

data class FocusNode(
    val index: Int,
    val type: String,
    val display: String,
    val text: String,
    val path: String,
    val childPage: String,
    val row: Int,
    val col: Int
) {
    val isHeader: Boolean get() = type == "Section"
    val title: String get() = display
    val isToggle: Boolean get() = type == "ToggleSwitch"
    /**
     * Type strings match exactly and case-sensitively, and either of two strings marks a stepper.
     */
    val isStepper: Boolean get() = type == "MultiValue" || type == "MultiValueEXT"
    /** The node's current value. */
    val valueText: String get() = text
}
