/*
 * Preference edited through a text dialog: a click opens an EditText seeded with the current
 * value, optionally limited in length and restricted to the characters in digits. OK stores the
 * text, rebinds the view through the base onClick and then notifies the listener. Cancel leaves
 * the value unchanged. The summary always shows the value, not text assigned to summary.
 */
package m.mifan.acase.core.preferences

import android.text.InputFilter
import android.text.method.DigitsKeyListener
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import m.mifan.acase.R

class InputPreferences(title: String,private var value:String) : Preference(title,""){
    /**
     * -1 means no length limit; any other value installs a LengthFilter of that size.
     */
    var maxLength = -1
    /**
     * Empty allows any characters; otherwise only these characters can be typed.
     */
    var digits = ""
    private var summaryText = ""

    /**
     * The getter returns the current value, so assigning summary does not change what is shown.
     */
    override var summary: String
        get() = value
        set(value) {
            summaryText = value
        }

    override fun onClick(viewDelegate: PreferenceView) {

        // Wi-Fi credentials are edited elsewhere; only report the click
        if(key=="wifissid" || key=="wifikey"){
            notifyChange()
            return
        }

        val context = viewDelegate.getView().context
        val et = EditText(context)
        if(maxLength != -1)
            et.filters = arrayOf(InputFilter.LengthFilter(maxLength))
        if(digits.isNotEmpty()){
            et.keyListener = object : DigitsKeyListener(){
                override fun getAcceptedChars(): CharArray {
                    return digits.toCharArray()
                }
                override fun getInputType(): Int {
                    // The input type masks the typed text as a password.
                    return EditorInfo.TYPE_CLASS_TEXT or EditorInfo.TYPE_TEXT_VARIATION_PASSWORD
                }
            }
        }
        // Prefilled so the user edits the current value instead of retyping it.
        et.setText(value)
        et.gravity = Gravity.CENTER
        AlertDialog.Builder(context, R.style.PreferenceDialogStyle)
            .setView(et)
            .setTitle(title)
            .setNegativeButton(android.R.string.cancel,null)
            .setPositiveButton(android.R.string.ok){_,_ ->
                value = et.text.toString()
                // The value is assigned before notifying, so setValue already returns the new
                // text.
                super.onClick(viewDelegate)
                notifyChange()
            }
            .show()
    }

    override val setValue: String get() {
        return value
    }

}
