package ph.com.telvanix.smac.accounts.api.model.security;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

import ph.com.telvanix.smac.core.api.model.BaseMciResponse;

/**
 * SMAC security question list response (SECLISTS), for example
 * <code>{"MessageCode":"SMACAPI-0000","MessageText":"OK","SecQuestionList":[{"SQId":1,"Question":"…"}]}</code>.
 */
public class SecQuestionListResponse extends BaseMciResponse {

    /**
     * A single object in place of an array is accepted and read as a one-element list.
     */
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
    @JsonProperty("SecQuestionList")
    List<Question> Questions;

    SecQuestionListResponse() { }

    /**
     * Never null: a missing list reads as an empty one.
     */
    public List<Question> getList() {
        return Questions == null ? Collections.emptyList() : Questions;
    }

    /**
     * A question offered for setup. Its text is its string form, which the spinners show.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Question implements Parcelable {

        /**
         * The "select a question" row; its id matches no real question.
         */
        public static final Question PLACEHOLDER = new Question(0, "");

        @JsonProperty("SQId")
        private long Id;

        @JsonProperty("Question")
        private String Text;

        Question() { }

        private Question(long id, String text) {
            Id = id;
            Text = text;
        }

        public long getId() {
            return Id;
        }

        @NonNull
        @Override
        public String toString() {
            return Text;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(Id);
            dest.writeString(Text);
        }

        public static final Creator<Question> CREATOR = new Creator<Question>() {
            @Override
            public Question createFromParcel(Parcel parcel) {
                return new Question(parcel.readLong(), parcel.readString());
            }

            @Override
            public Question[] newArray(int size) {
                return new Question[size];
            }
        };
    }
}
