package com.meltevia.wenote;

import com.google.gson.reflect.TypeToken;

import java.util.EnumMap;

/**
 * Gson type of the layout per layout type.
 */
class LayoutMapTypeToken extends TypeToken<EnumMap<LayoutType, Layout>> {
}
