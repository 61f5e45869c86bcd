/*
 * Empties the directory named by the "folderPath" input as a WorkManager job, deleting everything
 * inside it but keeping the directory itself; it never retries, and ends as failure when the input
 * is absent or the deletion throws.
 */
package ibc.mobile.agroformap.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class CleanFolderWorker extends Worker {

    public CleanFolderWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        String folderPath = getInputData().getString("folderPath");

        // getString yields null when the key was not supplied, so this is a permanent failure
        // rather than a retry.
        if (folderPath == null) {
            return Result.failure();
        }

        try {
            File outputDir = new File(folderPath);
            FileUtils.cleanDirectory(outputDir);
            return Result.success();
        } catch (IOException e) {
            e.printStackTrace();
            return Result.failure();
        }
    }
}
