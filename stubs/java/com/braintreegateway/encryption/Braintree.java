// Stand-in for Braintree client-side encryption (a billing service): no cipher, it only marks the
// value as encrypted with a prefix.
package com.braintreegateway.encryption;

public class Braintree {
    public Braintree(String publicKey) {
    }

    public String encrypt(String data) {
        return "encrypted:" + data;
    }
}
