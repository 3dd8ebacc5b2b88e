package com.obsazo.dsh_64.inappbilling;

/**
 * Outcome of a billing operation: the billing service's response code (0 is success; the
 * helper's own failures are negative) and a message for the logs.
 */
public class IabResult {

    private final int m_Response;
    private final String m_Message;

    public IabResult(int i_Response, String i_Message) {
        m_Response = i_Response;
        // A null or blank message falls back to the bare response description, so getMessage never
        // returns null.
        if (i_Message == null || i_Message.trim().length() == 0) {
            m_Message = IabHelper.getResponseDesc(i_Response);
        } else {
            m_Message = i_Message + " (response: " + IabHelper.getResponseDesc(i_Response) + ")";
        }
    }

    public int getResponse() {
        return m_Response;
    }

    public String getMessage() {
        return m_Message;
    }

    public boolean isSuccess() {
        // Only the OK code counts as success; every other code, including the helper's negative
        // ones, is a failure.
        return m_Response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
