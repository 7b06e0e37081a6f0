/*
 * Plain holder for a pseudo, two ints named genre and langue, and a UID string, read and written
 * through getters and setters.
 */
package dorian.appotheose.com.musicapp.Notifications;

public class Data {

    private String pseudo;
    private int genre;
    private int langue;
    private String UID;

    /**
     * With the empty constructor the fields start as null or 0 until the setters fill them.
     */
    public Data() {
    }

    public Data(String pseudo, int genre, int langue, String UID) {
        this.pseudo = pseudo;
        this.genre = genre;
        this.langue = langue;
        this.UID = UID;
    }

    public String getPseudo() {
        return pseudo;
    }

    public void setPseudo(String pseudo) {
        this.pseudo = pseudo;
    }

    public int getGenre() {
        return genre;
    }

    public void setGenre(int genre) {
        this.genre = genre;
    }

    public int getLangue() {
        return langue;
    }

    public void setLangue(int langue) {
        this.langue = langue;
    }

    public String getUID() {
        return UID;
    }

    public void setUID(String UID) {
        this.UID = UID;
    }
}
