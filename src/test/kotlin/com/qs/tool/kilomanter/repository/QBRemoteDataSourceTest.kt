/*
 * Runs the remote calls end to end against the HTTP servers that StandIns.start launches. The
 * feedback and update-config calls go through Koin-provided repositories under runBlocking. The
 * car and translation calls go through QBCameraViewModel, whose LiveData results are polled with
 * StandIns.await. Pictures are AWT drawings encoded as PNG bytes, and each recognition call first
 * fetches an access token from the server's OAuth endpoint. Field initialisers run in order, so
 * QBAppConfig already points at the servers when the view model and repository are taken from
 * GlobalContext.
 */
package com.qs.tool.kilomanter.repository

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.qs.tool.kilomanter.StandIns
import com.qs.tool.kilomanter.bean.QBSupFeedbackBean
import com.qs.tool.kilomanter.bean.QBSupUpdateInfoBean
import com.qs.tool.kilomanter.bean.QBSupUpdateRequest
import com.qs.tool.kilomanter.bean.base.ResultData
import com.qs.tool.kilomanter.vm.QBCameraViewModel
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import standin.StandInServer
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO

/** The backend calls and the Baidu AI calls, from the repositories and the view model to the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
class QBRemoteDataSourceTest {
    /**
     * JUnit makes a new instance for each test method, so this runs once per test; base is the
     * root URL that token() builds on.
     */
    private val base = StandIns.start()
    private val viewModel: QBCameraViewModel = GlobalContext.get().get()
    private val repository: QBMainRepository = GlobalContext.get().get()

    /**
     * POSTs an empty body with the API key and secret from StandInServer as a client-credentials
     * grant, then reads the access_token field of the JSON reply; the call blocks the test thread.
     */
    private fun token(): String {
        val url = "$base/oauth/2.0/token?grant_type=client_credentials" +
            "&client_id=${StandInServer.BAIDU_API_KEY}&client_secret=${StandInServer.BAIDU_SECRET_KEY}"
        val call = OkHttpClient().newCall(Request.Builder().url(url).post(RequestBody.create(null, ByteArray(0))).build())
        return call.execute().use { JsonParser.parseString(it.body()!!.string()).asJsonObject["access_token"].asString }
    }

    /**
     * The 400x200 RGB canvas is filled white before draw runs, so png {} yields a blank white
     * page; the drawing is encoded as PNG bytes.
     */
    private fun png(draw: Graphics2D.() -> Unit): ByteArray {
        val image = BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color.WHITE; fillRect(0, 0, 400, 200); draw(); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun text(value: String) = RequestBody.create(MediaType.parse("text/plain"), value)
    /**
     * A getter, so each use builds a fresh map of plain-text parts: from en, to zh, v 3.
     */
    private val params get() = hashMapOf("from" to text("en"), "to" to text("zh"), "v" to text("3"))
    /**
     * Sends the picture as the multipart form field image with file name page.png.
     */
    private fun part(picture: ByteArray) =
        MultipartBody.Part.createFormData("image", "page.png", RequestBody.create(MediaType.parse("image/png"), picture))

    @Test
    fun feedbackIsSentToTheBackend() {
        val result = runBlocking { GlobalContext.get().get<QBFeedbackRepository>().feedback(QBSupFeedbackBean("识别很准", "qq 123")) }
        // StandInServer.feedback.size is read after the call, so the expected success value counts
        // the entry just sent.
        assertEquals(ResultData.Success(StandInServer.feedback.size.toString()), result)
        assertTrue(StandInServer.feedback.last().contains("识别很准"))
        // Content that is only a space is refused with an Error; the expected message joins prefix
        // and reason with no space between them.
        val refused = runBlocking { GlobalContext.get().get<QBFeedbackRepository>().feedback(QBSupFeedbackBean(" ")) }
        assertEquals("Failed to get feedbackcontent is empty", (refused as ResultData.Error).exception.message)
    }

    @Test
    fun updateCheckReadsTheConfigAndFailsOnAnUnknownKey() {
        val request = QBSupUpdateRequest().apply { setAppSource("qbhz"); setChannelName("test"); setConfigKey("version_message_info") }
        // Status 1 and a configValue holding JSON that Gson parses into QBSupUpdateInfoBean are
        // expected for version_message_info.
        val update = runBlocking { repository.getUpdate(request) } as ResultData.Success
        assertEquals(1, update.data.status)
        val info = Gson().fromJson(update.data.configValue, QBSupUpdateInfoBean::class.java)
        assertEquals(listOf("1.1.0", false), listOf(info.versionId, info.mustUpdate))

        // The same request object is reused with an unknown key; the Error message must echo that
        // key.
        request.setConfigKey("no_such_key")
        val missing = runBlocking { repository.getUpdate(request) } as ResultData.Error
        assertEquals("Failed to no config no_such_key", missing.exception.message)
    }

    @Test
    fun carIsRecognisedFromThePicture() {
        // A red 160x80 block at (100,50) on the 400x200 page; the expected score 0.16 equals the
        // block's share of the page, 12800 of 80000 pixels.
        val picture = png { color = Color(200, 20, 20); fillRect(100, 50, 160, 80) }
        // The picture goes as a Base64 string under the key image; carIdenty works in the
        // background, so the test waits on carIdentyData.
        viewModel.carIdenty(token(), hashMapOf("image" to Base64.getEncoder().encodeToString(picture)))
        StandIns.await { viewModel.carIdentyData.value != null }
        val car = viewModel.carIdentyData.value!!
        assertEquals("红色", car.color_result)
        assertEquals(listOf(160, 80), listOf(car.location_result!!.width, car.location_result!!.height))
        assertEquals(0.16, car.result!![0].score, 0.001)
    }

    @Test
    fun pictureTextIsTranslated() {
        // Bold 48-point black text on the white page; only HELLO is checked in the source text,
        // and translationError must stay null on success.
        val picture = png { color = Color.BLACK; font = Font("DejaVu Sans", Font.BOLD, 48); drawString("HELLO WORLD", 20, 120) }
        viewModel.getTranslation(token(), params, part(picture))
        StandIns.await { viewModel.translation.value != null }
        val translation = viewModel.translation.value!!
        assertEquals("zh", translation.to)
        assertTrue(translation.content!![0].src!!.contains("HELLO"))
        assertNull(viewModel.translationError.value)
    }

    @Test
    fun translationFailuresComeBackAsErrorMessages() {
        // A blank page gives no translation: the view model sets translationError to true and
        // leaves translation null.
        viewModel.getTranslation(token(), params, part(png {}))
        StandIns.await { viewModel.translationError.value == true }
        assertNull(viewModel.translation.value)

        // Called directly, the repository returns ErrorMessage values instead of throwing: one for
        // a blank page, another carrying the server's invalid-token text for a bad token.
        val empty = runBlocking { repository.getTranslation(token(), params, part(png {})) }
        assertEquals(ResultData.ErrorMessage("failed to translation"), empty)
        val refused = runBlocking { repository.getTranslation("no-token", params, part(png {})) }
        assertEquals(ResultData.ErrorMessage("Access token invalid or no longer valid"), refused)
    }
}
