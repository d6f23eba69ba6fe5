package com.meltevia.wenote;

import com.google.gson.reflect.TypeToken;
import com.meltevia.wenote.billing.Shop;

import java.util.EnumMap;

/**
 * Gson type of the purchase flag per shop item.
 */
class ShopFlagMapTypeToken extends TypeToken<EnumMap<Shop, Boolean>> {
}
