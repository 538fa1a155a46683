package app.ixberio.model;

/**
 * One part of a question: index is its position, type is "txt", "img" or "ans", and text is the
 * text, the image file name or the answer digit.
 */
public class Item {
    private Integer index;
    private String type;
    private String text;

    public Item(Integer index, String type, String text) {
        this.index = index;
        this.type = type;
        this.text = text;
    }

    public Integer getIndex() {
        return index;
    }

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }
}
