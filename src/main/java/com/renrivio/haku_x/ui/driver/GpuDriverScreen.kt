package com.renrivio.haku_x.ui.driver

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.renrivio.haku_x.GpuDriverHelper
import com.renrivio.haku_x.GpuDriverHelper.DriverMetadata
import com.renrivio.haku_x.R
import com.renrivio.haku_x.mc3.Mc3Colors
import com.renrivio.haku_x.mc3.Mc3Type
import com.renrivio.haku_x.mc3.Mc3Backdrop
import com.renrivio.haku_x.mc3.Mc3Button
import com.renrivio.haku_x.mc3.Mc3Panel
import com.renrivio.haku_x.mc3.rememberRawImage
import com.renrivio.haku_x.ui.common.NoticeEffect

// A flat-edged row that cuts its bottom-end corner off - just enough of an accent for the
// selection borders.
val RowShape = CutCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomEnd = 6.dp, bottomStart = 0.dp)

/**
 * The GPU driver screen: pick the system driver, use an added driver, add .zip drivers and
 * delete them after a confirm dialog. On Mali GPUs a warning sits above everything else.
 */
@Composable
fun GpuDriverScreen(onBack: () -> Unit, vm: GpuDriverViewModel = viewModel()) {
    val s by vm.state.collectAsStateWithLifecycle()
    val notice by vm.notice.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // The driver currently being deleted, while the confirm dialog is up.
    var deleting by remember { mutableStateOf<DriverMetadata?>(null) }
    // Same, but for the orphaned in-use driver row, which gets its own dialog.
    var deletingOrphan by remember { mutableStateOf(false) }

    // Surface the ViewModel's one-shot messages as snackbars.
    NoticeEffect(snackbar, notice, vm::noticeShown)

    // SAF: let the user pick a driver .zip anywhere - no storage permission needed.
    val pickZip = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) vm.add(uri)
    }
    // Every control that changes drivers is gated on this. The Back button below is not, so the
    // screen can be left while an install or delete is running.
    val enabled = !s.loading && !s.busy
    // Mali GPUs get a warning above the list.
    val mali = remember { GpuDriverHelper.isMali() }

    val bg = rememberRawImage("mc3_bg_main")
    // A quiet backdrop, four streaks, for this management screen.
    Mc3Backdrop(image = bg, streaks = 4) {
      // BoxWithConstraints lets us scale the panel's width and the heading size to the screen,
      // so the card and its buttons fit on short landscape screens.
      BoxWithConstraints(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp)
      ) {
        // At 1000.dp wide the column gets 700.dp. At 600.dp it gets 576.dp, nearly the full width.
        val widthFraction = if (maxWidth >= 900.dp) 0.70f else 0.96f
        // Screens under 380.dp tall drop the heading to 20.sp to leave room for the rows and
        // buttons.
        val titleSp = if (maxHeight < 380.dp) 20.sp else 26.sp
        // Full height; the weight(1f) panel below keeps the buttons on screen.
        Column(
          modifier = Modifier.align(Alignment.CenterStart).fillMaxHeight().fillMaxWidth(widthFraction),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start
        ) {
        Text(
          text = stringResource(R.string.mc3_gpu_title),
          style = Mc3Type.heading.copy(fontSize = titleSp)
        )
        // Accent underline under the title.
        Box(
          modifier = Modifier.padding(top = 4.dp, bottom = 6.dp).fillMaxWidth(0.50f).height(2.dp)
            .background(Brush.horizontalGradient(listOf(Mc3Colors.accent, Color.Transparent)))
        )
        // Progress bar always takes space (no layout jump) but only shows while busy/loading,
        // so the buttons don't jiggle when a driver finishes installing.
        Box(modifier = Modifier.fillMaxWidth().height(4.dp), contentAlignment = Alignment.TopStart) {
          if (s.loading || s.busy) {
            LinearProgressIndicator(
              modifier = Modifier.fillMaxWidth(),
              color = Mc3Colors.accent,
              trackColor = Color.Transparent
            )
          }
        }

        // weight(1f) gives the panel whatever height is left after the title, underline and
        // progress strip.
        Mc3Panel(modifier = Modifier.weight(1f).fillMaxWidth()) {
          // The Mali warning in the MC3 danger red - the loudest thing here.
          if (mali) {
            Text(
              text = stringResource(R.string.mc3_gpu_mali_warning),
              style = Mc3Type.small.copy(color = Mc3Colors.danger),
              modifier = Modifier.fillMaxWidth()
                .clip(RowShape)
                .background(Color(0x33FF5A4A), RowShape)
                .border(1.dp, Mc3Colors.danger.copy(alpha = 0.7f), RowShape)
                .padding(12.dp)
            )
            // The gap is only added when the warning is shown, so non-Mali screens don't start
            // with empty space.
            Spacer(Modifier.height(10.dp))
          }

          Text(
            text = stringResource(R.string.gpu_driver_desc),
            style = Mc3Type.small
          )

          Spacer(Modifier.height(10.dp))
          Text(
            text = stringResource(R.string.gpu_driver_section).uppercase(),
            style = Mc3Type.small.copy(
              color = Mc3Colors.accent, fontWeight = FontWeight.Bold, letterSpacing = 2.sp
            )
          )

          // The system driver: selected when no driver is in use.
          DriverRow(
            title = stringResource(R.string.gpu_driver_system_choice),
            detail = stringResource(R.string.gpu_driver_system_desc),
            selected = !s.loading && s.inUse == null && s.orphan == null,
            enabled = enabled,
            onSelect = vm::useSystem,
            onDelete = null
          )

          // A driver that's in use but has no package in the manager. Shown selected so it
          // isn't silently hidden; deleting it goes through its own confirm dialog.
          s.orphan?.let { o ->
            DriverRow(
              title = GpuDriverViewModel.label(o),
              detail = listOfNotNull(
                details(o),
                stringResource(R.string.gpu_driver_no_package)
              ).joinToString("\n"),
              selected = true,
              enabled = enabled,
              onSelect = {}, // nothing to select
              onDelete = { deletingOrphan = true }
            )
          }

          // Rows appear in the order of s.drivers. The in-use one is marked by path, not moved.
          s.drivers.forEach { d ->
            DriverRow(
              title = GpuDriverViewModel.label(d),
              detail = details(d),
              selected = d.path == s.inUse,
              enabled = enabled,
              onSelect = { if (d.path != s.inUse) vm.use(d) },
              onDelete = { deleting = d }
            )
          }

          Spacer(Modifier.height(10.dp))
          Text(
            text = stringResource(R.string.gpu_driver_add_desc),
            style = Mc3Type.small
          )

          // The add and back buttons.
          Spacer(Modifier.height(8.dp))
          // The picker filters only by MIME type. "application/octet-stream" also lets through
          // zips whose provider reports a generic binary type, so the file content is not checked
          // here.
          Mc3Button(
            text = stringResource(R.string.mc3_gpu_add_button),
            onClick = {
              pickZip.launch(
                arrayOf(
                  "application/zip",
                  "application/x-zip-compressed",
                  "application/octet-stream"
                )
              )
            },
            modifier = Modifier.fillMaxWidth(),
            primary = true,
            enabled = enabled
          )
          Spacer(Modifier.height(8.dp))
          // Back has no enabled flag and always stays clickable.
          Mc3Button(
            text = stringResource(R.string.mc3_back),
            onClick = onBack,
            modifier = Modifier.fillMaxWidth()
          )
        }
        }

        // The snackbar is placed in the BoxWithConstraints, not the Column, so it overlays the
        // bottom of the screen instead of pushing the buttons up.
        SnackbarHost(
          hostState = snackbar,
          modifier = Modifier.align(Alignment.BottomCenter)
        )
      }
    }

    // Confirm before deleting a driver.
    deleting?.let { target ->
      val name = GpuDriverViewModel.label(target)
      NeonConfirm(
        title = stringResource(R.string.gpu_driver_delete),
        text = stringResource(
          if (target.path == s.inUse) R.string.gpu_driver_delete_text_in_use
          else R.string.gpu_driver_delete_text,
          name
        ),
        onConfirm = {
          deleting = null
          vm.delete(target)
        },
        onDismiss = { deleting = null }
      )
    }

    // The orphaned in-use driver gets its own confirm.
    if (deletingOrphan) {
      // s.orphan can be null by the time this recomposes. The label then falls back to an empty
      // string instead of failing.
      val orphanLabel = s.orphan?.let { GpuDriverViewModel.label(it) }.orEmpty()
      NeonConfirm(
        title = stringResource(R.string.gpu_driver_delete),
        text = stringResource(R.string.gpu_driver_delete_text_in_use, orphanLabel),
        onConfirm = {
          deletingOrphan = false
          vm.deleteOrphan()
        },
        onDismiss = { deletingOrphan = false }
      )
    }
}

/**
 * One driver row: a radio followed by the name + details, plus a delete button when onDelete
 * is given (the system-driver row passes null). The whole row is a selectable item, focusable
 * and D-pad navigable.
 */
@Composable
fun DriverRow(
  title: String,
  detail: String?,
  selected: Boolean,
  enabled: Boolean,
  onSelect: () -> Unit,
  onDelete: (() -> Unit)?
) {
  // The same source is handed to selectable below, so focus on the row itself drives the border.
  val interaction = remember { MutableInteractionSource() }
  val focused by interaction.collectIsFocusedAsState()
  // Anything not the live pick sits on a dim field so the one active driver pops instantly.
  val fill = if (selected) Color(0x331B6FD1) else Color(0x66060026)
  // Order matters: focus is checked first, so a focused selected row shows the focus colour, not
  // the selected one.
  val edge = when {
    focused -> Mc3Colors.accentSoft  // the D-pad focus highlight
    selected -> Mc3Colors.accent     // the live driver always keeps the lit border
    else -> Mc3Colors.ice.copy(alpha = 0.18f)
  }
  Row(
    modifier = Modifier
      .padding(top = 8.dp)
      .fillMaxWidth()
      .clip(RowShape)
      .background(fill, RowShape)
      .border(if (focused) 2.dp else 1.dp, edge, RowShape)
      .selectable(
        selected = selected,
        onClick = onSelect,
        enabled = enabled,
        role = Role.RadioButton,
        indication = null,
        interactionSource = interaction
      )
      .padding(start = 10.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    RadioButton(
      // null onClick: the whole row handles the click (see selectable above).
      selected = selected, onClick = null, enabled = enabled,
      colors = RadioButtonDefaults.colors(
        selectedColor = Mc3Colors.accent, unselectedColor = Mc3Colors.iceDim
      )
    )
    Spacer(Modifier.width(10.dp))
    Column(
      modifier = Modifier.weight(1f),
      verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
      Text(
        text = title,
        style = Mc3Type.body.copy(fontWeight = FontWeight.SemiBold)
      )
      // A null detail shows only the title line.
      detail?.let { Text(text = it, style = Mc3Type.small) }
    }
    // Rows given no onDelete, such as the system driver, get no bin button at all.
    if (onDelete != null) {
      // Delete is gated by the same enabled flag as selection, so nothing can be deleted
      // mid-operation.
      IconButton(onClick = onDelete, enabled = enabled) {
        Icon(
          painter = painterResource(R.drawable.ic_bin_button),
          contentDescription = stringResource(R.string.gpu_driver_delete),
          modifier = Modifier.size(26.dp)
        )
      }
    }
  }
}

/** An MC3-styled confirm dialog so the few genuinely-scary prompts still look like the app. */
@Composable
fun NeonConfirm(
  title: String,
  text: String,
  onConfirm: () -> Unit,
  onDismiss: () -> Unit
) {
  val shape = CutCornerShape(topStart = 16.dp, bottomEnd = 16.dp)
  AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = {
      TextButton(onClick = onConfirm) {
        // The platform's own OK and Cancel strings follow the system locale without app
        // translations.
        Text(stringResource(android.R.string.ok), color = Mc3Colors.accent)
      }
    },
    dismissButton = {
      TextButton(onClick = onDismiss) {
        Text(stringResource(android.R.string.cancel), color = Mc3Colors.iceDim)
      }
    },
    title = { Text(title, style = Mc3Type.heading.copy(fontSize = 18.sp)) },
    text = { Text(text, style = Mc3Type.body) },
    shape = shape,
    containerColor = Mc3Colors.ink,
    titleContentColor = Mc3Colors.ice,
    textContentColor = Mc3Colors.iceDim
  )
}

/** "version · vendor · by author" under a driver's name, when the zip had any metadata. */
@Composable
fun details(d: DriverMetadata): String? {
  // listOfNotNull drops missing fields before joining, so a driver with just a vendor gets no
  // leading or trailing " · " separator.
  val parts = listOfNotNull(
    d.driverVersion?.let { stringResource(R.string.gpu_driver_version, it) },
    d.vendor,
    d.author?.let { stringResource(R.string.gpu_driver_by, it) }
  ).joinToString(" \u00B7 ")
  // Both halves are optional. With no description and no version, vendor or author, the joins give
  // "" twice and this returns null, so DriverRow shows no second line. With a description "A" and
  // only a vendor "V", it returns "A\nV".
  return listOfNotNull(d.description, parts.ifEmpty { null }).joinToString("\n").ifEmpty { null }
}
