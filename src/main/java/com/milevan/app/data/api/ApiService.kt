/*
 * Declares the server endpoints as Retrofit suspend functions, with relative paths resolved
 * against the base URL that ApiClient builds. Reads are GETs with query parameters, and the
 * session travels in cookies supplied by the client's cookie jar rather than as parameters. Every
 * POST other than login, register and logout takes the CSRF token as an X-CSRF-Token header, which
 * the caller must pass in. Bodies and replies are converted with Gson. Because each method returns
 * the body type rather than a Response, a non-2xx status makes the call throw an HttpException
 * instead of returning.
 */
package com.milevan.app.data.api

import com.milevan.app.data.model.AdminUsersResponse
import com.milevan.app.data.model.AuthResponse
import com.milevan.app.data.model.ChapterActionRequest
import com.milevan.app.data.model.CreateMemorialRequest
import com.milevan.app.data.model.CreateMemorialResponse
import com.milevan.app.data.model.CreateRoomRequest
import com.milevan.app.data.model.CreateRoomResponse
import com.milevan.app.data.model.GenericOk
import com.milevan.app.data.model.JoinResponse
import com.milevan.app.data.model.LoginRequest
import com.milevan.app.data.model.MeResponse
import com.milevan.app.data.model.NotifCountResponse
import com.milevan.app.data.model.NotificationsListResponse
import com.milevan.app.data.model.NudgeRespondRequest
import com.milevan.app.data.model.NudgeRespondResponse
import com.milevan.app.data.model.RegisterRequest
import com.milevan.app.data.model.RoomList
import com.milevan.app.data.model.RoomShowResponse
import com.milevan.app.data.model.StatusResponse
import com.milevan.app.data.model.TakeRequest
import com.milevan.app.data.model.TakeResponse
import com.milevan.app.data.model.TehillimChapterResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {

    // --- Auth ---
    @POST("api/auth/login.php")
    suspend fun login(@Body req: LoginRequest): AuthResponse

    @POST("api/auth/register.php")
    suspend fun register(@Body req: RegisterRequest): AuthResponse

    @GET("api/auth/me.php")
    suspend fun me(): MeResponse

    /**
     * Sends no CSRF header; only the session cookie identifies the session being ended.
     */
    @POST("api/auth/logout.php")
    suspend fun logout(): GenericOk

    // --- Chain data ---
    @GET("api/tehillim_chapter.php")
    suspend fun tehillimChapter(@Query("chapter") chapter: Int): TehillimChapterResponse

    /**
     * The id becomes a query parameter, so status(5) requests api/status.php?room_id=5.
     */
    @GET("api/status.php")
    suspend fun status(@Query("room_id") roomId: Int): StatusResponse

    // --- Rooms ---
    @GET("api/rooms/list.php")
    suspend fun listRooms(): RoomList

    @GET("api/rooms/show.php")
    suspend fun showRoom(@Query("id") roomId: Int): RoomShowResponse

    @POST("api/rooms/create.php")
    suspend fun createRoom(
        @Header("X-CSRF-Token") csrf: String,
        @Body req: CreateRoomRequest,
    ): CreateRoomResponse

    /**
     * A Map body is serialized as a plain JSON object with whatever keys the caller supplies; for
     * example mapOf("room_id" to 3) becomes {"room_id":3}.
     */
    @POST("api/rooms/delete.php")
    suspend fun deleteRoom(
        @Header("X-CSRF-Token") csrf: String,
        @Body req: Map<String, Int>,
    ): GenericOk

    @POST("api/rooms/create_memorial.php")
    suspend fun createMemorialRoom(
        @Header("X-CSRF-Token") csrf: String,
        @Body req: CreateMemorialRequest,
    ): CreateMemorialResponse

    /**
     * Same Map approach, with String values, so the JSON key names depend entirely on the caller.
     */
    @POST("api/rooms/join.php")
    suspend fun joinByCode(
        @Header("X-CSRF-Token") csrf: String,
        @Body req: Map<String, String>,
    ): JoinResponse

    // --- Chapters ---
    @POST("api/take.php")
    suspend fun takeChapters(
        @Header("X-CSRF-Token") csrf: String,
        @Body req: TakeRequest,
    ): TakeResponse

    /**
     * Completing and releasing use the same ChapterActionRequest body and differ only in the
     * endpoint.
     */
    @POST("api/complete.php")
    suspend fun completeChapter(
        @Header("X-CSRF-Token") csrf: String,
        @Body req: ChapterActionRequest,
    ): GenericOk

    @POST("api/release.php")
    suspend fun releaseChapter(
        @Header("X-CSRF-Token") csrf: String,
        @Body req: ChapterActionRequest,
    ): GenericOk

    // --- Membership / nudges / profile ---
    @POST("api/leave.php")
    suspend fun leaveRoom(
        @Header("X-CSRF-Token") csrf: String,
        @Body req: Map<String, Int>,
    ): GenericOk

    /**
     * Nudging reuses ChapterActionRequest as well, so the chapter fields say which chapter the
     * nudge concerns.
     */
    @POST("api/nudge.php")
    suspend fun nudge(
        @Header("X-CSRF-Token") csrf: String,
        @Body req: ChapterActionRequest,
    ): GenericOk

    @POST("api/profile/update.php")
    suspend fun updateProfile(
        @Header("X-CSRF-Token") csrf: String,
        @Body req: Map<String, String>,
    ): GenericOk

    // --- Notifications ---
    @GET("api/notifications.php")
    suspend fun notifications(): NotificationsListResponse

    @GET("api/notifications_count.php")
    suspend fun notificationCount(): NotifCountResponse

    /**
     * Unlike most POSTs here, this one returns a dedicated response type rather than GenericOk.
     */
    @POST("api/notification_respond.php")
    suspend fun respondNotification(
        @Header("X-CSRF-Token") csrf: String,
        @Body req: NudgeRespondRequest,
    ): NudgeRespondResponse

    // --- Admin ---
    @GET("api/admin/users.php")
    suspend fun adminUsers(): AdminUsersResponse

    @POST("api/admin/delete_user.php")
    suspend fun adminDeleteUser(
        @Header("X-CSRF-Token") csrf: String,
        @Body req: Map<String, Int>,
    ): GenericOk

    /**
     * Its request and response types live in this package rather than in data.model, and Gson uses
     * their property names as the JSON keys.
     */
    @POST("api/admin/pin_room.php")
    suspend fun adminPinRoom(
        @Header("X-CSRF-Token") csrf: String,
        @Body req: PinRoomRequest,
    ): PinRoomResponse
}
