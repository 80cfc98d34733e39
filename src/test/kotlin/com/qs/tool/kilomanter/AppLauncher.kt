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
import com.qs.tool.kilomanter.dao.Photo
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.FakeMediaProvider
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.net.URLConnection
import java.time.Duration
import javax.imageio.ImageIO
import kotlin.system.exitProcess

/**
 * The start command (not a test: surefire's default includes skip it). Robolectric is the host: this starts the
 * stand-in servers, points the settings at them, puts a picture in the phone's gallery, grants the permissions, creates
 * the launcher activity (and on it the one named by -Dlauncher.activity, e.g. ui.home.QBStarSelectActivity) and prints
 * what the screen shows. -Dlauncher.extras=name=value,… go on the start intent (a number as Int, "photos=<path>" as a
 * Photo of that picture); -Dlauncher.pictures=a.jpg,… go into the gallery too. -Dlauncher.clicks=a,b=text,c#2,… taps
 * the views with those id names or that text (b=text types into b, c#2 taps the second c), letting the app run
 * -Dlauncher.wait ms (default 3000) after each, opens the screens it starts (the one below pauses and stops, and
 * resumes when the top one closes) and prints again.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    private val app = RuntimeEnvironment.getApplication()
    private val screens = ArrayList<ActivityController<out Activity>>()
    private var toasts = 0

    @Test
    fun run() {
        StandIns.start()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA)
        Robolectric.setupContentProvider(FakeMediaProvider::class.java, MediaStore.AUTHORITY)
        val picture = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB).apply { graphics.apply { color = Color.ORANGE; fillRect(8, 8, 48, 32) } }
        toGallery("photo.jpg") { ImageIO.write(picture, "jpg", it) }
        for (file in list("launcher.pictures").map(::File)) toGallery(file.name) { file.copyTo(it, true) }

        val start = System.getProperty("launcher.activity")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // With -Dlauncher.activity set, the launcher screen opens first so the named screen sits
        // on top of it, as after a normal start.
        val intent = start?.let { open(launch); Intent().setClassName(app, "${app.packageName}.$it") } ?: launch
        // The limit of 2 keeps any later '=' inside the value.
        for ((name, value) in list("launcher.extras").map { it.split("=", limit = 2) }) when {
            name == "photos" -> intent.putExtra(name, Photo(mutableListOf(File(value).absolutePath), null, File(value).nameWithoutExtension, null, 0, System.currentTimeMillis()))
            value.toIntOrNull() != null -> intent.putExtra(name, value.toInt())
            else -> intent.putExtra(name, value)
        }
        open(intent)
        settle()
        print("start")
        for (click in list("launcher.clicks")) {
            val view = find(click.substringBefore("="))
            if ("=" in click) (view as TextView).text = click.substringAfter("=")
            else (generateSequence(view) { it.parent as? View }.firstOrNull { it.isClickable } ?: view).performClick()
            settle()
            print(click)
        }
    }

    /**
     * An unset property gives an empty list, and empty entries between commas are dropped.
     */
    private fun list(property: String) = System.getProperty(property, "").split(",").filter { it.isNotEmpty() }

    /** A new picture in the phone's gallery, written by [write] to the file the gallery gives it. */
    private fun toGallery(name: String, write: (File) -> Unit) {
        val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name); put(MediaStore.Images.Media.MIME_TYPE, URLConnection.guessContentTypeFromName(name)) })!!
        // The "_data" column holds the file path the fake media provider assigned. Its folder may
        // not exist yet, hence mkdirs before writing.
        val path = app.contentResolver.query(uri, null, null, null, null)!!.use { it.moveToFirst(); it.getString(it.getColumnIndexOrThrow("_data")) }
        write(File(path).apply { parentFile!!.mkdirs() })
    }

    /** Opens a screen on top, as Android does: the one below pauses, the new one starts, then the one below stops. */
    private fun open(intent: Intent) {
        val cls = intent.component?.className?.let { runCatching { Class.forName(it) }.getOrNull() }
        // An intent naming no class loadable here (for example an implicit one) is only reported.
        if (cls == null) return println("(opens outside the app: $intent)")
        // Pause below, set up the new screen, then stop below: the same order Android uses.
        val below = screens.lastOrNull()?.pause()
        screens += Robolectric.buildActivity(cls.asSubclass(Activity::class.java), intent).setup()
        below?.stop()
    }

    /** Runs the app for the wait, opening the screens it starts; a closed screen hands its result back, and if it was on
     *  top the one below restarts and resumes. */
    private fun settle() {
        // Each step idles the main looper 20 ms and sleeps 20 ms of real time for background
        // threads. The default 3000 gives 150 steps, and a wait under 20 gives none.
        repeat((System.getProperty("launcher.wait") ?: "3000").toInt() / 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { open(it) }
            // Closed screens are handled top first. `top` is read after earlier removals, so a run
            // of closed screens at the top unwinds one by one.
            for (closed in screens.filter { it.get().isFinishing }.reversed()) {
                val top = closed === screens.last()
                val below = screens.getOrNull(screens.indexOf(closed) - 1)
                screens.remove(closed)
                if (top) closed.pause()
                val activity = closed.get()
                // A result that cannot be delivered is ignored so the closing still goes on.
                if (below != null) runCatching { shadowOf(below.get()).receiveResult(activity.intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent) }
                if (top) below?.restart()?.resume()
                (if (top) closed.stop() else closed).destroy()
            }
            Thread.sleep(20)
        }
    }

    /**
     * Showing dialogs come newest first, then the top screen. `find` therefore prefers a dialog's
     * views, and `print` reverses this to show the screen first.
     */
    private fun roots() = ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed().map { it.window!!.decorView } +
        listOfNotNull(screens.lastOrNull()?.get()?.window?.decorView)

    private fun views(view: View): Sequence<View> = sequenceOf(view) +
        ((view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { views(group.getChildAt(it)) } } ?: emptySequence())

    /** The view with that id name or text; "name#3" is the third of them. */
    private fun find(click: String): View {
        val name = click.substringBefore("#")
        val id = app.resources.getIdentifier(name, "id", app.packageName)
        // An id of 0 means no id has that name, so only the text can match. "#n" counts from 1
        // among shown matches, and the default is the first.
        return roots().flatMap { views(it) }.filter { it.isShown && (it.id == id && id != 0 || (it as? TextView)?.text?.toString() == name) }
            .elementAtOrNull(click.substringAfter("#", "1").toInt() - 1) ?: error("no view '$click' on the screen")
    }

    private fun print(step: String) {
        val screen = screens.lastOrNull()?.get()
        println("===== SCREEN (after $step): ${screen?.javaClass?.name ?: "the app has closed"}")
        for (root in roots().reversed()) {
            if (root !== screen?.window?.decorView) println("----- DIALOG")
            dump(root.findViewById(android.R.id.content), 1)
        }
        // A toast is printed only when the count grew since the last print.
        if (shadowOf(app).shownToasts.size > toasts) println("----- TOAST \"${ShadowToast.getTextOfLatestToast()}\"")
        toasts = shadowOf(app).shownToasts.size
    }

    private fun dump(view: View, depth: Int) {
        if (!view.isShown) return
        // Resource ids carry their package in the top byte (1..0x7f). Generated ids and NO_ID fall
        // outside, so no name lookup is tried for them.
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
            // Only a missing setting is filled in, so -Drobolectric.usePreinstrumentedJars on the
            // command line wins.
            if (System.getProperty("robolectric.usePreinstrumentedJars") == null) System.setProperty("robolectric.usePreinstrumentedJars", "false")
            exitProcess(if (JUnitCore.runClasses(AppLauncher::class.java).wasSuccessful()) 0 else 1)
        }
    }
}
