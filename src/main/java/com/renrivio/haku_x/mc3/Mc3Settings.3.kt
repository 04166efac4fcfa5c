package com.renrivio.haku_x.mc3

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renrivio.haku_x.GpuDriverHelper
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs

@Suppress("FunctionName")
@Composable
fun NetworkPage() {
    val ctx = LocalContext.current
    val prefs = androidx.compose.runtime.remember { AppPrefs(ctx) }
    // Only "off" and "lan" are valid; any other stored value is normalised to "off".
    val netMode = androidx.compose.runtime.remember {
        mutableStateOf(if (prefs.getNetworkMode() == "lan") "lan" else "off")
            .also { if (it.value != prefs.getNetworkMode()) prefs.setNetworkMode(it.value) }
    }
    // Read once on first composition; later edits go through the dialog, which updates state and
    // prefs together.
    val lanPeers = androidx.compose.runtime.remember { mutableStateOf(prefs.getLanPeers()) }
    val dialog = androidx.compose.runtime.remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Mc3SectionLabel(stringResource(R.string.mc3_cat_network))
        Text(stringResource(R.string.mc3_net_intro), style = Mc3Type.small)
        Mc3ChoiceRow(
            title = stringResource(R.string.mc3_net_mode),
            value = netModeText(netMode.value),
            onClick = { dialog.value = "mode" })
        Text(netModeHelp(netMode.value), style = Mc3Type.small)
        // Stored peers are kept while the mode is "off"; only the row is hidden.
        if (netMode.value == "lan") {
            // Blank peers show the "none" text, then ". " and the description.
            val peersSummary =
                lanPeers.value.ifBlank { stringResource(R.string.mc3_net_peers_none) } + ". " + stringResource(
                    R.string.mc3_net_peers_desc
                )
            Mc3ActionRow(
                title = stringResource(R.string.mc3_net_peers),
                summary = peersSummary,
                onClick = { dialog.value = "peers" }
            )
        }
        Text(stringResource(R.string.mc3_applies_next), style = Mc3Type.small)
    }

    // Holds which dialog is open ("mode" or "peers"); null shows none. Each callback clears it.
    when (dialog.value) {
        "mode" -> {
            Mc3ChoiceDialog(
                title = stringResource(R.string.mc3_net_mode),
                options = listOf("off", "lan").map { it to netModeText(it) },
                current = netMode.value,
                onPick = { v ->
                    netMode.value = v
                    prefs.setNetworkMode(v)
                    dialog.value = null
                },
                onDismiss = { dialog.value = null },
            )
        }

        "peers" -> Mc3TextDialog(
            title = stringResource(R.string.mc3_net_peers),
            hint = stringResource(R.string.mc3_net_peers_hint),
            value = lanPeers.value,
            onDone = {
                lanPeers.value = it
                prefs.setLanPeers(it)
                dialog.value = null
            },
            onDismiss = { dialog.value = null },
        )
    }
}

/** Label for the active GPU driver, with a Mali note appended when relevant. */
@Composable
fun driverText(customDrivers: Boolean): String {
    val ctx = LocalContext.current
    // Computed once per composition with no keys, so later changes to customDrivers or to the
    // active driver are not reflected until this composable leaves and re-enters.
    return androidx.compose.runtime.remember {
        // Runs before getActiveDriver() and isMali are read.
        GpuDriverHelper.init(ctx)
        if (!customDrivers) {
            ctx.getString(R.string.mc3_gpu_unsupported)
        } else {
            val active = GpuDriverHelper.getActiveDriver()
            // A null active driver means the system driver; an active one with no name is labelled
            // as custom.
            val name = if (active == null) ctx.getString(R.string.mc3_gpu_system)
            else active.name ?: ctx.getString(R.string.mc3_gpu_custom)
            val version = active?.driverVersion
            // Name "X" with version "v" gives "X (v)"; with no version only the name is shown.
            val withVer = if (version == null) name else "$name ($version)"
            if (GpuDriverHelper.isMali) withVer + "\n" + ctx.getString(R.string.mc3_gpu_mali_short)
            else withVer
        }
    }
}
