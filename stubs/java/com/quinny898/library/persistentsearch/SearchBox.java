// Stand-in for com.quinny898.library.persistentsearch.SearchBox, which no registry serves: the search bar of
// ListDemandeActivity and RechercheArticleActivity (openSearch / closeSearch / rechercheString). A white bar
// built in code with a text field and a close control; no reveal animation, no suggestion list.
package com.quinny898.library.persistentsearch;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Hidden until revealFromMenuItem shows it. Typing reports the whole text through onSearchTermChanged, the
 * keyboard's search/enter action reports onSearch, and the close control hides the box (the text stays) and
 * reports onSearchClosed.
 */
public class SearchBox extends RelativeLayout {

    /** Told when the menu (hamburger) control is used. */
    public interface MenuListener {
        void onMenuClick();
    }

    /** Told what happens in the box. */
    public interface SearchListener {
        void onSearchOpened();

        void onSearchClosed();

        void onSearchTermChanged(String term);

        void onSearch(String searchTerm);

        void onResultClick(SearchResult result);

        void onSearchCleared();
    }

    private final EditText field;
    private final TextView closeControl;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MenuListener menuListener;
    private SearchListener searchListener;

    public SearchBox(Context context) {
        this(context, null);
    }

    public SearchBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
        setBackgroundColor(Color.WHITE);
        int pad = dp(8);

        closeControl = new TextView(context);
        closeControl.setId(View.generateViewId());
        closeControl.setText("Fermer");
        closeControl.setContentDescription("Fermer la recherche");
        closeControl.setTextColor(Color.parseColor("#212121"));
        closeControl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        closeControl.setGravity(Gravity.CENTER);
        closeControl.setPadding(pad * 2, pad, pad * 2, pad);
        closeControl.setClickable(true);
        closeControl.setFocusable(true);
        LayoutParams closeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        closeParams.addRule(ALIGN_PARENT_END);
        closeParams.addRule(CENTER_VERTICAL);
        addView(closeControl, closeParams);

        field = new EditText(context);
        field.setHint("Rechercher");
        field.setTextColor(Color.parseColor("#212121"));
        field.setHintTextColor(Color.parseColor("#757575"));
        field.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        field.setBackgroundColor(Color.TRANSPARENT);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT);
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        field.setPadding(pad * 2, pad, pad, pad);
        field.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        LayoutParams fieldParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        fieldParams.addRule(ALIGN_PARENT_START);
        fieldParams.addRule(START_OF, closeControl.getId());
        fieldParams.addRule(CENTER_VERTICAL);
        addView(field, fieldParams);

        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (searchListener != null) {
                    searchListener.onSearchTermChanged(s.toString());
                }
            }
        });
        field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
                if (actionId != EditorInfo.IME_ACTION_SEARCH && !enter) {
                    return false;
                }
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (searchListener != null) {
                        searchListener.onSearch(getSearchText());
                    }
                }
                return true;
            }
        });
        closeControl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                if (searchListener != null) {
                    searchListener.onSearchClosed();
                }
            }
        });
    }

    /**
     * Shows the box and focuses its field. onSearchOpened is posted to the main thread, so a listener set
     * right after this call receives it.
     */
    public void revealFromMenuItem(int menuItemId, Activity activity) {
        // menuItemId and activity are ignored here; the library uses them to run its reveal from
        // that menu item.
        setVisibility(VISIBLE);
        field.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (searchListener != null) {
                    searchListener.onSearchOpened();
                }
            }
        });
    }

    /** Hides the box; no listener is told (the app calls this from onSearchClosed). */
    public void hideCircularly(Activity activity) {
        hide();
    }

    /**
     * Stored but never told: this stub has no menu control, whereas the library's menu icon calls
     * onMenuClick.
     */
    public void setMenuListener(MenuListener menuListener) {
        this.menuListener = menuListener;
    }

    public void setSearchListener(SearchListener searchListener) {
        this.searchListener = searchListener;
    }

    /** The field's text, never null. */
    public String getSearchText() {
        return field.getText().toString();
    }

    /** Puts this text in the field (reported through onSearchTermChanged like typing). */
    public void setSearchString(String text) {
        field.setText(text);
        field.setSelection(field.getText().length());
    }

    private void hide() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
        }
        field.clearFocus();
        setVisibility(GONE);
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }
}
