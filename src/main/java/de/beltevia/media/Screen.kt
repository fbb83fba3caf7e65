/*
 * Defines the closed set of navigation destinations as a sealed hierarchy. Screens without
 * parameters are singleton data objects, and screens that need an identifier or context carry it
 * in data class fields, so equality and hashing compare those values. Because the hierarchy is
 * sealed, a `when` over Screen can be exhaustive without an else branch.
 */
package de.beltevia.media

// Typisierte Navigation (sealed).
sealed class Screen {
    data object Home : Screen()
    data object Libraries : Screen()
    data object Search : Screen()
    data object Profile : Screen()
    data object Favorites : Screen()
    data object Recommendations : Screen()   // Empfehlungen
    data class Library(val id: String, val name: String) : Screen()
    data class Movie(val id: String) : Screen()
    data class Series(val id: String) : Screen()
    /**
     * Season is keyed by series id plus season number, so two Season screens differ when either
     * value differs.
     */
    data class Season(val seriesId: String, val number: Int) : Screen()
    data class Episode(val id: String) : Screen()
    /**
     * Both the RandomRun and the chained flag have defaults, so Player(videoId) alone is a valid
     * destination.
     */
    data class Player(val videoId: String, val random: RandomRun? = null, val chained: Boolean = false) : Screen()
    data class UserList(val id: String) : Screen()
    data class People(val type: String, val name: String) : Screen()
    data class Person(val tmdbId: Int) : Screen()
    /**
     * Both ids are nullable, so a lookup can be built from the name alone.
     */
    data class PersonLookup(val name: String, val tvdbPersonId: Int?, val seriesId: String?) : Screen()

    // Admin
    data object AdminHome : Screen()
    data object AdminActivity : Screen()
    data object AdminLibraries : Screen()
    data object AdminGenres : Screen()
    data object AdminUsers : Screen()
    data object AdminMail : Screen()
    data object AdminSettings : Screen()
    data object AdminRequestLimits : Screen()   // Anfrage-Limits
    data object AdminMetadata : Screen()        // Metadaten
    /**
     * open defaults to null, so AdminVideo(id) and AdminVideo(id, null) are equal destinations.
     */
    data class AdminVideo(val id: String, val open: String? = null) : Screen()
    data class AdminSeries(val id: String, val open: String? = null) : Screen()
    data object AdminSegments : Screen()
    data class AdminMetaSeries(val id: String, val title: String) : Screen()
    data class AdminSegmentsSeries(val id: String, val title: String) : Screen()
    data object AdminBranding : Screen()
    data object AdminTelegram : Screen()
    data object AdminMailTemplates : Screen()

    // Anfragen
    data object Requests : Screen()
    data class RequestList(val key: String, val title: String) : Screen()
    data class RequestBrowse(val type: String) : Screen()
    data class RequestDetail(val kind: String, val tmdbId: Int) : Screen()
    data object MyRequests : Screen()
    data object AllRequests : Screen()
    data object ManageRequests : Screen()

    data object Changelog : Screen()
    data object Suggestions : Screen()
}
