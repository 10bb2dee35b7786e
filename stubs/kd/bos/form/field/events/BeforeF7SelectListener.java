// Stand-in for the host platform's kd.bos.form.field.events.BeforeF7SelectListener: hears a base-data selector about to open.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
