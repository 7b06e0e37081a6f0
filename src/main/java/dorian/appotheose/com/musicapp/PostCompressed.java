/*
 * Holds one post record as seven strings, three ints and a long, with a no-argument constructor
 * and getter and setter pairs, the bean shape that reflection-based mappers fill field by field.
 */
package dorian.appotheose.com.musicapp;

public class PostCompressed {

    private String PID;
    private String link;
    private String nr;
    private String ge;
    private String le;
    private String idp;
    private String d;
    private int lp;
    private int s;
    private int n;
    private long q;

    /**
     * Leaves every string null and every number 0 until the setters run.
     */
    public PostCompressed() {
    }

    /**
     * Arguments are taken in field order, so the strings come before the three ints and then the
     * long.
     */
    public PostCompressed(String PID, String link, String nr, String ge, String le, String idp, String d, int lp, int s, int n, long q) {
        this.PID = PID;
        this.link = link;
        this.nr = nr;
        this.ge = ge;
        this.le = le;
        this.idp = idp;
        this.d = d;
        this.lp = lp;
        this.s = s;
        this.n = n;
        this.q = q;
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

    /**
     * The accessors for nr are named getNp and setNp, so anything that works through accessors
     * sees this value under that name.
     */
    public String getNp() {
        return nr;
    }

    public void setNp(String nr) {
        this.nr = nr;
    }

    public String getGe() {
        return ge;
    }

    public void setGe(String ge) {
        this.ge = ge;
    }

    public String getLe() {
        return le;
    }

    public void setLe(String le) {
        this.le = le;
    }

    public String getIdp() {
        return idp;
    }

    public void setIdp(String idp) {
        this.idp = idp;
    }

    public String getD() {
        return d;
    }

    public void setD(String d) {
        this.d = d;
    }

    /**
     * q is the only long field; lp, s and n are ints.
     */
    public long getQ() {
        return q;
    }

    public void setQ(long q) {
        this.q = q;
    }

    public int getLp() {
        return lp;
    }

    public void setLp(int lp) {
        this.lp = lp;
    }

    public int getS() {
        return s;
    }

    public void setS(int s) {
        this.s = s;
    }

    public int getN() {
        return n;
    }

    public void setN(int n) {
        this.n = n;
    }

}
