/*
 * On television devices, this layout manager sizes each rail item to a fixed share of the usable
 * width. It also treats every five items as a page, and when left or right focus would cross into
 * another page, it jumps to the first item of that page and moves focus after the next layout. The
 * scrolling flag is set once a page jump begins. While it stays set, further left and right
 * searches keep focus where it is. On other devices nothing is resized and the focus override
 * returns null.
 */
package com.torverix.popplayer

import common.RailScrollListener
import common.ScrollToPositionListener

import android.content.res.Configuration
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import i1.I_2
import i1.J_2

class CatalogueRailLayoutManager(
    val rail: RecyclerView,
) : LinearLayoutManager(rail.context, RecyclerView.HORIZONTAL, false) {
    val isTelevision = (rail.context.resources.configuration.uiMode and
        Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
    var scrolling = false

    init {
        if (isTelevision) {
            rail.h(RailScrollListener(this))
        }
    }

    override fun J(view: View) {
        if (isTelevision) {
            // On TV each item takes 4/21 of the usable width.
            if ((m - z() - A()).coerceAtLeast(0) * 4 / 21 > 0) {
                (view.layoutParams as J_2).let {
                    // For example, a usable width of 1050 gives 1050 * 4 / 21 = 200, and with
                    // margins of 8 on each side the item is 184 wide; it never drops below 1.
                    val itemWidth = (m - z() - A()).coerceAtLeast(0) * 4 / 21
                    it.width = (itemWidth - it.leftMargin - it.rightMargin).coerceAtLeast(1)
                }
            }
        }

        super.J(view)
    }

    @Suppress("ReturnCount")
    override fun T(
        focused: View,
        direction: Int,
    ): View? {
        // Only left and right searches on television are handled here; everything else returns
        // null.
        if (!isTelevision || direction !in arrayOf(View.FOCUS_LEFT, View.FOCUS_RIGHT)) return null
        if (scrolling) return focused

        val child = rail.B(focused) ?: return null
        val position = I_2.C(child).takeIf { it != -1 } ?: return null
        // In right-to-left layouts the step is reversed, so pressing right moves to position - 1.
        val move = (if (direction == View.FOCUS_RIGHT) 1 else -1) * if (rail.layoutDirection == View.LAYOUT_DIRECTION_RTL) -1 else 1
        val target = position + move
        // A move from 3 to 4 stays on page 0 and returns null. A move from 4 to 5 goes from page 0
        // to page 1 and is handled. Targets outside the item count are rejected.
        if (target < 0 || target >= (b?.adapter?.a() ?: 0) || target / PHONE_SPAN == position / PHONE_SPAN) return null

        // Jump to the first item of the target page and move focus once it is laid out.
        scrolling = true
        // The target is rounded down to its page start, so moving left from 5 to 4 scrolls to 0
        // while focus still goes to 4.
        w = target / PHONE_SPAN * PHONE_SPAN
        x = 0
        y?.i = -1
        j0()
        rail.addOnLayoutChangeListener(ScrollToPositionListener(target, 0, this))
        return focused
    }

    private companion object {
        const val PHONE_SPAN = 5
    }
}
