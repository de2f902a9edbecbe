package ph.com.telvanix.smac.accounts.api.model.security;

import ph.com.telvanix.smac.core.api.model.BaseMciRequestParams;

/**
 * SMAC request params for the list of security questions.
 */
public class SecQuestionListRequestParams extends BaseMciRequestParams {

    /**
     * Only the base fields are sent; listing questions needs no per-user value.
     */
    public SecQuestionListRequestParams() {
        super("SecQuestionList", "SECLISTS");
    }
}
