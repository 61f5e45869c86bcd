/*
 * Extracts a zip archive into a destination directory as a WorkManager job, showing extraction
 * progress in a notification. doWork checks both input paths, creates and empties the destination,
 * takes the archive's file size as the progress total and hands off to unzip. unzip walks the
 * entries in order, writing files through extractFile and creating directories. Any IOException,
 * including an entry that resolves outside the destination, ends the job as failure without retry.
 */
package ibc.mobile.agroformap.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ibc.mobile.agroformap.apis.NotificationHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

public class UnzipWorker extends Worker {

    public UnzipWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        String zipFilePath = getInputData().getString("zipFilePath");
        String destDirectory = getInputData().getString("destDirectory");

        if (zipFilePath == null || destDirectory == null) {
            return Result.failure();
        }

        try {
            File outputDir = new File(destDirectory);
            // The destination is made if missing, then emptied, so files from an earlier
            // extraction do not mix with this one.
            outputDir.mkdirs();
            FileUtils.cleanDirectory(outputDir);

            // Tamaño del archivo zip, usado como total para el progreso
            long totalBytes = getTotalBytes(zipFilePath);

            unzip(zipFilePath, destDirectory, totalBytes);
            return Result.success();
        } catch (IOException e) {
            e.printStackTrace();
            return Result.failure();
        }
    }

    // Calcula el total de bytes del archivo zip que se va a extraer
    private long getTotalBytes(String zipFilePath) {
        File zipFile = new File(zipFilePath);
        // File.length gives the archive's size on disk, and 0 when the file does not exist.
        return zipFile.length();
    }

    private void unzip(String zipFilePath, String destDirectory, long totalBytes) throws IOException {
        int notifId =  NotificationHelper.getNextNotificationId(getApplicationContext());
        File destDir = new File(destDirectory);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        // The trailing separator makes the prefix check below accept only paths inside the folder;
        // without it a destination /data/out would also accept a sibling such as /data/out2.
        String destCanonicalPath = destDir.getCanonicalPath() + File.separator;

        File file = new File(zipFilePath);
        try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFilePath))) {
            ZipEntry entry = zipIn.getNextEntry();
            long extractedBytes = 0;
            int lastProgress = -1;
            int progress;

            // Iterar sobre cada entrada del archivo zip
            while (entry != null) {
                // Entry names are joined as written, so segments like ".." are resolved only by
                // the canonical-path check that follows.
                String filePath = destDirectory + File.separator + entry.getName();

                // Rechazar entradas que apunten fuera del directorio destino
                if (!new File(filePath).getCanonicalPath().startsWith(destCanonicalPath)) {
                    zipIn.close();
                    throw new IOException("Entrada zip fuera del directorio destino: " + entry.getName());
                }

                if (!entry.isDirectory()) {
                    // Only file entries add bytes towards progress; directory entries add nothing.
                    extractedBytes += extractFile(zipIn, filePath);
                } else {
                    File dir = new File(filePath);
                    dir.mkdirs();
                }
                zipIn.closeEntry();
                entry = zipIn.getNextEntry();

                // Actualizar progreso
                progress = (int) ((extractedBytes / (float) totalBytes) * 100);
                if (progress - lastProgress > 8 ) {
                    NotificationHelper.showProgressNotif(getApplicationContext(), notifId, file.getName(), "Extracción de archivo en progreso...", progress);
                    lastProgress = progress;
                }
            }
        }

        // Posted with the same id after the loop, replacing the last progress notification.
        NotificationHelper.showNotif(getApplicationContext(), notifId, file.getName(), "El archivo se ha extraído correctamente.");
    }

    private long extractFile(ZipInputStream zipIn, String filePath) throws IOException {
        // Parent folders are created here too, because a file entry may come before, or without,
        // an entry for its folder.
        new File(filePath).getParentFile().mkdirs();
        try (FileOutputStream fileOutputStream = new FileOutputStream(filePath)) {
            byte[] buffer = new byte[1024];
            int read;
            long totalRead = 0;
            // read returns -1 at the end of the current entry, so the loop stops there and the
            // returned count is the entry's uncompressed size as written.
            while ((read = zipIn.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, read);
                totalRead += read;
            }
            return totalRead;
        }
    }
}
