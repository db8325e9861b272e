package com.solrerix.sdkzy

/** Receives the region (1..3) picked in the region dialog. */
fun interface QCQRegionCallback {
    fun onSelect(region: Int)
}
