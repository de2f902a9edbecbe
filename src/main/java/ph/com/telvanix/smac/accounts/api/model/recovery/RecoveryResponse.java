/*
 * Holds the parsed reply to an account recovery call as two nested parts, account flags and member
 * contact details, and both parts ignore unknown keys. Custom setters turn loose JSON into typed
 * fields: the account flags accept booleans or numbers, and the mobile value goes through a shared
 * extractor whose runtime failures are swallowed.
 */
package ph.com.telvanix.smac.accounts.api.model.recovery;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.JsonNode;

import ph.com.telvanix.smac.core.api.model.BaseMciResponse;
import ph.com.telvanix.smac.core.data.DataUtils;

public class RecoveryResponse extends BaseMciResponse {
    AccountDetails AccountDetails;
    MemberDetails MemberDetails;

    RecoveryResponse() {}

    public AccountDetails getAccountDetails() {
        return AccountDetails;
    }

    public MemberDetails getMemberDetails() {
        return MemberDetails;
    }

    /**
     * NON_PRIVATE field visibility lets the package-private fields here be bound directly from
     * keys such as Email and FName.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NON_PRIVATE)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MemberDetails {
        @JsonProperty("FName")
        String FirstName;
        String Email;
        String Mobile;
        @JsonProperty("PrimaryCard")
        String PrimaryCardNumber;

        MemberDetails() {}

        public String getFirstName() {
            return FirstName;
        }

        @Nullable
        public String getEmail() {
            return Email;
        }

        @Nullable
        public String getMobile() {
            return Mobile;
        }

        @JsonSetter("MobileNo")
        void setMobile(JsonNode node) {
            // Any RuntimeException from the extractor, including one caused by unusable text,
            // leaves Mobile as it was, null unless something else set it. getMobile then returns
            // null instead of the whole parse failing.
            try {
                Mobile = DataUtils.extractMobileNumber(node.asText());
            } catch (RuntimeException e) {
                // ignored
            }
        }

        @Nullable
        public String getPrimaryCardNumber() {
            return PrimaryCardNumber;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AccountDetails {
        boolean Blocked;
        @JsonProperty("SecPreference")
        int SecurityPreference;
        boolean WithSecurityQuestions;

        AccountDetails() {}

        public boolean isBlocked() {
            return Blocked;
        }

        // The flag may arrive either as a JSON boolean or as 0/1
        @JsonSetter("AccountStatus")
        void setBlocked(JsonNode node) {
            // A numeric or text node counts as blocked only when it reads as exactly 1, so "1"
            // gives true while 2, "yes" or a JSON null give false.
            Blocked = node.isBoolean()
                    ? node.booleanValue()
                    : node.asInt() == 1;
        }

        public int getSecurityPreference() {
            return SecurityPreference;
        }

        public boolean isWithSecurityQuestions() {
            return WithSecurityQuestions;
        }

        @JsonSetter("WithSQ")
        void setWithSecurityQuestions(JsonNode node) {
            // Applies the same rule as setBlocked to the WithSQ key; when that key is absent, the
            // flag stays false.
            WithSecurityQuestions = node.isBoolean()
                    ? node.booleanValue()
                    : node.asInt() == 1;
        }
    }
}
