/*
 * Names every on-screen control. kind picks the half-size that OnScreenController uses for hit
 * tests and drawing, and title is the text its plain drawing writes when a control has no picture.
 */
package com.renrivio.haku_x.overlay

/** How a control is drawn and sized: sticks, triggers, pills, the D-pad and plain buttons. */
enum class ControlKind { STICK, TRIGGER, PILL, DPAD, BUTTON }

/** The on-screen controls, each with its [kind] and the short [title] the editor shows. */
enum class ControlId(val kind: ControlKind, val title: String) {
    Y(ControlKind.BUTTON, "Y"),
    X(ControlKind.BUTTON, "X"),
    B(ControlKind.BUTTON, "B"),
    A(ControlKind.BUTTON, "A"),
    BLACK(ControlKind.BUTTON, "Black"),
    WHITE(ControlKind.BUTTON, "White"),
    LEFT_STICK(ControlKind.STICK, "Left stick"),
    RIGHT_STICK(ControlKind.STICK, "Right stick"),
    DPAD(ControlKind.DPAD, "D-pad"),
    LEFT_STICK_CLICK(ControlKind.BUTTON, "LS"),
    RIGHT_STICK_CLICK(ControlKind.BUTTON, "RS"),
    /**
     * OnScreenController refuses to hide this one.
     */
    MENU(ControlKind.BUTTON, "Menu"),
    BACK(ControlKind.PILL, "Back"),
    START(ControlKind.PILL, "Start"),
    LEFT_TRIGGER(ControlKind.TRIGGER, "LT"),
    RIGHT_TRIGGER(ControlKind.TRIGGER, "RT"),
}
