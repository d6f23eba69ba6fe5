package com.meltevia.wenote;

import com.google.gson.reflect.TypeToken;
import com.meltevia.wenote.checklist.Checklist;

import java.util.List;

/**
 * Gson type of a checklist body.
 */
class ChecklistListToken extends TypeToken<List<Checklist>> {
}
