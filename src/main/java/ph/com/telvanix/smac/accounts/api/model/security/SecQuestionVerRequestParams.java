/*
 * Holds the parameters for checking a user's answer to a security question. The caller passes the
 * email, the question id and the answer text. The id is turned into text, and fixed codes are
 * passed to the superclass.
 */
package ph.com.telvanix.smac.accounts.api.model.security;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import ph.com.telvanix.smac.core.api.model.BaseMciRequestParams;
import ph.com.telvanix.smac.core.api.model.Parameter;

/**
 * SMAC security question answer verification request parameters.
 */
@JsonPropertyOrder({
        "RequestFormat",
        "FunctionCode",
        "ReferenceNo",
        "SourceSystem",
        "Email",
        "Answer", "SecurityQuestionId"
})
public class SecQuestionVerRequestParams extends BaseMciRequestParams {

    Parameter Email;

    // The id is renamed SQId, the same name SecQuestionResponse reads the id from.
    @JsonProperty("SQId")
    Parameter SecurityQuestionId;

    @JsonProperty("SecAnswer")
    Parameter Answer;

    public SecQuestionVerRequestParams(String email, int questionId, String answer) {
        super("SecQuestionAnswer", "SECANS");

        this.Email = new Parameter(email);
        // String.valueOf writes the id in decimal, so 7 becomes "7".
        this.SecurityQuestionId = new Parameter(String.valueOf(questionId));
        this.Answer = new Parameter(answer);
    }
}
