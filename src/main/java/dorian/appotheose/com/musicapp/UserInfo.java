/*
 * Holds one user record: the UID, email and pseudo strings plus integer post, like and found
 * counts, level, score, notif count and level_old, each exposed through a getter and setter pair.
 */
package dorian.appotheose.com.musicapp;

public class UserInfo {
    private String UID ,email ,pseudo;
    private int nb_post , nb_like , nb_found , level , score , notif , level_old;

    /**
     * The empty constructor lets a mapper create an instance and fill it through the setters.
     */
    public UserInfo() {
    }

    /**
     * The arguments are taken in the order UID, email, pseudo, the three counts, level, score,
     * notif and level_old.
     */
    public UserInfo(String UID, String email, String pseudo, int nb_post, int nb_like, int nb_found, int level, int score, int notif, int level_old) {
        this.UID = UID;
        this.email = email;
        this.pseudo = pseudo;
        this.nb_post = nb_post;
        this.nb_like = nb_like;
        this.nb_found = nb_found;
        this.level = level;
        this.score = score;
        this.notif = notif;
        this.level_old = level_old;
    }

    /**
     * Unlike the other accessors, this pair keeps the field's lowercase name after get and set.
     */
    public int getlevel_old() {
        return level_old;
    }

    public void setlevel_old(int level_old) {
        this.level_old = level_old;
    }

    public String getUID() {
        return UID;
    }

    public void setUID(String UID) {
        this.UID = UID;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPseudo() {
        return pseudo;
    }

    public void setPseudo(String pseudo) {
        this.pseudo = pseudo;
    }

    public int getNb_post() {
        return nb_post;
    }

    public void setNb_post(int nb_post) {
        this.nb_post = nb_post;
    }

    public int getNb_like() {
        return nb_like;
    }

    public void setNb_like(int nb_like) {
        this.nb_like = nb_like;
    }

    public int getNb_found() {
        return nb_found;
    }

    public void setNb_found(int nb_found) {
        this.nb_found = nb_found;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getNotif() {
        return notif;
    }

    public void setNotif(int notif) {
        this.notif = notif;
    }
}
