/*
 * Single-method interfaces, so Java and Kotlin callers can pass a lambda for each download event;
 * a failure carries only an integer reason.
 */
package cn.galritra.util

/** The callbacks that [SystemDownloader.start] takes. */
fun interface OnStarted {
    fun onStarted(total: Long)
}

fun interface OnProgress {
    fun onProgress(downloaded: Long, total: Long)
}

fun interface OnSuccess {
    fun onSuccess(path: String)
}

fun interface OnFailed {
    fun onFailed(reason: Int)
}
