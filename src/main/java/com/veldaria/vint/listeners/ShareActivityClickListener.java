/*
 * Builds and launches a plain-text share, with a custom chooser, for an activity, an activity type
 * or neither. onClick picks the message from whichever of activity or activityType is non-null,
 * checking activity first. It records a "Shared URL" event, appends the user's invitation message
 * and passes a send intent to generateCustomChooserIntent. That method lists the apps that can
 * handle the intent, drops those with a blacklisted label, sorts the rest by label and puts an
 * in-app share option first. onClick writes the shareText field before the chooser builder reads
 * it, so that order of steps matters.
 */
package com.veldaria.vint.listeners;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;

import com.veldaria.vint.activities.DrawerActivity;
import com.veldaria.vint.activities.UpcomingActivitiesActivity;
import com.veldaria.vint.model.Activity;
import com.veldaria.vint.model.ActivityType;
import com.veldaria.vint.model.Event;
import com.veldaria.vint.model.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ShareActivityClickListener implements View.OnClickListener {
    Context context;
    Activity activity;
    ActivityType activityType;
    User currentUser;
    String shareText;
    View mView;

    public ShareActivityClickListener(Context context, Activity activity, ActivityType activityType) {
        this.context = context;
        this.activity = activity;
        this.activityType = activityType;
        // The current user is read once, at construction. A null user means no invitation text is
        // appended later.
        this.currentUser = User.getMe();
    }

    @Override
    public void onClick(View view) {
        mView = view;
        HashMap<String, Object> props = new HashMap<>();

        if (activity != null) {
            shareText = "Up for a good challenge?! Join me and my personal Vint trainer " +
                    activity.getActivityType().getInstructor().getFirstName() +
                    " for " + activity.getActivityType().getTitle() +
                    " on " + activity.getStartTimeFormatted() + "\n" +
                    activity.getWebUrl() + "!";
            // props gets a URL only when there is an object to link to. In the fallback case the
            // event is tracked with an empty map.
            props.put("URL", activity.getWebUrl());
        } else if (activityType != null) {
            shareText = "Up for a good challenge?! Join me and my personal Vint trainer " +
                    activityType.getInstructor().getFirstName() + "\n" +
                    activityType.getWebUrl() + "!";
            props.put("URL", activityType.getWebUrl());
        } else {
            shareText = "Up for a good challenge?! Start working out with me and my personal Vint trainers!\n";
        }

        Event.track("Shared URL", props);

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText + appendInviteMessage());

        // Labels are lower-cased and must match a blacklist entry exactly, so "Drive" is dropped
        // but "Google Drive" is not. The context must be a DrawerActivity, otherwise the cast on
        // the next line throws ClassCastException.
        String[] blacklist = {"drive", "bluetooth", "keep"};
        ((DrawerActivity)context).startActivity(generateCustomChooserIntent(shareIntent, blacklist), true);
    }

    private Intent generateCustomChooserIntent(Intent prototype, String[] forbiddenChoices)
    {
        PackageManager pm = context.getPackageManager();
        String shareVia = "Share via";

        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        List<HashMap<String, String>> intentMetaInfo = new ArrayList<HashMap<String, String>>();
        Intent chooserIntent;

        // If no activity can handle the text/plain send intent, or every one of them is
        // blacklisted, the plain system chooser at the end is returned instead.
        List<ResolveInfo> resInfo = pm.queryIntentActivities(prototype, 0);
        if (!resInfo.isEmpty())
        {
            for (ResolveInfo resolveInfo : resInfo)
            {
                String appName = String.valueOf(resolveInfo.activityInfo.loadLabel(pm));

                if (resolveInfo.activityInfo == null || Arrays.asList(forbiddenChoices).contains(appName.toLowerCase()))
                    continue;

                HashMap<String, String> info = new HashMap<String, String>();
                info.put("packageName", resolveInfo.activityInfo.packageName);
                info.put("className", resolveInfo.activityInfo.name);
                info.put("simpleName", appName);
                intentMetaInfo.add(info);
            }

            if (!intentMetaInfo.isEmpty())
            {
                // Sorting by label sets the order in which the chooser shows its entries.
                Collections.sort(intentMetaInfo, new Comparator<HashMap<String, String>>() {
                    @Override
                    public int compare(HashMap<String, String> map, HashMap<String, String> map2) {
                        return map.get("simpleName").compareTo(map2.get("simpleName"));
                    }
                });

                // add a vint intent as intent chooser option
                Intent vintMessage = new Intent(context, UpcomingActivitiesActivity.class);
                vintMessage.setData(Uri.parse("vint://share"));
                vintMessage.putExtra(Intent.EXTRA_TEXT, shareText);
                targetedShareIntents.add(vintMessage);

                for (HashMap<String, String> metaInfo : intentMetaInfo)
                {
                    // Each app gets its own copy of the prototype, pinned to that app's package
                    // and activity, so every entry sends the same text.
                    Intent targetedShareIntent = (Intent) prototype.clone();
                    targetedShareIntent.setPackage(metaInfo.get("packageName"));
                    targetedShareIntent.setClassName(metaInfo.get("packageName"), metaInfo.get("className"));

                    targetedShareIntents.add(targetedShareIntent);
                }

                // createChooser needs one main intent, so the last entry is removed for that role
                // and the rest become EXTRA_INITIAL_INTENTS. With labels Gmail, Messages and
                // WhatsApp, the list is [in-app, Gmail, Messages, WhatsApp]; WhatsApp becomes the
                // main target and the other three are listed first.
                chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), shareVia);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));

                return chooserIntent;
            }
        }

        chooserIntent = Intent.createChooser(prototype, shareVia);
        return chooserIntent;
    }

    /**
     * Returns the invitation text preceded by a blank line, or an empty string when there is no
     * current user.
     */
    private String appendInviteMessage() {
        if (currentUser != null) {
            return "\n\n" + currentUser.getInvitationShareMessage();
        } else {
            return "";
        }
    }

    public static final int SHARING_RESULT_CODE = 5363;
}
