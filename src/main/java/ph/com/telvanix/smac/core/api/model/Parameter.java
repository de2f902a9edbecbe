/*
 * One request value that Jackson serializes with two 1/0 flags saying whether it is encrypted and
 * whether it is hashed.
 */
package ph.com.telvanix.smac.core.api.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NON_PRIVATE)
public class Parameter {

    String value;
    /**
     * Serialized under the key "encrypted", while hash keeps its field name.
     */
    @JsonProperty("encrypted")
    int encrypt;
    int hash;

    Parameter() {
    }

    /**
     * Marks the value for both encryption and hashing.
     */
    public Parameter(String value) {
        this(value, true, true);
    }

    public Parameter(String value, boolean encrypt, boolean hash) {
        this.value = value;
        this.encrypt = encrypt ? 1 : 0;
        this.hash = hash ? 1 : 0;
    }

}
