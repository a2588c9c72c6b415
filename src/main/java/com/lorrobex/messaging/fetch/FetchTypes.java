/*
 * Result codes and error codes of a message fetch, kept in separate enums.
 */
package com.lorrobex.messaging.fetch;

public class FetchTypes
{
    public enum FetchResult
    {
        SUCCESS,
        NO_MESSAGE
    }

    public enum FetchError
    {
        TIMEOUT,
        IOEXCEPTION,
    }
}
