/*
 * Immutable pair of a drawable resource id and the label shown with it.
 */
package fenririo.adrama.model;

/**
 * A drawable resource with a text, shown as a card in the TV browse rows.
 */
public class IconText {
    private final int drawableId;
    private final String text;

    public IconText(int drawableId, String text) {
        this.drawableId = drawableId;
        this.text = text;
    }

    public int getDrawableId() {
        return drawableId;
    }

    public String getText() {
        return text;
    }
}
