/*
 * Builds three widgets in a Robolectric context and checks what they show. For TextInputView it
 * checks the counter, truncation and error tips; for IosStyleTabLayout the corners, colours and
 * stroke padding. It also checks where SimpleToolbar2 places a view tagged as an action.
 */
package m.mifan.ui.widget

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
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
        // maxLength 8 both caps the text and sets the counter's denominator.
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.maxLength, "8")
            .build()
        val input = TextInputView(context, attrs)
        val counter = input.findViewById<TextView>(R.id.viewTextCounter)
        val tips = input.findViewById<TextView>(R.id.viewTextTips)
        assertEquals("0/8", counter.text.toString())
        // Ten characters are cut to the first eight, so the counter reads 8/8.
        input.text = "abcdefghij"
        assertEquals("abcdefgh", input.text)
        assertEquals("8/8", counter.text.toString())
        input.setErrorText(R.string.case_ui_core_check_wifi)
        assertEquals(View.VISIBLE, tips.visibility)
        input.text = ""
        assertEquals(View.GONE, tips.visibility)
    }

    @Test
    fun iosTabsRoundTheLastTabTakeMoreTitlesAndHighlightTheTappedOne() {
        val tabs = IosStyleTabLayout(context).setColor(Color.WHITE, Color.BLUE).setTextColor(Color.BLACK, Color.RED)
        tabs.setTitle(android.R.string.ok, android.R.string.cancel)
        fun tab(i: Int) = tabs.getChildAt(i) as TextView
        // Corner radii go in x/y pairs from top-left clockwise, so 20 on top-right and
        // bottom-right rounds only the right side of the last of two tabs.
        val right = floatArrayOf(0f, 0f, 20f, 20f, 20f, 20f, 0f, 0f)
        assertArrayEquals(right, (tab(1).background as GradientDrawable).cornerRadii, 0f)
        // A later setTitle adds a third tab rather than replacing the first two.
        tabs.setTitle(android.R.string.copy)
        tab(2).performClick()
        // Only the tapped tab takes the second colours given to setTextColor and setColor; the
        // others keep the first.
        assertEquals(listOf(Color.BLACK, Color.BLACK, Color.RED), (0..2).map { tab(it).currentTextColor })
        assertEquals(listOf(Color.WHITE, Color.WHITE, Color.BLUE), (0..2).map { (tab(it).background as GradientDrawable).color!!.defaultColor })
        tabs.setStroke(8, Color.GREEN)
        // A stroke width of 8 becomes the left, right and bottom padding.
        assertEquals(listOf(8, 8, 8), listOf(tabs.paddingLeft, tabs.paddingRight, tabs.paddingBottom))
    }

    @Test
    fun toolbarActionKeepsTheRightMargin() {
        val bar = SimpleToolbar2(context)
        val action = TextView(context).apply { text = "Save"; tag = VIEW_TYPE_ACTION }
        bar.addView(action, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        bar.measure(MeasureSpec.makeMeasureSpec(360, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(56, MeasureSpec.EXACTLY))
        bar.layout(0, 0, 360, 56)
        // In a 360-pixel bar the action's right edge sits 5 dp in from the edge, converted with
        // the display density.
        assertEquals(360 - (5 * context.resources.displayMetrics.density).toInt(), action.right)
    }
}
