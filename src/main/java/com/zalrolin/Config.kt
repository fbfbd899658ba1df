/*
 * Builds the three endpoint URLs from BASE_URL on every read, so reassigning it, as the tests do,
 * redirects all of them at once.
 */
package com.zalrolin

object Config {
    // The app's backend: stubs/Backend.java stands in for it on this machine, on port 8080 by default
    var BASE_URL = "http://localhost:8080/"
    val WALLET_API get() = BASE_URL + "wallet"
    val WITHDRAW_API get() = BASE_URL + "withdraw"
    val WITHDRAW_REQUEST_API get() = BASE_URL + "withdraw_request"
}
