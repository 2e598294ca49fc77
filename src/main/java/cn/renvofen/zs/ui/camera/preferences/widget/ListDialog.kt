/*
 * Lists a ListPreference's entries in a dialog titled by the preference and writes the tapped one
 * back. The two-argument constructor supplies the preference and its row view. onViewCreated then
 * builds the Presenter and ListAdapter, wires the toolbar's navigation button to dismiss, and
 * ticks the entry matching the current value. A row tap makes the Presenter store that entry's
 * value, push it to the row view, call notifyChange and close.
 */
package cn.renvofen.zs.ui.camera.preferences.widget

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.renvofen.zs.R
import m.mifan.acase.core.preferences.ListPreference
import m.mifan.acase.core.preferences.Preference
import m.mifan.acase.core.preferences.PreferenceView
import m.mifan.ui.widget.SimpleToolbar

internal class ListDialog() : DialogFragment() {
    private lateinit var listPreference: ListPreference
    private lateinit var preferenceView: PreferenceView
    private lateinit var presenter:Presenter
    private lateinit var adapter: ListAdapter

    /**
     * onViewCreated reads both fields, so this is the constructor to open the dialog with.
     */
    constructor(listPreference: ListPreference, preferenceView: PreferenceView) : this() {
        this.listPreference = listPreference
        this.preferenceView = preferenceView
    }

    /**
     * The no-argument constructor is the system's restore of the dialog: its preference and row
     * are gone, so it closes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The view returned by onCreateView becomes this styled dialog's content.
        return Dialog(requireContext(),R.style.PrefListDialogStyle)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_pref_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter = Presenter()
        // The adapter gets a copy of entries in the same order, so its positions index
        // listPreference.entries directly.
        adapter = ListAdapter(listPreference.entries.toMutableList(), presenter)
        requireView().findViewById<SimpleToolbar>(R.id.viewToolbar).setNavigationOnClickListener {
            dismiss()
        }
        requireView().findViewById<SimpleToolbar>(R.id.viewToolbar).setTitle(listPreference.title)
        // A value matching no entry gives a negative index and nothing is ticked; a match at the
        // third entry gives 2 and ticks the row at position 2.
        val index = listPreference.findIndexOfValue(listPreference.entryValue)
        requireView().findViewById<RecyclerView>(R.id.viewListRecyclerView).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.viewListRecyclerView).layoutManager = LinearLayoutManager(requireContext()).also { it.orientation=RecyclerView.VERTICAL }
        if (index>=0){
            adapter.setItemChecked(index,true)
        }
    }
    inner class Presenter{
        fun onItemClick(view:View,position:Int){
            // Snapshot the shown value, so a failed set restores it rather than the first one.
            listPreference.copy()
            listPreference.entryValue = listPreference.entries[position].value
            preferenceView.updatePreference(listPreference)
            listPreference.notifyChange()
            dismiss()
        }
    }
}
