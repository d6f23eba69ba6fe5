package com.meltevia.wenote;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * Gson type of the price per SKU.
 */
class SkuToPricesTypeToken extends TypeToken<HashMap<String, String>> {
}
