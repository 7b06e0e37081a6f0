/*
 * Retrofit interface that posts a Sender as a JSON body to fcm/send and reads the reply as
 * MyReponse.
 */
package dorian.appotheose.com.musicapp.Notifications;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface APIService {
    @Headers(
            {"Content-Type:application/json",
                    "Authorization:key=YOUR_FCM_SERVER_KEY"
            }
    )
    @POST("fcm/send")
    Call<MyReponse> sendNotification(@Body Sender body);
}
