/*
 * Holds an ad's link and its image together in two public, mutable fields.
 */
import javax.microedition.lcdui.Image;

public final class AdInfo {
	public String adLink;
	public Image image;

	public AdInfo(String adLink, Image image) {
		this.adLink = adLink;
		this.image = image;
	}
}
