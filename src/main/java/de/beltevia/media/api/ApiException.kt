/*
 * Carries the HTTP status with the message; 0 marks a connection failure.
 */
package de.beltevia.media.api

class ApiException(val status: Int, message: String) : Exception(message)
