package dorian.appotheose.com.musicapp.Notifications;

/**
 * The body APIService posts to fcm/send: the data payload and the topic it goes to.
 */
public class Sender {
    public Data data;
    public String to;

    public Sender(Data data, String to) {
        this.data = data;
        this.to = to;
    }
}
