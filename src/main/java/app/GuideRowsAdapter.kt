/*
 * Turns the activity's window and channel list into rows that RecyclerView recycles.
 * getFirstRowOffset decides how many leading positions are ruler rows: they get view type 0 and
 * the channel rows type 1. Binding reads windowStart, windowDuration, guideData and the clock on
 * every call. Each call rebuilds the row's children, so a new window or new data shows once the
 * adapter is rebound. A focus request left in focusIndex and focusDate is used by the first bind
 * of that position, then cleared.
 */
package app

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torverix.popplayer.GuideActivity
import com.torverix.popplayer.R

/**
 * The guide's rows (variant 0, the only one): on split phone and tablet layouts a time ruler
 * first, then one row per channel of the selected group. A row is a horizontal LinearLayout: a
 * header of the channel column's width holding the focusable channel name, then one cell per
 * programme overlapping the window, as wide as its visible minutes (gaps stay empty).
 */
class GuideRowsAdapter(private val activity: GuideActivity, private val variant: Int) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class Row(view: LinearLayout) : RecyclerView.ViewHolder(view)

    /**
     * Positions below the offset are ruler rows, so channel index = position − offset throughout
     * the adapter.
     */
    override fun getItemCount(): Int = activity.getFirstRowOffset() + activity.channels.size

    override fun getItemViewType(position: Int): Int = if (position < activity.getFirstRowOffset()) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        // Ruler rows size to their labels; channel rows have a fixed 56 dp height so the grid
        // lines up.
        val height = if (viewType == 0) ViewGroup.LayoutParams.WRAP_CONTENT else activity.dpToPx(56)
        row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        return Row(row)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = holder.itemView as LinearLayout
        // Holders are reused across positions, so the old header, cells and spacers must go before
        // the row is built again.
        row.removeAllViews()
        val start = activity.windowStart
        val end = start + activity.windowDuration
        val offset = activity.getFirstRowOffset()
        if (position < offset) {
            // A blank spacer as wide as the channel column shifts the time labels to start where
            // programme cells start.
            row.addView(View(activity), LinearLayout.LayoutParams(activity.columnWidthPx, 1))
            // One label per whole half hour, truncated: a 2 h window gives 4 labels of equal
            // weight, at start, +30, +60 and +90 min.
            for (slot in 0 until (activity.windowDuration / 1_800_000L).toInt()) {
                row.addView(label(activity.formatTime(start + slot * 1_800_000L)), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
            return
        }
        val index = position - offset
        val channel = activity.channels[index]
        val name = label(channel.name).apply {
            isFocusable = true
            maxLines = 2
            setTextColor(Color.WHITE)
            // Focus on the channel name reports the row with no programme (null).
            setOnFocusChangeListener { _, focused -> if (focused) activity.onProgrammeFocused(index, channel, null) }
            setOnLongClickListener { activity.showChannelOptions(index); true }
        }
        row.addView(FrameLayout(activity).apply { addView(name) }, LinearLayout.LayoutParams(activity.columnWidthPx, ViewGroup.LayoutParams.MATCH_PARENT))

        val now = System.currentTimeMillis()
        val showProgress = activity.getPreferenceInt(GuideOption.PROGRESS) != 0
        // cursor is where the last placed content ended. Each programme is clipped to [max(start,
        // cursor), min(end, window end)), so overlaps with an earlier programme are trimmed.
        // Example: window 20:00–22:00, programme 19:30–20:45 → cell 20:00–20:45, weight 45.
        var cursor = start
        activity.guideData?.programmesFor(channel).orEmpty().forEach { slot ->
            val from = maxOf(slot.start, cursor)
            val to = minOf(slot.end, end)
            // Skips programmes wholly outside the window or wholly covered by earlier ones.
            if (to <= from) return@forEach
            // A hole between programmes becomes an empty spacer weighted by its minutes, keeping
            // later cells at their time.
            if (from > cursor) row.addView(View(activity), weight((from - cursor) / 60_000f))
            val airing = slot.start <= now && now < slot.end
            val cell = ProgrammeCellView(activity, slot, airing).apply {
                text = "${slot.title}\n${activity.formatTime(slot.start)} – ${activity.formatTime(slot.end)}"
                // Elapsed fraction: a 20:00–21:00 programme at 20:15 gets 0.25.
                if (airing && showProgress) progress = (now - slot.start).toFloat() / (slot.end - slot.start)
                setOnClickListener { activity.showProgrammeDetails(channel, slot) }
                setOnFocusChangeListener { _, focused -> if (focused) activity.onProgrammeFocused(index, channel, slot) }
                setOnLongClickListener { activity.showChannelOptions(index); true }
            }
            row.addView(cell, weight((to - from) / 60_000f).apply { marginEnd = activity.dpToPx(2) })
            cursor = to
        }
        if (cursor == start) {
            // Nothing in the window: while loading the row stays empty, afterwards it says so.
            val text = if (activity.guideData == null) "" else activity.getString(R.string.guide_no_info)
            row.addView(label(text), weight(1f))
        }
        // A one-shot focus request. It is cleared before use so later rebinds of this row don't
        // steal focus. It is posted so focusProgrammeAt runs after the new children are laid out.
        if (position == activity.focusIndex) {
            val date = activity.focusDate
            activity.focusIndex = -1
            activity.focusDate = null
            row.post { GuideActivity.focusProgrammeAt(row, date) }
        }
    }

    private fun label(text: String) = TextView(activity).apply {
        this.text = text
        textSize = 13f
        gravity = Gravity.CENTER_VERTICAL
        setTextColor(activity.getColor(R.color.guide_secondary_text))
        setPaddingRelative(activity.dpToPx(8), activity.dpToPx(4), activity.dpToPx(4), activity.dpToPx(4))
    }

    /**
     * Zero width lets LinearLayout split the row by weight, here minutes.
     */
    private fun weight(value: Float) = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, value)
}
