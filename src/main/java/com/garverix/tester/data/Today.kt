package com.garverix.tester.data

import kotlinx.serialization.Serializable

@Serializable
data class Today(val reported: Boolean)
