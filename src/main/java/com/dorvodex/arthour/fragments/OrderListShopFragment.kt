package com.dorvodex.arthour.fragments

import com.dorvodex.arthour.net.Constants

/**
 * The "妙铺" tab of MyOrderActivity: the shop's order page, opened with the stored login as
 * ShopFragment opens the shop.
 */
class OrderListShopFragment : ShopFragment() {
    override val pageURL: String
        get() = Constants.shopOrderURL
}
