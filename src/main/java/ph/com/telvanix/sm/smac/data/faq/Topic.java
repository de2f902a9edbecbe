/*
 * Holds a topic's id and title, filled by Jackson from the JSON keys "id" and "title", or rebuilt
 * from a Parcel through CREATOR. The Parcel constructor must read the fields in the same order
 * writeToParcel writes them: the id as a long, then the name as a string.
 */
package ph.com.telvanix.sm.smac.data.faq;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An FAQ topic as the faq/topics call returns it. Parcelable so it can travel in an Intent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Topic implements Parcelable {

    @JsonProperty("id")
    private long id;

    /**
     * The JSON key is "title" while the field and getter say name, so this annotation is what
     * pairs them.
     */
    @JsonProperty("title")
    private String name;

    public Topic() {
    }

    protected Topic(Parcel in) {
        // A Parcel carries no field names, so swapping these two reads would put the values in the
        // wrong fields.
        id = in.readLong();
        name = in.readString();
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The topic list shows each row through toString().
     */
    @Override
    public String toString() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Topic> CREATOR = new Creator<Topic>() {
        @Override
        public Topic createFromParcel(Parcel in) {
            return new Topic(in);
        }

        @Override
        public Topic[] newArray(int size) {
            return new Topic[size];
        }
    };
}
