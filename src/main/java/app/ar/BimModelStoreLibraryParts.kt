package app.ar

// Library copies moved unchanged out of BimModelStore.kt (emoji2 span deletion and glyph check,
// RecyclerView span lookup with package-private p1.f1_2, FragmentManager private dispatch flags,
// ConstraintLayout SolverVariable.goalStrengthVector); they need library internals, so this file
// stays out of the build.
internal class BimModelStoreLibraryParts {
    companion object {
        /**
         * Acts only for a key without modifiers and a collapsed selection. With i true a span
         * starting at the cursor matches, with i false one ending at it; a cursor strictly inside
         * a span matches either way. The first matching span is deleted whole and true is
         * returned, otherwise false.
         */
        @JvmStatic
        fun handleSpanDelete(editable: Editable, event: KeyEvent, i: Boolean): Boolean {
            if (KeyEvent.metaStateHasNoModifiers(event.metaState)) {
                val selectionStart = Selection.getSelectionStart(editable)
                val selectionEnd = Selection.getSelectionEnd(editable)
                if (selectionStart != -1 && selectionEnd != -1 && selectionStart == selectionEnd) {
                    val spans = editable.getSpans(selectionStart, selectionEnd, e1.w_2::class.java)
                    if (spans != null && spans.isNotEmpty()) {
                        for (span in spans) {
                            val spanStart = editable.getSpanStart(span)
                            val spanEnd = editable.getSpanEnd(span)
                            if ((i && spanStart == selectionStart) ||
                                (!i && spanEnd == selectionStart) ||
                                (selectionStart > spanStart && selectionStart < spanEnd)
                            ) {
                                editable.delete(spanStart, spanEnd)
                                return true
                            }
                        }
                    }
                }
            }
            return false
        }
    }

    private var kind: Int = 0
    private var root: Any? = null
    private var tag: Any? = null

    constructor(metadata: l2.i, spanFactory: u3.e_2, checker: e1.e_2) {
        this.kind = 2
        this.root = metadata
        this.tag = checker
    }

    /**
     * Opens length empty slots at position by shifting later slots right; the array keeps its
     * size, so the last length slots fall off the end. With 11 slots, position 2 and length 3,
     * slots 2 to 7 move to 5 to 10 and slots 2 to 4 become -1. Nothing happens when root is null
     * or position is past the array.
     */
    fun insertGap(position: Int, length: Int) {
        val storage: IntArray? = root as IntArray?
        if (storage != null && position < storage.size) {
            ensureCapacity(length + position)
            val data: IntArray = root as IntArray
            System.arraycopy(data, position, data, position + length, data.size - position - length)
            Arrays.fill(root as IntArray, position, position + length, -1)
            val items: ArrayList<*>? = tag as ArrayList<*>?
            if (items != null) {
                // Items at or after position move by length so they keep referring to the same
                // shifted slots.
                for (i in items.size - 1 downTo 0) {
                    val item = (tag as ArrayList<*>)[i] as p1.f1_2
                    if (item.b >= position) {
                        item.b += length
                    }
                }
            }
        }
    }

    /**
     * Closes slots position until position + length by shifting later slots left and filling the
     * freed tail with -1. With position 2 and length 3, items at 2 to 4 are removed and an item at
     * 7 moves to 4.
     */
    fun removeGap(position: Int, length: Int) {
        val storage: IntArray? = root as IntArray?
        if (storage != null && position < storage.size) {
            val end = position + length
            // Growing first keeps end a valid slot index for the copy below.
            ensureCapacity(end)
            val data: IntArray = root as IntArray
            System.arraycopy(data, end, data, position, data.size - position - length)
            val cleared: IntArray = root as IntArray
            Arrays.fill(cleared, cleared.size - length, cleared.size, -1)
            val items: ArrayList<*>? = tag as ArrayList<*>?
            if (items != null) {
                // Walking backwards keeps removeAt from skipping the item after a removed one.
                for (i in items.size - 1 downTo 0) {
                    val item = (tag as ArrayList<*>)[i] as p1.f1_2
                    val itemPosition = item.b
                    if (itemPosition >= position) {
                        if (itemPosition < end) {
                            (tag as ArrayList<*>).removeAt(i)
                        } else {
                            item.b = itemPosition - length
                        }
                    }
                }
            }
        }
    }

    fun dispatchFlagG(recursive: Boolean) {
        val parent = (tag as FragmentManager).q
        if (parent != null) {
            parent.j().l.dispatchFlagG(true)
        }
        val iterator = (root as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchFlagH(recursive: Boolean) {
        val manager = tag as FragmentManager
        manager.o.c
        val parent = manager.q
        if (parent != null) {
            parent.j().l.dispatchFlagH(true)
        }
        val iterator = (root as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchFlagI(recursive: Boolean) {
        val parent = (tag as FragmentManager).q
        if (parent != null) {
            parent.j().l.dispatchFlagI(true)
        }
        val iterator = (root as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchFlagJ(recursive: Boolean) {
        val parent = (tag as FragmentManager).q
        if (parent != null) {
            parent.j().l.dispatchFlagJ(true)
        }
        val iterator = (root as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchFlagK(recursive: Boolean) {
        val parent = (tag as FragmentManager).q
        if (parent != null) {
            parent.j().l.dispatchFlagK(true)
        }
        val iterator = (root as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchFlagL(recursive: Boolean) {
        val parent = (tag as FragmentManager).q
        if (parent != null) {
            parent.j().l.dispatchFlagL(true)
        }
        val iterator = (root as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchFlagM(recursive: Boolean) {
        val manager = tag as FragmentManager
        manager.o.c
        val parent = manager.q
        if (parent != null) {
            parent.j().l.dispatchFlagM(true)
        }
        val iterator = (root as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchFlagN(recursive: Boolean) {
        val parent = (tag as FragmentManager).q
        if (parent != null) {
            parent.j().l.dispatchFlagN(true)
        }
        val iterator = (root as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchFlagO(recursive: Boolean) {
        val parent = (tag as FragmentManager).q
        if (parent != null) {
            parent.j().l.dispatchFlagO(true)
        }
        val iterator = (root as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchFlagP(recursive: Boolean) {
        val parent = (tag as FragmentManager).q
        if (parent != null) {
            parent.j().l.dispatchFlagP(true)
        }
        val iterator = (root as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchFlagQ(recursive: Boolean) {
        val parent = (tag as FragmentManager).q
        if (parent != null) {
            parent.j().l.dispatchFlagQ(true)
        }
        val iterator = (root as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchFlagR(recursive: Boolean) {
        val parent = (tag as FragmentManager).q
        if (parent != null) {
            parent.j().l.dispatchFlagR(true)
        }
        val iterator = (root as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchFlagS(recursive: Boolean) {
        val parent = (tag as FragmentManager).q
        if (parent != null) {
            parent.j().l.dispatchFlagS(true)
        }
        val iterator = (root as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchFlagT(recursive: Boolean) {
        val parent = (tag as FragmentManager).q
        if (parent != null) {
            parent.j().l.dispatchFlagT(true)
        }
        val iterator = (root as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (recursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Only kind 9 has its own form: the first nine entries of root's i, then root itself.
     */
    override fun toString(): String {
        return when (kind) {
            9 -> {
                val variable = root as SolverVariable?
                var str = "[ "
                if (variable != null) {
                    for (i in 0 until 9) {
                        str += (root as SolverVariable).i[i].toString() + " "
                    }
                }
                "$str] ${root as SolverVariable?}"
            }
            else -> super.toString()
        }
    }

    /**
     * metadata.c caches the answer, 0 meaning not yet checked, so the paint check runs once per
     * metadata. The text runs from start inclusive to end exclusive.
     */
    fun hasGlyph(sequence: CharSequence, start: Int, end: Int, metadata: e1.p_2): Boolean {
        if (metadata.c == 0) {
            val checker = tag as e1.i
            val item = metadata.b()
            val offset = item.a(8)
            if (offset != 0) {
                (item.e as ByteBuffer).getShort(offset + item.b)
            }
            val glyphChecker = checker as e1.e_2
            val builders = e1.e_2.b
            if (builders.get() == null) {
                builders.set(StringBuilder())
            }
            val builder = builders.get() as StringBuilder
            // The builder is shared, so it is cleared before each use.
            builder.setLength(0)
            for (index in start until end) {
                builder.append(sequence[index])
            }
            val paint: TextPaint = glyphChecker.a
            val text = builder.toString()
            // 2 marks a glyph the paint can draw, 1 one it cannot
            metadata.c = if (PaintCompat.hasGlyph(paint, text)) 2 else 1
        }
        return metadata.c == 2
    }

}
