/*
 * Starts the app's screens from model objects or from link URIs, packing the data into a Bundle
 * that becomes the started Intent's extras. The public overloads wrap one serializable object
 * under a fixed key and pass it to a few private launchers. handleUrl first reduces an incoming
 * URI to a vint URI or an http(s) link, either by following a target_url or url query parameter or
 * by expanding a short push path. It then reads the last path segment as a numeric id and
 * dispatches on the host.
 */
package com.veldaria.vint.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.veldaria.vint.activities.ActivityDetailsActivity;
import com.veldaria.vint.activities.BookingActivity;
import com.veldaria.vint.activities.ConversationActivity;
import com.veldaria.vint.activities.DrawerActivity;
import com.veldaria.vint.activities.LoginActivity;
import com.veldaria.vint.activities.ProfileActivity;
import com.veldaria.vint.activities.QuestionsActivity;
import com.veldaria.vint.activities.StoryActivity;
import com.veldaria.vint.model.Activity;
import com.veldaria.vint.model.ActivityRequest;
import com.veldaria.vint.model.ActivityType;
import com.veldaria.vint.model.Booking;
import com.veldaria.vint.model.BookingRequest;
import com.veldaria.vint.model.Conversation;
import com.veldaria.vint.model.OrderController;
import com.veldaria.vint.model.User;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class VintLinker {
    /**
     * Used both to build and to start every intent; a DrawerActivity gets special handling for
     * login.
     */
    private final Context context;

    public VintLinker(Context context){
        this.context = context;
    }

    public void showActivityDetails(Activity activity, String origin){
        showActivityDetails(bundleWithSerializable("activity", activity), origin);
    }
    /**
     * The key, activity or activityType, tells the details screen which object it received; the
     * private launcher adds the origin under origin.
     */
    public void showActivityDetails(ActivityType activityType, String origin){
        showActivityDetails(bundleWithSerializable("activityType", activityType), origin);
    }
    public void showBookingDetails(Activity activity){
        showBookingDetails(bundleWithSerializable("activity", activity));
    }
    public void showBookingDetails(ActivityRequest activityRequest){
        showBookingDetails(bundleWithSerializable("activityRequest", activityRequest));
    }

    public void showBookingDetails(Booking booking){
        showBookingDetails(bundleWithSerializable("booking", booking));
    }

    public void showBookingDetails(BookingRequest bookingRequest){
        showBookingDetails(bundleWithSerializable("bookingRequest", bookingRequest));
    }

    /**
     * An empty bundle with the new-conversation action opens a blank conversation.
     */
    public void showNewMessage(){
        showConversation(new Bundle(), true);
    }

    public void showConversation(Conversation conversation){
        showConversation(bundleWithSerializable("conversation", conversation), false);
    }

    public void showConversation(Bundle bundle){
        showConversation(bundle, false);
    }

    /**
     * A single user is wrapped in a one-element array so it travels under the same users key.
     */
    public void showConversation(User user){
        showConversation(new User[]{user});
    }

    public void showConversation(User[] users){
        showConversation(bundleWithSerializable("users", users), false);
    }

    public void showLogin(boolean modal){
        Intent intent = new Intent(context, LoginActivity.class);
        // A DrawerActivity gets the result back under LOGIN_REQUEST_CODE; any other context only
        // starts the login screen.
        if(context instanceof DrawerActivity){
            ((DrawerActivity)context).startActivityForResult(intent, LoginActivity.LOGIN_REQUEST_CODE, modal);
        }else{
            context.startActivity(intent);
        }
    }

    /**
     * Handles Vint urls from android intents
     *
     * Supported hosts:
     * activities, activity_types, conversations, share, stories,
     * plans, booking_requests, tailor, and external http(s) urls
     *
     * @param data Intent data
     * @param extras Intent bundle
     */
    public boolean handleUrl(Uri data, Bundle extras){
        boolean linked = false;
        // Null here means the link is neither a vint nor an http(s) link, so nothing opens.
        data = normalizeUri(data);
        if(data == null){
            return false;
        }
        String action = null;
        int id = 0;

        try{
            // Non-numeric or missing last segments leave id at 0, which the id-based hosts then
            // pass along.
            id = Integer.parseInt(data.getLastPathSegment());
        }catch(final NumberFormatException notANumber){
            Log.d("Vint","catched");
        }

        // use available bundle or create new one
        Bundle bundle = extras == null ? new Bundle() : extras;

        if(bundle != null){
            // An origin already present in the extras is kept and passed on; otherwise Deep link
            // is used.
            action = bundle.getString("origin");
        }

        String host = data.getHost();

        if(action == null || action.isEmpty()){
            action = "Deep link";
        }

        if(host != null){
            // uri of type activity
            if(host.equals("activities")){
                bundle.putInt("activityId", id);
                VintLinker.this.showActivityDetails(bundle, action);
                linked = true;
            }else if(host.equals("activity_types")){
                bundle.putInt("activityTypeId", id);
                VintLinker.this.showActivityDetails(bundle, action);
                linked = true;
            } else if(host.equals("conversations")){
                bundle.putInt("conversationId", id);
                VintLinker.this.showConversation(bundle, false);
                linked = true;
            } else if(host.equals("share")){
                // Text shared from another app becomes the draft message of a new conversation.
                bundle.putString("message", bundle.getString(Intent.EXTRA_TEXT));
                VintLinker.this.showConversation(bundle, true);
                linked = true;
            }else if(host.equals("stories")){
                bundle.putInt("storyId", id);
                VintLinker.this.showStory(bundle);
                linked = true;
            } else if(host.equals("plans")){
                bundle.putString("origin", action);
                VintLinker.this.showPlans(bundle);
                linked = true;
            } else if(host.equals("booking_requests")){
                bundle.putString("origin", action);
                VintLinker.this.showProfile(bundle);
                linked = true;
            } else if(host.equals("tailor")){
                // Tailor always reports Deep link as its origin, whatever origin the extras held.
                bundle.putString("origin", "Deep link");
                VintLinker.this.showTailor(bundle);
                linked = true;
            // target is an external url
            } else if(data.getScheme().startsWith("http")){
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(data);
                context.startActivity(intent);
                linked = true;
            }

        }

        // True only when a screen or viewer was started.
        return linked;
    }

    // -----------------------
    // Private helper methods
    // -----------------------

    private void showConversation(Bundle bundle, boolean isMessageIntent){
        Intent intent = new Intent(context, ConversationActivity.class);

        // The action string tells ConversationActivity whether to start a new conversation or show
        // an existing one.
        if(isMessageIntent){
            intent.setAction("new conversation");
        }else{
            intent.setAction("show conversation");
        }
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    private void showStory(Bundle bundle){
        Intent intent = new Intent(context, StoryActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    private void showActivityDetails(Bundle bundle, String origin){
        bundle.putString("origin", origin);
        Intent intent = new Intent(context, ActivityDetailsActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    private void showBookingDetails(Bundle bundle){
        Intent intent = new Intent(context, BookingActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    private void showPlans(Bundle bundle){
        // Plans are handed to an OrderController built from the bundle and started with
        // startOrder, instead of a direct intent.
        OrderController orderController = new OrderController(context, bundle);
        orderController.startOrder();
    }

    private void showTailor(Bundle bundle){
        Intent intent = new Intent(context, QuestionsActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    private void showProfile(Bundle bundle){
        Intent intent    = new Intent(context, ProfileActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    private Uri normalizeUri(Uri uri){
        String targetUrl = uri.getQueryParameter("target_url");

        if(targetUrl == null){
            targetUrl = uri.getQueryParameter("url");
        }

        if(targetUrl != null){
            return normalizeUri(Uri.parse(targetUrl));
        } else if(uri.getScheme() != null && uri.getScheme().equals("vint")) {
            return uri;
        } else if(uri.getHost() == null){
            return convertPushUrl(uri);
        } else if(uri.getScheme().startsWith("http")) {
            // Any remaining URI with a host is kept only when its scheme starts with http;
            // otherwise the result is null.
            return uri;
        }

        return null;
    }

    private Uri convertPushUrl(Uri uri) {
        // insertion order matters: longer prefixes must be checked before their shorter ones
        Map<String, String> prefixes = new LinkedHashMap<String, String>();

        prefixes.put("at", "activity_types");
        prefixes.put("a", "activities");
        prefixes.put("c", "conversations");
        prefixes.put("s", "stories");
        prefixes.put("p", "plans");
        prefixes.put("br", "booking_requests");
        prefixes.put("b", "bookings");
        prefixes.put("t", "tailor");

        // The first key in insertion order that prefixes the path wins; no match returns null,
        // which handleUrl treats as not handled.
        for (Map.Entry<String, String> entry : prefixes.entrySet()){
            if(uri.getPath().startsWith(entry.getKey())) {
                return Uri.parse("vint://" + entry.getValue() + "/" + uri.getLastPathSegment());
            }
        }

        return null;
    }

    /**
     * Each call makes a fresh bundle, so the overloads never share extras.
     */
    private Bundle bundleWithSerializable(String key, Serializable value){
        Bundle bundle = new Bundle();
        bundle.putSerializable(key, value);

        return bundle;
    }

    private Bundle bundleWithInteger(String key, int value){
        Bundle bundle = new Bundle();
        bundle.putInt(key, value);

        return bundle;
    }
}
