/*
 * Swaps fragments in one container as bottom navigation items are picked: attach shows the default
 * id at once, then each selected item id goes to the builder and its fragment replaces the
 * container's content.
 */
package cn.renvofen.zs.ui.home

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.google.android.material.bottomnavigation.BottomNavigationView

class FragmentNavigation(
    private val fragmentManager: FragmentManager,
    private val container: Int,
    private val builder: (id: Int) -> Fragment
) {

    fun navigate(id: Int) {
        fragmentManager.beginTransaction()
            .replace(container, builder(id))
            .commit()
    }

    fun attach(nav: BottomNavigationView, defaultId: Int) {
        navigate(defaultId)
        nav.setOnNavigationItemSelectedListener {
            navigate(it.itemId)
            // Returning true marks the item as selected.
            true
        }
    }

}
