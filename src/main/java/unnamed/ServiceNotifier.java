/*
 * Shows the state of a background archive job as a notification of the given service. While the
 * job runs this is a foreground progress notification; when it ends it is a plain notification for
 * success, error or a password prompt. On API 26 and later it uses the platform builder on a
 * channel, on older versions the legacy builder. The builder made by buildNotification is kept in
 * a field so updateProgress can reuse it; showProgress must run before updateProgress, or updates
 * do nothing. All notifications share one id, so each replaces the last.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.openintents.executor.service.ExecutionService;
import org.openintents.filemanager.FileManagerActivity;
import org.xzip.android.archiver.R;

public final class ServiceNotifier implements JobListener {

  private final Service service;

  private final NotificationManager notificationManager;

  private final PendingIntent contentIntent;

  /**
   * Only the field for the running API level is set, by buildNotification; both stay null until
   * then.
   */
  private Notification.Builder builder;
  private LegacyNotifications.Builder compatBuilder;

  public ServiceNotifier(Service service) {
    this.service = service;
    this.notificationManager =
        (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    // Tapping any of these notifications opens the file manager activity.
    this.contentIntent = PendingIntent.getActivity(
      service,
      0,
      new Intent(service, FileManagerActivity.class),
      0
    );
  }

  @Override
  public final void dismiss() {
    cancelNotification();
  }

  @Override
  public final void showEncryption(ArchiveTaskBase task) {
    String message = PasswordDialogFactory.createMessage(service, task);
    postNotification(
        buildNotification(message, message, R.drawable.stat_encrypted, NO_PROGRESS));
  }

  @Override
  public final void showProgress(ArchiveTaskBase task) {
    // Starts the execution service before the first foreground notification is posted.
    service.startService(new Intent(service, ExecutionService.class));
    JobMessageBuilder messageBuilder = new JobMessageBuilder(service.getResources());
    task.accept(messageBuilder);
    // Builds and stores the builder without posting it; passing 0 skips the progress bar, and the
    // following updateProgress(0) posts it as a foreground notification.
    buildNotification(messageBuilder.message, EMPTY_MESSAGE, R.drawable.stat_progress_000,
        0);
    updateProgress(0);
  }

  @Override
  public final void updateProgress(int progress) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (builder != null) {
        startForegroundNotification(
          builder.setSmallIcon(getProgressIcon(progress))
          .setProgress(100, progress, progress <= 1)
            .setContentText(progress <= 1 ? "" : progress + "%")
          .build());
      }
    } else if (compatBuilder != null) {
      LegacyNotifications.Builder progressBuilder =
          compatBuilder.setSmallIcon(getProgressIcon(progress))
            .setProgress(progress, progress <= 1);
      // Same rule as above: no text at 0 or 1, otherwise the percentage.
      progressBuilder.contentText = progress <= 1 ? "" : progress + "%";
      startForegroundNotification(progressBuilder.build());
    }
  }

  @Override
  public final void cancel() {
    cancelNotification();
  }

  @Override
  public final void showSuccess(ArchiveTaskBase task) {
    ResultTitleBuilder messageHandler = new ResultTitleBuilder(service);
    task.accept(messageHandler);
    String message = messageHandler.title;
    postNotification(
        buildNotification(message, message, R.drawable.stat_success, NO_PROGRESS));
  }

  @Override
  public final void showError(ArchiveTaskBase task) {
    ErrorMessageBuilder messageHandler = new ErrorMessageBuilder(service);
    task.accept(messageHandler);
    String message = messageHandler.errorMessage;
    postNotification(
        buildNotification(message, message, R.drawable.stat_error, NO_PROGRESS));
  }

  @Override
  public final void clear() {
    cancelNotification();
  }
  
  private Notification buildNotification(String title, CharSequence ticker, int icon, int progress) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String id = "default";
      // Creates or reuses the "default" channel on every build; notifications on it hide their
      // content on a secure lock screen.
      NotificationChannel channel = new NotificationChannel(id, id, NotificationManager.IMPORTANCE_DEFAULT);
      channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      notificationManager.createNotificationChannel(channel);

      Notification.Builder builder = new Notification.Builder(service, channel.getId())
          .setContentTitle(title)
          .setContentText("")
          .setTicker(ticker)
          .setSmallIcon(icon)
          .setContentIntent(contentIntent);
      // Only positive values add an indeterminate bar, so NO_PROGRESS and 0 give none.
      if (progress > 0) {
        builder.setProgress(100, progress, true);
      }
      return (this.builder = builder).build();
    } else {
      LegacyNotifications.Builder builder = new LegacyNotifications.Builder(service);
      builder.contentIntent = contentIntent;
      builder.contentTitle = title;
      builder.contentText = "";
      LegacyNotifications.Builder iconBuilder = builder.setSmallIcon(icon);
      if (progress > 0) {
        iconBuilder.setProgress(progress, true);
      }
      return (this.compatBuilder = iconBuilder).build();
    }
  }

  private void startForegroundNotification(Notification notification) {
    service.startForeground(NOTIFICATION_ID, notification);
  }

  private void postNotification(Notification notification) {
    // Leaving the foreground first matters: stopForeground(true) removes the foreground
    // notification, which shares this id, so notifying afterwards keeps the final message visible.
    stopService();
    notificationManager.notify(NOTIFICATION_ID, notification);
  }

  private void cancelNotification() {
    stopService();
    notificationManager.cancel(NOTIFICATION_ID);
  }

  private void stopService() {
    service.stopForeground(true);
    service.stopSelf();
  }

  private static int getProgressIcon(int progress) {
    // Maps percent to six icon steps, roughly to the nearest twenty; for example 25 gives the 020
    // icon and 95 the 100 icon.
    if (progress < 10) {
      return R.drawable.stat_progress_000;
    } else if (progress < 30) {
      return R.drawable.stat_progress_020;
    } else if (progress < 50) {
      return R.drawable.stat_progress_040;
    } else if (progress < 70) {
      return R.drawable.stat_progress_060;
    } else if (progress < 90) {
      return R.drawable.stat_progress_080;
    } else {
      return R.drawable.stat_progress_100;
    }
  }

  private static final int NOTIFICATION_ID = 1;

  private static final int NO_PROGRESS = -1;

  private static final String EMPTY_MESSAGE = "";
  
}
