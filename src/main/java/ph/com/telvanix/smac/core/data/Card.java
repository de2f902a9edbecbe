package ph.com.telvanix.smac.core.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigDecimal;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

import ph.com.telvanix.smac.core.R;

/**
 * Immutable card built through Builder or read back from a Parcel. Two cards are equal when their
 * numbers match, whatever their other fields hold.
 */
public class Card implements Parcelable {
    private static final int STATUS_ACTIVE = 1;
    private static final int STATUS_EXPIRED = 2;
    private static final int STATUS_BLOCKED = 3;
    private static final int STATUS_PROCESSING = 4;

    public static final int TYPE_SMAC = 1;
    public static final int TYPE_PRESTIGE = 2;

    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;

    private final int status;
    private final int type;
    private final String nameOnCard;
    private final String number;
    private final Date memberSince;
    private final Date expiry;
    private final BigDecimal amountSpent;
    private final BigDecimal totalPointsEarned;
    private final BigDecimal currentPointsBalance;
    private final String firstName;
    private final Date birthDate;
    private final int gender;

    /**
     * Lazily built cache for getSegmentedNumber(). It is not written to the Parcel, so it is
     * rebuilt on first use after unparcelling.
     */
    private transient String segmentedNumber;

    private Card(Builder builder) {
        status = builder.status;
        type = builder.type;
        nameOnCard = builder.nameOnCard;
        number = builder.number;
        expiry = builder.expiry;
        memberSince = builder.memberSince;
        amountSpent = builder.amountSpent;
        totalPointsEarned = builder.totalPointsEarned;
        currentPointsBalance = builder.currentPointsBalance;
        firstName = builder.firstName;
        birthDate = builder.birthDate;
        gender = builder.gender;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Reordering, adding or removing
     * a field on one side without the other shifts every later read.
     */
    protected Card(Parcel parcel) {
        status = parcel.readInt();
        type = parcel.readInt();
        nameOnCard = parcel.readString();
        number = parcel.readString();
        // Dates travel as epoch milliseconds and are rebuilt as new Date instances.
        memberSince = new Date(parcel.readLong());
        expiry = new Date(parcel.readLong());
        amountSpent = (BigDecimal) parcel.readSerializable();
        totalPointsEarned = (BigDecimal) parcel.readSerializable();
        currentPointsBalance = (BigDecimal) parcel.readSerializable();
        firstName = parcel.readString();
        birthDate = new Date(parcel.readLong());
        gender = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Write order must stay in step with Card(Parcel).
        parcel.writeInt(status);
        parcel.writeInt(type);
        parcel.writeString(nameOnCard);
        parcel.writeString(number);
        // Builder.build rejects null dates, so for built cards getTime() always has a value here.
        parcel.writeLong(memberSince.getTime());
        parcel.writeLong(expiry.getTime());
        // BigDecimal has no Parcel primitive, so it goes through Java serialization.
        parcel.writeSerializable(amountSpent);
        parcel.writeSerializable(totalPointsEarned);
        parcel.writeSerializable(currentPointsBalance);
        parcel.writeString(firstName);
        parcel.writeLong(birthDate.getTime());
        parcel.writeInt(gender);
    }

    public boolean isActive() {
        return status == STATUS_ACTIVE;
    }

    /**
     * A card that is still processing is reported as blocked.
     */
    public boolean isBlocked() {
        return status == STATUS_BLOCKED || status == STATUS_PROCESSING;
    }

    public boolean isExpired() {
        return status == STATUS_EXPIRED;
    }

    /**
     * Returns a string resource id, or null for active cards and for any unrecognised status.
     * Processing shares the blocked text.
     */
    @Nullable
    @StringRes
    public Integer getStatusText() {
        @StringRes Integer result;
        switch (status) {
            case STATUS_ACTIVE: {
                result = null;
                break;
            }
            case STATUS_EXPIRED: {
                result = R.string.card_status_expired;
                break;
            }
            case STATUS_BLOCKED:
            case STATUS_PROCESSING: {
                result = R.string.card_status_blocked;
                break;
            }
            default: {
                result = null;
            }
        }
        return result;
    }

    /**
     * The card type, refer to TYPE_* constants.
     *
     * @return The card type
     */
    @Type
    public int getType() {
        return type;
    }

    /**
     * The printed name on the card.
     *
     * @return The non-empty string name on the card
     */
    @NonNull
    public String getNameOnCard() {
        return nameOnCard;
    }

    /**
     * The card number.
     *
     * @return The non-empty card number
     */
    @NonNull
    public String getNumber() {
        return number;
    }

    /**
     * The card number, segmented in groups of 4 digits.
     *
     * @return The non-empty segmented card number
     */
    @NonNull
    public String getSegmentedNumber() {
        // Expects at least 16 digits; a shorter number makes substring throw. Digits past the
        // sixteenth are not shown. For example, "1234567890123456" becomes "1234-5678-9012-3456".
        if (segmentedNumber == null) {
            segmentedNumber = new StringBuilder()
                    .append(number.substring(0, 4)).append('-')
                    .append(number.substring(4, 8)).append('-')
                    .append(number.substring(8, 12)).append('-')
                    .append(number.substring(12, 16))
                    .toString();
        }
        return segmentedNumber;
    }

    /**
     * The member since date.
     *
     * @return The non-null member since date
     */
    @NonNull
    public Date getMemberSince() {
        // Returns a copy so callers cannot change the card's stored date. getExpiry and
        // getBirthDate do the same.
        return new Date(memberSince.getTime());
    }

    /**
     * The expiry date.
     *
     * @return The non-null expiry date.
     */
    @NonNull
    public Date getExpiry() {
        return new Date(expiry.getTime());
    }

    /**
     * The amount spent.
     *
     * @return The non-null amount spent
     */
    @NonNull
    public BigDecimal getAmountSpent() {
        // BigDecimal is immutable, so no copy is needed.
        return amountSpent;
    }

    /**
     * The total points earned.
     *
     * @return The non-null total points earned
     */
    @NonNull
    public BigDecimal getTotalPointsEarned() {
        return totalPointsEarned;
    }

    /**
     * The current points balance.
     *
     * @return The non-null current points balance
     */
    @NonNull
    public BigDecimal getCurrentPointsBalance() {
        return currentPointsBalance;
    }

    /**
     * The first name.
     *
     * @return The non-null first name
     */
    @NonNull
    public String getFirstName() {
        return firstName;
    }

    /**
     * The birth date.
     *
     * @return The non-null birth date
     */
    @NonNull
    public Date getBirthDate() {
        return new Date(birthDate.getTime());
    }

    /**
     * The holder gender.
     *
     * @return The holder gender, refer to GENDER_* constants.
     */
    @Gender
    public int getGender() {
        return gender;
    }

    /**
     * The returned builder starts with every field of this card. Setters called on it still
     * validate their input.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Card card = (Card) o;
        // Equality uses only the digit-only number. A set of cards therefore holds at most one
        // card per number.
        return number.equals(card.number);
    }

    @Override
    public int hashCode() {
        return number.hashCode();
    }

    @IntDef({TYPE_SMAC, TYPE_PRESTIGE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }

    @IntDef({GENDER_MALE, GENDER_FEMALE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Gender {
    }

    /**
     * Private, because the STATUS_* constants are private as well.
     */
    @IntDef({
            STATUS_ACTIVE,
            STATUS_EXPIRED,
            STATUS_BLOCKED,
            STATUS_PROCESSING
    })
    @Retention(RetentionPolicy.SOURCE)
    private @interface Status {
    }

    public static final class Builder {
        /**
         * Strips separators such as spaces and dashes from card numbers.
         */
        private static final Pattern NON_DIGIT = Pattern.compile("\\D");

        private int status;
        private int type;
        private String nameOnCard;
        private String number;
        private Date memberSince;
        private Date expiry;
        private BigDecimal amountSpent;
        private BigDecimal totalPointsEarned;
        private BigDecimal currentPointsBalance;
        private String firstName;
        private Date birthDate;
        private int gender;

        public Builder() {
        }

        /**
         * Shares Date instances with the template. Card only ever hands out copies of them.
         */
        protected Builder(Card template) {
            status = template.status;
            type = template.type;
            nameOnCard = template.nameOnCard;
            number = template.number;
            memberSince = template.memberSince;
            expiry = template.expiry;
            amountSpent = template.amountSpent;
            totalPointsEarned = template.totalPointsEarned;
            currentPointsBalance = template.currentPointsBalance;
            firstName = template.firstName;
            birthDate = template.birthDate;
            gender = template.gender;
        }

        /**
         * Sets the card status.
         *
         * @param status The card status, refer to STATUS_* constants
         * @return This builder
         */
        public Builder status(@Status int status) {
            // Values outside 1..4 fall back to active instead of throwing, unlike type().
            this.status = status >= STATUS_ACTIVE && status <= STATUS_PROCESSING
                    ? status
                    : STATUS_ACTIVE;
            return this;
        }

        /**
         * Sets the card type.
         *
         * @param type The card type, refer to TYPE_* constants
         * @return This builder
         */
        public Builder type(@Type int type) {
            if (type != TYPE_SMAC && type != TYPE_PRESTIGE) {
                throw new IllegalArgumentException("Invalid Type: " + type);
            }
            this.type = type;
            return this;
        }

        /**
         * Sets the card number.
         *
         * @param number The card number, can have spaces and/or dashes
         * @return This builder
         */
        public Builder number(String number) {
            // Blankness is checked before digits are stripped. A non-blank input with no digits,
            // such as "- -", still passes and leaves an empty number.
            if (StringUtils.isBlank(number)) {
                throw new IllegalArgumentException("Number cannot be null or empty");
            }
            // For example, "1234 5678-9012 3456" is stored as "1234567890123456".
            this.number = NON_DIGIT.matcher(number).replaceAll("");
            return this;
        }

        /**
         * Sets the name on the card, the name will be capitalized.
         *
         * @param nameOnCard The non-null card name
         * @return This builder
         */
        public Builder nameOnCard(String nameOnCard) {
            if (StringUtils.isBlank(nameOnCard)) {
                throw new IllegalArgumentException("Name On Card cannot be blank");
            }
            // capitalizeFully lowercases the rest of each word, so "JUAN DELA CRUZ" becomes "Juan
            // Dela Cruz".
            this.nameOnCard = WordUtils.capitalizeFully(nameOnCard);
            return this;
        }

        /**
         * Sets the member since date.
         *
         * @param memberSince The non-null member since date
         * @return This builder
         */
        public Builder memberSince(Date memberSince) {
            if (memberSince == null) {
                throw new IllegalArgumentException("Member Since cannot be null");
            }
            // Copies the date so later changes to the caller's Date do not reach the card.
            this.memberSince = new Date(memberSince.getTime());
            return this;
        }

        /**
         * Sets the expiry date.
         *
         * @param expiry The non-null expiry date
         * @return This builder
         */
        public Builder expiry(Date expiry) {
            if (expiry == null) {
                throw new IllegalArgumentException("Expiry cannot be null");
            }
            this.expiry = new Date(expiry.getTime());
            return this;
        }

        /**
         * Sets the amount spent.
         *
         * @param amountSpent The non-null amount spent
         * @return This builder
         */
        public Builder amountSpent(BigDecimal amountSpent) {
            if (amountSpent == null) {
                throw new IllegalArgumentException("Amount Spent cannot be null");
            }
            this.amountSpent = amountSpent;
            return this;
        }

        /**
         * Sets the total points earned.
         *
         * @param totalPointsEarned The non-null total points earned
         * @return This builder
         */
        public Builder totalPointsEarned(BigDecimal totalPointsEarned) {
            if (totalPointsEarned == null) {
                throw new IllegalArgumentException("Total Points Earned cannot be null");
            }
            this.totalPointsEarned = totalPointsEarned;
            return this;
        }

        /**
         * Sets the current points balance.
         *
         * @param currentPointsBalance The non-null current points balance
         * @return This builder
         */
        public Builder currentPointsBalance(BigDecimal currentPointsBalance) {
            if (currentPointsBalance == null) {
                throw new IllegalArgumentException("Current Points Balance cannot be null");
            }
            this.currentPointsBalance = currentPointsBalance;
            return this;
        }

        /**
         * Sets the first name, the name will be capitalized.
         *
         * @param firstName The non-null first name
         * @return This builder
         */
        public Builder firstName(String firstName) {
            if (StringUtils.isBlank(firstName)) {
                throw new IllegalArgumentException("First Name cannot be blank");
            }
            this.firstName = WordUtils.capitalizeFully(firstName);
            return this;
        }

        /**
         * Sets the birth date.
         *
         * @param birthDate The non-null birth date
         * @return This builder
         */
        public Builder birthDate(Date birthDate) {
            if (birthDate == null) {
                throw new IllegalArgumentException("Birth Date cannot be null");
            }
            this.birthDate = new Date(birthDate.getTime());
            return this;
        }

        /**
         * Sets the card holder gender.
         *
         * @param gender The card holder gender, refer to GENDER_* constants.
         * @return This builder
         */
        public Builder gender(@Gender int gender) {
            // Not range-checked here; only the unset value 0 is rejected, in build().
            this.gender = gender;
            return this;
        }

        /**
         * Creates a {@code Card} based on the properties of this {@code Builder}.
         *
         * @return A new {@code Card} instance
         */
        public Card build() {
            // 0 is the default of the int fields and means the setter was never called. status()
            // never stores 0, and type() throws for it.
            if (status == 0) {
                throw new IllegalStateException("Status is not set");
            }
            if (type == 0) {
                throw new IllegalStateException("Type is not set");
            }
            if (nameOnCard == null) {
                throw new IllegalStateException("Name On Card is not set");
            }
            if (number == null) {
                throw new IllegalStateException("Number is not set");
            }
            if (memberSince == null) {
                throw new IllegalStateException("Member Since is not set");
            }
            if (expiry == null) {
                throw new IllegalStateException("Expiry is not set");
            }
            if (amountSpent == null) {
                throw new IllegalStateException("Amount Spent is not set");
            }
            if (totalPointsEarned == null) {
                throw new IllegalStateException("Total Points Earned is not set");
            }
            if (currentPointsBalance == null) {
                throw new IllegalStateException("Current Points Balance is not set");
            }
            if (firstName == null) {
                throw new IllegalStateException("First Name is not set");
            }
            if (birthDate == null) {
                throw new IllegalStateException("Birth Date is not set");
            }
            if (gender == 0) {
                throw new IllegalStateException("Gender is not set");
            }

            return new Card(this);
        }
    }

    /**
     * Required by Parcelable. It unparcels through Card(Parcel).
     */
    public static final Creator<Card> CREATOR = new Creator<Card>() {
        @Override
        public Card createFromParcel(Parcel parcel) {
            return new Card(parcel);
        }

        @Override
        public Card[] newArray(int size) {
            return new Card[size];
        }
    };
}
