// Stand-in for the host platform's kd.bos.form.field.DateEdit: the editor of a date field, with its latest allowed date.
package kd.bos.form.field;

import java.util.Date;

public class DateEdit extends FieldEdit {
    private Date maxDate;

    public Date getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }
}
