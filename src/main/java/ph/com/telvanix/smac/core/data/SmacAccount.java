package ph.com.telvanix.smac.core.data;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

/**
 * SMAC Customer Account.
 */
public class SmacAccount {
    /**
     * Use a security question.
     */
    public static final int SEC_PREF_SECURITY_QUESTION = 1;

    /**
     * Use a mobile OTP.
     */
    public static final int SEC_PREF_MOBILE_OTP = 2;

    /**
     * Use a PIN code.
     */
    public static final int SEC_PREF_PIN_CODE = 3;

    private final String email;
    private final boolean emailVerified;
    private final String mobile;
    private final String password;
    private final int securityPreference;
    private final boolean securityQuestions;
    private final Set<String> notificationFlags;
    private final Set<Card> cards;
    private final String primaryCardNumber;
    private final boolean displayVirtualCard;

    /**
     * Cache for getPrimaryCard(), filled on first call.
     */
    private transient Card primaryCard;

    /**
     * Boxed builder fields are unboxed here. build() has already rejected nulls, so unboxing
     * cannot throw.
     */
    private SmacAccount(Builder builder) {
        email = builder.email;
        emailVerified = builder.emailVerified;
        mobile = builder.mobile;
        password = builder.password;
        securityPreference = builder.securityPreference;
        securityQuestions = builder.securityQuestions;
        notificationFlags = builder.notificationFlags;
        cards = builder.cards;
        primaryCardNumber = builder.primaryCardNumber;
        displayVirtualCard = builder.displayVirtualCard;
    }

    /**
     * Customer's email address.
     *
     * @return The non-empty email address
     */
    @NonNull
    public String getEmail() {
        return email;
    }

    /**
     * Indicates whether the email of this user has been verified.
     *
     * @return true if the email is verified, false otherwise
     */
    public boolean isEmailVerified() {
        return emailVerified;
    }

    /**
     * Customer's mobile number (without the prefix or the leading zero).
     *
     * @return The mobile number
     */
    @NonNull
    public String getMobile() {
        return mobile;
    }

    /**
     * Customer's mobile number prefixed with "+63" country code.
     *
     * @return The prefixed customer's mobile number
     */
    @NonNull
    public String getPrefixedMobile() {
        // mobile is stored as 10 digits without a prefix, so "9171234567" becomes "+639171234567".
        return "+63" + mobile;
    }

    /**
     * Customer's password.
     *
     * @return The password
     */
    @NonNull
    public String getPassword() {
        return password;
    }

    /**
     * Customer's security preference.
     *
     * @return The security preference, refer to SEC_PREF_* constants
     */
    public int getSecurityPreference() {
        return securityPreference;
    }

    /**
     * Indicates whether the user has configured security questions.
     *
     * @return true if the user has some configured security questions, false otherwise
     */
    public boolean isWithSecurityQuestions() {
        return securityQuestions;
    }

    /**
     * Customer's notification flags.
     *
     * @return The non-null unmodifiable set of notification flags
     */
    public Set<String> getNotificationFlags() {
        return notificationFlags;
    }

    /**
     * Customer's cards.
     *
     * @return An unmodifiable, non-empty set of cards
     */
    @NonNull
    public Set<Card> getCards() {
        return cards;
    }

    /**
     * The primary card, or the first card if none matches the primary card number.
     *
     * @return The primary card.
     */
    @NonNull
    public Card getPrimaryCard() {
        // Card numbers are digits only, while primaryCardNumber is stored as given. It only
        // matches when it is digits only as well.
        if (primaryCard == null) {
            for (Card card : cards) {
                if (card.getNumber().equalsIgnoreCase(primaryCardNumber)) {
                    primaryCard = card;
                    break;
                }
            }
            if (primaryCard == null) {
                // The builder guarantees cards is non-empty, so next() has an element. This is the
                // first card in the order the caller supplied them.
                primaryCard = cards.iterator().next();
            }
        }
        return primaryCard;
    }

    /**
     * Indicates whether the virtual card number should be displayed to the end-user.
     *
     * @return true if the virtual card number should be displayed to the end-user, false otherwise
     */
    public boolean shouldDisplayVirtualCard() {
        return displayVirtualCard;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({SEC_PREF_SECURITY_QUESTION, SEC_PREF_MOBILE_OTP, SEC_PREF_PIN_CODE})
    public @interface SecurityPreference {
    }

    public static final class Builder {
        private String email;
        /**
         * Boxed types let null mean "not set", which build() checks.
         */
        private Boolean emailVerified;
        private String mobile;
        private String password;
        private String primaryCardNumber;
        private Boolean displayVirtualCard;
        private Set<String> notificationFlags;
        private Integer securityPreference;
        private Boolean securityQuestions;
        private Set<Card> cards;

        public Builder() {
        }

        /**
         * Both sets are already unmodifiable copies, so they are shared with the template.
         */
        protected Builder(SmacAccount template) {
            email = template.email;
            emailVerified = template.emailVerified;
            mobile = template.mobile;
            password = template.password;
            primaryCardNumber = template.primaryCardNumber;
            displayVirtualCard = template.displayVirtualCard;
            notificationFlags = template.notificationFlags;
            securityPreference = template.securityPreference;
            securityQuestions = template.securityQuestions;
            cards = template.cards;
        }

        /**
         * Sets the customer email address.
         *
         * @param email The non-empty email address
         * @return This builder
         */
        public Builder email(String email) {
            if (StringUtils.isBlank(email)) {
                throw new IllegalArgumentException("Email cannot be null or empty");
            }
            this.email = email;
            return this;
        }

        /**
         * Sets whether the email address has been verified.
         *
         * @param emailVerified true if the email address has been verified
         * @return This builder
         */
        public Builder emailVerified(boolean emailVerified) {
            this.emailVerified = emailVerified;
            return this;
        }

        /**
         * Sets the customer mobile number.
         *
         * @param mobile The non-null mobile number
         * @return This builder
         */
        public Builder mobile(String mobile) {
            if (StringUtils.isBlank(mobile)) {
                throw new IllegalArgumentException("Mobile cannot be blank");
            }
            // extractMobileNumber would throw on its own. This check gives the message that names
            // the field.
            if (!DataUtils.isValidMobileNumber(mobile)) {
                throw new IllegalArgumentException("Invalid Mobile: " + mobile);
            }
            // Stored without the "+63", "63" or "0" prefix.
            this.mobile = DataUtils.extractMobileNumber(mobile);
            return this;
        }

        /**
         * Sets the customer password.
         *
         * @param password The non-empty password
         * @return This builder
         */
        public Builder password(String password) {
            if (StringUtils.isBlank(password)) {
                throw new IllegalArgumentException("Password cannot be null or empty");
            }
            this.password = password;
            return this;
        }

        /**
         * Sets the primary card number for this account.
         *
         * @param primaryCardNumber The non-empty primary card number
         * @return This builder
         */
        public Builder primaryCardNumber(String primaryCardNumber) {
            if (StringUtils.isBlank(primaryCardNumber)) {
                throw new IllegalArgumentException("Primary Card Number cannot be blank");
            }
            // Stored without stripping separators. See getPrimaryCard for why that matters.
            this.primaryCardNumber = primaryCardNumber;
            return this;
        }

        /**
         * Sets whether the virtual card number should be displayed to the end-user.
         *
         * @param displayVirtualCard true if the virtual card number should be displayed, false otherwise
         * @return This builder
         */
        public Builder displayVirtualCard(boolean displayVirtualCard) {
            this.displayVirtualCard = displayVirtualCard;
            return this;
        }

        /**
         * Sets the preferred choice for the security pin, falling back to SEC_PREF_MOBILE_OTP
         * for unknown values.
         *
         * @param securityPreference The security preference, refer to SEC_PREF_* constants
         * @return This builder
         */
        public Builder securityPreference(@SecurityPreference int securityPreference) {
            // Values outside 1..3 fall back to mobile OTP.
            this.securityPreference = securityPreference >= SEC_PREF_SECURITY_QUESTION
                    && securityPreference <= SEC_PREF_PIN_CODE
                    ? securityPreference
                    : SEC_PREF_MOBILE_OTP;
            return this;
        }

        /**
         * Sets whether the customer has set-up any security questions.
         *
         * @param securityQuestions true if there are any security questions, false otherwise
         * @return This builder
         */
        public Builder securityQuestions(boolean securityQuestions) {
            this.securityQuestions = securityQuestions;
            return this;
        }

        /**
         * Sets the available notification types for the customer.
         *
         * @param notificationFlags The set of notification types, may be null or empty
         * @return This builder
         */
        public Builder notificationFlags(Set<String> notificationFlags) {
            // Null and empty both become an empty set. Otherwise the flags are copied, so later
            // changes to the caller's set do not show, and they iterate in natural sort order.
            this.notificationFlags = notificationFlags == null || notificationFlags.isEmpty()
                    ? Collections.emptySet()
                    : Collections.unmodifiableSortedSet(new TreeSet<>(notificationFlags));
            return this;
        }

        /**
         * Sets all cards that belongs to this customer.
         *
         * @param cards The non-empty set of cards
         * @return This builder
         */
        public Builder cards(Set<Card> cards) {
            if (cards == null || cards.isEmpty()) {
                throw new IllegalArgumentException("Set of Cards cannot be null or empty");
            }
            // The copy keeps the caller's iteration order, which decides the fallback primary
            // card. Cards with the same number collapse to the first one.
            this.cards = Collections.unmodifiableSet(new LinkedHashSet<>(cards));
            return this;
        }

        /**
         * Creates a {@code SmacAccount} based on the properties of this {@code Builder}.
         *
         * @return A new {@code SmacAccount} instance
         */
        public SmacAccount build() {
            // Every field is required. Notification flags must be set explicitly, even when empty.
            if (email == null) {
                throw new IllegalStateException("Email is not set");
            }
            if (mobile == null) {
                throw new IllegalStateException("Mobile is not set");
            }
            if (password == null) {
                throw new IllegalStateException("Password is not set");
            }
            if (emailVerified == null) {
                throw new IllegalStateException("Email Verification Flag is not set");
            }
            if (primaryCardNumber == null) {
                throw new IllegalStateException("Primary Card Number is not set");
            }
            if (displayVirtualCard == null) {
                throw new IllegalStateException("Display Virtual Card Flag is not set");
            }
            if (securityPreference == null) {
                throw new IllegalStateException("Security Preference is not set");
            }
            if (securityQuestions == null) {
                throw new IllegalStateException("Security Questions Flag is not set");
            }
            if (notificationFlags == null) {
                throw new IllegalStateException("Notification Flags are not set");
            }
            if (cards == null) {
                throw new IllegalStateException("Set of Cards is not set");
            }

            return new SmacAccount(this);
        }
    }
}
