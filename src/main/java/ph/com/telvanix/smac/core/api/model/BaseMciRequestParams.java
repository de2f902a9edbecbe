/*
 * Common request header for the API, serialized by Jackson from its package-visible fields. Every
 * request carries RequestFormat, FunctionCode, ReferenceNo and SourceSystem, each wrapped in a
 * Parameter with its own encrypt and hash flags.
 */
package ph.com.telvanix.smac.core.api.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Jackson writes these four fields first, in this order, using the field names as JSON keys;
 * FieldNames holds the same strings for the order list.
 */
@SuppressWarnings("all")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NON_PRIVATE)
@JsonPropertyOrder({BaseMciRequestParams.FieldNames.REQUEST_FORMAT, BaseMciRequestParams.FieldNames.FUNCTION_CODE, BaseMciRequestParams.FieldNames.REFERENCE_NO, BaseMciRequestParams.FieldNames.SOURCE_SYSTEM})
public abstract class BaseMciRequestParams {

    Parameter RequestFormat;
    Parameter FunctionCode;
    Parameter ReferenceNo;
    Parameter SourceSystem;

    // Fills ReferenceNo with "1" and SourceSystem with "MOBILE APPS".
    protected BaseMciRequestParams(String reqFormat, String functionCode) {
        this(reqFormat, functionCode, "1", "MOBILE APPS");
    }

    protected BaseMciRequestParams(String reqFormat, String functionCode, String refNo, String source) {
        // RequestFormat is sent neither encrypted nor hashed, while the other three are hashed but
        // not encrypted.
        this.RequestFormat = new Parameter(reqFormat, false, false);
        this.FunctionCode = new Parameter(functionCode, false, true);
        this.ReferenceNo = new Parameter(refNo, false, true);
        this.SourceSystem = new Parameter(source, false, true);
    }

    public static final class FieldNames {
        public static final String FUNCTION_CODE = "FunctionCode";
        public static final String REQUEST_FORMAT = "RequestFormat";
        public static final String REFERENCE_NO = "ReferenceNo";
        public static final String SOURCE_SYSTEM = "SourceSystem";

        private FieldNames() {
        }
    }

}
