/*
 * Receives the random security question and its id from the service. Jackson builds it through the
 * package-private constructor and fills it through the annotated field and setter. The int id it
 * exposes is the kind SecQuestionVerRequestParams takes when the user's answer is checked.
 */
package ph.com.telvanix.smac.accounts.api.model.security;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.JsonNode;

import ph.com.telvanix.smac.core.api.model.BaseMciResponse;

/**
 * SMAC security question response.
 */
public class SecQuestionResponse extends BaseMciResponse {

    int QuestionId;

    @JsonProperty("RandomQuestion")
    String Question;

    SecQuestionResponse() { }

    public int getQuestionId() {
        return QuestionId;
    }

    /**
     * The id is read through a JsonNode, so asInt accepts a JSON number or numeric text, e.g. "12"
     * becomes 12, and yields 0 for text it cannot parse.
     */
    @JsonSetter("SQId")
    void setQuestionId(JsonNode qid) {
        QuestionId = qid.asInt();
    }

    public String getQuestion() {
        return Question;
    }
}
