package com.meltevia.wenote;

import com.google.gson.InstanceCreator;

import java.lang.reflect.Type;
import java.util.EnumMap;

/**
 * Lets Gson create an EnumMap, which has no no-argument constructor, for a given key enum.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class EnumMapInstanceCreator implements InstanceCreator<EnumMap> {
    private final Class enumClass;

    EnumMapInstanceCreator(Class<? extends Enum> enumClass) {
        this.enumClass = enumClass;
    }

    @Override
    public EnumMap createInstance(Type type) {
        return new EnumMap(enumClass);
    }
}
