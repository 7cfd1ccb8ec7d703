package com.jalrorel.sdk.bazaar;

/**
 * Outcome of a billing operation: the store's response code (0 OK, 1 canceled or not completed,
 * 7 already owned) or 101, the wrapper's own "purchase verification failed".
 */
class IabResult
{
    private final int response;
    private final String message;

    IabResult(int response, String message)
    {
        this.response = response;
        this.message = message;
    }

    /**
     * Only code 0 counts as success; 1, 7 and 101 are all failures.
     */
    boolean isSuccess()
    {
        return response == 0;
    }

    int getResponse()
    {
        return response;
    }

    /**
     * Shows both the code and the message, so a log tells the failure kinds apart.
     */
    public String toString()
    {
        return "IabResult: " + response + " (" + message + ")";
    }
}
