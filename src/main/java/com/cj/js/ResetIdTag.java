/*
 * Writes a JavaScript statement that deletes the client ID entry from browser localStorage,
 * wrapped in a script element when script is true, and skips it when cond is false. doAfterBody
 * captures the tag body and clears it from output, then doEndTag writes the statement; dropData
 * restores defaults afterwards.
 */
package com.cj.js;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 *
 * Deletes client ID from local storage (allowing to create a new ID) if condition is 'true'.
 */
public class ResetIdTag extends BodyTagSupport {

    private boolean script = false;
    /**
     * Defaults to true, so the reset runs unless the page sets cond to false.
     */
    private boolean cond = true;

    private String sBody = null;

    // Client-side storage tag.
    private static final String CLIENT_ID_TAG = "clndtgcj2011";

    public void setScript(boolean b) {
        this.script = b;
    }

    public boolean getScript() {
        return script;
    }

    public void setCond(boolean b) {
        this.cond = b;
    }

    public boolean getCond() {
        return cond;
    }

    public int doAfterBody() throws JspException {
        /** Unconditionally gets body content (if it existed) */
        BodyContent bc = getBodyContent();
        if (bc == null) {
            this.sBody = "";
        } else {
            this.sBody = bc.getString();
            if (this.sBody == null) {
                this.sBody = "";
            }
            bc.clearBody();
        }
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        if (this.sBody == null) {
            this.sBody = "";
        } else {
            this.sBody = this.sBody.trim();
        }

        // Nothing is written here, but state is still reset so the next use of this instance
        // starts with cond true.
        if (!this.cond) {
            dropData();
            return EVAL_PAGE;
        }

        String str = "";
        if (this.script) {
            str += "\n<script type=\"text/javascript\">\n";
        }
        // Uses the same key as ClientIdTag, so the next getClientId call finds no entry and stores
        // its own new ID.
        str += "localStorage.removeItem('" + CLIENT_ID_TAG + "');";
        if (this.script) {
            str += "\n</script>\n";
        }

        try {
            pageContext.getOut().write(str);
        } catch (Exception e) {
            throw new JspException("Client ID: " + e.getMessage());
        }
        dropData();
        return EVAL_PAGE;
    }

    public void release() {
        dropData();
    }

    private void dropData() {
        this.script = false;
        this.cond = true;
        this.sBody = null;
    }

}
