/*
 * Adds a nullable RSA data field readable outside but settable only inside the class.
 */
package com.dorvodex.arthour.bean.entity

import com.dorvodex.arthour.bean.beans.RSA

class RSAEntity : BaseEntity() {

    var data: RSA? = null
        private set
}
