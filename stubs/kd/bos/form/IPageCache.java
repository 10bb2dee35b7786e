// Stand-in for the host platform's kd.bos.form.IPageCache: string values kept per page.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
