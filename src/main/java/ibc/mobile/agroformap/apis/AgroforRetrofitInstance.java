/*
 * Builds one shared Retrofit client on first use, against BASE_URL with a Gson converter, and
 * hands out AgroforApi proxies from it.
 */
package ibc.mobile.agroformap.apis;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AgroforRetrofitInstance {
    private static Retrofit retrofit;
    public static final String BASE_URL = "https://maps.example";

    public static AgroforApi getApiService() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        // Each call creates a fresh proxy, but only the Retrofit client is reused.
        return retrofit.create(AgroforApi.class);
    }
}
