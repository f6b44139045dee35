/*
 * Holds the in-app billing constants. ResponseCode maps the billing API's integer codes to enum
 * values by position, PurchaseState names the purchase states, and a sentinel stands for a missing
 * request id.
 */
package com.draledor.mocospace.android.billing;

/**
 * Constants of the in-app billing API.
 */
public class Consts {

    /**
     * The response codes of the billing API, in its order: ordinal() is the code (0 to 8).
     */
    public enum ResponseCode {
        /**
         * Order matters: valueOf(int) indexes values(), so inserting or reordering a constant
         * shifts every code after it.
         */
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR,
        RESULT_ITEM_ALREADY_OWNED,
        RESULT_ITEM_NOT_OWNED;

        /** The value for a code; codes outside 0..8 give RESULT_ERROR. */
        public static ResponseCode valueOf(int index) {
            ResponseCode[] values = ResponseCode.values();
            if (index < 0 || index >= values.length) {
                // Example: valueOf(-1) and valueOf(9) both give RESULT_ERROR, while valueOf(7)
                // gives RESULT_ITEM_ALREADY_OWNED.
                return RESULT_ERROR;
            }
            return values[index];
        }
    }

    /** The purchase states of the billing API (purchaseState 0, 1, 2 in the purchase data). */
    public enum PurchaseState {
        /**
         * The declaration order matches the numbers 0 to 2, so ordinal() gives the state's number.
         */
        PURCHASED,
        CANCELED,
        REFUNDED
    }

    /** What a request that gets no request id from the store returns. */
    public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;
}
