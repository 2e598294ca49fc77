package m.mifan.acase.core.viewmodel

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * LiveData holding a value shared between screens; an observer gets only the values set after it
 * starts observing, not the one already held.
 */
class UnPeekLiveData<T> : MutableLiveData<T>() {
    /** Counts the values set, counted before any observer sees them. */
    private var version = 0

    init {
        observeForever { version++ }
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        val start = version
        super.observe(owner) {
            if (version > start) observer.onChanged(it)
        }
    }
}
