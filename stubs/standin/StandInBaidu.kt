/*
 * Part of the stand-in servers (see StandInServer.kt): stands for Baidu AI. The OAuth token call hands out tokens for
 * the stand-in's key pair only; every REST call needs one of those tokens, else it is refused as Baidu refuses it.
 * Text is recognised by Debian's tesseract-ocr (chi_sim+eng), run as a process. From that text and the picture:
 * - general_basic and doc_analysis: the recognised lines;
 * - business licence, vehicle certificate: each field from a recognised "label：value" line (the labels the result
 *   screen shows); no field found is Baidu's "target recognize error";
 * - seal: shape and place from the ink (the pixels unlike the background), main text from a "上环主要文字：" line or
 *   the first line, other lines as minor texts;
 * - red wine and car: computed, see redWine() and car();
 * - stretch restore: the picture resized to the nearest common aspect ratio, keeping its width;
 * - picture translation: there is no translation engine here, so each recognised line is a source, and its
 *   "translation" is the same line marked with the target language, "[en] 原文".
 */
package standin

import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.roundToInt

internal object StandInBaidu {
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val invalidToken = mapOf("error_code" to 110, "error_msg" to "Access token invalid or no longer valid")

    private val licenceLabels = listOf("单位名称", "类型", "法人", "地址", "有效期", "证件编号", "社会信用代码", "组成形式",
        "经营范围", "成立日期", "注册资本", "核准日期").associateWith { it } + mapOf("名称" to "单位名称",
        "法定代表人" to "法人", "住所" to "地址", "营业期限" to "有效期", "统一社会信用代码" to "社会信用代码")

    private val certificateLabels = mapOf("合格证编号" to "CertificationNo", "车辆制造企业名称" to "Manufacturer",
        "发证日期" to "CertificateDate", "车辆品牌" to "CarBrand", "车辆名称" to "CarName", "车辆型号" to "CarModel",
        "车架号" to "VinNo", "车辆识别代号" to "VinNo", "车身颜色" to "CarColor", "发动机型号" to "EngineType",
        "发动机号" to "EngineNo", "燃料种类" to "FuelType", "排量" to "Displacement", "排放标准" to "EmissionStandard",
        "功率" to "Power", "轮胎数" to "TyreNum", "轴距" to "Wheelbase", "轴数" to "AxleNum", "转向形式" to "SteeringType",
        "总质量" to "TotalWeight", "整备质量" to "SaddleMass", "驾驶室准乘人数" to "LimitPassenger",
        "最高设计车速" to "SpeedLimit", "车辆制造日期" to "ManufactureDate", "底盘型号" to "ChassisModel",
        "底盘ID" to "ChassisID", "额定载客人数" to "SeatingCapacity", "合格印章" to "QualifySeal", "CGS印章" to "CGSSeal")

    private val countries = mapOf("法国" to "France", "意大利" to "Italy", "西班牙" to "Spain", "智利" to "Chile",
        "澳大利亚" to "Australia", "美国" to "USA", "德国" to "Germany", "阿根廷" to "Argentina", "中国" to "China")
    private val regions = mapOf("波尔多" to "Bordeaux", "勃艮第" to "Bourgogne", "香槟" to "Champagne",
        "托斯卡纳" to "Toscana", "里奥哈" to "Rioja", "纳帕谷" to "Napa")
    private val grapes = mapOf("赤霞珠" to "Cabernet", "梅洛" to "Merlot", "黑皮诺" to "Pinot Noir",
        "霞多丽" to "Chardonnay", "长相思" to "Sauvignon", "西拉" to "Shiraz")
    private val brands = mapOf("大众" to "Volkswagen", "丰田" to "Toyota", "本田" to "Honda", "宝马" to "BMW",
        "奔驰" to "Benz", "奥迪" to "Audi", "比亚迪" to "BYD", "特斯拉" to "Tesla", "福特" to "Ford", "日产" to "Nissan")

    fun handle(call: StandInCall) {
        if (call.path == "/oauth/2.0/token") return token(call)
        val answer: ((BufferedImage) -> Any)? = when (call.path) {
            "/rest/2.0/ocr/v1/general_basic" -> { image ->
                val lines = ocr(image)
                logged("words_result_num" to lines.size, "words_result" to lines.map { mapOf("words" to it) })
            }
            "/rest/2.0/ocr/v1/doc_analysis" -> { image ->
                val lines = ocr(image)
                logged("results_num" to lines.size, "results" to lines.map { mapOf("words" to mapOf("word" to it)) })
            }
            "/rest/2.0/ocr/v1/business_license" -> { image ->
                val fields = labelled(ocr(image), licenceLabels)
                // Each field gives only its words; Baidu also gives each field's location.
                if (fields.isEmpty()) notFound() else logged("words_result" to
                    licenceLabels.values.distinct().associateWith { mapOf("words" to (fields[it] ?: "")) })
            }
            "/rest/2.0/ocr/v1/vehicle_certificate" -> { image ->
                val fields = labelled(ocr(image), certificateLabels).toMutableMap()
                for (seal in listOf("QualifySeal", "CGSSeal")) fields[seal]?.let { fields[seal] = if ("有" in it || it == "1") "1" else "0" }
                if (fields.isEmpty()) notFound() else
                    logged("words_result" to certificateLabels.values.distinct().associateWith { fields[it] ?: "" })
            }
            "/rest/2.0/ocr/v1/seal" -> ::seal
            "/rest/2.0/image-classify/v1/redwine" -> ::redWine
            "/rest/2.0/image-classify/v1/car" -> ::car
            "/rest/2.0/image-process/v1/stretch_restore" -> ::stretchRestore
            "/file/2.0/mt/pictrans/v1" -> null
            else -> return call.json(mapOf("error_code" to 3, "error_msg" to "Unsupported openapi method"), 404)
        }
        if (call.query["access_token"]?.let { it in tokens } != true) return call.json(invalidToken)
        if (answer == null) return translate(call)
        // Only the image parameter is read. A url, which Baidu also accepts, counts here as a
        // missing parameter.
        val image = call.form["image"]?.let { StandInPictures.decode(it) ?: return call.json(error(216201, "image format error")) }
            ?: return call.json(error(216101, "not enough param"))
        call.json(answer(image))
    }

    private fun token(call: StandInCall) {
        val params = call.query + call.form
        // grant_type is not checked here; Baidu requires client_credentials.
        if (params["client_id"] != StandInServer.BAIDU_API_KEY || params["client_secret"] != StandInServer.BAIDU_SECRET_KEY) {
            return call.json(mapOf("error" to "invalid_client", "error_description" to "unknown client id"), 401)
        }
        // Tokens are kept in memory until the server stops and never expire, though 2592000
        // seconds (30 days) is reported. The answer also lacks Baidu's refresh_token, scope and
        // session fields.
        val token = "24.${UUID.randomUUID().toString().replace("-", "")}.2592000.standin"
        tokens.add(token)
        call.json(mapOf("access_token" to token, "expires_in" to 2592000))
    }

    private fun error(code: Int, message: String) = logged("error_code" to code, "error_msg" to message)
    private fun notFound() = error(282103, "target recognize error")
    private fun logged(vararg fields: Pair<String, Any>) = mapOf("log_id" to System.nanoTime(), *fields)

    /** The recognised lines, trimmed, with the spaces tesseract puts between Chinese characters taken out. */
    fun ocr(source: BufferedImage): List<String> {
        // Small pictures are doubled first: tesseract reads short Chinese labels far better at that size.
        val scale = if (source.width < 1800) 2 else 1
        val grey = BufferedImage(source.width * scale, source.height * scale, BufferedImage.TYPE_BYTE_GRAY)
        grey.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
            drawImage(StandInPictures.rgb(source), 0, 0, grey.width, grey.height, null); dispose()
        }
        val file = File.createTempFile("ocr", ".png", StandInServer.dataDir)
        try {
            ImageIO.write(grey, "png", file)
            val process = ProcessBuilder("tesseract", file.path, "stdout", "-l", "chi_sim+eng")
                .redirectError(ProcessBuilder.Redirect.DISCARD).apply { environment()["OMP_THREAD_LIMIT"] = "1" }.start()
            val text = process.inputStream.readBytes().toString(Charsets.UTF_8)
            process.waitFor(60, TimeUnit.SECONDS)
            return text.lines().map { it.trim().replace(Regex("(?<=\\p{IsHan}) +(?=\\p{IsHan})"), "") }.filter { it.isNotEmpty() }
        } finally {
            file.delete()
        }
    }

    /** Field → value from lines that start with a label (longest label first); a unit in brackets and the separator are skipped. */
    private fun labelled(lines: List<String>, labels: Map<String, String>): Map<String, String> {
        val fields = LinkedHashMap<String, String>()
        for (line in lines) {
            val plain = line.replace(" ", "")
            val label = labels.keys.filter { plain.startsWith(it, ignoreCase = true) }.maxByOrNull { it.length } ?: continue
            val value = plain.substring(label.length).replace(Regex("^[(（][^)）]*[)）]"), "").trimStart(':', '：', ',', '，', '.', ';', '；')
            if (value.isNotEmpty()) fields.putIfAbsent(labels.getValue(label), value)
        }
        return fields
    }

    /** The first name in `names` (Chinese or its Latin form) found in the text, as its Chinese name. */
    private fun find(text: String, names: Map<String, String>) =
        names.entries.firstOrNull { it.key in text || text.contains(it.value, ignoreCase = true) }?.key ?: ""

    /**
     * Seal: its box is the box of the ink; the shape is a rectangle when ink reaches at least three of the box's
     * corners, else a circle when the box is about square, else an ellipse.
     */
    private fun seal(image: BufferedImage): Any {
        val lines = ocr(image)
        if (lines.isEmpty()) return logged("result_num" to 0, "result" to emptyList<Any>())
        val box = StandInPictures.objectBox(image)
        val corner = (minOf(box.width, box.height) / 25).coerceAtLeast(2)
        val inked = listOf(box.x to box.y, box.x + box.width - corner to box.y, box.x to box.y + box.height - corner,
            box.x + box.width - corner to box.y + box.height - corner).count { (cx, cy) ->
            (cx until cx + corner).any { x -> (cy until cy + corner).any { y -> !StandInPictures.isBackground(image, x, y) } }
        }
        val type = when {
            inked >= 3 -> "rectangle"
            abs(box.width - box.height) <= maxOf(box.width, box.height) / 10 -> "circle"
            else -> "ellipse"
        }
        val marked = lines.firstOrNull { it.startsWith("上环主要文字") }
        val major = marked?.substringAfter("上环主要文字")?.trimStart(':', '：') ?: lines[0]
        val minor = (lines - (marked ?: lines[0])).map { it.substringAfter("其他位置文字").trimStart(':', '：') }
        // The probability is the share of the main text that is letters, digits or Chinese characters.
        val probability = ((major.count { it.isLetterOrDigit() }.toDouble() / major.length.coerceAtLeast(1)) * 100).roundToInt() / 100.0
        return logged("result_num" to 1, "result" to listOf(mapOf("type" to type, "location" to location(box),
            "major" to mapOf("words" to major, "probability" to probability), "minor" to minor.map { mapOf("words" to it) })))
    }

    private fun location(box: Rectangle) = mapOf("left" to box.x, "top" to box.y, "width" to box.width, "height" to box.height)

    /**
     * Red wine, computed from the label: no recognised text means no details (hasdetail 0). Otherwise the name is
     * the longest Chinese line (the longest Latin line for the English name), country, region and grape are the
     * first known names found in the text, the winery is the line naming 酒庄/Château/Winery, the sugar class
     * comes from 干/半干/甜 (dry/sweet) in the text, and the colour class from the picture's main colour:
     * white-ish or yellow is white wine, pink or light red is rosé, other colours red wine; the tasting
     * temperature follows the colour class.
     */
    private fun redWine(image: BufferedImage): Any {
        val lines = ocr(image)
        val text = lines.joinToString(" ")
        val (colour, _) = StandInPictures.mainColour(image)
        val name = StandInPictures.colourName(colour)
        val hsb = java.awt.Color.RGBtoHSB(colour.red, colour.green, colour.blue, null)
        val byColour = when {
            name == "白色" || name == "黄色" || name == "橙色" -> "白葡萄酒"
            name == "粉色" || (name == "红色" && hsb[2] > 0.8f && hsb[1] < 0.6f) -> "桃红葡萄酒"
            else -> "红葡萄酒"
        }
        val sugar = when {
            "半干" in text || text.contains("off-dry", true) -> "半干型"
            "干" in text || text.contains("dry", true) -> "干型"
            "甜" in text || text.contains("sweet", true) -> "甜型"
            else -> ""
        }
        return logged("result" to mapOf(
            "wineNameCn" to (lines.filter { l -> l.any { Character.UnicodeScript.of(it.code) == Character.UnicodeScript.HAN } }.maxByOrNull { it.length } ?: ""),
            "wineNameEn" to (lines.filter { l -> l.any { it in 'A'..'Z' || it in 'a'..'z' } }.maxByOrNull { it.length } ?: ""),
            "countryCn" to find(text, countries), "regionCn" to find(text, regions), "subRegionCn" to "",
            "wineryCn" to (lines.firstOrNull { "酒庄" in it } ?: lines.firstOrNull { l -> listOf("chateau", "château", "winery").any { l.contains(it, true) } } ?: ""),
            "classifyByColor" to byColour, "classifyBySugar" to sugar,
            "color" to "$name ${StandInPictures.hex(colour)}", "grapeCn" to find(text, grapes),
            "tasteTemperature" to when (byColour) { "白葡萄酒" -> "8-10℃"; "桃红葡萄酒" -> "10-12℃"; else -> "16-18℃" },
            "description" to "图片 ${image.width}x${image.height}，主色 ${StandInPictures.hex(colour)}" +
                (if (lines.isEmpty()) "" else "，标签文字：$text"),
            "hasdetail" to if (lines.isEmpty()) 0 else 1))
    }

    /**
     * Car, computed from the picture: the car is what differs from the background (the top-left corner's
     * colour); its box is the location, its main colour the colour. The name is the line naming a known brand,
     * else the longest recognised line, else "非车类" (Baidu's "not a car"); the score is the car's share of the
     * picture; the year is a 19xx/20xx number in the text.
     */
    private fun car(image: BufferedImage): Any {
        val lines = ocr(image)
        val text = lines.joinToString(" ")
        val box = StandInPictures.objectBox(image)
        val (colour, _) = StandInPictures.mainColour(image, box)
        val brand = find(text, brands)
        val name = lines.firstOrNull { brand.isNotEmpty() && (brand in it || it.contains(brands.getValue(brand), true)) }
            ?: lines.maxByOrNull { it.length } ?: "非车类"
        val score = (box.width * box.height * 100.0 / (image.width * image.height)).roundToInt() / 100.0
        // Only one candidate is returned, whatever top_num asks. Baidu returns up to top_num
        // candidates, five by default.
        return logged("color_result" to StandInPictures.colourName(colour), "location_result" to location(box),
            "result" to listOf(mapOf("name" to name, "score" to score,
                "year" to (Regex("(19|20)\\d\\d").find(text)?.value ?: "无年份信息"),
                "baike_info" to mapOf("description" to "图片 ${image.width}x${image.height}，车身主色 " +
                    StandInPictures.hex(colour) + (if (lines.isEmpty()) "" else "，文字：$text")))))
    }

    private fun stretchRestore(image: BufferedImage): Any {
        val ratios = listOf(1.0, 4.0 / 3, 3.0 / 4, 3.0 / 2, 2.0 / 3, 16.0 / 9, 9.0 / 16)
        val ratio = image.width.toDouble() / image.height
        val nearest = ratios.minByOrNull { abs(ln(it / ratio)) }!!
        val restored = StandInPictures.rgb(image, image.width, (image.width / nearest).roundToInt().coerceAtLeast(1))
        return logged("image" to StandInPictures.encode(restored))
    }

    private fun translate(call: StandInCall) {
        val parts = call.parts()
        val image = parts["image"]?.let { StandInPictures.read(it) }
            ?: return call.json(mapOf("error_code" to 69001, "error_msg" to "image is empty or not a picture"))
        val from = parts["from"]?.toString(Charsets.UTF_8) ?: "auto"
        val to = parts["to"]?.toString(Charsets.UTF_8) ?: "en"
        val lines = ocr(image)
        val data = if (lines.isEmpty()) emptyMap() else mapOf("from" to from, "to" to to,
            "sumSrc" to lines.joinToString("\n"), "sumDst" to lines.joinToString("\n") { "[$to] $it" },
            "content" to lines.map { mapOf("src" to it, "dst" to "[$to] $it") })
        call.json(mapOf("error_code" to 0, "error_msg" to "success", "data" to data))
    }
}
