// Stand-in for the host platform's kd.bos.entity.LinkSetElement: the BOTP link set of a form (its link entries).
package kd.bos.entity;

import java.util.List;

public class LinkSetElement {
    private final List<LinkSetItemElement> items;

    public LinkSetElement(List<LinkSetItemElement> items) {
        this.items = items;
    }

    public List<LinkSetItemElement> getItems() {
        return items;
    }
}
