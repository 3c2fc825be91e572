package com.garverix.tester.data

import android.content.ContentResolver
import android.net.Uri
import java.io.FileNotFoundException
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

/** Streams a content Uri's bytes as a request body, so an attachment is never held in memory. */
class UriBody(
    private val resolver: ContentResolver,
    private val uri: Uri,
    private val contentType: MediaType,
    private val size: Long,
) : RequestBody() {
    override fun contentType() = contentType

    override fun contentLength() = size

    override fun writeTo(sink: BufferedSink) {
        val input = resolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
        input.source().use { sink.writeAll(it) }
    }
}
