/*
 * Base fragment where a subclass supplies only its layout resource, which is inflated without
 * attaching to the container. A subclass puts its view lookups in onViewInit, which runs each time
 * the view has been created.
 */
package cn.renvofen.caeuicore.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * Inflates layout() and calls onViewInit() once the view exists.
 */
abstract class BaseFragment : Fragment() {

    abstract fun layout(): Int

    open fun onViewInit() {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(layout(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onViewInit()
    }
}
