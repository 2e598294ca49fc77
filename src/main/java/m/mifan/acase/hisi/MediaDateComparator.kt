/*
 * Sorts Media newest first by comparing date in reverse order; non-Media arguments throw
 * ClassCastException.
 */
package m.mifan.acase.hisi

import kotlin.comparisons.compareValues

import m.mifan.acase.core.Media

// 自定义比较器，用于按日期降序排列（实际上是从大到小）
class MediaDateComparator<T> :
    Comparator<Any> {
    override fun compare(o1: Any, o2: Any): Int {
        val d1 = (o1 as Media).date
        val d2 = (o2 as Media).date
        return compareValues(d2, d1)
    }
}
