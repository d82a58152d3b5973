/*
 * Groups InvitedRegistered records under one day label; both fields start null.
 */
package com.dorvodex.arthour.bean.beans

class InvitedRegisteredByDay {
    var day : String? = null
    var list : ArrayList<InvitedRegistered>? = null
}
