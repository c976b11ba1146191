package app

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.widget.TextView

/**
 * One programme in a guide row: title and time, focusable for the D-pad. An airing programme is
 * drawn lighter and, when [progress] is set (0..1), with the elapsed part as a bar along its foot.
 */
@SuppressLint("ViewConstructor")
class ProgrammeCellView(context: Context, val programme: Programme, airing: Boolean) : TextView(context) {
    var progress = -1f
    private val bar = Paint().apply { color = 0xFF2979FF.toInt() }

    init {
        isFocusable = true
        isClickable = true
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
        textSize = 13f
        setTextColor(Color.WHITE)
        val density = resources.displayMetrics.density
        setPadding((6 * density).toInt(), 0, (4 * density).toInt(), 0)
        gravity = android.view.Gravity.CENTER_VERTICAL
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), ColorDrawable(0xFF2979FF.toInt()))
            addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(0xFF1E4E8C.toInt()))
            addState(intArrayOf(), ColorDrawable(if (airing) 0xFF3A4652.toInt() else 0xFF232A31.toInt()))
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (progress >= 0f && !isFocused) {
            val h = 3 * resources.displayMetrics.density
            canvas.drawRect(0f, height - h, width * progress.coerceAtMost(1f), height.toFloat(), bar)
        }
    }
}
