package ibc.mobile.agroformap.apis;

import ibc.mobile.agroformap.pojo.RemoteDirectory;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

/**
 * Each call appends its path to BASE_URL; the three listing calls send the folder as the query
 * parameter f.
 */
public interface AgroforApi {
    @GET("list-folder.php")
    Call<RemoteDirectory> listFolder(@Query("f") String folder);

    /**
     * Returns the raw file body under maps/, which is not parsed by the JSON converter. The name is
     * "folder/file": encoded keeps its slash a path separator. Streaming hands the body on as it
     * arrives, unbuffered, so it must be read off the main thread.
     */
    @Streaming
    @GET("maps/{filename}")
    Call<ResponseBody> downloadFile(@Path(value = "filename", encoded = true) String fileName);

    @GET("list-maps.php")
    Call<RemoteDirectory> listMaps(@Query("f") String folder);

    @GET("list-zips.php")
    Call<RemoteDirectory> listZips(@Query("f") String folder);
}
