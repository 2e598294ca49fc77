/*
 * Base preference holding title, key, summary and flags, plus a listener slot that notifyChange
 * calls. Subclasses override onClick, setValue, copy and restore. beginSetting and completeSetting
 * bracket a period in which the dialog subclasses ignore clicks.
 */
package m.mifan.acase.core.preferences

open class Preference {

    constructor()

    constructor(description:String){
        this.description = description
    }

    constructor(title:String,key:String){
        this.title = title
        this.key = key
    }

    open var changeEvent:PreferenceChangeEvent? = null

    open var isClickable = false

    /**
     * Set by beginSetting and cleared by completeSetting; click handlers check it.
     */
    var setting = false

    var key = ""

    open var summary = ""

    open var title = ""

    open var description = ""

    var enable = true

    var tag = ""

    fun beginSetting(){
        setting = true
    }

    fun completeSetting(){
        setting = false
    }

    open fun onClick(viewDelegate: PreferenceView){
        // The default click only rebinds this preference to its view.
        viewDelegate.updatePreference(this)
    }

    open fun onClick(viewDelegate: PreferenceView,value:Int){
        viewDelegate.updatePreference(this)
    }

    /**
     * Value reported by subclasses; empty for preferences without one.
     */
    open val setValue: String get() = ""

    open fun copy(){

    }

    /**
     * Does nothing when no listener is attached, e.g. before the adapter's submitList.
     */
    open fun notifyChange(restore:Boolean = false,resultFeedback: ResultFeedback? = null){
        changeEvent?.onPreferenceChange(this,restore,resultFeedback)
    }

    open fun restore(){

    }

    interface PreferenceChangeEvent{
        fun onPreferenceChange(preference: Preference, restore:Boolean, resultFeedback: ResultFeedback?)
    }
}
