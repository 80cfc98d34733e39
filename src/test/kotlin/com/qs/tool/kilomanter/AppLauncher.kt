package com.qs.tool.kilomanter

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Checkable
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.FakeMediaProvider
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import kotlin.system.exitProcess

/**
 * The start command (not a test: surefire's default includes skip it). Robolectric is the host: this starts the
 * stand-in servers, points the settings at them, puts a picture in the phone's gallery, grants the permissions, creates
 * the launcher activity (or the one named by -Dlauncher.activity, e.g. ui.home.QBStarSelectActivity) and prints what
 * the screen shows. -Dlauncher.clicks=a,b=text,… taps the views with those id names or that text (b=text types into b),
 * letting the app run -Dlauncher.wait ms (default 3000) after each, opens the screens it starts and prints again.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    private val app = RuntimeEnvironment.getApplication()
    private val screens = ArrayList<Activity>()
    private var toasts = 0

    @Test
    fun run() {
        StandIns.start()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA)
        Robolectric.setupContentProvider(FakeMediaProvider::class.java, MediaStore.AUTHORITY)
        val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "photo.jpg"); put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg") })!!
        val path = app.contentResolver.query(uri, null, null, null, null)!!.use { it.moveToFirst(); it.getString(it.getColumnIndexOrThrow("_data")) }
        val picture = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB).apply { graphics.apply { color = Color.ORANGE; fillRect(8, 8, 48, 32) } }
        ImageIO.write(picture, "jpg", File(path).apply { parentFile!!.mkdirs() })

        val start = System.getProperty("launcher.activity")
        open(start?.let { Intent().setClassName(app, "${app.packageName}.$it") } ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        settle()
        print("start")
        for (click in System.getProperty("launcher.clicks", "").split(",").filter { it.isNotEmpty() }) {
            val view = find(click.substringBefore("="))
            if ("=" in click) (view as TextView).text = click.substringAfter("=")
            else (generateSequence(view) { it.parent as? View }.firstOrNull { it.isClickable } ?: view).performClick()
            settle()
            print(click)
        }
    }

    private fun open(intent: Intent) {
        val cls = intent.component?.className?.let { runCatching { Class.forName(it) }.getOrNull() }
        if (cls == null) println("(opens outside the app: $intent)")
        else screens += Robolectric.buildActivity(cls.asSubclass(Activity::class.java), intent).setup().get()
    }

    /** Runs the app for the wait, opening the screens it starts and handing a closed screen's result back. */
    private fun settle() {
        repeat((System.getProperty("launcher.wait") ?: "3000").toInt() / 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { open(it) }
            for (top in screens.filter { it.isFinishing }) {
                val below = screens.getOrNull(screens.indexOf(top) - 1)
                screens.remove(top)
                if (below != null) runCatching { shadowOf(below).receiveResult(top.intent, shadowOf(top).resultCode, shadowOf(top).resultIntent) }
            }
            Thread.sleep(20)
        }
    }

    private fun roots() = ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed().map { it.window!!.decorView } +
        listOfNotNull(screens.lastOrNull()?.window?.decorView)

    private fun views(view: View): Sequence<View> = sequenceOf(view) +
        ((view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { views(group.getChildAt(it)) } } ?: emptySequence())

    private fun find(name: String): View {
        val id = app.resources.getIdentifier(name, "id", app.packageName)
        return roots().flatMap { views(it) }.firstOrNull { it.isShown && (it.id == id && id != 0 || (it as? TextView)?.text?.toString() == name) }
            ?: error("no view '$name' on the screen")
    }

    private fun print(step: String) {
        val screen = screens.lastOrNull()
        println("===== SCREEN (after $step): ${screen?.javaClass?.name ?: "the app has closed"}")
        for (root in roots().reversed()) {
            if (root !== screen?.window?.decorView) println("----- DIALOG")
            dump(root.findViewById(android.R.id.content), 1)
        }
        if (shadowOf(app).shownToasts.size > toasts) println("----- TOAST \"${ShadowToast.getTextOfLatestToast()}\"")
        toasts = shadowOf(app).shownToasts.size
    }

    private fun dump(view: View, depth: Int) {
        if (!view.isShown) return
        val id = if (view.id ushr 24 in 1..0x7f) runCatching { "#" + view.resources.getResourceEntryName(view.id) }.getOrDefault("") else ""
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" }.orEmpty()
        val url = (view as? WebView)?.let { " ${shadowOf(it).lastLoadedUrl}" }.orEmpty()
        println("    ".repeat(depth) + view.javaClass.simpleName + id + text + url + if (view.isSelected || (view as? Checkable)?.isChecked == true) " (chosen)" else "")
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), depth + 1)
    }

    companion object {
        /** The same run from a plain JVM (mvn exec:java), through the JUnit runner that gives Robolectric its sandbox. */
        @JvmStatic
        fun main(args: Array<String>) {
            if (System.getProperty("robolectric.usePreinstrumentedJars") == null) System.setProperty("robolectric.usePreinstrumentedJars", "false")
            exitProcess(if (JUnitCore.runClasses(AppLauncher::class.java).wasSuccessful()) 0 else 1)
        }
    }
}
