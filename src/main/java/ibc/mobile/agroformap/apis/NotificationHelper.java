/*
 * Posts download notifications on a single high-importance channel and draws notification ids from
 * a counter kept in private shared preferences. createDownloadChannel registers the channel id
 * that both show methods build on, so on Android 8 and later it must run before them. Passing one
 * id from getNextNotificationId to repeated showProgressNotif calls and then to showNotif updates
 * a single notification in place.
 */
package ibc.mobile.agroformap.apis;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;

public class NotificationHelper {
    private static final String PREFS_NAME = "NotifPreferences";
    private static final String KEY_NOTIFICATION_ID_COUNTER = "notification_id_counter";

    /**
     * Reads the stored counter, adds one and writes it back, so the first call on a fresh install
     * returns 1, the next 2, and so on across restarts. apply() writes to disk in the background,
     * but the in-memory preferences hold the new value at once.
     */
    public static int getNextNotificationId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int notificationIdCounter = preferences.getInt(KEY_NOTIFICATION_ID_COUNTER, 0);

        notificationIdCounter++;

        // Guardar el nuevo contador en SharedPreferences
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_NOTIFICATION_ID_COUNTER, notificationIdCounter);
        editor.apply();

        return notificationIdCounter;
    }

    // Constantes para el canal de notificación
    private static final String PROGRESS_CHANNEL_ID = "channel_progress";

    // Crear canal de notificación
    public static void createDownloadChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Verificar si el canal anterior existe y eliminarlo
        NotificationChannel channel = notificationManager.getNotificationChannel("download_channel");
        // Deletes any channel registered under "download_channel", so only the progress channel
        // stays listed.
        if (channel != null) {
            notificationManager.deleteNotificationChannel("download_channel");
        }

        // Crear un nuevo canal
        channel = new NotificationChannel(PROGRESS_CHANNEL_ID, "Mi canal de notificaciones", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Canal para notificaciones de progreso");
        // Android keeps a channel's importance after its first creation, so editing the importance
        // here does not reach devices that already have the channel.
        notificationManager.createNotificationChannel(channel);
    }

    // Mostrar una notificación
    public static void showNotif(Context context, int notificationId, String title, String message) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PROGRESS_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // Reusing the id of an earlier notification replaces it.
        notificationManager.notify(notificationId, builder.build());
    }

    // Crear notificación con progreso
    public static void showProgressNotif(Context context, int notificationId, String title, String content, int progress) {
        // Progress is measured out of 100, so callers pass a percentage. setOnlyAlertOnce keeps
        // repeated updates under the same id from sounding again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PROGRESS_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setProgress(100, progress, false) // La barra de progreso muestra el porcentaje
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOnlyAlertOnce(true);

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.notify(notificationId, builder.build());
    }

}
