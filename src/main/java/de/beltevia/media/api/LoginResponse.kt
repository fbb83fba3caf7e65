package de.beltevia.media.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Answer of /api/auth/login and /api/auth/totp-setup. `status` names the next step: "ok" (with
 * both tokens), "totp_required", "totp_setup" (with the setup fields) or
 * "password_change_required" (with the change token).
 */
@Serializable
data class LoginResponse(
    val status: String = "",
    @SerialName("access_token") val accessToken: String? = null,
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("change_token") val changeToken: String? = null,
    @SerialName("setup_token") val setupToken: String? = null,
    val secret: String? = null,
    @SerialName("manual_key") val manualKey: String? = null,
    @SerialName("provisioning_uri") val provisioningUri: String? = null,
    @SerialName("qr_uri") val qrUri: String? = null,
    @SerialName("qr_code_png_base64") val qrCodePngBase64: String? = null,
)
