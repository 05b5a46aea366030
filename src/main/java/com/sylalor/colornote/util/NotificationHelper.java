/*
 * Builds and posts the app's notifications through one shared instance bound to the application
 * context. Creating that instance registers four channels (pin, agenda, alarm and sync) where the
 * platform supports channels. Each specific build method passes a channel id, group, priority and
 * content to buildNotification, and some then adjust flags on the returned Notification.
 * showNotification and cancelNotification post or remove notifications by id through the system
 * NotificationManager.
 */
package com.sylalor.colornote.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.compat.PlatformCompat;
import com.sylalor.colornote.compat.ThemeUtils;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

public class NotificationHelper {
    /**
     * Always the application context, so the shared instance holds no Activity.
     */
    Context context;
    /**
     * Set lazily by getInstance; once it exists, the context passed to later calls is ignored.
     */
    static NotificationHelper instance;
    private NotificationHelper(Context context) {
        // Channels are registered here, so this happens only when the shared instance is first
        // built.
        this.context = context.getApplicationContext();
        createChannels();
    }

    public static NotificationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationHelper(context);
        }
        return instance;
    }

    /**
     * Settings for one channel, handed over in an array to
     * PlatformCompat.syncNotificationChannels. Fields that are not assigned stay 0, false or null;
     * lightColor and vibrationPattern are set only for the alarm channel.
     */
    public static class ChannelConfig {
        public String channelId;
        public String channelName;
        public String channelDescription;
        public int importance;
        public boolean enableLights;
        public int lightColor;
        public boolean enableVibration;
        public long[] vibrationPattern;
        public boolean showBadge;
        public boolean bypassDnd;
    }

    private void createChannels() {
        // Without channel support nothing is registered; the build methods still pass channel ids
        // to NotificationCompat.Builder.
        if (!ThemeUtils.supportsNotificationChannels()) return;
        try {
            // Init pin channel
            ChannelConfig pinChannel = new ChannelConfig();
            {
                // This id must match the string passed by buildPinNotification; the same pairing
                // holds for the agenda, alarm and sync ids below.
                pinChannel.channelId = "channel_pin_v2";
                // Names come from string resources; a missing one throws
                // Resources.NotFoundException before any channel is handed over.
                pinChannel.channelName = this.context.getString(R.string.reminder_pin_to_status_bar);
                pinChannel.importance = NotificationManager.IMPORTANCE_DEFAULT;
                pinChannel.enableLights = false;
                pinChannel.enableVibration = false;
                pinChannel.showBadge = true;
                pinChannel.bypassDnd = false;
            }

            // Init agendaChannel channel
            ChannelConfig agendaChannel = new ChannelConfig();
            {
                agendaChannel.channelId = "channel_agenda";
                agendaChannel.channelName = this.context.getString(R.string.reminder_all_day);
                agendaChannel.importance = NotificationManager.IMPORTANCE_DEFAULT;
                agendaChannel.enableLights = false;
                agendaChannel.enableVibration = false;
                agendaChannel.showBadge = true;
                agendaChannel.bypassDnd = true;
            }

            // Init alarm channel
            ChannelConfig alarmChannel = new ChannelConfig();
            {
                alarmChannel.channelId = "channel_alarm";
                alarmChannel.channelName = this.context.getString(R.string.reminder_time_alarm);
                alarmChannel.importance = NotificationManager.IMPORTANCE_HIGH;
                alarmChannel.enableLights = true;
                alarmChannel.lightColor = Color.YELLOW;
                alarmChannel.enableVibration = true;
                alarmChannel.showBadge = false;
                // The array is passed through unchanged as the platform's vibration pattern for
                // this channel.
                alarmChannel.vibrationPattern = new long[] { 0, 200, 200, 500, 500, 400, 400 };
                alarmChannel.bypassDnd = true;
            }

            // Init Sync channel
            ChannelConfig syncChannel = new ChannelConfig();
            {
                syncChannel.channelId = "channel_sync_v2";
                syncChannel.channelName = this.context.getString(R.string.sync);
                syncChannel.importance = NotificationManager.IMPORTANCE_LOW;
                syncChannel.enableLights = false;
                syncChannel.enableVibration = false;
                syncChannel.showBadge = true;
                syncChannel.bypassDnd = false;
            }

            // All four configs are passed in one call, only after every name has resolved.
            PlatformCompat.syncNotificationChannels(context, new ChannelConfig[]{
                    pinChannel, agendaChannel, alarmChannel, syncChannel
            });

        } catch (Resources.NotFoundException e) {
            // Only resource lookup failures are caught and reported; construction then finishes
            // without channels, and other exceptions leave the constructor.
            ReportBuilder report = Reporter.newReport();
            report.once();
            report.error("Notification Init Error");
            report.setThrowable(e);
            report.send();
        }
    }

    /**
     * Zero and null mean "not set": totalUnit 0 adds no progress bar, color 0 keeps the default
     * colour, when 0 hides the time, and a null group, subText or contentInfo is skipped. The
     * channel is fixed when the builder is created.
     */
    public Notification buildNotification(String channel, String group,
                                          int priority,
                                          int smallIcon, int color,
                                          CharSequence contentTitle, CharSequence contentText,
                                          CharSequence contentInfo, CharSequence subText,
                                          long when,
                                          int totalUnit, int currentUnit,
                                          PendingIntent contentIntent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel);
        // Grouping is applied only from API 20 upward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            if (group != null) {
                builder.setGroup(group);
            }
        }
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setSmallIcon(smallIcon);
        builder.setContentIntent(contentIntent);
        builder.setPriority(priority);

        // The progress bar is determinate; totalUnit 10 with currentUnit 3 shows three tenths
        // filled.
        if (totalUnit != 0) builder.setProgress(totalUnit, currentUnit, false);
        if (subText != null) builder.setSubText(subText);
        if (color != 0) builder.setColor(color);

        // Pin and agenda notifications pass 0 here, so their time is cleared and hidden.
        if (when != 0) {
            builder.setWhen(when);
            builder.setShowWhen(true);
        } else {
            builder.setWhen(0L);
            builder.setShowWhen(false);
        }

        if (contentInfo != null) builder.setContentInfo(contentInfo);

        return builder.build();
    }

    /**
     * A NullPointerException from this call, for example when getSystemService returns null, is
     * reported instead of being thrown to the caller.
     */
    public void cancelNotification(int id) {
        try {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
        } catch (NullPointerException e) {
            ReportBuilder report = Reporter.newReport();
            report.once();
            report.critical("Noti cancel");
            report.setThrowable(e);
            report.send();
        }
    }

    public Notification buildAlarmNotification(
            int smallIcon,
            int color,
            CharSequence contentTitle,
            CharSequence contentText,
            CharSequence subText,
            long when,
            PendingIntent contentIntent) {

        // Uses the alarm channel at maximum priority, with no progress bar or content info.
        Notification notification = buildNotification("channel_alarm", "alarm",
                Notification.PRIORITY_MAX,
                smallIcon, color,
                contentTitle, contentText,
                null, subText,
                when,
                0, 0,
                contentIntent);
        // Sound, vibration and LED are then set directly on the Notification object: the LED stays
        // on for 500 ms and off for 5000 ms.
        notification.defaults |= Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.ledARGB = 0xffffff00;
        notification.ledOnMS = 500;
        notification.ledOffMS = 5000;
        return notification;
    }

    /**
     * The caller's intent is wrapped with request code 0 and FLAG_ONE_SHOT, so the PendingIntent
     * can be sent only once.
     */
    public Notification buildConnectionExpiredNotification(Intent intent) {
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        return buildNotification("channel_sync_v2", "sync",
                Notification.PRIORITY_DEFAULT,
                android.R.drawable.stat_notify_error, 0,
                context.getString(R.string.colornote), context.getString(R.string.msg_connection_expired),
                null, null,
                System.currentTimeMillis(),
                0, 0,
                contentIntent);
    }
    /**
     * Wraps an empty Intent, immutable and one-shot, as the content intent. The notification goes
     * to the sync channel in the "sync" group with the current time shown.
     */
    public Notification buildAutoBackupNotification() {
        String text = context.getString(R.string.auto_backup);
        Intent intent = new Intent();
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        return buildNotification("channel_sync_v2", "sync",
                Notification.PRIORITY_DEFAULT,
                android.R.drawable.stat_notify_sdcard, 0,
                context.getText(R.string.colornote), text,
                null, null,
                System.currentTimeMillis(),
                0, 0,
                contentIntent);
    }

    /**
     * Same layout as the connection-expired notification, but with the sync icon and the
     * authenticating message as its text.
     */
    public Notification buildAuthenticatingNotification(Intent intent) {

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);
        return buildNotification("channel_sync_v2", "sync",
                Notification.PRIORITY_DEFAULT,
                android.R.drawable.stat_notify_sync, 0,
                context.getString(R.string.sync), context.getString(R.string.authenticating),
                null, null,
                System.currentTimeMillis(),
                0, 0,
                contentIntent);
    }

    public Notification buildPinNotification(long noteId, int smallIcon, int color,
                                             CharSequence contentTitle,
                                             CharSequence contentText,
                                             CharSequence subText,
                                             PendingIntent contentIntent) {

        // The group is "pin" followed by the note id, so each note's pin notification is grouped
        // separately; for example, note 42 uses group "pin42".
        Notification notification = buildNotification("channel_pin_v2", "pin" + Long.toString(noteId),
                Notification.PRIORITY_HIGH,
                smallIcon, color,
                contentTitle, contentText,
                null, subText,
                0,
                0, 0,
                contentIntent);
        // Added after building so the user's clear-all action does not remove the pin.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        return notification;
    }

    /**
     * total and current go straight to the progress bar; a total of 0 builds the notification with
     * no bar.
     */
    public Notification buildSyncNotification(int total, int current) {
        String text = context.getString(R.string.sync);
        Intent intent = new Intent();
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        return buildNotification("channel_sync_v2", "sync",
                Notification.PRIORITY_DEFAULT,
                android.R.drawable.stat_notify_sync, 0,
                context.getText(R.string.colornote), text,
                null, null,
                System.currentTimeMillis(),
                total, current,
                contentIntent);
    }

    public Notification buildAgendaNotification(
            int smallIcon,
            CharSequence contentTitle, CharSequence contentText,
            CharSequence contentInfo,
            CharSequence subText,
            int incrementNumber,
            PendingIntent contentIntent) {

        // The agenda channel and priority are fixed, and so is the colour; contentInfo is passed
        // through, unlike the other builders.
        Notification notification = buildNotification("channel_agenda",  "agenda",
                Notification.PRIORITY_HIGH,
                smallIcon, 0xff333333,
                contentTitle, contentText,
                contentInfo, subText,
                0,
                0, 0,
                contentIntent);
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // incrementNumber is stored as the notification's number; FLAG_NO_CLEAR is set as in the
        // pin builder.
        notification.number = incrementNumber;
        return notification;
    }

    /**
     * Posting with an id that is already shown replaces that notification; cancelNotification
     * takes the same id.
     */
    public void showNotification(int notificationId,Notification notification) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, notification);
    }
}
