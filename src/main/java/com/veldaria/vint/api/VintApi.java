/*
 * Declares the server's REST endpoints for Retrofit, which turns this interface into the service
 * that ApiClient caches. Each method is asynchronous: it returns nothing and reports through the
 * Callback passed last, with errors first mapped by ApiErrorHandler. Paths are relative to
 * ApiClient's endpoint, {name} segments are filled from @Path arguments, and @Query and @QueryMap
 * arguments become URL parameters. @Body objects are written with ApiClient's Gson, so VintModel
 * bodies are nested under their root name, while JsonObject and Map bodies are not wrapped by
 * VintElementAdapter. PagedList responses carry cursors that feed the after parameter of the next
 * page request.
 */
package com.veldaria.vint.api;

import com.google.gson.JsonObject;
import com.veldaria.vint.model.Action;
import com.veldaria.vint.model.Activity;
import com.veldaria.vint.model.ActivityRequest;
import com.veldaria.vint.model.ActivityType;
import com.veldaria.vint.model.Booking;
import com.veldaria.vint.model.BookingRequest;
import com.veldaria.vint.model.Category;
import com.veldaria.vint.model.Checkin;
import com.veldaria.vint.model.ContactRequest;
import com.veldaria.vint.model.Conversation;
import com.veldaria.vint.model.Credit;
import com.veldaria.vint.model.CreditCard;
import com.veldaria.vint.model.Event;
import com.veldaria.vint.model.Like;
import com.veldaria.vint.model.Message;
import com.veldaria.vint.model.Order;
import com.veldaria.vint.model.PagedList;
import com.veldaria.vint.model.PaymentBreakdown;
import com.veldaria.vint.model.Photo;
import com.veldaria.vint.model.Plan;
import com.veldaria.vint.model.Promotion;
import com.veldaria.vint.model.Question;
import com.veldaria.vint.model.Rating;
import com.veldaria.vint.model.Relation;
import com.veldaria.vint.model.Session;
import com.veldaria.vint.model.Setting;
import com.veldaria.vint.model.State;
import com.veldaria.vint.model.Story;
import com.veldaria.vint.model.Subscription;
import com.veldaria.vint.model.Suggestion;
import com.veldaria.vint.model.Takeover;
import com.veldaria.vint.model.User;
import com.veldaria.vint.model.UserSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;
import retrofit.mime.TypedFile;

public interface VintApi {

    // user 
    @GET("/v1/users/me")
	void getMe(Callback<User> cb);

    /**
     * The int id is written into the path; for example 42 gives /v1/users/42.
     */
    @GET("/v1/users/{id}")
    void getUserById(@Path("id") int id, Callback<User> cb);

    @GET("/v1/users/me/settings")
    void getSettings(Callback<UserSettings> cb);

    /**
     * Here the id is a string path segment, unlike the integer ids elsewhere, and the response is
     * parsed as a Setting.
     */
    @PUT("/v1/users/me/settings/{id}")
    void toggleSetting(@Path("id") String id, @Body Setting setting, Callback<Setting> cb);

    @GET("/v1/actions")
    void getAction(Callback<ArrayList<Action>> cb);

    @GET("/v2/state")
    void getState(Callback<State> cb);

    @DELETE("/v1/users/me/actions/{id}")
    void deleteAction(@Path("id") int id, Callback<Action> cb);

    /**
     * The JsonObject body is sent as given, so the caller builds the complete request shape,
     * including any root key.
     */
    @PUT("/v1/users/me")
    void updateUser(@Body JsonObject user, Callback<User> cb);

    @GET("/v1/plans")
    void getPlans(Callback<ArrayList<Plan>> cb);

    @GET("/v1/takeovers")
    void getTakeovers(Callback<ArrayList<Takeover>> callback);

    // auth
	@POST("/v1/sessions")
	void login(@Body Session session, Callback<Session> callback);

	/**
	 * The path names the session to delete by its token string.
	 */
	@DELETE("/v1/sessions/{token}")
	void logout(@Path("token") String token, Callback<Session> callback);

    /**
     * Usable before any auth token exists; the interceptor then sends only the headers and, if
     * known, the location.
     */
    @POST("/v1/users")
    void signUp(@Body User user, Callback<User> callback);

    // push tokens
    @POST("/v1/users/me/push_tokens")
    void addPushToken(@Body JsonObject pushToken, Callback<JsonObject> callback);

    // stories
    @GET("/v1/stories")
    void getStories(Callback<ArrayList<Story>> callback);

    @GET("/v1/stories/{id}")
    void getStory(@Path("id") int storyId, Callback<Story> callback);

    @GET("/v1/stories/{id}/likes")
    void getStoryLikes(@Path("id") int storyId, Callback<ArrayList<Like>> callback);

    /**
     * createLike and deleteLike share this path and differ only by HTTP verb; neither sends a
     * body.
     */
    @POST("/v1/stories/{id}/likes")
    void createLike(@Path("id") int storyId, Callback<JsonObject> callback);

    @DELETE("/v1/stories/{id}/likes")
    void deleteLike(@Path("id") int storyId, Callback<JsonObject> callback);

    @DELETE("/v1/stories/{id}")
    void deleteStory(@Path("id") int storyId, Callback<Story> callback);

    // activity types
    @GET("/v1/activity_types")
    void getActivityTypesFromSearch(@Query("q") String query, Callback<ArrayList<ActivityType>> callback);

    /**
     * These methods share one path and differ only in which filter goes into the query string.
     */
    @GET("/v1/activity_types")
    void getActivityTypesFromCategory(@Query("category_id") int categoryId, Callback<ArrayList<ActivityType>> callback);

    @GET("/v1/activity_types/{id}")
    void getActivityType(@Path("id") int id, Callback<ActivityType> callback);

    @GET("/v1/activity_types")
    void getActivityTypesFromInstructor(@Query("instructor_id") int instructorId, Callback<ArrayList<ActivityType>> callback);

    /**
     * Overload of the call above; the boolean is sent as the text true or false in
     * include_private.
     */
    @GET("/v1/activity_types")
    void getActivityTypesFromInstructor(@Query("instructor_id") int instructorId, @Query("include_private") boolean includePrivate, Callback<ArrayList<ActivityType>> callback);

    // activities
    @GET("/v1/activities")
    void getActivitiesFromType(@Query("activity_type_id") int activityTypeId, Callback<ArrayList<Activity>> callback);

    @GET("/v1/activities")
    void getActivitiesByInstructorId(@Query("instructor_id") int instructorId, @Query("include_private") boolean includePrivate, Callback<ArrayList<Activity>> callback);

    @GET("/v1/activities/{id}")
    void getActivity(@Path("id") int activityId, Callback<Activity> callback);

    /**
     * Cancelling is a DELETE on the activity itself, while rescheduling below is a PUT with a full
     * Activity body.
     */
    @DELETE("/v1/activities/{id}")
    void cancelActivity(@Path("id") int activityId, Callback<Activity> callback);

    /**
     * A Map body is not routed through VintElementAdapter, so its keys appear in the JSON exactly
     * as they were put into the map.
     */
    @POST("/v1/activities")
    void createActivity(@Body Map<String, Object> attributes, Callback<Activity> callback);

    @PUT("/v1/activities/{id}")
    void rescheduleActivity(@Path("id") int activityId, @Body Activity activity, Callback<Activity> callback);

    /**
     * Filters requests by user id through the query string; cancelActivityRequest below removes
     * one request by id.
     */
    @GET("/v1/activity_requests")
    void getActivityRequests(@Query("user_id") int userId, Callback<ArrayList<ActivityRequest>> callback);

    @DELETE("/v1/activity_requests/{id}")
    void cancelActivityRequest(@Path("id") int activityRequestId, Callback<ActivityRequest> callback);

    // photos
    @Multipart
    @POST("/v1/photos")
    void uploadPhoto(@Part("photo[image]") TypedFile image,
                     @Part("photo[activity_id]") int activityId,
                     Callback<Photo> callback);

    /**
     * Multipart form whose parts use the bracketed user[...] names, so the text fields and the
     * picture file travel in one request.
     */
    @Multipart
    @PUT("/v1/users/me")
    void updateUserWithPicture(@Part("user[first_name]") String firstName,
                               @Part("user[last_name]") String lastName,
                               @Part("user[email]") String email,
                               @Part("user[description]") String description,
                               @Part("user[picture]") TypedFile profilePic,
                               Callback<User> callback);

    // bookings
    @GET("/v1/users/me/bookings")
    void getBookings(Callback<ArrayList<Booking>> callback);

    /**
     * force is always sent, as true or false, because a primitive boolean cannot be absent.
     */
    @DELETE("/v1/users/me/bookings/{id}")
    void cancelBooking(@Path("id") int bookingId, @Query("force") boolean force, Callback<Booking> callback);

    /**
     * The caller builds the order as raw JSON; the reply is parsed into an Order.
     */
    @POST("/v1/orders")
    void createOrder(@Body JsonObject order, Callback<Order> callback);

    // booking requests
    @GET("/v1/booking_requests")
    void getBookingRequests(Callback<ArrayList<BookingRequest>> callback);

    /**
     * Responding is a PUT of a BookingRequest body to that request's id, whereas a DELETE on the
     * same path cancels it.
     */
    @PUT("/v1/booking_requests/{id}")
    void respondToBookingRequest(@Path("id") int bookingRequestId, @Body BookingRequest bookingRequest, Callback<BookingRequest> callback);

    @DELETE("/v1/booking_requests/{id}")
    void cancelBookingRequest(@Path("id") int bookingRequestId, Callback<BookingRequest> callback);

    // credits
    @GET("/v1/users/me/credits")
    void getCredits(Callback<ArrayList<Credit>> callback);

    // credit cards
    @POST("/v1/users/me/credit_cards")
    void addCreditCard(@Body CreditCard creditCard, Callback<CreditCard> callback);

    @GET("/v1/users/me/credit_cards")
    void getCreditCards(Callback<ArrayList<CreditCard>> callback);

    // promo codes
    @POST("/v1/users/me/promotions")
    void addPromoCode(@Body Promotion promotion, Callback<Promotion> callback);

    // relations
    @GET("/v1/users/me/relations")
    void getRelations(Callback<ArrayList<Relation>> callback);

    @GET("/v1/questions")
    void getQuestions(Callback<ArrayList<Question>> callback);

    @GET("/v1/categories")
    void getCategories(Callback<ArrayList<Category>> callback);

    /**
     * Despite the get prefix this is a POST: the breakdown goes out as the body, and a
     * PaymentBreakdown is parsed from the reply.
     */
    @POST("/v2/payment_breakdowns")
    void getPaymentBreakdown(@Body PaymentBreakdown paymentBreakdown, Callback<PaymentBreakdown> callback);

    @POST("/v2/contact_requests")
    void createContactRequest(@Body ContactRequest contactRequest, Callback<ContactRequest> callback);

    /**
     * The reply stays an untyped JsonObject, so callers read its fields by name.
     */
    @GET("/v1/users/{id}/phone_number")
    void getPhoneNumber(@Path("id") int userId, Callback<JsonObject> callback);

    @POST("/v2/conversations")
    void createConversation(@Body Conversation conversation, Callback<Conversation> callback);

    /**
     * Marking as read is a PUT of a Conversation body; the fields sent are those set on the given
     * Conversation.
     */
    @PUT("/v2/conversations/{id}")
    void markConversationAsRead(@Path("id") int id, @Body Conversation conversation, Callback<Conversation> callback);

    @GET("/v2/conversations/{id}")
    void getConversation(@Path("id") int id, Callback<Conversation> callback);

    /**
     * after is the cursor that VintElementAdapter copied into the previous page's PagedList from
     * meta.paging.after.
     */
    @GET("/v2/conversations")
    void getConversations(@Query("after") String after, Callback<PagedList<Conversation>> callback);

    @GET("/v2/conversations/{id}/messages")
    void getMessages(@Path("id") int id, @Query("after") String after, Callback<PagedList<Message>> callback);

    @POST("/v2/conversations/{id}/messages")
    void sendMessage(@Path("id") int id, @Body Message message, Callback<Message> callback);

    /**
     * Adds participants through a Map body; the reply is parsed as a list of User.
     */
    @POST("/v2/conversations/{id}/participants")
    void addParticipants(@Path("id") int id, @Body Map<String, Object> fields, Callback<ArrayList<User>> callback);

    /**
     * Each map entry becomes one extra query parameter beside after; for example
     * {"category":"yoga"} adds category=yoga.
     */
    @GET("/v2/suggestions")
    void getSuggestions(@Query("after") String after, @QueryMap HashMap<String, String> params, Callback<PagedList<Suggestion>> callback);

    @POST("/v2/ratings")
    void createRating(@Body Rating rating, Callback<Rating> callback);

    /**
     * has_comments=true is fixed in the path, and Retrofit appends activity_type_id and after to
     * it.
     */
    @GET("/v2/ratings?has_comments=true")
    void getReviews(@Query("activity_type_id") int activityTypeId, @Query("after") String after, Callback<PagedList<Rating>> callback);

    @GET("/v1/activities/{id}/checkin")
    void getCheckin(@Path("id") int activityId, Callback<Checkin> callback);

    /**
     * Reads and updates the checkin of one activity through the same path, using GET and PUT.
     */
    @PUT("/v1/activities/{id}/checkin")
    void updateCheckin(@Path("id") int activityId, @Body Checkin checkin, Callback<Checkin> callback);

    @GET("/v1/users/me/subscriptions")
    void getSubscriptions(Callback<ArrayList<Subscription>> callback);

    /**
     * Partial update: only the keys placed in the map are sent in the body.
     */
    @PUT("/v1/users/me/subscriptions/{id}")
    void updateSubscription(@Path("id") int id, @Body Map<String, Object> fields, Callback<Subscription> callback);

    /**
     * The reply is kept as a raw JsonObject; callers that only need delivery can ignore it.
     */
    @POST("/v1/events")
    void trackEvent(@Body Event event, Callback<JsonObject> callback);
}
