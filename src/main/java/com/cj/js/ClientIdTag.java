package com.cj.js;

import java.rmi.server.UID;
import java.security.SecureRandom;
import java.util.Random;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Generates the function to pick up (and create, if needed) client (browser session) ID.
 *
 * Use ResetIdTag to invalidate client ID (remove it from local client storage).
 */
public class ClientIdTag extends BodyTagSupport {

    /**
     * When false, only the bare function is written, so the tag must sit inside an existing script
     * block.
     */
    private boolean script = false;

    private String sBody = null;

    // Client-side storage tag.
    private static final String CLIENT_ID_TAG = "clndtgcj2011";

    public void setScript(boolean b) {
        this.script = b;
    }

    public boolean getScript() {
        return script;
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

        String str = "";
        // UID hash values may be negative and are flipped to positive.
        long code = new UID().hashCode();
        if (code < 0) {
            code = -code;
        }
        String id = "" + code;
        // Prefix the numeric part with nine random letters.
        int sl = symbols.length();
        for (int i=1; i <= 9; i++) {
            // nextDouble is below 1.0, so pt always falls in 0..51, a valid index into the 52
            // symbols.
            int pt = (int) (sl * rand.nextDouble());
            id = symbols.charAt(pt) + id;
        }

        if (this.script) {
            str += "\n<script type=\"text/javascript\">\n";
        }
        // A fresh id goes into every page, but the stored value wins once set, so the first page
        // to run keeps its id.
        str += "function getClientId(){ var id='" + id + "';" +
               "var ans= localStorage.getItem('" + CLIENT_ID_TAG + "');" +
               "if (ans) return ans;" +
               "localStorage.setItem('" + CLIENT_ID_TAG + "', id);" +
               "return id; }";
        if (this.script) {
            str += "\n</script>\n";
        }

        try {
            pageContext.getOut().write(str);
        } catch (Exception e) {
            throw new JspException("Client ID: " + e.getMessage());
        }
        // Resets state so a reused handler instance does not keep the script flag.
        dropData();
        return EVAL_PAGE;
    }

    public void release() {
        dropData();
    }

    private void dropData() {
        this.script = false;
        this.sBody = null;
    }

    private static final String symbols =
            "qWeRtYuIoPQwErTyUiOpaZsXdCfVgBhNjMkLAzSxDcFvGbHnJmKl";

    private static Random rand = new SecureRandom();
}
