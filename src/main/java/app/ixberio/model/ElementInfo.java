/*
 * Pairs a jsoup paragraph with the question number ElementService assigned to it.
 */
package app.ixberio.model;

import org.jsoup.nodes.Element;

public class ElementInfo {
    private Integer index;
    private Element element;

    public ElementInfo(Integer index, Element element) {
        this.index = index;
        this.element = element;
    }

    public Integer getIndex() {
        return index;
    }

    public Element getElement() {
        return element;
    }
}
