/*
 * Holds an exponent and a modulus as nullable strings.
 */
package com.dorvodex.arthour.bean.beans

class RSA {
    var exponent: String? = null
    var modulus: String? = null
}
