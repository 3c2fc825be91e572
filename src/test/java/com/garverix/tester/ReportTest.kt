package com.garverix.tester

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import coil.Coil
import coil.ImageLoader
import coil.request.ImageRequest
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ReportTest : AppTest() {
    /** The gallery: files in the cache dir, with the type and size that a picker's provider gives. */
    class Gallery : ContentProvider() {
        private fun file(uri: Uri) = File(context!!.cacheDir, uri.lastPathSegment!!)
        override fun onCreate() = true
        override fun getType(uri: Uri) = if (uri.toString().endsWith(".mp4")) "video/mp4" else "image/png"
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.SIZE)).apply { addRow(arrayOf(file(uri).length())) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }

    private fun writeReport() {
        used("com.example.weather", 6)
        launchSignedIn()
        open("Testing now (1)", "Sky Watch")
        rule.onNodeWithText("Send today's report").performClick()
        rule.onNodeWithText("Bug").performClick()
        rule.onNodeWithText("What did you notice?").performTextInput("Crashes on rotate")
    }

    @Test
    fun reportWithPhotoAndVideoIsSentThenListed() {
        Robolectric.setupContentProvider(Gallery::class.java, "gallery")
        val photo = ByteArray(3072) { it.toByte() }.also { File(app.cacheDir, "a.png").writeBytes(it) }
        File(app.cacheDir, "b.mp4").writeBytes(ByteArray(5120))
        val images = mutableListOf<ImageRequest>()
        Coil.setImageLoader(ImageLoader.Builder(app).components { add { images += it.request; it.proceed(it.request) } }.build())
        writeReport()
        rule.onNodeWithText("Add photos or videos").performClick()
        val picked = ClipData.newRawUri(null, Uri.parse("content://gallery/a.png")).apply { addItem(ClipData.Item(Uri.parse("content://gallery/b.mp4"))) }
        activity { shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply { clipData = picked }) }
        waitFor("Video · 5 KB")
        rule.onNodeWithText("Photo · 3 KB").assertExists()
        rule.onNodeWithText("Send report").performClick()

        waitFor("Video attached")
        rule.onNodeWithText("Crashes on rotate").assertExists()
        rule.onNodeWithText("Update today's report").assertExists()
        val image = images.single { (it.data as String).contains("/api/tester/media/") }
        val token = runBlocking { app.session.token() }
        assertEquals("Bearer $token", image.headers["Authorization"])
        val served = OkHttpClient().newCall(Request.Builder().url(image.data as String).header("Authorization", "Bearer $token").build()).execute()
        assertArrayEquals(photo, served.body!!.bytes())
        activity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("Reported today")
    }

    @Test
    fun unreachableServerKeepsTheReport() {
        writeReport()
        runBlocking { app.session.setServer("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}") }
        rule.onNodeWithText("Send report").performClick()
        waitFor("Can't reach the server. Check your internet connection.")
        rule.onNodeWithText("Crashes on rotate").assertExists()
    }
}
