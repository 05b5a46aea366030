/*
 * Adds notification channel syncing, widget pin requests and foreground service start on top of
 * the older implementations. syncNotificationChannels first deletes existing channels whose ids
 * are absent from the given configs, keeping the platform's default "miscellaneous" channel. It
 * then walks the configs and creates each one that is missing or whose name, description or
 * importance differs. The helpers findChannel and containsChannelId do linear id lookups.
 * channelChanged decides whether an existing channel is recreated.
 */
package com.sylalor.colornote.compat;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.sylalor.colornote.util.NotificationHelper;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

import java.util.List;
import java.util.Objects;

@TargetApi(Build.VERSION_CODES.O)
public class PlatformImplApi26 extends PlatformImplApi24 {

    /**
     * Only these three fields are compared, so a change limited to lights, vibration, badge or DND
     * bypass does not count as a change. Objects.equals treats two nulls as equal, so a config
     * with no description matches a channel with none.
     */
    private static boolean channelChanged(NotificationChannel channel, NotificationHelper.ChannelConfig config) {
        if (!Objects.equals(config.channelDescription, channel.getDescription())) {
            return true;
        }
        if (!Objects.equals(config.channelName, channel.getName())) {
            return true;
        }
        if (config.importance != channel.getImportance()) {
            return true;
        }
        return false;
    }

    /**
     * Builds the full channel from the config and registers it. When called for an existing id, it
     * passes that same id again.
     */
    private void createChannel(
        NotificationManager notificationManager,
        NotificationHelper.ChannelConfig config
    ) {
        NotificationChannel channel =
            new NotificationChannel(
                config.channelId,
                config.channelName,
                config.importance
            );

        if (config.channelDescription != null) {
            channel.setDescription(config.channelDescription);
        }
        channel.enableLights(config.enableLights);

        // A lightColor of 0 is taken as "not set" and leaves the channel's default color.
        if (config.lightColor != 0) {
            channel.setLightColor(config.lightColor);
        }
        channel.enableVibration(config.enableVibration);

        if (config.vibrationPattern != null) {
            channel.setVibrationPattern(config.vibrationPattern);
        }
        // The sound is cleared when showBadge is set.
        if (config.showBadge) {
            // No Sound
            channel.setSound(null, Notification.AUDIO_ATTRIBUTES_DEFAULT);
        }
        channel.setShowBadge(config.showBadge);
        channel.setBypassDnd(config.bypassDnd);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Returns null both for a null list and when no channel has the id, and callers treat the two
     * cases the same.
     */
    private NotificationChannel findChannel(List<NotificationChannel> list, String channelId) {
        if (list == null) {
            return null;
        }
        for (NotificationChannel channel : list) {
            if (channelId.equals(channel.getId())) {
                return channel;
            }
        }
        return null;
    }

    /**
     * Returns false for a null config array, which makes every existing channel a deletion
     * candidate.
     */
    private boolean containsChannelId(NotificationHelper.ChannelConfig[] channelConfigs, String channelId) {
        if (channelConfigs == null) {
            return false;
        }
        for (NotificationHelper.ChannelConfig config : channelConfigs) {
            if (channelId.equals(config.channelId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean requestPinAppWidget(AppWidgetManager appWidgetManager, ComponentName provider,
                                       Bundle extras, PendingIntent successCallback) {
        return appWidgetManager.requestPinAppWidget(provider, extras, successCallback);
    }

    @Override
    public void syncNotificationChannels(
        Context context,
        NotificationHelper.ChannelConfig[] channelConfigs
    ) {
        NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        // Stays null if listing or deleting throws. findChannel then finds nothing and every
        // config is recreated below.
        List<NotificationChannel> currentChannelList = null;
        try {
            List<NotificationChannel> channels = notificationManager.getNotificationChannels();
            if (channels != null) {
                for (NotificationChannel channel : channels) {
                    String channelId = channel.getId();
                    // Channels still named by a config are kept and left for the update pass.
                    if (containsChannelId(channelConfigs, channelId)) {
                        continue;
                    }

                    // A null id cannot be deleted, and "miscellaneous" is the platform's default
                    // channel id, so both are skipped.
                    if (channelId != null && !"miscellaneous".equals(channelId)) {
                        notificationManager.deleteNotificationChannel(channelId);
                    }
                }
            }
            // Only kept when every stale channel was deleted without error
            currentChannelList = channels;
        } catch (NullPointerException ignore) {
            // Ignored
        } catch (Exception e) {
            // Any other failure is reported through Reporter with the throwable attached. Syncing
            // then continues into the create pass instead of aborting.
            ReportBuilder builder = Reporter.newBuilder();
            builder.once();
            builder.error("Delete Channel Error");
            builder.setThrowable(e);
            builder.send();
        }

        // Recreates a config when its channel is absent, or when it is present but differs.
        // Unchanged channels are left alone.
        for (NotificationHelper.ChannelConfig config : channelConfigs) {
            NotificationChannel channel = findChannel(currentChannelList, config.channelId);
            if (channel != null) {
                if (channelChanged(channel, config)) {
                    createChannel(notificationManager, config);
                }
            } else {
                createChannel(notificationManager, config);
            }
        }
    }

    @Override
    public ComponentName startService(Context context, Intent service) {
        return context.startForegroundService(service);
    }
}
