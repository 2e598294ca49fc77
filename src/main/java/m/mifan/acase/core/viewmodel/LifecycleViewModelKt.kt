/*
 * Builds a fresh view model on every call by reflection, choosing a public constructor by its
 * parameter types; if T has none that matches, getConstructor throws NoSuchMethodException.
 */
@file:JvmName("LifecycleViewModelKt")

package m.mifan.acase.core.viewmodel

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner

inline fun <reified T : LifecycleViewModel> LifecycleOwner.getViewModel(): T {
    return T::class.java.getConstructor(LifecycleOwner::class.java)
        .newInstance(this)
}

inline fun <reified T : LifecycleViewModel> FragmentActivity.getViewModel(): T {
    return T::class.java.getConstructor(LifecycleOwner::class.java, Context::class.java)
        .newInstance(this, this)
}

inline fun <reified T : LifecycleViewModel> Fragment.getViewModel(): T {
    // requireContext throws unless the fragment is attached, so call this after onAttach.
    return T::class.java.getConstructor(LifecycleOwner::class.java, Context::class.java)
        .newInstance(this, requireContext())
}
