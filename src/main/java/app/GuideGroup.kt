package app

import android.content.Context
import com.torverix.popplayer.Category
import com.torverix.popplayer.DataHolder
import com.torverix.popplayer.R

/**
 * One channel group of the programme guide, made from a live [Category]: [id] is the category id
 * (the key of `DataHolder.liveByCategory`), [name] its title.
 */
class GuideGroup(category: Category) {
    @JvmField val id: String = category.id
    @JvmField val name: String = category.name

    val title: String get() = name

    companion object {
        /**
         * The guide's groups for the loaded playlist: the live categories that have channels, in
         * their order, then the channels without a category (id "") when there are any.
         */
        @JvmStatic
        fun list(ctx: Context): ArrayList<GuideGroup> {
            val out = ArrayList<GuideGroup>()
            for (category in DataHolder.liveCategories)
                if (!DataHolder.liveByCategory[category.id].isNullOrEmpty()) out.add(GuideGroup(category))
            if (!DataHolder.liveByCategory[""].isNullOrEmpty() && out.none { it.id.isEmpty() })
                out.add(GuideGroup(Category("", ctx.getString(R.string.epg_group_uncategorised))))
            return out
        }
    }
}
