/*
 * A row of three text fields, each starting empty, that TransactionAdapter shows unchanged.
 */
package com.zalrolin

class TransactionData {
    var amount: String = ""
    var remark: String = ""
    var date: String = ""
}
