/*
 * Reply type of sendNotification, holding only the success field read from the response.
 */
package dorian.appotheose.com.musicapp.Notifications;

public class MyReponse {
    public int success;
}
