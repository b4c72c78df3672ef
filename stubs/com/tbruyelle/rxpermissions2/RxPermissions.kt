/*
 * Stand-in for the RxPermissions library (com.tbruyelle.rxpermissions2), which no registry here
 * serves. Written from this app's callers: only the members that they use. It checks the
 * permissions, asks Android for the missing ones through a headless fragment, and emits one
 * combined Permission when the answer comes back.
 */
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class RxPermissions(private val activity: FragmentActivity) {

    /**
     * This stub asks Android right away, when this method is called. The library waits until the
     * Observable is subscribed. Because a PublishSubject does not replay, an answer that arrives
     * before anyone subscribes is never seen.
     */
    fun requestEachCombined(vararg permissions: String): Observable<Permission> {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            return Observable.just(Permission(true, false))
        }
        val manager = activity.supportFragmentManager
        val fragment = manager.findFragmentByTag(TAG) as RequestFragment?
                ?: RequestFragment().also { manager.beginTransaction().add(it, TAG).commitNow() }
        return fragment.ask(missing.toTypedArray())
    }

    /** Headless fragment that receives the answer to its own request. */
    class RequestFragment : Fragment() {
        private lateinit var result: PublishSubject<Permission>

        fun ask(permissions: Array<String>): Observable<Permission> {
            result = PublishSubject.create()
            requestPermissions(permissions, REQUEST_CODE)
            return result
        }

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            if (requestCode != REQUEST_CODE) return
            val refused = permissions.filterIndexed { i, _ ->
                grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED
            }
            val rationale = refused.any { shouldShowRequestPermissionRationale(it) }
            // Kept aside: a subscriber may ask again at once, which gives the fragment a new subject.
            val answered = result
            // An interrupted request comes back with no results: that is no grant.
            answered.onNext(Permission(grantResults.isNotEmpty() && refused.isEmpty(), rationale))
            answered.onComplete()
        }
    }

    companion object {
        private const val TAG = "RxPermissions"
        private const val REQUEST_CODE = 42
    }
}
