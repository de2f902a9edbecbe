/*
 * Error payload that Jackson fills as a set of code and message pairs, ignoring unknown
 * properties.
 */
package ph.com.telvanix.smac.core.api.model;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collections;
import java.util.Set;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NON_PRIVATE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorList {

    Set<Error> errors;

    ErrorList() {
    }

    @NonNull
    public Set<Error> getErrors() {
        // Returns an empty set when the JSON had no errors key, so callers can iterate without a
        // null check.
        return errors == null ? Collections.emptySet() : errors;
    }

    /**
     * One entry; either getter returns null when its key was absent.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NON_PRIVATE)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Error {

        String code;
        String message;

        Error() {
        }

        public String getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }

}
