package com.renrivio.haku_x.overlay

/** Overlay state: one spec per control. */
class OverlayLayout(val controls: Map<ControlId, ControlSpec>) {
    /**
     * Throws NoSuchElementException when the id has no spec.
     */
    fun get(id: ControlId): ControlSpec = controls.getValue(id)
}
