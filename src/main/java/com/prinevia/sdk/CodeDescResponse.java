/*
 * Base for replies that carry a code and a description. The constructor stores the raw text and
 * then calls the subclass parser, which fills code and desc.
 */
package com.prinevia.sdk;

public abstract class CodeDescResponse {

    protected String code;
    protected String desc;

    /**
     * Stored before parsing starts, so parseResponse can also read it from the field.
     */
    protected String raw;

    /**
     * parseResponse runs here, before any subclass field initializers; a subclass field with an
     * initializer would overwrite what parsing set.
     */
    public CodeDescResponse(String raw) {
        this.raw = raw;
        parseResponse(raw);
    }

    protected abstract void parseResponse(String raw);

    /**
     * Never returns null, so callers can call equals on it directly.
     */
    public String getCode() {
        if (code == null) {
            return "";
        }
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
