/*
 * Runs a Callable on a shared cached thread pool and posts its outcome to the main looper. The
 * task thread records the result or throwable and sets done under the object's lock, and
 * registration takes the same lock. So a callback added just as the task ends is seen either by
 * finish's posted delivery or by the one add posts itself. deliver empties the lists under the
 * lock before calling them, so each callback runs at most once however many deliveries are posted.
 */
package com.qs.tool.kilomanter.util

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * A task run off the main thread. Its callbacks run on the main thread: success or failure first, then completed.
 * A callback added after the task has ended is still called.
 */
class Future<T> private constructor() {
    private var done = false
    private var result: T? = null
    private var error: Throwable? = null
    private val success = ArrayList<SuccessCallback<T>>()
    private val completed = ArrayList<CompletedCallback>()
    private val failure = ArrayList<FailureCallback>()

    fun onSuccess(callback: SuccessCallback<T>) = add { success.add(callback) }

    fun onCompleted(callback: CompletedCallback) = add { completed.add(callback) }

    fun onFailure(callback: FailureCallback) = add { failure.add(callback) }

    /**
     * Registers under the lock and posts a delivery only when the task has already ended. Before
     * then, the delivery that finish posts picks the callback up.
     */
    private fun add(register: () -> Unit): Future<T> {
        synchronized(this) {
            register()
            if (!done) return this
        }
        main.post { deliver() }
        return this
    }

    private fun finish(value: T?, e: Throwable?) {
        synchronized(this) {
            result = value
            error = e
            done = true
        }
        main.post { deliver() }
    }

    /** Calls, on the main thread, each callback not yet called. */
    @Suppress("UNCHECKED_CAST")
    private fun deliver() {
        val s: List<SuccessCallback<T>>
        val f: List<FailureCallback>
        val c: List<CompletedCallback>
        synchronized(this) {
            s = ArrayList(success).also { success.clear() }
            f = ArrayList(failure).also { failure.clear() }
            c = ArrayList(completed).also { completed.clear() }
        }
        val e = error
        // A null error means success, so a task that returned null still reaches onSuccess, with
        // null.
        if (e == null) s.forEach { it.onSuccess(result as T) } else f.forEach { it.onFailure(e) }
        c.forEach { it.onCompleted(e) }
    }

    fun interface SuccessCallback<T> {
        fun onSuccess(result: T)
    }

    fun interface CompletedCallback {
        fun onCompleted(error: Throwable?)
    }

    fun interface FailureCallback {
        fun onFailure(error: Throwable)
    }

    companion object {
        private val main = Handler(Looper.getMainLooper())
        private val worker = Executors.newCachedThreadPool()

        @JvmStatic
        fun <T> runAsync(task: Callable<T>): Future<T> {
            val future = Future<T>()
            worker.execute {
                try {
                    future.finish(task.call(), null)
                } catch (e: Throwable) {
                    // Catches Throwable, so Errors thrown by the task also end in onFailure.
                    future.finish(null, e)
                }
            }
            return future
        }
    }
}
