package a0;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

/**
 * Stand-in for the compiled app's notification builder library class, which no package serves
 * under this name. It keeps only the members MyFirebaseMessagingService calls and hands every
 * value on to Android's own Notification.Builder when the notification is built.
 */
public class r_2 {

    // the notification whose icon, defaults, flags and sound the caller sets
    public Notification w = new Notification();

    // content intent
    public PendingIntent g;

    // full screen intent
    public PendingIntent h;

    // sub text
    public CharSequence n;

    // priority
    public int k;

    // category
    public String p;

    // timeout in milliseconds
    public long u;

    private final Notification.Builder builder;

    public r_2(Context context, String channelId) {
        builder = new Notification.Builder(context, channelId);
    }

    public static CharSequence c(CharSequence text) {
        return text;
    }

    public void e(CharSequence title) {
        builder.setContentTitle(title);
    }

    public void d(CharSequence text) {
        builder.setContentText(text);
    }

    public void f(int flag, boolean value) {
        if (value) {
            w.flags |= flag;
        } else {
            w.flags &= ~flag;
        }
    }

    public void h(Uri sound) {
        w.sound = sound;
    }

    public void a(int icon, CharSequence title, PendingIntent intent) {
        builder.addAction(new Notification.Action.Builder(icon, title, intent).build());
    }

    public Notification b() {
        Notification notification = builder.setSmallIcon(w.icon)
                .setDefaults(w.defaults)
                .setSound(w.sound)
                .setContentIntent(g)
                .setFullScreenIntent(h, (w.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
                .setSubText(n)
                .setPriority(k)
                .setCategory(p)
                .setTimeoutAfter(u)
                .build();
        notification.flags |= w.flags;
        return notification;
    }
}
