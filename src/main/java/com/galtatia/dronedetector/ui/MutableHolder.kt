package com.galtatia.dronedetector.ui

/** Mutable cell holding a single value. */
class MutableHolder<T> {
    /**
     * Starts null, so an unset cell looks the same as a stored null.
     */
    var value: T? = null
}
