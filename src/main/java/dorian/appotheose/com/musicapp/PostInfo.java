/*
 * Plain data holder for a post, with seven string fields, one long and four ints, each exposed
 * through a getter and setter pair that performs no checks and derives no values.
 */
package dorian.appotheose.com.musicapp;

public class PostInfo {
    /**
     * No field is final, so any setter can change a post after it is constructed.
     */
    private String PID,link,name_poster,genre,langue,id_poster,description;
    private long query_des;
    private int level_poster,solved,notif,enattente;

    /**
     * Leaves every string null and every number 0 until the setters run.
     */
    public PostInfo() {
    }

    /**
     * Copies each argument into the field of the same name, in parameter order; query_des is the
     * only long, while the last four parameters are ints.
     */
    public PostInfo(String PID, String link, String name_poster, String genre, String langue, String id_poster, String description, long query_des, int level_poster, int solved, int notif,int enattente) {
        this.PID = PID;
        this.link = link;
        this.name_poster = name_poster;
        this.genre = genre;
        this.langue = langue;
        this.id_poster = id_poster;
        this.description = description;
        this.query_des = query_des;
        this.level_poster = level_poster;
        this.solved = solved;
        this.notif = notif;
        this.enattente = enattente;
    }

    /**
     * Every accessor below reads or writes its field directly, so null strings and any int value
     * pass through unchanged.
     */
    public int getEnattente() {
        return enattente;
    }

    public void setEnattente(int enattente) {
        this.enattente = enattente;
    }

    public String getPID() {
        return PID;
    }

    public void setPID(String PID) {
        this.PID = PID;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getName_poster() {
        return name_poster;
    }

    public void setName_poster(String name_poster) {
        this.name_poster = name_poster;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getLangue() {
        return langue;
    }

    public void setLangue(String langue) {
        this.langue = langue;
    }

    public String getId_poster() {
        return id_poster;
    }

    public void setId_poster(String id_poster) {
        this.id_poster = id_poster;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getQuery_des() {
        return query_des;
    }

    public void setQuery_des(long query_des) {
        this.query_des = query_des;
    }

    public int getLevel_poster() {
        return level_poster;
    }

    public void setLevel_poster(int level_poster) {
        this.level_poster = level_poster;
    }

    public int getSolved() {
        return solved;
    }

    public void setSolved(int solved) {
        this.solved = solved;
    }

    public int getNotif() {
        return notif;
    }

    public void setNotif(int notif) {
        this.notif = notif;
    }
}
