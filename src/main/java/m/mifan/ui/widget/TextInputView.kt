/*
 * A text field with a length counter, an error tip and a coloured underline, built from an
 * inflated layout. The constructor reads the styled attributes once and applies the colours, an
 * optional length cap and an optional set of accepted characters. It then adds a TextWatcher, so
 * every text change refreshes the counter and calls the block given to setTextChangedListener.
 * setErrorText and error switch the underline to the error colour, and reset restores the normal
 * colours. Emptying the field triggers reset.
 */
package m.mifan.ui.widget

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout

class TextInputView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Caller's hook, run after each text change. It stays null, and nothing is called, until
     * setTextChangedListener is used.
     */
    private var textChangedBlock: (() -> Unit)? = null
    private var colorError: Int = Color.RED
    private var colorText: Int = Color.WHITE
    private var colorHint: Int = Color.WHITE
    /**
     * -1 means no length cap. Any other value installs a LengthFilter and appears as the counter's
     * denominator.
     */
    private var maxLength: Int = -1
    private var digits: String = ""
    private var inputTypeValue = -1

    /**
     * Each access runs findViewById again, so these getters only work after the layout is inflated
     * in init.
     */
    private val viewEditValue: EditText get() = findViewById(R.id.viewEditValue)
    private val viewTextCounter: TextView get() = findViewById(R.id.viewTextCounter)
    private val viewTextTips: TextView get() = findViewById(R.id.viewTextTips)
    private val viewDecoration: View get() = findViewById(R.id.viewDecoration)

    init {
        LayoutInflater.from(context).inflate(R.layout.view_text_input, this, true)

        // Attributes fall back to the Widget_TextInputView style when the XML doesn't set them.
        val array =
            context.obtainStyledAttributes(
                attrs,
                R.styleable.TextInputView,
                defStyleAttr,
                R.style.Widget_TextInputView
            )

        colorError =
            array.getColor(R.styleable.TextInputView_colorError, colorError)
        colorText =
            array.getColor(R.styleable.TextInputView_android_textColor, colorText)
        colorHint =
            array.getColor(R.styleable.TextInputView_android_textColorHint, colorHint)
        maxLength =
            array.getInt(R.styleable.TextInputView_android_maxLength, maxLength)
        digits =
            array.getString(R.styleable.TextInputView_android_digits) ?: ""
        viewEditValue.hint =
            array.getString(R.styleable.TextInputView_android_hint) ?: ""
        inputTypeValue =
            array.getInt(R.styleable.TextInputView_android_inputType, inputTypeValue)

        viewEditValue.inputType = inputTypeValue
        viewEditValue.setTextColor(colorText)
        viewEditValue.setHintTextColor(colorHint)
        viewTextTips.setTextColor(colorError)
        viewTextCounter.setTextColor(colorHint)
        viewDecoration.setBackgroundColor(colorText)

        // The typed array is only released after every attribute above has been read.
        array.recycle()

        if(maxLength!=-1){
            viewEditValue.filters = arrayOf(InputFilter.LengthFilter(maxLength))
        }

        if(digits.isNotEmpty()){
            // This keeps only the characters in digits. getInputType returns the XML inputType
            // because setting a key listener takes the field's input type from that listener.
            viewEditValue.keyListener = object : DigitsKeyListener() {

                override fun getInputType(): Int {
                    return inputTypeValue
                }

                override fun getAcceptedChars(): CharArray {
                    return digits.toCharArray()
                }

            }
        }
        // Runs once before the watcher is added, so the counter shows 0/max before any typing.
        updateCounter()

        viewEditValue.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                updateCounter()
                textChangedBlock?.invoke()
            }

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(
                text: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {

            }
        })

    }

    fun setTextChangedListener(block: () -> Unit) {
        this.textChangedBlock = block
    }

    /**
     * Example: 3 characters with maxLength 20 gives "3/20". With no cap it gives "3/-1".
     */
    private fun updateCounter() {
        val length = viewEditValue.length()
        if (length == 0) {
            reset()
        }
        viewTextCounter.text = "$length/${maxLength}"
    }

    var text: String
        get() = viewEditValue.text.toString()
        set(value) = run { viewEditValue.setText(value) }

    /**
     * Takes a string resource id. The tip and the error colour stay until reset, which also runs
     * when the field becomes empty.
     */
    fun setErrorText(text: Int) {
        viewTextTips.visibility = View.VISIBLE
        viewTextTips.setText(text)
        viewDecoration.setBackgroundColor(colorError)
    }

    /**
     * Only recolours the underline. The tip's visibility is left as it is.
     */
    fun error() {
        viewDecoration.setBackgroundColor(
            colorError
        )
    }

    fun reset() {
        viewTextTips.visibility = View.GONE
        viewEditValue.setTextColor(colorText)
        viewTextCounter.setTextColor(colorHint)
        viewDecoration.setBackgroundColor(colorText)
    }

}
