package dorian.appotheose.com.musicapp.Ranking;

/**
 * One entry of the rank database, stored under the user's id: n the pseudo, s the score, l the
 * level.
 */
public class UserRankInfo {
    private String n;
    private int s , l;

    public UserRankInfo() {
    }

    public String getN() {
        return n;
    }

    public void setN(String n) {
        this.n = n;
    }

    public int getS() {
        return s;
    }

    public void setS(int s) {
        this.s = s;
    }

    public int getL() {
        return l;
    }

    public void setL(int l) {
        this.l = l;
    }
}
