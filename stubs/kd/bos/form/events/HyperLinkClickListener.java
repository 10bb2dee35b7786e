// Stand-in for the host platform's kd.bos.form.events.HyperLinkClickListener: hears hyperlink clicks in a grid.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
