/*
 * Downloads one file over HTTP into local storage as a WorkManager job, showing progress in a
 * notification and marking the shared DataViewModel as downloaded once the file is on disk. doWork
 * builds a Retrofit client whose OkHttp interceptor feeds byte counts to a listener that throttles
 * notification updates. It then streams the response body to destPath/fileName and finally updates
 * the view model and the notification. I/O errors ask WorkManager to retry, while a non-successful
 * HTTP response ends as failure.
 */
package ibc.mobile.agroformap.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ibc.mobile.agroformap.ITripApplication;
import ibc.mobile.agroformap.apis.AgroforApi;
import ibc.mobile.agroformap.apis.NotificationHelper;
import ibc.mobile.agroformap.apis.ProgressInterceptor;
import ibc.mobile.agroformap.apis.ProgressListener;
import ibc.mobile.agroformap.viewmodels.DataViewModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class DownloadWorker extends Worker {

    /**
     * Obtained from the application's ViewModelProvider, so it is the DataViewModel held in the
     * application's store and shared with any code that asks that store for the same class.
     */
    private DataViewModel dataViewModel;
    private static final String BASE_URL = "https://agroformap.example";

    public DownloadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        ITripApplication app = (ITripApplication) getApplicationContext();
        dataViewModel = new ViewModelProvider(app, app.getViewModelFactory()).get(DataViewModel.class);
    }

    @NonNull
    @Override
    public Result doWork() {
        // One id per run is used for every progress update and for the final message, so each post
        // replaces the previous notification instead of adding a new one.
        int notifId =  NotificationHelper.getNextNotificationId(getApplicationContext());
        String filePath = getInputData().getString("filePath");
        String fileName = getInputData().getString("fileName");
        String destPath = getInputData().getString("destPath");


        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(new OkHttpClient.Builder()
                        .addInterceptor(new ProgressInterceptor(new ProgressListener() {
                            // Starting at -1 means the first post appears once progress reaches 8
                            // (8 - -1 = 9 > 8); after that a post needs a rise of more than 8
                            // points, e.g. 8, 17, 26, which limits notification traffic.
                            int lastProgress = -1;
                            @Override
                            public void onProgressUpdate(long bytesRead, long contentLength) {
                                // The ratio is computed in float before scaling, e.g. 5 MB read of
                                // 20 MB gives 0.25 * 100 = 25.
                                int progress = (int) ((bytesRead / (float) contentLength) * 100);
                                if (progress - lastProgress > 8 ) {
                                    lastProgress = progress;
                                    NotificationHelper.showProgressNotif(getApplicationContext(), notifId, fileName, "Descarga de archivo en progreso...", progress);
                                }
                            }
                        }))
                        .build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        AgroforApi agroforApi = retrofit.create(AgroforApi.class);

        // execute() below runs the request synchronously, which is workable because doWork is
        // already called on a background thread.
        Call<ResponseBody> call = agroforApi.downloadFile(filePath);

        try {
            Response<ResponseBody> response = call.execute();
            if (response.isSuccessful()) {
                ResponseBody body = response.body();

                // FileOutputStream neither creates missing folders nor appends, so parents are
                // made first and any existing file with this name is overwritten.
                File destinationFile = new File(destPath, fileName);
                // Create the parent directory if it does not exist
                if(!destinationFile.getParentFile().exists()){
                    destinationFile.getParentFile().mkdirs();
                }

                byte[] buffer = new byte[4096];

                try (InputStream inputStream = body.byteStream();
                     OutputStream outputStream = new FileOutputStream(destinationFile)) {
                    // copyLarge streams through the supplied 4096-byte buffer without holding the
                    // whole body in memory; try-with-resources closes both streams even when
                    // copying throws.
                    IOUtils.copyLarge(inputStream, outputStream, buffer);

                    outputStream.flush();
                }

                // These run only after the streams are closed, so observers of the view model see
                // the downloaded state and file name only once the file is complete.
                dataViewModel.setDownloadedState(true);
                dataViewModel.setDownloadedData(fileName);
                NotificationHelper.showNotif(getApplicationContext(), notifId, fileName, "El archivo se ha descargado correctamente.");
                return Result.success();
           }
        }
        catch (IOException e) {
            // An IOException from the request or from writing the file returns retry, so
            // WorkManager runs the job again under its backoff policy.
            return Result.retry();
        }
        // Reached when the server answered with a non-successful status code.
        return Result.failure();
    }

    /**
     * Writes a response body to destinationFilePath/fileName with its own read loop, updating the
     * notification from the body's declared length, and reports success or failure instead of
     * retry.
     */
    private Result saveFile(ResponseBody responseBody, String destinationFilePath, String fileName, int notifId) {
        File destinationFile = new File(destinationFilePath, fileName);
        if(!destinationFile.getParentFile().exists()){
            destinationFile.getParentFile().mkdirs();
        }

        byte[] buffer = new byte[4096];
        int bytesRead;
        long totalBytes = responseBody.contentLength();

        try(InputStream inputStream = responseBody.byteStream();
            OutputStream outputStream = new FileOutputStream(destinationFile)) {
            long totalBytesRead = 0;

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
                totalBytesRead += bytesRead;

                // Actualizar progreso cuando lo leído es un múltiplo exacto de 1 MB
                if (totalBytesRead % (1024 * 1024) == 0) {
                    // Multiplying before dividing keeps integer precision, e.g. 2 MB read of 8 MB
                    // gives 2097152 * 100 / 8388608 = 25.
                    int progress = (int) ((totalBytesRead * 100) / totalBytes);
                    NotificationHelper.showProgressNotif(getApplicationContext(), notifId, fileName, "Descargando...", progress);
                }
            }

            NotificationHelper.showNotif(getApplicationContext(), notifId, fileName, "El archivo se ha descargado correctamente.");
            return Result.success();
        } catch (IOException e) {
            e.printStackTrace();
            return Result.failure();
        }
    }
}
