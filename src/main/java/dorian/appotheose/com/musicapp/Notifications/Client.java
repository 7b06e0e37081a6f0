package dorian.appotheose.com.musicapp.Notifications;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client that creates APIService. The base URL is a setting: callers read it
 * from "MySharedPref" key S_FCM_URL, https://fcm.googleapis.com/ by default.
 */
public class Client {

    public static Retrofit getClient(String url) {
        return new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
