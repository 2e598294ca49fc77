package m.mifan.ui.widget

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun textInputCountsAndShowsItsErrorUntilEmptied() {
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.maxLength, "8")
            .build()
        val input = TextInputView(context, attrs)
        val counter = input.findViewById<TextView>(R.id.viewTextCounter)
        val tips = input.findViewById<TextView>(R.id.viewTextTips)
        assertEquals("0/8", counter.text.toString())
        input.text = "abcdefghij"
        assertEquals("abcdefgh", input.text)
        assertEquals("8/8", counter.text.toString())
        input.setErrorText(R.string.case_ui_core_check_wifi)
        assertEquals(View.VISIBLE, tips.visibility)
        input.text = ""
        assertEquals(View.GONE, tips.visibility)
    }
}
