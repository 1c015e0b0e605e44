/*
 * Retrofit interface for one GET to login, relative to the base url, which sends five query
 * parameters and returns the unparsed response body.
 */
package abs33.abs33.Services;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Login web service: GET login?f=&u=&k=&v=&t=
 */
public interface LoginService {

    @GET("login")
    Call<ResponseBody> onLogin(@Query("f") String f, @Query("u") String userID, @Query("k") String k,
                               @Query("v") String v, @Query("t") String time);
}
