// Stand-in for the RxPermissions library (com.tbruyelle.rxpermissions2), which is not served here. It asks Android
// for real: permissions already held (ContextCompat.checkSelfPermission) are reported at once, the others go through
// the activity's permission request and are reported when Android answers.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable
import java.util.concurrent.atomic.AtomicInteger

/**
 * Unlike the library, which adds a headless fragment, this asks through the activity's result
 * registry. It offers only requestEach and requestEachCombined.
 */
class RxPermissions private constructor(private val activityOf: () -> FragmentActivity) {

    constructor(activity: FragmentActivity) : this({ activity })

    constructor(fragment: Fragment) : this({ fragment.requireActivity() })

    /** One [Permission] per name, in the order given. */
    fun requestEach(vararg permissions: String): Observable<Permission> =
        ask(permissions).flatMapIterable { it }

    /** One [Permission] for all the names: granted only when each is granted. */
    fun requestEachCombined(vararg permissions: String): Observable<Permission> =
        ask(permissions).map { list ->
            Permission(
                list.joinToString { it.name },
                list.all { it.granted },
                list.any { !it.granted && it.shouldShowRequestPermissionRationale })
        }

    private fun ask(permissions: Array<out String>): Observable<List<Permission>> = Observable.create { emitter ->
        val activity = activityOf()
        fun answer(granted: (String) -> Boolean) {
            emitter.onNext(permissions.map {
                val ok = granted(it)
                Permission(it, ok, !ok && ActivityCompat.shouldShowRequestPermissionRationale(activity, it))
            })
            emitter.onComplete()
        }
        val held = { name: String ->
            ContextCompat.checkSelfPermission(activity, name) == PackageManager.PERMISSION_GRANTED
        }
        if (permissions.all(held)) {
            answer(held)
        } else {
            val registry = activity.activityResultRegistry
            var launcher: ActivityResultLauncher<Array<String>>? = null
            launcher = registry.register(
                "rxpermissions#" + keys.incrementAndGet(), ActivityResultContracts.RequestMultiplePermissions()
            ) { result ->
                launcher?.unregister()
                answer { result[it] == true || held(it) }
            }
            launcher.launch(arrayOf(*permissions))
        }
    }

    private companion object {
        val keys = AtomicInteger()
    }
}
