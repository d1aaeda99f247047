package app.ui.anim

import android.view.View
import android.view.ViewGroup

/** Yields the view itself, then all of its descendants depth-first. */
class ViewWalker(private val view: View) : Iterable<Any> {
    override fun iterator(): Iterator<Any> {
        return sequence {
            yield(view)
            if (view is ViewGroup) {
                // Only a ViewGroup has children; any other view yields just itself.
                yieldAll(ChildViewWalker(view))
            }
        }.iterator()
    }
}
