package com.tbruyelle.rxpermissions2

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RxPermissionsTest {
    private val storage = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    @Test
    fun grantedPermissionsAreReportedAtOnceWithoutAsking() {
        shadowOf(RuntimeEnvironment.getApplication() as Application).grantPermissions(*storage)
        val seen = ArrayList<Permission>()
        RxPermissions(activity).requestEach(*storage).subscribe { seen.add(it) }
        assertEquals(storage.toList(), seen.map { it.name })
        assertTrue(seen.all { it.granted })
        assertEquals(null, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun deniedPermissionsAreAskedForAndReportedWithTheRationaleFlag() {
        shadowOf(RuntimeEnvironment.getApplication() as Application).denyPermissions(*storage)
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(storage[0], true)
        val each = ArrayList<Permission>()
        val combined = ArrayList<Permission>()
        val denied = IntArray(storage.size) { PackageManager.PERMISSION_DENIED }
        RxPermissions(activity).requestEach(*storage).subscribe { each.add(it) }
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(storage.toList(), request.requestedPermissions.toList())
        assertTrue(each.isEmpty())
        activity.onRequestPermissionsResult(request.requestCode, storage, denied)
        RxPermissions(activity).requestEachCombined(*storage).subscribe { combined.add(it) }
        activity.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode, storage, denied)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(true, false), each.map { it.shouldShowRequestPermissionRationale })
        assertFalse(each.any { it.granted })
        assertEquals(1, combined.size)
        assertFalse(combined[0].granted)
        assertTrue(combined[0].shouldShowRequestPermissionRationale)
    }
}
