/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.validate;

import java.util.LinkedHashMap;
import java.util.Map;

/** The checks of an operation that found errors, by name. */
public class ValidateResultCollection {
    private final Map<String, ValidateResult> validateErrors = new LinkedHashMap<>();

    public void addValidateError(String name, ValidateResult result) {
        validateErrors.put(name, result);
    }

    public Map<String, ValidateResult> getValidateErrors() {
        return validateErrors;
    }
}
