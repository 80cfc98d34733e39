/*
 * Part of the stand-in servers (see StandInServer.kt): picture helpers shared by the Baidu and Volcano stand-ins.
 * Pictures are read and written with javax.imageio; colours are measured on the pixels themselves.
 */
package standin

import java.awt.Color
import java.awt.Rectangle
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO

internal object StandInPictures {

    /** The picture in a Base64 text, or null if the text or the picture can't be read. */
    fun decode(base64: String?): BufferedImage? = if (base64.isNullOrEmpty()) null else
        runCatching { read(Base64.getMimeDecoder().decode(base64)) }.getOrNull()

    fun read(bytes: ByteArray): BufferedImage? = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull()

    /** The picture as Base64 JPEG, or PNG when it has transparency. */
    fun encode(image: BufferedImage): String {
        val out = ByteArrayOutputStream()
        ImageIO.write(image, if (image.colorModel.hasAlpha()) "png" else "jpg", out)
        return Base64.getEncoder().encodeToString(out.toByteArray())
    }

    /** A new RGB picture of the given size with the source drawn on it (white under transparency). */
    fun rgb(source: BufferedImage, width: Int = source.width, height: Int = source.height): BufferedImage {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color.WHITE; fillRect(0, 0, width, height)
            drawImage(source, 0, 0, width, height, null); dispose()
        }
        return image
    }

    /** A pixel differs from the background (the top-left corner's colour) by more than this, summed over R, G, B. */
    private fun differs(a: Int, b: Int) =
        Math.abs((a shr 16 and 255) - (b shr 16 and 255)) + Math.abs((a shr 8 and 255) - (b shr 8 and 255)) +
            Math.abs((a and 255) - (b and 255)) > 80

    fun isBackground(image: BufferedImage, x: Int, y: Int) = !differs(image.getRGB(x, y), image.getRGB(0, 0))

    /** The box around every pixel that differs from the background; the whole picture if none does. */
    fun objectBox(image: BufferedImage): Rectangle {
        var box: Rectangle? = null
        for (y in 0 until image.height) for (x in 0 until image.width) {
            if (!isBackground(image, x, y)) box = box?.apply { add(x, y) } ?: Rectangle(x, y, 1, 1)
        }
        return box?.apply { width++; height++ } ?: Rectangle(0, 0, image.width, image.height)
    }

    /**
     * The main colour of a region: its pixels are put in 512 bins (3 bits per channel) and the fullest bin's
     * average is the answer; `share` is that bin's part of the region (0..1).
     */
    fun mainColour(image: BufferedImage, region: Rectangle = Rectangle(0, 0, image.width, image.height)): Pair<Color, Double> {
        val counts = IntArray(512)
        val sums = Array(512) { LongArray(3) }
        for (y in region.y until region.y + region.height) for (x in region.x until region.x + region.width) {
            val p = image.getRGB(x, y)
            val r = p shr 16 and 255; val g = p shr 8 and 255; val b = p and 255
            val bin = (r shr 5 shl 6) or (g shr 5 shl 3) or (b shr 5)
            counts[bin]++; sums[bin][0] += r.toLong(); sums[bin][1] += g.toLong(); sums[bin][2] += b.toLong()
        }
        val bin = counts.indices.maxByOrNull { counts[it] }!!
        val n = counts[bin].coerceAtLeast(1)
        val colour = Color((sums[bin][0] / n).toInt(), (sums[bin][1] / n).toInt(), (sums[bin][2] / n).toInt())
        return colour to counts[bin].toDouble() / (region.width * region.height).coerceAtLeast(1)
    }

    /** A Chinese colour name from hue, saturation and brightness. */
    fun colourName(colour: Color): String {
        val (h, s, v) = Color.RGBtoHSB(colour.red, colour.green, colour.blue, null).let { Triple(it[0] * 360, it[1], it[2]) }
        return when {
            v < 0.2f -> "黑色"
            s < 0.15f -> if (v > 0.85f) "白色" else "灰色"
            h < 15 || h >= 345 -> "红色"
            h < 45 -> "橙色"
            h < 70 -> "黄色"
            h < 160 -> "绿色"
            h < 200 -> "青色"
            h < 260 -> "蓝色"
            h < 300 -> "紫色"
            else -> "粉色"
        }
    }

    fun hex(colour: Color) = "#%02x%02x%02x".format(colour.red, colour.green, colour.blue)
}
