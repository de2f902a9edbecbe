/*
 * Looks up a display message by error code in a map that ErrorMapperLoader installs; before that
 * map arrives, or for an unknown code, the caller's default message is returned.
 */
package ph.com.telvanix.smac.core;

import androidx.annotation.NonNull;

import java.util.Map;

public class ErrorMapper {

    /**
     * Null until loading succeeds; values are turned into text with toString.
     */
    private Map<String, Object> mCodeMessageMap;

    ErrorMapper() {
    }

    public String getMessage(@NonNull String errorCode, @NonNull String defaultMessage) {
        if (mCodeMessageMap != null) {
            Object message = mCodeMessageMap.get(errorCode);
            if (message != null) {
                return message.toString();
            }
        }

        return defaultMessage;
    }

    void setErrors(Map<String, Object> codeMessageMap) {
        mCodeMessageMap = codeMessageMap;
    }
}
