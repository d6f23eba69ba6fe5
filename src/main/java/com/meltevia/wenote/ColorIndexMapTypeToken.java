package com.meltevia.wenote;

import com.google.gson.reflect.TypeToken;
import com.meltevia.wenote.color.ColorPickerDialogFragment;

import java.util.EnumMap;

/**
 * Gson type of the selected colour picker page per picker type.
 */
class ColorIndexMapTypeToken extends TypeToken<EnumMap<ColorPickerDialogFragment.Type, Integer>> {
}
