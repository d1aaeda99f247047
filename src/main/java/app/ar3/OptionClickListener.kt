/*
 * One click listener that serves two cases, chosen by its constructor. In the first it highlights
 * one label in a row of TextViews and reports that label's index. In the second it applies one
 * entry of a ListPreference and dismisses the sheet that listed it. The constructor arguments are
 * stored as Any and cast back in onClick according to kind.
 */
package app.ar3

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.preference.DialogPreference
import androidx.preference.ListPreference

/** Выбор варианта: в ряду подписей или в списке значений ListPreference. */
class OptionClickListener : View.OnClickListener {
    /**
     * 0 for the label row and 1 for the preference list; onClick treats any value other than 0 as
     * the list case.
     */
    val kind: Int
    val target: Any
    val extra: Any
    val index: Int

    /**
     * options must contain only TextView children, because onClick casts each child.
     */
    constructor(options: LinearLayout, onSelected: (Int) -> Any?, index: Int) {
        kind = 0
        target = options
        extra = onSelected
        this.index = index
    }

    /**
     * The preference is typed DialogPreference here, but onClick casts it to ListPreference.
     */
    constructor(preference: DialogPreference, index: Int, dialog: InfoSheetDialog) {
        kind = 1
        target = preference
        this.index = index
        extra = dialog
    }

    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                val options = target as LinearLayout
                @Suppress("UNCHECKED_CAST")
                val onSelected = extra as (Int) -> Any?
                for (position in 0 until options.childCount) {
                    // Every child is recoloured, so exactly the clicked index ends up selected and
                    // purple and the rest grey.
                    val option = options.getChildAt(position) as TextView
                    option.isSelected = position == index
                    option.setTextColor(if (option.isSelected) 0xFF6D36D9.toInt() else 0xFF67717D.toInt())
                }
                onSelected(index)
            }
            else -> {
                val preference = target as ListPreference
                val dialog = extra as InfoSheetDialog
                // The chosen value is stored only if the change listener accepts it, but the
                // dialog is dismissed either way.
                val value = preference.entryValues[index].toString()
                if (preference.callChangeListener(value)) {
                    preference.value = value
                }
                dialog.dismiss()
            }
        }
    }
}
