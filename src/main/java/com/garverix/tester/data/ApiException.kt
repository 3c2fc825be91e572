/*
 * Exception that carries an integer status alongside its message text.
 */
package com.garverix.tester.data

class ApiException(message: String, val status: Int) : Exception(message)
