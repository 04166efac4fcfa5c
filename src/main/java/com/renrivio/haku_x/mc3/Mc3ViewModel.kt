/*
 * Holds the launcher screen's state as a StateFlow seeded from AppPrefs. Picking a folder is a
 * round trip: chooseFolder sets the stage and sends a request, the screen turns it into a picker
 * launch, and folderPicked receives the result. folderPicked stores the folder and posts a notice.
 * Music depends on the saved switch and on whether the screen is shown, and each change to either
 * runs updateMusic.
 */
package com.renrivio.haku_x.mc3

import android.app.Application
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.provider.DocumentsContract
import androidx.lifecycle.AndroidViewModel
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update

/** HOME: nothing under way; PICKING_FOLDER: the system folder picker is open. */
enum class Mc3Stage { HOME, PICKING_FOLDER }

data class Mc3State(
    val stage: Mc3Stage = Mc3Stage.HOME,
    val folderLabel: String? = null,
    val notice: String? = null,
    val musicEnabled: Boolean = true,
)

/** The launcher's state: the games folder and the menu music. */
class Mc3ViewModel(app: Application) : AndroidViewModel(app) {
    private val prefs = AppPrefs(app)
    private val _state = MutableStateFlow(
        Mc3State(folderLabel = prefs.gamesFolder?.let { labelOf(Uri.parse(it)) }, musicEnabled = prefs.musicEnabled),
    )
    val state: StateFlow<Mc3State> = _state
    /**
     * Conflated, so requests made before the screen collects merge into one picker launch.
     */
    private val folderRequests = Channel<Unit>(Channel.CONFLATED)
    /** One item each time the screen is to open the folder picker. */
    val folderPicks: Flow<Unit> = folderRequests.receiveAsFlow()
    private var player: MediaPlayer? = null
    private var shown = false

    fun chooseFolder() {
        _state.update { it.copy(stage = Mc3Stage.PICKING_FOLDER) }
        folderRequests.trySend(Unit)
    }

    /** The picker's answer; null when it was cancelled. The folder is kept across restarts. */
    fun folderPicked(uri: Uri?) {
        if (uri == null) {
            _state.update { it.copy(stage = Mc3Stage.HOME) }
            return
        }
        val app = getApplication<Application>()
        // A persistable grant keeps the folder readable and writable after the app restarts.
        app.contentResolver.takePersistableUriPermission(
            uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
        )
        prefs.gamesFolder = uri.toString()
        val label = labelOf(uri)
        _state.update {
            it.copy(stage = Mc3Stage.HOME, folderLabel = label, notice = app.getString(R.string.mc3_folder_set, label))
        }
    }

    fun setMusicEnabled(enabled: Boolean) {
        prefs.musicEnabled = enabled
        _state.update { it.copy(musicEnabled = enabled) }
        updateMusic()
    }

    /** The settings screen is shown ([visible]) or hidden; music plays only while it is shown. */
    fun screenShown(visible: Boolean) {
        shown = visible
        updateMusic()
    }

    private fun updateMusic() {
        val app = getApplication<Application>()
        if (shown && _state.value.musicEnabled) {
            val id = Mc3Assets.rawId(app, "mc3_music")
            // The null check stops a second call from creating another player; a zero id or a
            // failed create leaves player null, so the next call tries again.
            if (player == null && id != 0) player = MediaPlayer.create(app, id)?.apply {
                isLooping = true
                start()
            }
        } else {
            // Release frees the player entirely, so showing the screen again creates a new one
            // that starts the track from the beginning.
            player?.release()
            player = null
        }
    }

    override fun onCleared() {
        player?.release()
        player = null
    }

    /**
     * A tree id such as "primary:Games" gives "Games"; "primary:" with nothing after it keeps the
     * whole id, and a non-tree URI makes getTreeDocumentId throw, which yields the URI string.
     */
    private fun labelOf(uri: Uri): String =
        runCatching { DocumentsContract.getTreeDocumentId(uri) }.getOrNull()
            ?.let { id -> id.substringAfter(':').ifEmpty { id } }
            ?: uri.toString()
}
