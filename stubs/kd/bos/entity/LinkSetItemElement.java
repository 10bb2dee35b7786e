// Stand-in for the host platform's kd.bos.entity.LinkSetItemElement: one link entry of a link set.
package kd.bos.entity;

public class LinkSetItemElement {
    private final String linkEntityKey;

    public LinkSetItemElement(String linkEntityKey) {
        this.linkEntityKey = linkEntityKey;
    }

    public String getLinkEntityKey() {
        return linkEntityKey;
    }
}
