// Stand-in for the host's validation results of an operation, by validator key.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ValidateResultCollection {
    private final Map<String, List<ValidateResult>> results = new LinkedHashMap<>();

    public void addValidateError(String key, ValidateResult result) {
        results.computeIfAbsent(key, k -> new ArrayList<>()).add(result);
    }

    public List<ValidateResult> getValidateErrors() {
        List<ValidateResult> all = new ArrayList<>();
        results.values().forEach(all::addAll);
        return all;
    }

    public List<ValidationErrorInfo> getAllErrorInfo() {
        List<ValidationErrorInfo> all = new ArrayList<>();
        for (ValidateResult result : getValidateErrors()) {
            all.addAll(result.getAllErrorInfo());
        }
        return all;
    }

    public Map<String, List<ValidateResult>> getResultsByKey() {
        return results;
    }
}
