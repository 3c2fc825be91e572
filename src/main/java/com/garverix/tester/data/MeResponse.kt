/*
 * Holds one Tester as a kotlinx-serializable payload under its tester field.
 */
package com.garverix.tester.data

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(val tester: Tester)
