// Stand-in for the host platform's kd.bos.form.OpenStyle: show type and inline style of a shown form.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType;
    private StyleCss inlineStyleCss;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }

    @Override
    public String toString() {
        return String.valueOf(showType);
    }
}
