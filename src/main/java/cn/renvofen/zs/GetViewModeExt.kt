/*
 * Helpers for reading a class's generic type argument by reflection and for fetching
 * application-scoped view models from App's provider inside an activity or fragment. Also builds
 * span text in which regex matches of two keywords are colored blue and made clickable.
 */
package cn.renvofen.zs

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel

import cn.renvofen.zs.ex.MyClickSpan

import java.lang.reflect.ParameterizedType
import java.util.regex.Pattern

/**
 * 获取父类的第一个泛型参数
 */
fun <VM> getVmClazz(obj: Any): VM {
    // genericSuperclass is a ParameterizedType only when the class directly extends a generic
    // class with concrete arguments, for example X : Base<FooVM>(). Otherwise the cast throws
    // ClassCastException, and the cast to VM is unchecked.
    val vmClass = obj.javaClass.genericSuperclass
    return (vmClass as ParameterizedType).actualTypeArguments[0] as VM
}

inline fun <reified VM : AndroidViewModel> AppCompatActivity.getAppViewModel(): VM {
    // The view model comes from App's provider, not the activity's, so every screen shares one
    // instance. An Application that is not App causes the exception below.
    val app = this.application as? App
    if (app != null) {
        return app.getAppViewModelProvider()[VM::class.java]
    } else {
        throw NullPointerException("你的Application没有继承框架自带的BaseApp类，暂时无法使用getAppViewModel该方法")
    }

}

inline fun <reified VM : AndroidViewModel> Fragment.getAppViewModel(): VM {
    // requireActivity throws IllegalStateException if the fragment is not attached.
    val app = this.requireActivity().application as? App
    if (app != null) {
        return app.getAppViewModelProvider()[VM::class.java]
    } else {
        throw NullPointerException("你的Application没有继承框架自带的BaseApp类，暂时无法使用getAppViewModel该方法")
    }
}


/**
 * 里面的区别是用了MyClickSpan代替了ClickableSpan
 */
fun getTextHighLightWithClick(text: String, keyWord: String, listener: View.OnClickListener, secondKeyWord: String, secondListener: View.OnClickListener): SpannableString {
    val spannable = SpannableString(text)
    // Keywords are compiled as regular expressions, so metacharacters in them act as patterns; for
    // example "." matches any character.
    val firstPattern = Pattern.compile(keyWord)
    val secondPattern = Pattern.compile(secondKeyWord)
    val firstMatcher = firstPattern.matcher(spannable)
    val secondMatcher = secondPattern.matcher(spannable)
    // For text "read terms" and keyWord "terms", the match spans 5 to 10, which becomes blue and
    // clickable. EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the span.
    while (firstMatcher.find()) {
        val start = firstMatcher.start()
        val end = firstMatcher.end()
        val colorSpan = ForegroundColorSpan(Color.BLUE)
        spannable.setSpan(MyClickSpan(listener), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    // Matches of the second keyword are styled after the first. Overlapping ranges end up with
    // both click spans.
    while (secondMatcher.find()) {
        val start = secondMatcher.start()
        val end = secondMatcher.end()
        val colorSpan = ForegroundColorSpan(Color.BLUE)
        spannable.setSpan(MyClickSpan(secondListener), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return spannable
}
