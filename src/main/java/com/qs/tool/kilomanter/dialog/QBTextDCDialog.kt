package com.qs.tool.kilomanter.dialog

import android.content.Context
import android.widget.EditText
import com.qs.tool.kilomanter.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Exports the text of a scan ([qrtext], maybe none) as a PDF named in the box (by default after [time]); the
 * listener gets the file's path, or "" when nothing could be written.
 */
class QBTextDCDialog(context: Context, private val time: Long, private val qrtext: String?) : BaseDialog(context) {
    private var listener: OnSelectButtonListener? = null

    override fun getContentViewId() = R.layout.duod_dialog_edit

    override fun init() {
        val edit = findViewById<EditText>(R.id.et_dialog_content)
        edit.hint = "文件名"
        // The box starts with the scan time; clearing it makes the name the time in milliseconds.
        edit.setText(SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(Date(time)))
        bindTip("导出PDF", null, "取消", "导出") {
            listener?.sure(export(edit.text.toString().trim().ifEmpty { time.toString() }))
        }
    }

    fun setOnSelectButtonListener(listener: OnSelectButtonListener) {
        this.listener = listener
    }

    /** Writes the text as a PDF file; gives the file's path, or "" on failure. */
    private fun export(name: String): String = try {
        // Without external storage the file goes to internal storage. If the folder can't be made,
        // the write throws and "" is returned.
        val folder = File(context.getExternalFilesDir(null) ?: context.filesDir, "pdf")
        folder.mkdirs()
        // A file of the same name is overwritten.
        val file = File(folder, "$name.pdf")
        // Null or empty text still gives one empty line, so the PDF has one blank page.
        file.writeBytes(pdf(qrtext.orEmpty().lines()))
        file.absolutePath
    } catch (e: Exception) {
        ""
    }

    /**
     * A PDF of A4 pages holding [lines], LINES_PER_PAGE to a page, in the readers' own Chinese font (STSong-Light),
     * so no font is embedded. Text is written as UCS-2 hex, so the file is plain ASCII.
     */
    private fun pdf(lines: List<String>): ByteArray {
        // At least one page is always written. Example: 120 lines give pages of 55, 55 and 10.
        val pages = lines.chunked(LINES_PER_PAGE).ifEmpty { listOf(emptyList()) }
        val objects = arrayListOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${4 + 2 * it} 0 R" }}] /Count ${pages.size} >>",
            "<< /Type /Font /Subtype /Type0 /BaseFont /STSong-Light /Encoding /UniGB-UCS2-H /DescendantFonts " +
                "[<< /Type /Font /Subtype /CIDFontType0 /BaseFont /STSong-Light " +
                "/CIDSystemInfo << /Registry (Adobe) /Ordering (GB1) /Supplement 2 >> >>] >>"
        )
        pages.forEachIndexed { i, page ->
            val text = StringBuilder("BT /F1 12 Tf 14 TL 40 810 Td")
            // Each line is UTF-16BE as hex, e.g. "A" gives <0041>, so no brackets or backslashes
            // need escaping. The ' operator moves to the next line before showing it.
            page.forEach { line -> text.append(" <${line.toByteArray(Charsets.UTF_16BE).joinToString("") { "%02X".format(it) }}> '") }
            text.append(" ET")
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + 2 * i} 0 R >>")
            // Length counts characters, which equals bytes only because the stream is all ASCII.
            objects.add("<< /Length ${text.length} >>\nstream\n$text\nendstream")
        }
        val out = StringBuilder("%PDF-1.4\n")
        // Each object's offset is taken before it is appended. These char offsets are byte offsets
        // only because the whole file is ASCII.
        val offsets = objects.mapIndexed { i, body -> out.length.also { out.append("${i + 1} 0 obj\n$body\nendobj\n") } }
        val xref = out.length
        // Entry 0 is the free-list head. Every entry is exactly 20 bytes, as the xref format
        // requires.
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
        out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        // ASCII keeps every recorded offset and length equal to its byte position.
        return out.toString().toByteArray(Charsets.US_ASCII)
    }

    interface OnSelectButtonListener {
        fun sure(path: String)
    }

    private companion object {
        const val LINES_PER_PAGE = 55
    }
}
