/*
 * Packs any number of security question answers into one request. Each SecDetail supplies a rank,
 * question id and answer. The constructor joins each of the three kinds into its own
 * semicolon-separated Parameter, keeping their positions aligned across the three strings.
 */
package ph.com.telvanix.smac.accounts.api.model.security;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import ph.com.telvanix.smac.core.api.model.BaseMciRequestParams;
import ph.com.telvanix.smac.core.api.model.Parameter;

/**
 * SMAC Security Detail change request parameters.
 */
@JsonPropertyOrder({
        "RequestFormat",
        "FunctionCode",
        "ReferenceNo",
        "SourceSystem",
        "Email",
        "QuestionRank",
        "QuestionId",
        "Answer"
})
public class SecDetailChangeRequestParams extends BaseMciRequestParams {

    Parameter Email;

    // questionRank/questionId/answer string params should be a semicolon-delimited string

    @JsonProperty("QRank")
    Parameter QuestionRank;

    @JsonProperty("QId")
    Parameter QuestionId;

    Parameter Answer;

    public SecDetailChangeRequestParams(String email, SecDetail... details) {
        super("SecQuestionNew", "SECNEW");

        this.Email = new Parameter(email);

        int count = details.length;

        StringBuilder comboRank = new StringBuilder();
        StringBuilder comboId = new StringBuilder();
        // Only the answers builder is presized, at 16 chars per detail; the builders still grow if
        // answers are longer.
        StringBuilder comboAnswer = new StringBuilder(count * 16);

        // Each value is prefixed with ';', so details (1, 5, "a") and (2, 9, "b") build ";1;2",
        // ";5;9" and ";a;b".
        for (SecDetail e : details) {
            comboRank.append(';').append(e.Rank);
            comboId.append(';').append(e.QuestionId);
            comboAnswer.append(';').append(e.Answer);
        }

        // substring(1) drops the leading ';', giving "1;2". At least one detail is required,
        // because with none the builder is empty and substring(1) throws
        // StringIndexOutOfBoundsException.
        this.QuestionRank = new Parameter(comboRank.substring(1));
        this.QuestionId = new Parameter(comboId.substring(1));
        this.Answer = new Parameter(comboAnswer.substring(1));
    }

    /**
     * The security details answers of the user.
     */
    public static class SecDetail {
        private final int Rank;
        private final int QuestionId;
        private final String Answer;

        /**
         * The long id is narrowed with a plain cast to fit the int field; ids within int range
         * pass unchanged.
         */
        public SecDetail(int rank, long questionId, String answer) {
            this.Rank = rank;
            this.QuestionId = (int) questionId;
            this.Answer = answer;
        }
    }
}
