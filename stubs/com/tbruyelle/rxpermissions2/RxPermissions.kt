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

    fun request(vararg permissions: String): Observable<Permission> {
        val name = permissions.joinToString(", ")
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            return Observable.just(Permission(name, true, false))
        }
        val fragment = RequestFragment()
        activity.supportFragmentManager.beginTransaction().add(fragment, TAG).commitNow()
        fragment.ask(name, missing.toTypedArray())
        return fragment.result
    }

    class RequestFragment : Fragment() {
        val result: PublishSubject<Permission> = PublishSubject.create()
        private var name = ""

        fun ask(name: String, permissions: Array<String>) {
            this.name = name
            requestPermissions(permissions, REQUEST_CODE)
        }

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            if (requestCode != REQUEST_CODE) return
            val refused = permissions.filterIndexed { i, _ ->
                grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED
            }
            val rationale = refused.any { shouldShowRequestPermissionRationale(it) }
            fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
            result.onNext(Permission(name, refused.isEmpty(), rationale))
            result.onComplete()
        }
    }

    companion object {
        private const val TAG = "RxPermissions"
        private const val REQUEST_CODE = 42
    }
}
