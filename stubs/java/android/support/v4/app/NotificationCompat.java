/*
 * Stand-in for the support library's NotificationCompat (newer than r7, which lacks Builder.setPriority and build()):
 * only the Builder members the app calls, handed on to android.app.Notification.Builder. It takes the place of r7's class.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class NotificationCompat {

    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        public Builder setSmallIcon(int icon) { builder.setSmallIcon(icon); return this; }

        public Builder setLargeIcon(Bitmap icon) { builder.setLargeIcon(icon); return this; }

        public Builder setContentTitle(CharSequence title) { builder.setContentTitle(title); return this; }

        public Builder setContentText(CharSequence text) { builder.setContentText(text); return this; }

        public Builder setAutoCancel(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }

        public Builder setTicker(CharSequence ticker) { builder.setTicker(ticker); return this; }

        @SuppressWarnings("deprecation")
        public Builder setPriority(int priority) { builder.setPriority(priority); return this; }

        public Builder setOngoing(boolean ongoing) { builder.setOngoing(ongoing); return this; }

        public Builder setWhen(long when) { builder.setWhen(when); return this; }

        public Builder setContentIntent(PendingIntent intent) { builder.setContentIntent(intent); return this; }

        public Notification build() { return builder.build(); }
    }
}
