package com.qs.tool.kilomanter.dialog

import android.os.Looper
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.qs.tool.kilomanter.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DialogTest {
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    @Test
    fun editDialogHandsTheTrimmedTextToItsListenerOnConfirm() {
        val dialog = QBEditContentDialog(activity, "文件名", "重命名", "")
        var confirmed: String? = null
        dialog.setConfirmListen(object : QBEditContentDialog.OnClickListen {
            override fun onClickConfrim(content: String) {
                confirmed = content
            }
        })
        dialog.show()
        dialog.setContent("文件名", "重命名", "old")
        val edit = dialog.findViewById<EditText>(R.id.et_dialog_content)
        assertEquals("old", edit.text.toString())
        edit.setText("  new name ")
        dialog.findViewById<TextView>(R.id.tv_dialog_confirm).performClick()
        assertEquals("new name", confirmed)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun progressDialogKeepsProgressSetBeforeItsViewAndClosesFromAnyThread() {
        val dialog = ProgressDialogQB(activity, 3)
        dialog.dismiss()
        dialog.updateProgress(2, 5)
        dialog.showDialog(activity.supportFragmentManager)
        dialog.showDialog(activity.supportFragmentManager)
        val view = dialog.requireView()
        assertEquals("2/5", view.findViewById<TextView>(R.id.tv_progress_number).text.toString())
        assertEquals(2, view.findViewById<ProgressBar>(R.id.pb_progress).progress)
        assertTrue(dialog.isAdded)
        val worker = Thread { dialog.dismiss() }
        worker.start()
        worker.join()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isAdded)
    }

    @Test
    fun exportDialogWritesThePdfAndHandsItsPathToTheListener() {
        val dialog = QBTextDCDialog(activity, 0L, "你好\nOK")
        var exported = ""
        dialog.setOnSelectButtonListener(object : QBTextDCDialog.OnSelectButtonListener {
            override fun sure(path: String) {
                exported = path
            }
        })
        dialog.show()
        dialog.findViewById<EditText>(R.id.et_dialog_content).setText("scan")
        dialog.findViewById<TextView>(R.id.tv_dialog_confirm).performClick()
        val file = File(exported)
        assertEquals("scan.pdf", file.name)
        val pdf = file.readText()
        assertTrue(pdf.startsWith("%PDF-1.4") && pdf.contains("<4F60597D> ' <004F004B> '"))
        val xref = pdf.substringAfter("startxref\n").substringBefore("\n").toInt()
        assertTrue(pdf.startsWith("xref", xref))
    }
}
