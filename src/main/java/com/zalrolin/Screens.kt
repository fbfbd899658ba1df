/*
 * Declares bare activities with no layout or behaviour of their own, so starting one can be seen
 * only through its class name.
 */
package com.zalrolin

import androidx.appcompat.app.AppCompatActivity

// The screens that Withdraw opens
class Paytm : AppCompatActivity()
class Phonepe : AppCompatActivity()
class GPay : AppCompatActivity()
class Account : AppCompatActivity()
class Add : AppCompatActivity()
