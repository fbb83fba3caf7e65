package de.beltevia.media

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import de.beltevia.media.api.Api
import de.beltevia.media.api.AppRelease
import de.beltevia.media.api.CatalogItem
import de.beltevia.media.api.Library
import de.beltevia.media.api.Me

import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

import kotlin.collections.ArrayDeque

/** Geteilter Zustand der App. */
class AppState(val store: KeyValueStore) {
    val api = Api(store)
    val nav = Navigator()

    var me by mutableStateOf<Me?>(null)
    var libraries by mutableStateOf<List<Library>>(emptyList())

    var searchTick by mutableStateOf(0)

    var catalog by mutableStateOf<List<CatalogItem>>(emptyList())
    var catalogPreloaded = false

    var refreshTick by mutableStateOf(0)

    var liveTick by mutableStateOf(0)

    var switchEpoch by mutableStateOf(0)
    var addEpoch by mutableStateOf(0)

    val randomHistory = ArrayDeque<String>()
    var chainSeconds = 0.0

    /** Bevorzugte Qualitaet, im Store gespeichert (Standard "auto"). */
    var qualityPref: String
        get() = store.get("quality") ?: "auto"
        set(v) = store.set("quality", v)

    /** Bevorzugte Untertitel-Einstellung, im Store gespeichert (Standard "auto"). */
    var subtitlePref: String
        get() = store.get("subtitles") ?: "auto"
        set(v) = store.set("subtitles", v)

    /**
     * Any stored value other than "false", including none, counts as enabled.
     */
    var directPlay: Boolean
        get() = store.get("direct_play") != "false"
        set(v) = store.set("direct_play", v.toString())

    /** Neueres Release laut Update-Manifest, oder null. */
    suspend fun checkUpdate(): AppRelease? {
        // Without a manifest path no request is made.
        val manifest = getUpdateManifest() ?: return null
        return try {
            // The manifest path is appended to baseUrl as is, with no separator added.
            val r = api.http.request("${api.baseUrl}$manifest") {
                method = HttpMethod.Get
            }
            if (!r.status.isSuccess()) return null
            val rel: AppRelease = api.json.decodeFromString(AppRelease.serializer(), r.bodyAsText())
            // Only a strictly higher version code counts; an equal one yields null.
            if (rel.versionCode > getAppVersionCode()) rel else null
        } catch (e: Exception) {
            null
        }
    }
}
