/*
 * Bundles an Android Uri with its MIME type string and a Long size as one value.
 */
package com.garverix.tester.data

import android.net.Uri

data class Attachment(
    val uri: Uri,
    val mime: String,
    val size: Long,
)
