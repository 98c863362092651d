/*
 * A Quick Settings tile that, when tapped, opens the upload screen in a fresh task with
 * ACTION_SEND_TILE and collapses the panel.
 */
package studio.cymevia.clipboard.ui.tile

import android.content.ComponentName
import android.content.Intent
import android.service.quicksettings.TileService

import studio.cymevia.clipboard.ui.upload.UploadActivity

class ClipTileService: TileService() {

    override fun onClick() {
        super.onClick()
        val intent = Intent
            .makeRestartActivityTask(ComponentName(this, UploadActivity::class.java))
        intent.action = UploadActivity.ACTION_SEND_TILE

        startActivityAndCollapse(intent)
    }

}
