/*
 * A clickable text view that redraws its entire text underlined and in a resource colour, and that
 * opens a URL taken from its XML attributes when tapped. A text watcher re-applies the styling
 * after every text change, and the updating flag stops the styling's own setText from starting it
 * again. The superclass constructor applies the font first; this class then styles the text and
 * attaches the link.
 */
package com.fennelin.lima.views.FontView;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;

import com.fennelin.lima.Attrs;
import com.limatechnology.lima.android.R;

public class UnderlineTextView extends TextViewFont {

    /**
     * True only while underlineText is replacing the text, so the watcher and any nested call can
     * tell that the change is its own.
     */
    private boolean updating = false;

    public UnderlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init runs before the link lookup so that text already set from XML is underlined as soon
        // as the view is constructed.
        init();
        readFontAttrs(context, attrs);
    }

    public UnderlineTextView(Context context) {
        super(context);
        init();
    }

    public UnderlineTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        readFontAttrs(context, attrs);
    }

    private void init() {
        setClickable(true);
        setFocusable(true);

        // setText on a TextView fires afterTextChanged, so without the flag check every styled
        // update would start another one.
        this.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                if(!updating) {
                    underlineText();
                }
            }
        });

        // Styles the text the view holds right now; the watcher covers only changes made after
        // this point.
        underlineText();
    }

    private void underlineText() {
        if(!updating) {
            updating = true;
            SpannableString spanString = new SpannableString(this.getText());
            // Both spans run from 0 to the full length, so an empty text gets zero-length spans
            // and shows nothing.
            spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
            spanString.setSpan(
                    new ForegroundColorSpan(ContextCompat.getColor(
                            getContext(), R.color.music_player_notification_background)),
                    0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setText(spanString);
            // The flag is cleared only after setText returns, which covers the watcher callback it
            // triggers along the way.
            updating = false;
        }
    }

    /**
     * This private method is separate from TextViewFont's private method of the same name, which
     * has already run from the superclass constructor; this one reads only the Underlink
     * styleable.
     */
    private void readFontAttrs(Context context, AttributeSet attrs) {
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
                Attrs.Styleable.Underlink);
        final String link = styledAttrs.getString(0);
        styledAttrs.recycle();

        // A null or empty link adds no click listener, so the view is still focusable and
        // clickable but does nothing when tapped.
        if (link != null && !link.isEmpty()) {
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLink(link, v.getContext());
                }
            });
        }
    }

    private void openLink(String url, Context c) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // The URL is passed to an ACTION_VIEW intent, so the system picks whichever app handles
        // that URI.
        i.setData(Uri.parse(url));
        c.startActivity(i);
    }
}
