package cn.galritra.common.extensions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** One scope for the whole app; a failed block does not cancel the others. */
private val appScope = CoroutineScope(SupervisorJob())

/** Runs the block off the main thread. */
fun compute(start: CoroutineStart = CoroutineStart.DEFAULT, block: suspend CoroutineScope.() -> Unit): Job =
    appScope.launch(Dispatchers.Default, start, block)

/** Runs the block on the main thread. */
fun main(start: CoroutineStart = CoroutineStart.DEFAULT, block: suspend CoroutineScope.() -> Unit): Job =
    appScope.launch(Dispatchers.Main, start, block)
