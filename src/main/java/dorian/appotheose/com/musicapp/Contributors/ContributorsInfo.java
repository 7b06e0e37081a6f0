package dorian.appotheose.com.musicapp.Contributors;

/**
 * One entry of Contributors: the name shown, the URL of the image, and the amount given
 * (montant), by which the best contributors are ordered.
 */
public class ContributorsInfo {
    private String name , url;
    private double montant;

    public ContributorsInfo() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public double getMontant() {
        return montant;
    }

    public void setMontant(double montant) {
        this.montant = montant;
    }
}
