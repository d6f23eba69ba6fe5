/*
 * A toolbar search box made of a text field and a clear button. The field's TextWatcher keeps the
 * button hidden while the text is empty, and it reports the whole text after every edit to the
 * listener, if one is set.
 */
package com.meltevia.wenote.search;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.meltevia.wenote.R;

/**
 * A search box for a toolbar: a text field and a button that clears it. Every change of the text
 * is reported to the {@link OnQueryChangedListener}.
 */
public class SearchView extends LinearLayout {

    public interface OnQueryChangedListener {
        void onQueryChanged(SearchView searchView, String query);
    }

    private final EditText editText;
    private final ImageButton clearButton;
    private OnQueryChangedListener listener;

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.search_view, this, true);
        editText = findViewById(R.id.search_edit_text);
        clearButton = findViewById(R.id.search_clear_button);
        // The button starts hidden because the field starts empty.
        clearButton.setVisibility(View.GONE);
        // Clearing the text fires afterTextChanged, so the listener receives an empty string and
        // the button hides again.
        clearButton.setOnClickListener(v -> editText.setText(null));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                clearButton.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
                // Edits made before a listener is set go unreported.
                if (listener != null) {
                    listener.onQueryChanged(SearchView.this, s.toString());
                }
            }
        });
    }

    public void setOnQueryChangedListener(OnQueryChangedListener listener) {
        this.listener = listener;
    }

    public String getQuery() {
        return editText.getText().toString();
    }

    public void setQuery(String query) {
        // setText also goes through the TextWatcher, so setting the query also notifies the
        // listener.
        editText.setText(query);
    }

    public EditText getEditText() {
        return editText;
    }
}
