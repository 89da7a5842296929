/*
 * Receives Firebase data messages and turns them into notifications. onMessageReceived creates
 * both channels on Android O and later, reads notification_type (PUSH when absent) and routes the
 * message. A push either shows a tappable notification that opens MainActivity with its launch
 * URL, or, for type CANCEL_CALL, has CallService decline the ringing call. A VoIP message, unless
 * flagged cancel_call "true", replaces the call held in CallService's shared CallManager and posts
 * a ringing call notification. On a locked device this opens IncomingCallActivity full screen;
 * otherwise it also offers Answer and Decline buttons handled by CallService.
 */
package ca.telmetec.myhealthaccess.Service;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import ca.telmetec.myhealthaccess.IncomingCallActivity;
import ca.telmetec.myhealthaccess.MainActivity;
import ca.telmetec.myhealthaccess.R;
import ca.telmetec.myhealthaccess.telehealth.opentok.CallManager;
import ca.telmetec.myhealthaccess.telehealth.opentok.OpenTokTelehealthClient;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Class to handle incoming push notifications and telehealth call notifications
 *
 */

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * A notification posts to the channel whose id it names, so these ids must match those passed
     * to NotificationChannel in the setup methods.
     */
    public static String PUSH_CHANNEL_ID = "2";
    public static String VOIP_CHANNEL_ID = "1";
    /**
     * Posting with an id already in use replaces that notification, so a new generic push replaces
     * the last one, while the locked and unlocked call notifications use separate ids.
     */
    public static int PUSH_NOTIFICATION_ID = 3;
    public static int VOIP_CALL_LOCKED_NOTIFICATION_ID = 1;
    public static int VOIP_CALL_UNLOCKED_NOTIFICATION_ID = 2;

    /**
     * Values accepted in the notification_type field; valueOf in onMessageReceived throws
     * IllegalArgumentException for any other string.
     */
    public enum NotificationType {
        PUSH,
        VOIP
    }

    /**
     * Values of a push message's type field; only CANCEL_CALL gets special handling.
     */
    public enum MESSAGE_TYPE {
        NORMAL,
        CANCEL_CALL
    }

    /**
     * Stores the message's OpenTok credentials in the CallManager shared through CallService, so a
     * later patient decline can join that session and signal the provider.
     */
    private void recordIncomingTelehealthCall(Map<String, String> data) {
        CallManager callManager = CallService.callManager;

        // keep only the latest incoming call
        callManager.removeAllCalls();

        callManager.addCall(new OpenTokTelehealthClient(data.get("api_key"),
                data.get("session_id"),
                data.get("token")));
    }

    /**
     * Starts CallService with DECLINE, which cancels all notifications and broadcasts CANCEL_CALL
     * to IncomingCallActivity but passes false, so no decline signal is sent to the session.
     */
    private void declineVoipCall() {
        Intent callServiceIntent = new Intent(this, CallService.class);
        callServiceIntent.setAction(CallService.ACTION.DECLINE.name());
        startService(callServiceIntent);
    }

    /**
     * Shows a dismissable notification that, when tapped, opens MainActivity with launch_url_v2 as
     * its LINK extra.
     */
    private void handleGenericPushNotification(Map<String, String> data, String appId) {
        String launchUrl = data.get("launch_url_v2");
        Log.d("Generic Push with url: ", launchUrl);

        PendingIntent pendingIntent;

        // create an Intent
        Intent incWaitIntent = new Intent(this, MainActivity.class);

        // CLEAR_TOP finishes any activities above an existing MainActivity in its task instead of
        // stacking another copy.
        incWaitIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Because the PendingIntent below uses request code 0 with FLAG_UPDATE_CURRENT, each new
        // push overwrites this extra in the same PendingIntent.
        incWaitIntent.putExtra(MainActivity.INTENT_PARAM.LINK.name(), launchUrl);

        // create a PendingIntent
        pendingIntent = PendingIntent.getActivity(
                this,
                0,
                incWaitIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, PUSH_CHANNEL_ID);

        builder.setSmallIcon(R.drawable.ic_action_app_icon_white);
        builder.setContentIntent(pendingIntent);
        builder.setContentTitle(data.get("title"));
        builder.setContentText(data.get("body"));
        builder.setSubText(data.get("subtitle"));
        // Defaults, priority and sound set on the builder govern only versions before O; from O
        // on, the channel's importance and sound from setupPushChannel apply.
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setAutoCancel(true);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(PUSH_NOTIFICATION_ID, builder.build());

    }

    /**
     * Used when the keyguard reports the device locked; the full-screen intent can open
     * IncomingCallActivity over the lock screen, and this variant adds no action buttons.
     */
    private void handleVoipNotificationLocked(Map<String, String> data, String appId) {
        String launchUrl = data.get("launch_url_v2");
        Log.d("PushNotification", launchUrl);

        PendingIntent pendingIntent;

        // create an Intent
        Intent incWaitIntent = new Intent(this, IncomingCallActivity.class);

        // reuse the incoming call activity if it is already on top
        incWaitIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The PendingIntent below uses FLAG_CANCEL_CURRENT, which invalidates any earlier
        // PendingIntent for IncomingCallActivity with request code 0, including one from the
        // unlocked variant, before creating a new one with these extras.
        incWaitIntent.putExtra(IncomingCallActivity.INTENT_PARAM.LINK.name(), launchUrl);
        incWaitIntent.putExtra(IncomingCallActivity.INTENT_PARAM.HANDLE.name(), data.get("handle"));

        // create a PendingIntent
        pendingIntent = PendingIntent.getActivity(
                this,
                0,
                incWaitIntent,
                PendingIntent.FLAG_CANCEL_CURRENT
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, VOIP_CHANNEL_ID);

        builder.setSmallIcon(R.drawable.ic_action_app_icon_white);
        builder.setContentTitle("Incoming call from " + data.get("handle"));
        builder.setContentText("");
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setCategory(Notification.CATEGORY_CALL);
        builder.setContentIntent(pendingIntent);
        // setTimeoutAfter takes milliseconds, so CALL_TIMEOUT of 90000 removes an unanswered call
        // notification after 90 seconds; it has effect only on Android O and later.
        builder.setTimeoutAfter(CALL_TIMEOUT);
        // full screen intent
        builder.setFullScreenIntent(pendingIntent, true);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        // FLAG_INSISTENT repeats the ringtone until the notification is cancelled or the shade is
        // opened, so it rings like a phone.
        notification.flags |= Notification.FLAG_INSISTENT;

        notificationManager.notify(VOIP_CALL_LOCKED_NOTIFICATION_ID, notification);

    }

    /**
     * Shows a heads-up call notification with Decline and Answer buttons, each a PendingIntent to
     * CallService, plus a full-screen intent to IncomingCallActivity.
     */
    private void handleVoipNotificationUnlocked(Map<String, String> data, String appId) {
        String launchUrl = data.get("launch_url_v2");
        Log.d("PushNotification", launchUrl);

        // create pending intents
        // pending intent for handling call accept
        Intent acceptCallIntent = new Intent(this, CallService.class);
        acceptCallIntent.putExtra(CallService.INTENT_PARAM.LINK.name(), launchUrl);
        acceptCallIntent.setAction(CallService.ACTION.ANSWER.name());
        // The answer and decline PendingIntents share request code 0 and the CallService component
        // but differ in action, so they stay distinct; FLAG_UPDATE_CURRENT refreshes the LINK
        // extra for each new call.
        PendingIntent acceptCallPendingIntent = PendingIntent.getService(this,
                0,
                acceptCallIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // pending intent for handling call decline
        Intent declineCallIntent = new Intent(this, CallService.class);
        // Unlike DECLINE used for server cancels, this action makes CallService join each recorded
        // session and send a decline signal before clearing the calls.
        declineCallIntent.setAction(CallService.ACTION.DECLINE_INITIATED_BY_PATIENT.name());
        PendingIntent declineCallPendingIntent = PendingIntent.getService(this,
                0,
                declineCallIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // pending intent that opens the incoming call activity as a full screen intent
        Intent contentIntent = new Intent(this, IncomingCallActivity.class);
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        contentIntent.putExtra(IncomingCallActivity.INTENT_PARAM.LINK.name(), launchUrl);
        contentIntent.putExtra(IncomingCallActivity.INTENT_PARAM.HANDLE.name(), data.get("handle"));
        PendingIntent contentPendingIntent = PendingIntent.getActivity(this,
                0,
                contentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, VOIP_CHANNEL_ID);

        builder.setSmallIcon(R.drawable.ic_action_app_icon_white);
        builder.setContentTitle("Incoming call from " + data.get("handle"));
        builder.setContentText("");
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setCategory(Notification.CATEGORY_CALL);
        // Ongoing and non-auto-cancel keep the notification from being swiped away or cleared by a
        // tap; it ends when CallService cancels all notifications or the timeout passes.
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setTimeoutAfter(CALL_TIMEOUT);
        // Actions appear in the order added, so Decline is shown before Answer.
        builder.addAction(R.drawable.ic_action_phone_icon_grey,
                "Decline", declineCallPendingIntent);
        builder.addAction(R.drawable.ic_action_phone_icon_blue,
                "Answer", acceptCallPendingIntent);
        // full screen intent
        builder.setFullScreenIntent(contentPendingIntent, true);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_INSISTENT;

        notificationManager.notify(VOIP_CALL_UNLOCKED_NOTIFICATION_ID, notification);

    }

    /**
     * Routes a PUSH message by its type field; a CANCEL_CALL push stops the ringing call instead
     * of showing anything.
     */
    private void handlePushNotification(Map<String, String> data, String appId) {
        String type = data.get("type");
        // Any value other than CANCEL_CALL, or none, is shown as a generic notification.
        if (MESSAGE_TYPE.CANCEL_CALL.name().equals(type)) {
            declineVoipCall();
        } else { // default
            handleGenericPushNotification(data, appId);
        }
    }

    /**
     * A message with cancel_call "true" is dropped before any call is recorded or shown; "false",
     * any other value or no value proceeds.
     */
    private void handleVoipNotification(Map<String, String> data, String appId) {
        if (data.get("cancel_call") != null &&
                data.get("cancel_call").equals("true")) {
            return;
        }

        //add call to call manager
        recordIncomingTelehealthCall(data);

        // start appropriate handler for locked or unlocked screen

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Lock state is checked only on O and later; older versions always get the unlocked
            // variant with its action buttons.
            KeyguardManager kgm = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (kgm.isDeviceLocked()) {
                handleVoipNotificationLocked(data, appId);
            } else {
                handleVoipNotificationUnlocked(data, appId);
            }
        } else {
            handleVoipNotificationUnlocked(data, appId);
        }
    }

    /**
     * Requires Android O, which onMessageReceived checks before calling it. Recreating a channel
     * whose id already exists only updates its name and description, so sound or importance
     * changes here do not reach channels already created.
     */
    private void setupPushChannel() {

        CharSequence channelName = getString(R.string.push_channel_name);
        String channelDescription = getString(R.string.push_channel_description);

        // setup audio for notification
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();

        NotificationChannel pushChannel = new NotificationChannel(PUSH_CHANNEL_ID, channelName,
                NotificationManager.IMPORTANCE_DEFAULT);

        pushChannel.setDescription(channelDescription);
        pushChannel.setShowBadge(true);
        pushChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);
        pushChannel.enableVibration(true);
        pushChannel.enableLights(true);
        pushChannel.setLightColor(Color.BLUE);
        pushChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(pushChannel);

    }

    /**
     * High importance allows heads-up and full-screen display; the ringtone sound with ringtone
     * usage and setBypassDnd request that calls ring like phone calls, even under Do Not Disturb.
     */
    private void setupVoipChannel() {

        CharSequence channelName = getString(R.string.telehealth_channel_name);
        String channelDescription = getString(R.string.telehealth_channel_description);

        // setup audio for notification
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build();

        NotificationChannel voipChannel = new NotificationChannel(VOIP_CHANNEL_ID, channelName,
                NotificationManager.IMPORTANCE_HIGH);

        voipChannel.setDescription(channelDescription);
        voipChannel.setShowBadge(true);
        voipChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), audioAttributes);
        voipChannel.enableVibration(true);
        voipChannel.enableLights(true);
        voipChannel.setLightColor(Color.BLUE);
        voipChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        voipChannel.setBypassDnd(true);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(voipChannel);

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // setup the channels (if needed) depending on the os version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every message; repeating the creation of existing channels is harmless
            // because it only refreshes their name and description.
            setupVoipChannel();
            setupPushChannel();
        }

        Map<String, String> data = remoteMessage.getData();
        String appId = data.get("notification_id");
        // With no notification_type the message is treated as PUSH; "VOIP" takes the call path,
        // and any other value makes valueOf throw, so nothing is shown.
        NotificationType notificationType = NotificationType.PUSH;
        if (data.get("notification_type") != null)
            notificationType = NotificationType.valueOf(data.get("notification_type"));

        switch (notificationType) {
            case PUSH:
                handlePushNotification(data, appId);
                break;
            case VOIP:
                handleVoipNotification(data, appId);
                break;
        }

    }

    // timeout for incoming call notifications
    protected static final Integer CALL_TIMEOUT = 90000;
}
