package app

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.torverix.popplayer.DataHolder
import com.torverix.popplayer.Prefs
import com.torverix.popplayer.R
import util.Dialogs

/**
 * Options of a long-pressed channel: watch it live, add it to or remove it from the favourites.
 * The chosen option (0 or 1) goes to the callback, which knows the channel.
 */
class ChannelActions(private val context: Context, private val profileId: String) {
    fun show(group: String?, callback: ChannelGroupCallback) {
        val channel = callback.channel
        val groupName = DataHolder.liveCategories.firstOrNull { it.id == group }?.name
        val favourite = Prefs.isFavorite(context, channel.streamUrl)
        val options = arrayOf(
            context.getString(R.string.guide_watch_live),
            context.getString(if (favourite) R.string.guide_favorite_remove else R.string.guide_favorite_add),
        )
        val dialog = AlertDialog.Builder(context)
            .setTitle(listOfNotNull(channel.name, groupName).joinToString(" · "))
            .setItems(options) { _, which -> callback(which) }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        Dialogs.show(dialog)
    }
}
