/*
 * Suspends until the upload deferred is completed and returns its string.
 */
package m.mifan.acase.ly

import kotlinx.coroutines.CompletableDeferred

suspend fun CompletableDeferred<String>.awaitUploadResult(): String {

    return this.await()
}
