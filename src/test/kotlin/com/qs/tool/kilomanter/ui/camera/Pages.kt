/*
 * Writes white PNG pages to temp files for the camera tests. draw fills the page white, sets a
 * 30-point font and then runs the caller's drawing; text builds on draw to lay out lines of black
 * text.
 */
package com.qs.tool.kilomanter.ui.camera

import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Test pictures, drawn with AWT as PNG files. */
internal object Pages {

    fun draw(width: Int, height: Int, draw: Graphics2D.() -> Unit = {}): File {
        // Headless mode lets AWT draw without a display.
        System.setProperty("java.awt.headless", "true")
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color.WHITE
            fillRect(0, 0, width, height)
            font = Font("WenQuanYi Micro Hei", Font.PLAIN, 30)
            draw()
            dispose()
        }
        // Each call writes a new temp file.
        return File.createTempFile("page", ".png").also { ImageIO.write(image, "png", it) }
    }

    /** A white page with one line of black text per entry. */
    fun text(vararg lines: String) = draw(800, 56 * lines.size + 56) {
        color = Color.BLACK
        font = Font("WenQuanYi Micro Hei", Font.PLAIN, 28)
        lines.forEachIndexed { i, line -> drawString(line, 40, 56 + 56 * i) }
    }
}
