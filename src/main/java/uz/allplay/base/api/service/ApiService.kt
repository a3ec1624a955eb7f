/*
 * Declares the backend's REST calls under /api/v1 as annotated Retrofit methods, from which
 * Retrofit builds the client at runtime. Each annotation fixes the verb and path, and each
 * parameter becomes a path segment, query parameter, form field, multipart part or converted body.
 * Responses are converted into DataResponse, or into MetaResponse, which pairs the payload with a
 * typed meta object; a few return the bare model, Any or nothing. Methods return either a Retrofit
 * Call, which the caller executes or enqueues, or a reactive type (y_2, Single, Completable) that
 * runs on subscription. Several routes are declared in both styles.
 */
package uz.allplay.base.api.service

import okhttp3.MultipartBody

import io.reactivex.Completable
import io.reactivex.Single

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

import uz.allplay.base.api.meta.ChannelPlayMeta
import uz.allplay.base.api.meta.CinemaSessionMeta
import uz.allplay.base.api.meta.CommentsMeta
import uz.allplay.base.api.meta.FilePlayMeta
import uz.allplay.base.api.meta.FilesMeta
import uz.allplay.base.api.meta.Meta
import uz.allplay.base.api.meta.PlayStatusMeta
import uz.allplay.base.api.meta.SectionsMeta
import uz.allplay.base.api.meta.UserDevicesMeta
import uz.allplay.base.api.meta.UserMeta
import uz.allplay.base.api.model.AddCard
import uz.allplay.base.api.model.AllstoreBanner
import uz.allplay.base.api.model.Article
import uz.allplay.base.api.model.Card
import uz.allplay.base.api.model.Category
import uz.allplay.base.api.model.Channel
import uz.allplay.base.api.model.Cinema
import uz.allplay.base.api.model.CinemaSession
import uz.allplay.base.api.model.Collection
import uz.allplay.base.api.model.Comment
import uz.allplay.base.api.model.CommentRateResponse
import uz.allplay.base.api.model.CreatorsResponse
import uz.allplay.base.api.model.Device
import uz.allplay.base.api.model.EpgProgramm
import uz.allplay.base.api.model.EventCategory
import uz.allplay.base.api.model.ExternalFile
import uz.allplay.base.api.model.FcmTopic
import uz.allplay.base.api.model.File
import uz.allplay.base.api.model.FileContinue
import uz.allplay.base.api.model.FileUrl
import uz.allplay.base.api.model.Follow
import uz.allplay.base.api.model.GenericItem
import uz.allplay.base.api.model.IptvChannelUrl
import uz.allplay.base.api.model.Message
import uz.allplay.base.api.model.Movie
import uz.allplay.base.api.model.MovieRent
import uz.allplay.base.api.model.Notification
import uz.allplay.base.api.model.PaymentSystemsResponse
import uz.allplay.base.api.model.Person
import uz.allplay.base.api.model.PlayProgress
import uz.allplay.base.api.model.Profile
import uz.allplay.base.api.model.ProfileImage
import uz.allplay.base.api.model.RadioChannel
import uz.allplay.base.api.model.RadioChannelUrl
import uz.allplay.base.api.model.Region
import uz.allplay.base.api.model.SearchResponse
import uz.allplay.base.api.model.Season
import uz.allplay.base.api.model.Section
import uz.allplay.base.api.model.Subscription
import uz.allplay.base.api.model.Trailer
import uz.allplay.base.api.model.TrailerUrl
import uz.allplay.base.api.model.UMSPackage
import uz.allplay.base.api.model.User
import uz.allplay.base.api.model.UserMe
import uz.allplay.base.api.model.Voucher
import uz.allplay.base.api.model.Watchlist
import uz.allplay.base.api.request.PasswordResetRequest
import uz.allplay.base.api.response.ApiTokenResponse
import uz.allplay.base.api.response.FileResponse
import uz.allplay.base.api.response.PasswordResetResponse
import uz.allplay.base.api.response.PromoResponse
import uz.allplay.base.api.response.RatingResponse

import api.client.DataResponse
import api.client.MetaResponse
import io.reactivex.Single as y_2

/**
 * Every path starts with a slash, so Retrofit resolves it against the host of the base URL and
 * drops any path the base URL carries. For example, a base URL ending in /x/ still produces
 * /api/v1/login at the host root, not /x/api/v1/login.
 */
interface ApiService {

    @FormUrlEncoded
    @POST("/api/v1/login")
    fun postLogin(@Field("email") email: String, @Field("password") password: String): y_2<DataResponse<ApiTokenResponse>>

    @FormUrlEncoded
    @POST("/api/v1/register")
    fun postRegister(@Field("name") name: String, @Field("email") email: String,
                     @Field("password") password: String, @Field("referral_id") referralId: Int?): Call<DataResponse<Any>>

    /**
     * Exchanges the email and a code for an ApiTokenResponse. It is the only call in the
     * registration group that returns a token.
     */
    @FormUrlEncoded
    @POST("/api/v1/register/confirm")
    fun postRegisterConfirm(@Field("email") email: String, @Field("code") code: String): Call<DataResponse<ApiTokenResponse>>

    /**
     * Resolves to untyped data, so callers can only observe success or failure.
     */
    @FormUrlEncoded
    @POST("/api/v1/register/resend")
    fun postRegisterResend(@Field("email") email: String): y_2<DataResponse<Any>>

    /**
     * Unlike the form calls around it, the request object is serialized as the body by the
     * configured converter. The reply is a bare PasswordResetResponse with no DataResponse
     * wrapper.
     */
    @POST("/api/v1/password/email")
    fun postPasswordEmail(@Body request: PasswordResetRequest): y_2<PasswordResetResponse>

    /**
     * Takes only the email as a form field and wraps the same PasswordResetResponse type in
     * DataResponse, unlike postPasswordEmail.
     */
    @FormUrlEncoded
    @POST("/api/v1/password/reset")
    fun postPasswordReset(@Field("email") email: String): Call<DataResponse<PasswordResetResponse>>

    /**
     * All three password values are required form fields. The reply is unwrapped, as in
     * postPasswordEmail.
     */
    @FormUrlEncoded
    @POST("/api/v1/user/password")
    fun postChangePassword(@Field("password") password: String, @Field("new_password") newPassword: String, @Field("new_password_confirmation") newPasswordConfirmation: String): y_2<PasswordResetResponse>

    @GET("/api/v1/movie/{movie_id}")
    fun getMovie(@Path("movie_id") movieId: Int): y_2<DataResponse<Movie>>

    @GET("/api/v1/collection/{id}")
    fun getCollection(@Path("id") id: Int): y_2<DataResponse<Collection>>

    /**
     * The id is nullable in Kotlin, but Retrofit rejects a null path value with
     * IllegalArgumentException before sending, so callers must pass a real id. The same holds for
     * every Int? path parameter in this interface.
     */
    @GET("/api/v1/movie/rate/{id}")
    fun getMovieRating(@Path("id") id: Int?): y_2<DataResponse<Int>>

    /**
     * page and per_page are always sent; profile_id is dropped when null. For example, (12, 1, 20,
     * null) requests /api/v1/movie/related/12?page=1&per_page=20.
     */
    @GET("/api/v1/movie/related/{movie_id}")
    fun getMovieRelated(@Path("movie_id") movieId: Int, @Query("page") page: Int, @Query("per_page") perPage: Int, @Query("profile_id") profileId: Int?): Call<DataResponse<ArrayList<Movie>>>

    @GET("/api/v1/movie/trailers/{movie_id}")
    fun getMovieTrailers(@Path("movie_id") movieId: Int): Call<DataResponse<ArrayList<Trailer>>>

    @GET("/api/v1/movie/collections/{movie_id}")
    fun getMovieCollections(@Path("movie_id") movieId: Int): y_2<MetaResponse<ArrayList<Collection>, Meta>>

    /**
     * Each map entry becomes one query parameter, in the map's iteration order. An empty map sends
     * the bare path, trailing slash included.
     */
    @GET("/api/v1/trailers/")
    fun getTrailers(@QueryMap queries: Map<String, String>): y_2<DataResponse<ArrayList<Trailer>>>

    /**
     * The mark goes as a form field and the id in the path. The reply is a RatingResponse, while
     * getMovieRating reads the rating back as a plain Int.
     */
    @POST("/api/v1/movie/rate/{id}")
    @FormUrlEncoded
    fun postMovieRating(@Path("id") id: Int?, @Field("mark") mark: Int): y_2<DataResponse<RatingResponse>>

    /**
     * pincode is omitted from the form when null, so only type is sent in that case. The reply
     * carries a MovieRent.
     */
    @POST("/api/v1/movie/buy/{movie_id}")
    @FormUrlEncoded
    fun postMovieBuy(@Path("movie_id") movieId: Int, @Field("type") type: String, @Field("pincode") pinCode: String?): Single<DataResponse<MovieRent>>

    /**
     * Retrofit repeats the field once per list element, so users [4, 9] sends users[]=4&users[]=9
     * with the brackets URL-encoded. An empty list sends no users[] pair and leaves the form body
     * empty.
     */
    @POST("/api/v1/movie/recommend/{movie_id}")
    @FormUrlEncoded
    fun postMovieRecommend(@Path("movie_id") movieId: Int, @Field("users[]") users: List<Int>): y_2<DataResponse<Any>>

    /**
     * Kotlin defaults apply at the call site, so getComments(page = 2) requests
     * ?page=2&order_by=created_at&order_by_dir=desc. movie_id, parent_comment_id and user_id are
     * left out while null, and query order follows parameter order.
     */
    @GET("/api/v1/comments")
    fun getComments(@Query("movie_id") movieId: Int? = null, @Query("page") page: Int, @Query("parent_comment_id") parentCommentId: Int? = null, @Query("order_by") orderBy: String = "created_at", @Query("order_by_dir") orderByDir: String = "desc", @Query("user_id") userId: Int? = null): Call<MetaResponse<ArrayList<Comment>, CommentsMeta>>

    @GET("/api/v1/user/comments/{id}")
    fun getUserComments(@Path("id") id: Int, @Query("page") page: Int): Call<DataResponse<ArrayList<Comment>>>

    /**
     * Each parameter is omitted when null, so a call with two nulls requests the bare from-follows
     * path.
     */
    @GET("/api/v1/comments/from-follows")
    fun getCommentsFromFollows(@Query("interval") interval: Int?, @Query("to_date") toDate: String?): y_2<MetaResponse<ArrayList<Comment>, CommentsMeta>>

    /**
     * Only message is a required form value; a null parent_comment_id or reply_user_id is left out
     * of the form. movieId must still be non-null because it is a path value.
     */
    @POST("/api/v1/movie/comment/{movie_id}")
    @FormUrlEncoded
    fun postMovieComment(@Path("movie_id") movieId: Int?, @Field("message") message: String, @Field("parent_comment_id") parentCommentId: Int?, @Field("reply_user_id") replyUserId: Int?): y_2<DataResponse<Comment>>

    /**
     * Up and down votes send no form: Retrofit posts an empty body, and both return a
     * CommentRateResponse.
     */
    @POST("/api/v1/comment/up/{id}")
    fun postCommentUp(@Path("id") id: Int): Call<DataResponse<CommentRateResponse>>

    @POST("/api/v1/comment/down/{id}")
    fun postCommentDown(@Path("id") id: Int): Call<DataResponse<CommentRateResponse>>

    /**
     * These four movie-list calls share one shape: caller-built filters passed as a map, and a
     * list returned with Meta. No query key is fixed in the code.
     */
    @GET("/api/v1/movie/most-rated")
    fun getMovieMostRated(@QueryMap  queries: Map<String, String>): y_2<MetaResponse<ArrayList<Movie>, Meta>>

    @GET("/api/v1/movie/most-commented")
    fun getMovieMostCommented(@QueryMap  queries: Map<String, String>): y_2<MetaResponse<ArrayList<Movie>, Meta>>

    @GET("/api/v1/movie/recommended")
    fun getMoviesRecommended(@QueryMap  queries: Map<String, String>): y_2<MetaResponse<ArrayList<Movie>, Meta>>

    @GET("/api/v1/movies")
    fun getMovies(@QueryMap  queries: Map<String, String>): y_2<MetaResponse<ArrayList<Movie>, Meta>>

    @GET("/api/v1/trailer/url/{trailer_id}")
    fun getTrailerUrl(@Path("trailer_id") trailer_id: Int, @Query("type") type: String): Call<DataResponse<TrailerUrl>>

    /**
     * type defaults to dash, so getFilePlay(7, 1) requests
     * /api/v1/file/play/7?support_trial=1&type=dash. FilePlayMeta arrives alongside the FileUrl
     * payload.
     */
    @GET("/api/v1/file/play/{file_id}")
    fun getFilePlay(@Path("file_id") fileId: Int, @Query("support_trial") supportTrial: Int, @Query("type") type: String = "dash"): y_2<MetaResponse<FileUrl, FilePlayMeta>>

    @POST("/api/v1/file/claim/{file_id}")
    @FormUrlEncoded
    fun postFileClaim(@Path("file_id") fileId: Int, @Field("type") type: String): Call<DataResponse<Any>>

    /**
     * category defaults to null, which omits the parameter entirely.
     */
    @GET("/api/v1/iptv/channels")
    fun getIptvChannels(@Query("category") category: String? = null): y_2<DataResponse<ArrayList<Channel>>>

    /**
     * start_at and stop_at are omitted when null; an empty string is still sent.
     */
    @GET("/api/v1/iptv/channel/play/{id}")
    fun getChannelPlay(@Path("id") id: Int, @Query("support_trial") supportTrial: Int, @Query("start_at") startAt: String?, @Query("stop_at") stopAt: String?): Single<MetaResponse<IptvChannelUrl, ChannelPlayMeta>>

    /**
     * Unlike getChannelPlay, the radio type is non-null and is always sent.
     */
    @GET("/api/v1/radio/play/{id}")
    fun getRadioPlay(@Path("id") id: Int, @Query("type") type: String): Call<DataResponse<RadioChannelUrl>>

    @GET("/api/v1/radio/channels")
    fun getRadioChannels(): y_2<DataResponse<ArrayList<RadioChannel>>>

    /**
     * Two overloads share this route, one taking start_at and stop_at as Int and the other as
     * String. getEpgList(5, null, null) does not compile because both overloads fit, so a null
     * must be given a type, for example null as Int?. The payload maps Int keys to lists of
     * EpgProgramm.
     */
    @GET("/api/v1/epg/list")
    fun getEpgList(@Query("channel_id") channelId: Int?, @Query("start_at") startAt: Int?, @Query("stop_at") stopAt: Int?): y_2<DataResponse<HashMap<Int, ArrayList<EpgProgramm>>>>

    /**
     * The String overload sends the values as the caller formats them, URL-encoded.
     */
    @GET("/api/v1/epg/list")
    fun getEpgList(@Query("channel_id") channelId: Int?, @Query("start_at") startAt: String?, @Query("stop_at") stopAt: String?): y_2<DataResponse<HashMap<Int, ArrayList<EpgProgramm>>>>

    /**
     * getFiles and getFiles2 hit the same route with the same parameters and differ only in
     * returning a Call or a reactive single. Changes to one must be mirrored in the other.
     */
    @GET("/api/v1/files/{movie_id}")
    fun getFiles(@Path("movie_id") movie_id: Int, @QueryMap queries: Map<String, String>): Call<MetaResponse<ArrayList<File>, FilesMeta>>

    /**
     * Uses the same per-movie path shape as getFiles but reports plain Meta instead of FilesMeta.
     */
    @GET("/api/v1/external-files/{movie_id}")
    fun getExternalFiles(@Path("movie_id") movie_id: Int, @QueryMap queries: Map<String, String>): y_2<MetaResponse<ArrayList<ExternalFile>, Meta>>

    @GET("/api/v1/files/{movie_id}")
    fun getFiles2(@Path("movie_id") movie_id: Int, @QueryMap queries: Map<String, String>): y_2<MetaResponse<ArrayList<File>, FilesMeta>>

    @GET("/api/v1/file/next/{file_id}")
    fun getFileNext(@Path("file_id") fileId: Int): Call<DataResponse<File>>

    /**
     * All eight Int flags are required and sent in declaration order, each as its decimal string.
     * For example: ?support_radio=1&support_music=0&… through support_start.
     */
    @GET("/api/v1/sections")
    fun getSections(@Query("support_radio") supportRadio: Int, @Query("support_music") supportMusic: Int, @Query("support_go") supportGo: Int, @Query("support_uzbek") supportUzbek: Int, @Query("support_moretv") supportMoreTV: Int, @Query("support_magic") supportMagic: Int, @Query("support_megogo") supportMegogo: Int, @Query("support_start") supportStart: Int): y_2<MetaResponse<ArrayList<Section>, SectionsMeta>>

    /**
     * Both filters default to null and are then omitted, so getFeatured() sends no query string.
     */
    @GET("/api/v1/featured")
    fun getFeatured(@Query("category") category: String? = null, @Query("profile_id") profileId: Int? = null): y_2<MetaResponse<ArrayList<Movie>, Meta>>

    @GET("/api/v1/movies/top-play")
    fun getMoviesTopPlay(@QueryMap  queries: Map<String, String>): y_2<MetaResponse<ArrayList<Movie>, Meta>>

    @GET("/api/v1/movies/top-view")
    fun getMoviesTopView(@QueryMap  queries: Map<String, String>): y_2<MetaResponse<ArrayList<Movie>, Meta>>

    /**
     * Two overloads share this route. Paging by page/per_page yields DataResponse, with per_page
     * dropped when null; filtering by id yields MetaResponse.
     */
    @GET("/api/v1/movie/rents")
    fun getMovieRents(@Query("page") page: Int, @Query("per_page") perPage: Int?): y_2<DataResponse<ArrayList<MovieRent>>>

    @GET("/api/v1/movie/rents")
    fun getMovieRents(@Query("id") id: Int): y_2<MetaResponse<ArrayList<MovieRent>, Meta>>

    /**
     * service_id, period, auto_renew and is_promo are always sent, with is_promo defaulting to 0.
     * pincode and promocode are included only when non-null, so (3, 1, 1) sends exactly four
     * fields.
     */
    @FormUrlEncoded
    @POST("/api/v1/user/buy-subscription")
    fun postBuySubscription(@Field("service_id") serviceId: Int, @Field("period") period: Int, @Field("auto_renew") autoRenew: Int, @Field("is_promo") isPromo: Int = 0, @Field("pincode") pincode: String? = null, @Field("promocode") promocode: String? = null): y_2<DataResponse<Subscription>>

    /**
     * Has no form fields: service_id rides in the query string, and Retrofit sends an empty POST
     * body.
     */
    @POST("/api/v1/promo/get")
    fun postPromo(@Query("service_id") serviceId: Int): y_2<DataResponse<Subscription>>

    /**
     * Three methods share the search route. The one-argument form sends only term; the others add
     * section, omitted when null, and page. getSearch2 is the reactive twin of the three-argument
     * form.
     */
    @GET("/api/v1/search")
    fun getSearch(@Query("term") term: String): Call<DataResponse<SearchResponse>>

    @GET("/api/v1/search")
    fun getSearch(@Query("term") term: String, @Query("section") section: String?, @Query("page") page: Int): Call<DataResponse<SearchResponse>>

    @GET("/api/v1/search")
    fun getSearch2(@Query("term") term: String, @Query("section") section: String?, @Query("page") page: Int): y_2<DataResponse<SearchResponse>>

    @FormUrlEncoded
    @Headers("CONNECT_TIMEOUT:15000", "READ_TIMEOUT:15000", "WRITE_TIMEOUT:15000")
    @POST("/api/v1/card/new")
    fun postCardNew(@Field("token") token: String, @Field("amount") amount: Int): Call<DataResponse<ArrayList<String>>>

    /**
     * Reactive twin of postCardNew with identical fields and headers.
     */
    @FormUrlEncoded
    @Headers("CONNECT_TIMEOUT:15000", "READ_TIMEOUT:15000", "WRITE_TIMEOUT:15000")
    @POST("/api/v1/card/new")
    fun postCardNew2(@Field("token") token: String, @Field("amount") amount: Int): y_2<DataResponse<ArrayList<String>>>

    /**
     * The card id goes in the path and the Int amount in the form. The reply is a list of strings,
     * as for postCardNew.
     */
    @FormUrlEncoded
    @Headers("CONNECT_TIMEOUT:15000", "READ_TIMEOUT:15000", "WRITE_TIMEOUT:15000")
    @POST("/api/v1/card/pay/{id}")
    fun postCardPay(@Path("id") id: Int, @Field("amount") amount: Int): Call<DataResponse<ArrayList<String>>>

    @FormUrlEncoded
    @Headers("CONNECT_TIMEOUT:15000", "READ_TIMEOUT:15000", "WRITE_TIMEOUT:15000")
    @POST("/api/v1/card/add")
    fun postCardAdd(@Field("number") number: String, @Field("expire") expire: String): y_2<MetaResponse<AddCard, Meta>>

    /**
     * Declares no form, so Retrofit sends an empty POST body together with the timeout headers.
     */
    @Headers("CONNECT_TIMEOUT:15000", "READ_TIMEOUT:15000", "WRITE_TIMEOUT:15000")
    @POST("/api/v1/card/resend-code/{id}")
    fun postCardResendCode(@Path("id") id: Int?): y_2<MetaResponse<AddCard, Meta>>

    /**
     * Sends the code as a form field and yields a Card.
     */
    @FormUrlEncoded
    @Headers("CONNECT_TIMEOUT:15000", "READ_TIMEOUT:15000", "WRITE_TIMEOUT:15000")
    @POST("/api/v1/card/verify/{id}")
    fun postCardVerify(@Path("id") id: Int?, @Field("code") code: String): y_2<DataResponse<Card>>

    /**
     * Unlike the card calls above, destroy and set-default carry no timeout headers and post an
     * empty body.
     */
    @POST("/api/v1/card/destroy/{id}")
    fun postCardDestroy(@Path("id") id: Int): Call<DataResponse<Any>>

    @POST("/api/v1/card/set-default/{id}")
    fun postCardSetDefault(@Path("id") id: Int): Call<DataResponse<Any>>

    @GET("/api/v1/cards")
    fun getCards(): Call<DataResponse<ArrayList<Card>>>

    @GET("/api/v1/user/payment-systems")
    fun getUserPaymentSystems(@Query("support_card") supportCard: Int): Call<DataResponse<PaymentSystemsResponse>>

    @GET("/api/v1/user/subscriptions")
    fun getSubscriptions(): y_2<DataResponse<ArrayList<Subscription>>>

    /**
     * The two UMS purchase methods are the Call and reactive forms of one request. The same
     * pairing holds for the UMS subscription and package lookups below.
     */
    @FormUrlEncoded
    @POST("/api/v1/ums/buy-package")
    fun postUMSBuyPackage(@Field("service_id") serviceId: Int, @Field("period") period: Int): Call<DataResponse<Any>>

    @FormUrlEncoded
    @POST("/api/v1/ums/buy-package")
    fun postUMSBuyPackage2(@Field("service_id") serviceId: Int, @Field("period") period: Int): y_2<DataResponse<Any>>

    @GET("/api/v1/ums/subscriptions")
    fun getUmsSubscriptions(): Call<DataResponse<ArrayList<Subscription>>>

    @GET("/api/v1/ums/subscriptions")
    fun getUmsSubscriptions2(): y_2<DataResponse<ArrayList<Subscription>>>

    @GET("/api/v1/ums/packages")
    fun getUmsPackages(): Call<DataResponse<ArrayList<UMSPackage>>>

    @GET("/api/v1/ums/packages")
    fun getUmsPackages2(): y_2<DataResponse<ArrayList<UMSPackage>>>

    @GET("/api/v1/go/streams")
    fun getGoStreams(): y_2<DataResponse<ArrayList<Channel>>>

    @GET("/api/v1/go/events/{id}")
    fun getGoEvents(@Path("id") id: Int): y_2<DataResponse<ArrayList<EpgProgramm>>>

    @GET("/api/v1/go/event/categories")
    fun getGoEventCategories(): y_2<DataResponse<ArrayList<EventCategory>>>

    @GET("/api/v1/user/google-packages")
    fun getGooglePackages(): y_2<DataResponse<ArrayList<uz.allplay.base.api.model.Package>>>

    /**
     * All three parameters are required query values; getNotification takes the same html flag for
     * a single item.
     */
    @GET("/api/v1/notifications")
    fun getNotifications(@Query("page") page: Int, @Query("per_page") perPage: Int, @Query("html") html: Int): y_2<DataResponse<ArrayList<Notification>>>

    @GET("/api/v1/notification/{id}")
    fun getNotification(@Path("id") id: Int, @Query("html") html: Int): y_2<DataResponse<Notification>>

    @GET("/api/v1/user/notification/{id}")
    fun getUserNotification(@Path("id") id: Int): y_2<DataResponse<Notification>>

    @POST("/api/v1/device/fcm-token")
    @FormUrlEncoded
    fun postDeviceFcmToken(@Field("token") token: String): Call<DataResponse<Any>>

    @FormUrlEncoded
    @POST("/api/v1/device/notify-status")
    fun postDeviceNotifyStatus(@Field("enabled") enabled: Int): Call<DataResponse<Any>>

    @GET("/api/v1/device/fcm-topics")
    fun getDeviceFcmTopics(): y_2<DataResponse<FcmTopic>>

    /**
     * set-mobile and confirm-mobile both return a string-to-string map inside DataResponse;
     * confirm-mobile sends only the code field.
     */
    @FormUrlEncoded
    @POST("/api/v1/user/set-mobile")
    fun postUserSetMobile(@Field("number") number: String): Call<DataResponse<Map<String, String>>>

    @FormUrlEncoded
    @POST("/api/v1/user/confirm-mobile")
    fun postUserConfirmMobile(@Field("code") code: String): Call<DataResponse<Map<String, String>>>

    /**
     * Completable discards any response body and reports only completion or error. The POST body
     * here is empty.
     */
    @POST("/api/v1/user/reset-pincode")
    fun postResetPincode(): Completable

    /**
     * pincode is the only form field, and the call yields no payload.
     */
    @POST("/api/v1/user/self-destroy")
    @FormUrlEncoded
    fun postUserSelfDestroy(@Field("pincode") pincode: String): Completable

    @FormUrlEncoded
    @POST("/api/v1/user/locale")
    fun postUserLocale(@Field("locale") locale: String): Completable

    /**
     * postLogout and postLogout2 send the same empty POST, one as a Call and one reactive.
     */
    @POST("/api/v1/logout")
    fun postLogout(): Call<DataResponse<Any>>

    @POST("/api/v1/logout")
    fun postLogout2(): y_2<DataResponse<Any>>

    /**
     * Follow and unfollow both complete without data; the user id is the only input.
     */
    @POST("/api/v1/user/follow/{id}")
    fun postUserFollow(@Path("id") id: Int): Completable

    @POST("/api/v1/user/unfollow/{id}")
    fun postUserUnfollow(@Path("id") id: Int): Completable

    /**
     * Follow is imported, yet it is written here with its full name; the list is paged by page and
     * returned with Meta.
     */
    @GET("/api/v1/user/following/{id}")
    fun getUserFollowing(@Path("id") id: Int, @Query("page") page: Int): y_2<MetaResponse<ArrayList<uz.allplay.base.api.model.Follow>, Meta>>

    @GET("/api/v1/user/followers/{id}")
    fun getUserFollowers(@Path("id") id: Int, @Query("page") page: Int): y_2<MetaResponse<ArrayList<uz.allplay.base.api.model.Follow>, Meta>>

    @GET("/api/v1/file/seasons/{movie_id}")
    fun getFileSeasons(@Path("movie_id") movieId: Int): Call<DataResponse<ArrayList<Season>>>

    @GET("/api/v1/file/continue/{movie_id}")
    fun getFileContinue(@Path("movie_id") movieId: Int): y_2<DataResponse<FileContinue>>

    /**
     * Returns a list of sessions with CinemaSessionMeta, while getCinemaSessions returns one
     * Cinema with the same meta type.
     */
    @GET("/api/v1/cinema/sessions/{movie_id}")
    fun getCinemaSessionsByMovie(@Path("movie_id") movieId: Int): Call<MetaResponse<ArrayList<CinemaSession>, CinemaSessionMeta>>

    @GET("/api/v1/cinema/{id}")
    fun getCinemaSessions(@Path("id") id: Int): y_2<MetaResponse<Cinema, CinemaSessionMeta>>

    @GET("/api/v1/user/notifications")
    fun getUserNotifications(@Query("page") page: Int, @Query("per_page") perPage: Int): y_2<DataResponse<ArrayList<Notification>>>

    /**
     * text is converted as a part named text, while picture is a MultipartBody.Part that carries
     * its own name and filename, so its annotation names none. Both parameters are non-null, so
     * every message includes a picture part.
     */
    @Multipart
    @POST("/api/v1/support/message")
    fun postMessage(@Part("text") text: String, @Part picture: MultipartBody.Part): Single<DataResponse<uz.allplay.base.api.model.Message>>

    /**
     * before, after and limit are each omitted when null, so three nulls send no query string.
     */
    @GET("/api/v1/support/messages")
    fun getMessages(@Query("before") before: Int?, @Query("after") after: Int?, @Query("limit") limit: Int?): y_2<DataResponse<ArrayList<Message>>>

    /**
     * check-discount returns a Voucher, while activate returns untyped data; both send only the
     * code.
     */
    @FormUrlEncoded
    @POST("/api/v1/voucher/check-discount")
    fun postVoucherCheckDiscount(@Field("code") code: String): y_2<DataResponse<Voucher>>

    @FormUrlEncoded
    @POST("/api/v1/voucher/activate")
    fun postVoucherActivate(@Field("code") code: String): Call<DataResponse<Any>>

    /**
     * time_position and is_ended are always sent, and profile_id only when non-null. For example,
     * (42, 600, 0, null) posts time_position=600&is_ended=0 to /file/played/42.
     */
    @FormUrlEncoded
    @POST("/api/v1/file/played/{file_id}")
    fun postFilePlayed(@Path("file_id") fileId: Int, @Field("time_position") timePositiion: Int, @Field("is_ended") isEnded: Int, @Field("profile_id") profileId: Int?): Call<DataResponse<Any>>

    /**
     * profile_id is dropped when null, which leaves an empty form body.
     */
    @FormUrlEncoded
    @POST("/api/v1/file/unplayed/{file_id}")
    fun postFileUnPlayed(@Path("file_id") fileId: Int, @Field("profile_id") profileId: Int?): Call<DataResponse<Any>>

    @GET("/api/v1/user/me")
    fun getUserMe(): Call<DataResponse<UserMe>>

    @GET("/api/v1/user/me")
    fun getUserMe2(): y_2<DataResponse<UserMe>>

    /**
     * This id is a Long, unlike the Int ids elsewhere. The reply pairs User with UserMeta.
     */
    @GET("/api/v1/user/show/{id}")
    fun getUserShow(@Path("id") id: Long): y_2<MetaResponse<User, UserMeta>>

    /**
     * Although this is a POST, the map entries go into the query string rather than the body, and
     * Retrofit sends an empty body. postUserData2 is the reactive twin.
     */
    @POST("/api/v1/user/data")
    fun postUserData(@QueryMap  queries: Map<String, String>): Call<DataResponse<Map<String, String>>>

    @POST("/api/v1/user/data")
    fun postUserData2(@QueryMap queries: Map<String, String>): y_2<DataResponse<Map<String, String>>>

    /**
     * The single part supplies its own name and filename, and the upload yields a ProfileImage.
     * deleteImageProfile uses DELETE on the /image/profile path.
     */
    @POST("/api/v1/image/profile-upload")
    @Multipart
    fun postImageProfileUpload(@Part file: MultipartBody.Part): Call<DataResponse<ProfileImage>>

    @GET("/api/v1/countries")
    fun getCountries(): Call<DataResponse<ArrayList<GenericItem>>>

    @GET("/api/v1/region")
    fun getRegion(): Call<DataResponse<Region>>

    @GET("/api/v1/genres")
    fun getGenres(): Call<DataResponse<ArrayList<GenericItem>>>

    @GET("/api/v1/years")
    fun getYears(): Call<DataResponse<ArrayList<GenericItem>>>

    @DELETE("/api/v1/image/profile")
    fun deleteImageProfile(): Call<DataResponse<Any>>

    /**
     * support_url is an Int flag, and the reply is a string map. postLoginCheckQRCode trades a
     * code for an ApiTokenResponse, while postLoginAuthQRCode sends a code and returns untyped
     * data.
     */
    @GET("/api/v1/login/qr-code")
    fun getLoginQRCode(@Query("support_url") supportUrl: Int): Call<DataResponse<HashMap<String, String>>>

    /**
     * Facebook and Google sign-in differ only in their route: id_token is required, and
     * referral_id is left out when null.
     */
    @POST("/api/v1/login/facebook")
    @FormUrlEncoded
    fun postLoginFacebook(@Field("id_token") idToken: String, @Field("referral_id") referralId: Int?): y_2<DataResponse<ApiTokenResponse>>

    @POST("/api/v1/login/google")
    @FormUrlEncoded
    fun postLoginGoogle(@Field("id_token") idToken: String, @Field("referral_id") referralId: Int?): y_2<DataResponse<ApiTokenResponse>>

    @POST("/api/v1/login/check-qr-code")
    @FormUrlEncoded
    fun postLoginCheckQRCode(@Field("code") code: String): y_2<DataResponse<ApiTokenResponse>>

    @POST("/api/v1/login/auth-qr-code")
    @FormUrlEncoded
    fun postLoginAuthQRCode(@Field("code") code: String): y_2<DataResponse<Any>>

    /**
     * The refresh token travels in the query string of a GET. Both forms return an
     * ApiTokenResponse.
     */
    @GET("/api/v1/login/refresh-api-token")
    fun getRefreshApiToken(@Query("api_refresh_token") apiRefreshToken: String): Call<DataResponse<ApiTokenResponse>>

    @GET("/api/v1/login/refresh-api-token")
    fun getRefreshApiToken2(@Query("api_refresh_token") apiRefreshToken: String): y_2<DataResponse<ApiTokenResponse>>

    @GET("/api/v1/allstore/banner")
    fun getAllstoreBanner(@Query("title") title: String): Call<DataResponse<AllstoreBanner>>

    @GET("/api/v1/article/{id}")
    fun getArticle(@Path("id") id: Int): Call<DataResponse<Article>>

    /**
     * Two overloads exist: paging by page/per_page, or an interval with an optional to_date.
     * getArticles(7, null) picks the second, because null cannot be an Int.
     */
    @GET("/api/v1/articles")
    fun getArticles(@Query("page") page: Int, @Query("per_page") perPage: Int): Call<DataResponse<ArrayList<Article>>>

    @GET("/api/v1/articles")
    fun getArticles(@Query("interval") interval: Int, @Query("to_date") toDate: String?): Call<DataResponse<ArrayList<Article>>>

    @GET("/api/v1/categories")
    fun getCategories(): y_2<MetaResponse<ArrayList<Category>, Meta>>

    /**
     * Shares the /api/v1/movies route with getMovies but fixes the search, page and profile_id
     * keys; profile_id is omitted when null.
     */
    @GET("/api/v1/movies")
    fun getSearchByMovies(@Query("search") search: String, @Query("page") page: Int, @Query("profile_id") profileId: Int?): y_2<MetaResponse<ArrayList<Movie>, Meta>>

    @GET("/api/v1/persons")
    fun getSearchByPersons(@Query("search") search: String, @Query("page") page: Int): y_2<MetaResponse<ArrayList<Person>, Meta>>

    @GET("/api/v1/person/{person_id}")
    fun getPerson(@Path("person_id") id: Int): Call<DataResponse<Person>>

    /**
     * per_page defaults to null and is then omitted, so getWatchlists(3, 1) requests ?page=1 only.
     */
    @GET("/api/v1/watchlists/{user_id}")
    fun getWatchlists(@Path("user_id") userId: Int, @Query("page") page: Int, @Query("per_page") perPage: Int? = null): Call<DataResponse<ArrayList<Watchlist>>>

    @GET("/api/v1/watchlist/movies/{id}")
    fun getWatchlistMovies(@Path("id") id: Int, @QueryMap queries: Map<String, String>): Call<DataResponse<ArrayList<Movie>>>

    @GET("/api/v1/watchlist/{id}")
    fun getWatchlist(@Path("id") id: Int): Call<DataResponse<Watchlist>>

    /**
     * Both ids are path segments and the POST body is empty. Add and remove both return untyped
     * data.
     */
    @POST("/api/v1/watchlist/add-movie/{watchlist_id}/{movie_id}")
    fun postWatchlistAddMovie(@Path("watchlist_id") watchlistId: Int, @Path("movie_id") movieId: Int): Call<DataResponse<Any>>

    @POST("/api/v1/watchlist/remove-movie/{watchlist_id}/{movie_id}")
    fun postWatchlistRemoveMovie(@Path("watchlist_id") watchlistId: Int, @Path("movie_id") movieId: Int): Call<DataResponse<Any>>

    @POST("/api/v1/watchlist/grab/{id}")
    fun postWatchlistGrab(@Path("id") watchlistId: Int): y_2<DataResponse<Watchlist>>

    /**
     * Create and edit share the edit route, with edit adding an id segment. In edit, a null title
     * is left out of the form, while is_public and is_temp are always sent.
     */
    @FormUrlEncoded
    @POST("/api/v1/watchlist/edit")
    fun postWatchlistCreate(@Field("title") title: String, @Field("is_public") isPublic: Int, @Field("is_temp") isTemp: Int): Call<DataResponse<Watchlist>>

    @FormUrlEncoded
    @POST("/api/v1/watchlist/edit/{id}")
    fun postWatchlistEdit(@Path("id") id: Int?, @Field("title") title: String?, @Field("is_public") isPublic: Int, @Field("is_temp") isTemp: Int): Call<DataResponse<Watchlist>>

    @POST("/api/v1/watchlist/destroy/{id}")
    fun postWatchlistDestroy(@Path("id") id: Int): Call<DataResponse<Any>>

    @GET("/api/v1/collection/movies/{id}")
    fun getCollectionMovies(@Path("id") id: Int, @Query("profile_id") profileId: Int?): y_2<MetaResponse<ArrayList<Movie>, Meta>>

    @GET("/api/v1/movie/creators/{movie_id}")
    fun getMovieCreators(@Path("movie_id") movieId: Int): Call<DataResponse<CreatorsResponse>>

    /**
     * All four values are required form fields, including reason and pincode. The Completable
     * signals only the outcome.
     */
    @FormUrlEncoded
    @POST("/api/v1/subscription/change-auto-renew/{id}")
    fun postSubscriptionChangeAutoRenew(@Path("id") id: Int, @Field("enabled") enabled: Int, @Field("reason") reason: String, @Field("pincode") pincode: String): Completable

    @GET("/api/v1/person/movies/{person_id}")
    fun getPersonMovies(@Path("person_id") personId: Int, @Query("role") role: String, @Query("page") page: Int, @Query("per_page") perPage: Int, @Query("profile_id") profileId: Int?): Call<DataResponse<ArrayList<Movie>>>

    /**
     * The list expands into repeated ids[] parameters: [3, 7] gives ?ids[]=3&ids[]=7 with the
     * brackets URL-encoded. An empty list sends no parameter. The payload maps Int to Int.
     */
    @GET("/api/v1/file/progresses")
    fun getFileProgresses(@Query("ids[]") ids: List<Int>): y_2<MetaResponse<Map<Int, Int>, Meta>>

    /**
     * is_ended and profile_id default to null and are then omitted, so getViewHistory(1, 20) sends
     * only page and per_page.
     */
    @GET("/api/v1/files/view-history")
    fun getViewHistory(@Query("page") page: Int, @Query("per_page") perPage: Int, @Query("is_ended") isEnded: Int? = null, @Query("profile_id") profileId: Int? = null): y_2<DataResponse<ArrayList<PlayProgress>>>

    @GET("/api/v1/file/{file_id}")
    fun getFile(@Path("file_id") fileId: Int): y_2<MetaResponse<FileResponse, Meta>>

    @DELETE("/api/v1/comment/{id}")
    fun deleteComment(@Path("id") id: Int, @Query("punish") punish: Int): Call<DataResponse<Any>>

    /**
     * deleteChannelFav and putChannelFav use DELETE and PUT on the same fav/{id} path shape.
     * getChannelFavs returns the Int ids with Meta.
     */
    @DELETE("/api/v1/iptv/channel/fav/{channel_id}")
    fun deleteChannelFav(@Path("channel_id") channelId: Int): y_2<DataResponse<Any>>

    /**
     * interval and to_date are non-null here, unlike in getCommentsFromFollows; only profile_id
     * may be omitted.
     */
    @GET("/api/v1/play-status/from-follows")
    fun getPlayStatusFromFollows(@Query("interval") interval: Int, @Query("to_date") toDate: String, @Query("profile_id") profileId: Int?): y_2<MetaResponse<ArrayList<PlayProgress>, PlayStatusMeta>>

    @FormUrlEncoded
    @POST("/api/v1/files/clear-history")
    fun postClearHistory(@Field("pincode") pincode: String): y_2<DataResponse<Any>>

    /**
     * support_gold defaults to 0, so it is always sent unless the caller overrides it.
     */
    @GET("/api/v1/user/packages")
    fun getPackages(@Query("support_gold") supportGold: Int = 0): y_2<MetaResponse<ArrayList<uz.allplay.base.api.model.Package>, Meta>>

    @GET("/api/v1/user/fav-movie-ids")
    fun getUserFavMovieIds(): Call<DataResponse<ArrayList<Int>>>

    @GET("/api/v1/user/fav-movie-ids")
    fun getUserFavMovieIds2(): y_2<DataResponse<ArrayList<Int>>>

    /**
     * Each device string becomes a repeated devices[] field next to the pincode. An empty list
     * leaves only the pincode.
     */
    @FormUrlEncoded
    @POST("/api/v1/user/remove-devices")
    fun postUserRemoveDevices(@Field("devices[]") devices: List<String>, @Field("pincode") pincode: String): Completable

    @GET("/api/v1/user/devices")
    fun getUserDevices(): y_2<MetaResponse<ArrayList<Device>, UserDevicesMeta>>

    /**
     * The token goes in the query; postAuthRemoveDevices pairs the same token with repeated
     * devices[] fields.
     */
    @GET("/api/v1/auth/devices")
    fun getAuthDevices(@Query("token") token: String): Call<DataResponse<ArrayList<Device>>>

    /**
     * page is Int? with a default of 1, so page=1 is sent unless the caller passes null, which
     * drops it.
     */
    @GET("/api/v1/collections")
    fun getCollections(@Query("per_page") perPage: Int, @Query("page") page: Int? = 1): y_2<MetaResponse<ArrayList<Collection>, Meta>>

    /**
     * The body object is serialized by the configured converter; the signature accepts any value.
     */
    @PUT("/api/v1/iptv/channel/fav/{id}")
    fun putChannelFav(@Path("id") id: Int, @Body any: Any): y_2<DataResponse<Any>>

    @GET("/api/v1/iptv/channel/favs")
    fun getChannelFavs(): y_2<MetaResponse<ArrayList<Int>, Meta>>

    @POST("/api/v1/auth/remove-devices")
    @FormUrlEncoded
    fun postAuthRemoveDevices(@Field("token") token: String, @Field("devices[]") value: List<String>): Call<DataResponse<Any>>

    /**
     * min_age and max_age are dropped from the form when null, so a profile can be created with a
     * name alone.
     */
    @POST("/api/v1/profile/create")
    @FormUrlEncoded
    fun postProfileCreate(@Field("name") name: String, @Field("min_age") minAge: Int?, @Field("max_age") maxAge: Int?): y_2<DataResponse<Profile>>

    /**
     * The whole map is serialized as the body, so only the keys the caller puts in it are sent.
     */
    @POST("/api/v1/profile/edit/{id}")
    fun postProfileEdit(@Path("id") id: Int, @Body map: HashMap<String, Any>): y_2<DataResponse<Profile>>

    /**
     * Destroy and set-profile return Any without a DataResponse wrapper, so callers receive the
     * raw converted body.
     */
    @POST("/api/v1/profile/destroy/{id}")
    fun postProfileDestroy(@Path("id") id: Int): y_2<Any>

    @GET("/api/v1/profiles")
    fun getProfiles(): y_2<DataResponse<ArrayList<Profile>>>

    @POST("/api/v1/device/set-profile/{id}")
    fun postSetDeviceProfile(@Path("id") id: Int): y_2<Any>

    /**
     * user_id and device_id are omitted when null; the other eight fields are always sent, numbers
     * in their string form. For example, buffering 1.5f sends buffering=1.5, and downloaded 2048
     * sends downloaded=2048.
     */
    @FormUrlEncoded
    @POST("/api/v1/stat")
    fun postStat(@Field("user_id") userId: Int?, @Field("device_id") deviceId: String?, @Field("resource") resource: String, @Field("server") server: String, @Field("downloaded") downloaded: Long, @Field("buffering") buffering: Float, @Field("playing") playing: Float, @Field("from_date") fromDate: String, @Field("to_date") toDate: String, @Field("connection_type") connectionType: String): Completable

    /**
     * service_id goes in the query of a GET, and the reply is a PromoResponse. postPromo sends the
     * same parameter by POST.
     */
    @GET("/api/v1/promo/available")
    fun getPromoAvailable(@Query("service_id") serviceId: Int): y_2<DataResponse<PromoResponse>>
}
