/*
 * Passes a one-shot notice held in state to a SnackbarHostState; the effect restarts whenever the
 * notice text changes and does nothing for null.
 */
package com.renrivio.haku_x.ui.common

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch

/** Shows each one-shot [notice] once as a snackbar, then reports it shown. */
@Composable
fun NoticeEffect(snackbar: SnackbarHostState, notice: String?, onShown: () -> Unit) {
    val scope = rememberCoroutineScope()
    LaunchedEffect(notice) {
        if (notice != null) {
            // Cleared first, so the same text can come again; the snackbar runs in the screen's
            // scope and outlives this effect.
            onShown()
            // showSnackbar suspends until the snackbar is dismissed, so it runs in its own job.
            scope.launch { snackbar.showSnackbar(notice) }
        }
    }
}
