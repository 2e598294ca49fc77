/*
 * Adds a main-thread coroutine scope whose job is cancelled when the base class calls release on
 * ON_DESTROY, with uncaught failures sent to onError.
 */
package m.mifan.acase.core.viewmodel

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

open class ScopeViewModel(
    lifecycleOwner: LifecycleOwner,
    context: Context
) : LifecycleViewModel(lifecycleOwner, context) {
    /**
     * A SupervisorJob keeps one failed child from cancelling its siblings or the scope.
     */
    private val job: CompletableJob = SupervisorJob()

    /**
     * Consulted only for uncaught exceptions from launch-style coroutines in this scope.
     */
    private val errorHandler: CoroutineExceptionHandler = object :
        AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            onError(exception)
        }
    }

    val scope = CoroutineScope(Dispatchers.Main + job + errorHandler)

    protected open fun onError(throwable: Throwable) {
        throwable.printStackTrace()
    }

    override fun release() {
        super.release()
        job.cancel()
    }

    /**
     * The cause is non-null on failure and also on cancellation, so block sees
     * CancellationException too.
     */
    fun Job.onError(block: (Throwable) -> Unit) {
        invokeOnCompletion { t -> t?.let { block(it) } }
    }

    /**
     * Runs block only when the job completes normally.
     */
    fun Job.onCompletion(block: () -> Unit) {
        invokeOnCompletion { t -> if (t == null) block() }
    }
}
