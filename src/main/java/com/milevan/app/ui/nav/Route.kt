/*
 * Defines the route string of each navigation destination as a sealed hierarchy, so each screen
 * has one object whose path it is registered under.
 */
package com.milevan.app.ui.nav

/** Navigation routes; `path` is the pattern each destination is registered under. */
sealed class Route(val path: String) {
    data object Start : Route("start")
    data object Login : Route("login")
    data object Register : Route("register")
    data object Feed : Route("feed")
    data object CreateRoom : Route("create_room")
    data object CreateMemorial : Route("create_memorial")
    data object Tehillim : Route("tehillim")
    data object Notifications : Route("notifications")
    data object Profile : Route("profile")
    data object Admin : Route("admin")
    data object Room : Route("room/{id}") {
        /**
         * Fills the {id} placeholder of the Room pattern, so build(42) gives room/42.
         */
        fun build(id: Int) = "room/$id"
    }
}
