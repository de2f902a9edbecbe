/*
 * Form-completion message that carries two flags: whether a form was submitted and whether it was
 * valid. getJSON adds them to the header JSON from ClientMessageHeader as a nested
 * "formCompletion" object. equals and hashCode compare the header fields first, then the two
 * flags. Both flags start false unless passed in, and clean resets them to false.
 */
package com.tl.uic.model;

import com.tl.uic.util.LogInternal;

import java.io.Serializable;

import org.json.JSONObject;

public class FormCompletionMessage extends ClientMessageHeader implements Serializable {

    private Boolean isSubmitted;
    private Boolean isValid;

    public FormCompletionMessage() {
        this.setMessageType(MessageType.FORM_COMPLETION);
        this.setSubmitted(false);
        this.setValid(false);
    }

    /**
     * Both flags must be non-null, because equals and hashCode call methods on them directly.
     */
    public FormCompletionMessage(Boolean isSubmitted, Boolean isValid) {
        this.setMessageType(MessageType.FORM_COMPLETION);
        this.setSubmitted(isSubmitted);
        this.setValid(isValid);
    }

    public final Boolean getSubmitted() {
        return isSubmitted;
    }

    public final void setSubmitted(Boolean isSubmitted) {
        this.isSubmitted = isSubmitted;
    }

    public final Boolean getValid() {
        return isValid;
    }

    public final void setValid(Boolean isValid) {
        this.isValid = isValid;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The classes must match exactly, so an instance of a subclass is never equal to this one.
        if (getClass() != obj.getClass())
            return false;
        if (!super.equals(obj))
            return false;
        FormCompletionMessage other = (FormCompletionMessage) obj;
        if (!isSubmitted.equals(other.isSubmitted))
            return false;
        if (!isValid.equals(other.isValid))
            return false;
        return true;
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + isSubmitted.hashCode();
        result = prime * result + isValid.hashCode();
        return result;
    }

    @Override
    public final JSONObject getJSON() {
        JSONObject messageJSON = null;
        JSONObject formCompletionJSON = new JSONObject();

        try {
            // Exceptions are logged, not thrown. The caller gets null if building the header
            // failed, or otherwise the header object with whatever keys were added before the
            // failure.
            messageJSON = super.getJSON();

            formCompletionJSON.put("submitted", this.getSubmitted());
            formCompletionJSON.put("valid", this.getValid());
            messageJSON.put("formCompletion", formCompletionJSON);

        } catch (Exception exc) {
            LogInternal.logException(exc, "Error creating json object for FormCompletionMessage.");
        }

        return messageJSON;

    }

    @Override
    public final Boolean clean() {
        // The superclass resets the header fields first, then the flags are set back to their
        // constructor defaults.
        super.clean();

        this.isValid = false;
        this.isSubmitted = false;

        return true;
    }

}
