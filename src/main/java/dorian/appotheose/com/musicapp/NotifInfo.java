/*
 * Holds one notification as read from Notifs/<uid> by NotifFragment, in the bean shape of a
 * no-argument constructor plus getter and setter pairs that the database mapping fills in.
 */
package dorian.appotheose.com.musicapp;

public class NotifInfo{

    /**
     * The child NotifFragment's query orders by.
     */
    private String textnotif;
    private String ID;
    /**
     * Opened as "PASS_ID_POST" when a row is tapped.
     */
    private String iDPOST;
    /**
     * Shown in the row and passed as "PASS_ID_POSTER" to CommentActivity.
     */
    private String iDUser;
    private String action;
    private int level;

    /**
     * Required for the database mapping, which creates the object first and then sets its fields.
     */
    public NotifInfo() {
    }

    public NotifInfo(String textnotif, String ID, String iDPOST, String iDUser, String action, int level) {
        this.textnotif = textnotif;
        this.ID = ID;
        this.iDPOST = iDPOST;
        this.iDUser = iDUser;
        this.action = action;
        this.level = level;
    }

    public String getTextnotif() {
        return textnotif;
    }

    public void setTextnotif(String textnotif) {
        this.textnotif = textnotif;
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getiDPOST() {
        return iDPOST;
    }

    public void setiDPOST(String iDPOST) {
        this.iDPOST = iDPOST;
    }

    public String getiDUser() {
        return iDUser;
    }

    public void setiDUser(String iDUser) {
        this.iDUser = iDUser;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
