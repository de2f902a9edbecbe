package ph.com.telvanix.sm.smac.data.faq;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One question and its answer, from the faq/search and faq/topics/{id}/items calls.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TopicItem {

    private long id;

    private String question;

    private String answer;

    public long getId() {
        return id;
    }

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }
}
