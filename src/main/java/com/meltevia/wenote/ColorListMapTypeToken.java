package com.meltevia.wenote;

import com.google.gson.reflect.TypeToken;
import com.meltevia.wenote.color.ColorPickerDialogFragment;

import java.util.EnumMap;
import java.util.List;

/**
 * Gson type of the recent colours per picker type.
 */
class ColorListMapTypeToken extends TypeToken<EnumMap<ColorPickerDialogFragment.Type, List<Integer>>> {
}
