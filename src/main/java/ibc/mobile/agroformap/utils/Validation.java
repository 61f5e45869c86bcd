package ibc.mobile.agroformap.utils;

import android.widget.EditText;

/**
 * Form field checks. A failed check sets an error on the field and returns false.
 */
public final class Validation {

    private static final String REQUIRED_MSG = "Campo requerido";

    private Validation() {
    }

    /**
     * False, with an error shown on the field, when it is empty or only blanks; otherwise the
     * error is cleared and true returned.
     */
    public static boolean hasText(EditText editText) {
        String text = editText.getText().toString().trim();
        editText.setError(null);
        if (text.length() == 0) {
            editText.setError(REQUIRED_MSG);
            return false;
        }
        return true;
    }
}
