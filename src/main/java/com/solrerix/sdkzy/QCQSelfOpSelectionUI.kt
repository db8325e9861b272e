package com.solrerix.sdkzy

// TEMPORARY placeholder so the tree compiles.
internal object QCQSelfOpSelectionUI {
    fun install(activity: QCQSelfOpSelectionActivity, selection: QCQSelfOpSelection, saveState: Boolean) {}
}
