/*
 * Stand-in for the WeChat SDK's sign-in request and response (the sign-in service cannot be had):
 * only the fields the app uses.
 */
package com.tencent.mm.sdk.modelmsg;

public final class SendAuth {

    private SendAuth() {
    }

    /** Asks the WeChat app for an auth code. */
    public static class Req {
        public String scope;
        public String state;
    }

    /** The WeChat app's answer: errCode 0 with a fresh code, and the request's state. */
    public static class Resp {
        public static final int ERR_OK = 0;

        public int errCode;
        public String code;
        public String state;
    }
}
