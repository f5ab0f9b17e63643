/*
 * Sliding search panel with a query field above a result list. It hands every text change, every
 * editor action and every tapped result to a SearchBarImplementation, which fills _listView with
 * an adapter and reacts to picks. Opening and closing the panel through setState also shows or
 * hides the soft keyboard, and setColors restyles the field. The implementation has to be set,
 * either through the constructor or setSearchImpl, before the user types or taps a result.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvavan.dp.reader.AppResources;
import com.ralvavan.dp.reader.engine.search.SearchResult;
import com.ralvavan.framework.utils.color.ColorUtils;
import com.ralvavan.framework.utils.widgets.sliding.SlidingView;
import com.ralvavan.utils.widgets.ClearableEditText;

/**
 * Search view.
 */
public class SearchView extends SlidingView
{
    protected LinearLayout _rootLayout;
    protected ListView _listView;
    /**
     * Null after the one-argument constructor until setSearchImpl is called. The text watcher, the
     * editor action and the item click all call it without a check.
     */
    protected SearchBar.SearchBarImplementation _impl;

    private EditText _searchEditText;
    public SearchView(Context context)
    {
        super(context);
        buildUI();
    }

    public SearchView(Context context, SearchBar.SearchBarImplementation impl)
    {
        super(context);
        _impl = impl;
        buildUI();
    }

    protected void buildUI()
    {
        // The anonymous LinearLayout's initializer builds the whole panel: the query field first,
        // then the result list below it.
        _rootLayout = new LinearLayout(getContext())
        {
            {
                 setOrientation(VERTICAL);

                // initalize search EditText
                _searchEditText = new ClearableEditText(getContext())
                {
                    {
                        // These defaults (white text, light gray hint) hold until setColors
                        // replaces them.
                        setHint(getContext().getString(AppResources.string.abc_searchview_description_search));
                        setHintTextColor(Color.LTGRAY);
                        setTextColor(Color.WHITE);
                        setInputType(InputType.TYPE_CLASS_TEXT);

                        addTextChangedListener(new TextWatcher()
                        {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count)
                            {
                                // Fires on every edit, including clearing the field, so an empty
                                // query also reaches the implementation.
                                _impl.search(SearchView.this, s.toString());
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after)
                            {

                            }

                            @Override
                            public void afterTextChanged(Editable s)
                            {

                            }
                        });

                        setOnEditorActionListener(new TextView.OnEditorActionListener()
                        {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                            {
                                // Runs the same search again on an editor action. Returning false
                                // leaves the default action handling in place.
                                _impl.search(SearchView.this, v.getText().toString());
                                return false;
                            }
                        });
                    }
                };

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                addView(_searchEditText, lp);
                // Called on the LinearLayout being built, not on the query field.
                requestFocus();

                // initalize listView
                _listView = new ListView(getContext());
                addView(_listView);
                

                // initialize click listener
                _listView.setOnItemClickListener(new OnItemClickListenerImplementation(_searchEditText));
            }
        };

        setContentView(_rootLayout);
    }

    /**
     * Accepts only a SearchBarImpl, although the field holds any SearchBarImplementation.
     */
    public void setSearchImpl(SearchBar.SearchBarImpl impl)
    {
        _impl = impl;
    }

    @Override
    public void setState(boolean state, boolean animate, boolean immediate)
    {
        // The parent's state change runs first. Closing always hides the keyboard, while opening
        // shows it only when the field is empty, so an existing query keeps its results visible
        // without the keyboard.
        super.setState(state, animate, immediate);
        if(!state)
        {
            InputMethodManager inputManager = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(_searchEditText.getApplicationWindowToken(), 0);
        }
        else
        {
            if(TextUtils.isEmpty(_searchEditText.getText()))
            {
                // Show soft keyboard if _searchEditText is empty
                InputMethodManager inputManager = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);

                inputManager.showSoftInput(_searchEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    public void setColors(@ColorInt int vibrantColor, @ColorInt int accentColor)
    {
        // Opaque colors get a translucent variant for the hint
        int hintColor = Color.alpha(vibrantColor) == 255 ? ColorUtils.applyAlpha(vibrantColor, (byte) -112) : vibrantColor;

        _searchEditText.setTextColor(vibrantColor);
        _searchEditText.setHintTextColor(hintColor);
        // The accent color is used as the text-selection highlight.
        _searchEditText.setHighlightColor(accentColor);
    }

    private final class OnItemClickListenerImplementation implements AdapterView.OnItemClickListener
    {
        private final EditText _text;

        private OnItemClickListenerImplementation(EditText searchEditText)
        {
            _text = searchEditText;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // The adapter's items must be SearchResult objects. A null item is ignored, and
            // neither the keyboard nor the implementation is touched.
            SearchResult result = (SearchResult) parent.getAdapter().getItem(position);
            if (result != null)
            {
                InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before the pick is processed, so it does not cover the
                // page the reader moves to.
                manager.hideSoftInputFromWindow(_text.getApplicationWindowToken(), 0);
                _impl.processSearch(SearchView.this, result);
            }
        }
    }
}
