package com.meltevia.wenote;

import com.google.gson.reflect.TypeToken;
import com.meltevia.wenote.billing.Shop;

import java.util.EnumMap;

/**
 * Gson type of the free trial start time per shop item.
 */
class ShopTimestampMapTypeToken extends TypeToken<EnumMap<Shop, Long>> {
}
