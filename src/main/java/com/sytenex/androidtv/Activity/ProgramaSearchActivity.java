/*
 * Lets the user search within one program by free text, by a start date, or, for series only, by
 * an episode number, and turns that choice into a search URL built from string resources. The text
 * and number fields exclude each other, and entering a number also clears and disables the date.
 * The picked date is kept as a DateTime in the date container's view tag, and clickProgramaSearch
 * reads that tag together with the two fields to choose among four URL templates. The URL is
 * fetched once on a worker thread as a results check. If the fetch returns a result, the URL goes
 * to ProgramaItemsActivity in search mode; otherwise an alert is shown.
 */
package com.sytenex.androidtv.Activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.sytenex.androidtv.ApiObject.Api.Api;
import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.Network.Calls;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.Utils.KeyboardUtils;

import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ProgramaSearchActivity extends BaseActivity {

    /**
     * Intent extra key under which the caller must put a Serializable Item; getExtras casts it
     * straight to Item.
     */
    public static final String EXTRA_PROGRAM = "com.sytenex.androidtv.programa_search_extra_program";

    /**
     * Program being searched; its id is part of every search URL and the object itself is
     * forwarded to the results screen.
     */
    private Item mProgram;

    private TextView mProgramaSearchTitle;
    private EditText mProgramaSearchText;
    private EditText mProgramaSearchNumber;
    private View mProgramaSearchNumberContainer;
    private View mProgramaSearchNumberInfo;
    /**
     * The tag on this container holds the chosen DateTime, or null when no date is picked;
     * clickProgramaSearch decides on this tag, not on the label text.
     */
    private View mProgramaSearchDateContainer;
    private TextView mProgramaSearchDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.programa_search_activity);

        // Views must be bound before setupView touches them, and getExtras must fill mProgram
        // before setupView reads its title and type.
        referenceViews();
        getExtras();
        setupView();
    }

    private void getExtras() {
        mProgram = (Item) getIntent().getSerializableExtra(EXTRA_PROGRAM);
    }

    private void referenceViews() {
        mProgramaSearchTitle = findViewById(R.id.programa_search_title);
        mProgramaSearchText = findViewById(R.id.programa_search_text);
        mProgramaSearchNumber = findViewById(R.id.programa_search_number);
        mProgramaSearchNumberContainer = findViewById(R.id.programa_search_number_container);
        mProgramaSearchNumberInfo = findViewById(R.id.programa_search_number_info);
        mProgramaSearchDateContainer = findViewById(R.id.programa_search_date_container);
        mProgramaSearchDate = findViewById(R.id.programa_search_date);
    }

    private void setupView() {
        try {
            if (mProgram.getTitle() != null) {
                mProgramaSearchTitle.setText(getString(R.string.search_contents_in, mProgram.getTitle()));
            }

            // The episode number field appears only when the program type contains "series" in any
            // letter case, compared under Locale.ROOT; for example "TV Series" shows it and
            // "Movie" hides it.
            if (mProgram.getProgramType() != null &&
                    mProgram.getProgramType().toLowerCase(Locale.ROOT).contains("Series".toLowerCase(Locale.ROOT))) {
                mProgramaSearchNumberContainer.setVisibility(View.VISIBLE);
                mProgramaSearchNumberInfo.setVisibility(View.VISIBLE);
            } else {
                mProgramaSearchNumberContainer.setVisibility(View.GONE);
                mProgramaSearchNumberInfo.setVisibility(View.GONE);
            }

            mProgramaSearchNumber.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // A non-empty episode number disables and dims the text field and drops any
                    // picked date (tag cleared, label reset, container disabled), so an episode
                    // search carries neither text nor date.
                    if (s != null && s.toString() != null && !s.toString().isEmpty()) {
                        mProgramaSearchText.setEnabled(false);
                        mProgramaSearchText.setAlpha(0.5f);
                        mProgramaSearchDate.setText(R.string.select_date);
                        mProgramaSearchDateContainer.setTag(null);
                        mProgramaSearchDateContainer.setEnabled(false);
                        mProgramaSearchDateContainer.setAlpha(0.5f);
                    } else {
                        // Emptying the number re-enables text and date, but the date is still
                        // reset, so a previous pick is not restored.
                        mProgramaSearchText.setEnabled(true);
                        mProgramaSearchText.setAlpha(1.0f);
                        mProgramaSearchDate.setText(R.string.select_date);
                        mProgramaSearchDateContainer.setTag(null);
                        mProgramaSearchDateContainer.setEnabled(true);
                        mProgramaSearchDateContainer.setAlpha(1.0f);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            mProgramaSearchText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Typing text only locks the number field; the date stays usable, which allows
                    // the text-plus-date search.
                    if (s != null && s.toString() != null && !s.toString().isEmpty()) {
                        mProgramaSearchNumber.setEnabled(false);
                        mProgramaSearchNumber.setAlpha(0.5f);
                    } else {
                        mProgramaSearchNumber.setEnabled(true);
                        mProgramaSearchNumber.setAlpha(1.0f);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // The keyboard's search action runs the same search as the button; null is passed
            // because clickProgramaSearch never reads its view, and returning true consumes the
            // action.
            mProgramaSearchText.setOnEditorActionListener((textView, actionId, keyEvent) -> {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    clickProgramaSearch(null);
                    return true;
                }

                return false;
            });

            mProgramaSearchNumber.setOnEditorActionListener((textView, actionId, keyEvent) -> {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    clickProgramaSearch(null);
                    return true;
                }

                return false;
            });

        } catch (Exception ignored) {
        }
    }

    public void clickProgramaSearchDateContainer(View view) {
        try {
            // Opens the picker one month before the current time in Europe/Madrid; Joda months run
            // 1 to 12 while DatePickerDialog months run 0 to 11, so month 3 is passed as index 2.
            DateTime dateMinusOne = DateTime.now(DateTimeZone.forTimeZone(TimeZone.getTimeZone("Europe/Madrid"))).minusMonths(1);
            DatePickerDialog dpd = new DatePickerDialog(ProgramaSearchActivity.this, (datePicker, year, monthOfYear, dayOfMonth) -> {
                try {
                    // Only year, month and day are replaced, so the stored DateTime keeps the
                    // current time of day and the Madrid zone; the picker's monthOfYear is
                    // converted back with +1.
                    mProgramaSearchDateContainer.setTag(DateTime.now(DateTimeZone.forTimeZone(TimeZone.getTimeZone("Europe/Madrid"))).
                            withYear(year).
                            withMonthOfYear(monthOfYear + 1).
                            withDayOfMonth(dayOfMonth));
                    // The label is zero-padded day/month/year; for example day 5 of month 3 shows
                    // as "05/03/" followed by the four-digit year.
                    mProgramaSearchDate.setText(DateTime.now().
                            withYear(year).
                            withMonthOfYear(monthOfYear + 1).
                            withDayOfMonth(dayOfMonth).
                            toString("dd/MM/yyyy"));

                } catch (Exception ignored) {
                }
            }, dateMinusOne.getYear(), dateMinusOne.getMonthOfYear() - 1, dateMinusOne.getDayOfMonth());

            // Back and outside touches cannot dismiss the picker, so it closes only through its
            // own buttons.
            dpd.setCancelable(false);
            dpd.show();

        } catch (Exception ignored) {
        }
    }

    /**
     * Branches are tried in order: text with no date, date with no text, text and date, then
     * episode number. The date-only URL takes the program id, the picked date in milliseconds and
     * the current Madrid time in milliseconds. If every field is empty, url stays null and nothing
     * happens.
     */
    public void clickProgramaSearch(View view) {
        try {
            KeyboardUtils.hideKeyboard(ProgramaSearchActivity.this, mProgramaSearchText);

            String url = null;

            if (mProgramaSearchText.getText() != null && !mProgramaSearchText.getText().toString().isEmpty() && mProgramaSearchDateContainer.getTag() == null) {
                // Solo texto
                String texto = mProgramaSearchText.getText().toString();

                // Text shorter than three characters is padded with asterisks up to three, so "a"
                // becomes "a**" and "ab" becomes "ab*". Empty text never reaches here because of
                // the isEmpty check.
                if (texto.length() < 3) {
                    switch (texto.length()) {
                        case 1:
                            texto += "**";
                            break;
                        case 2:
                            texto += "*";
                            break;
                        default:
                            break;
                    }
                }

                // Template arguments are the padded text, then the program id.
                url = getString(R.string.programa_fragment_search_url_onlytext, texto, mProgram.getId());

            } else if ((mProgramaSearchText.getText() == null || mProgramaSearchText.getText().toString().isEmpty()) &&
                    mProgramaSearchDateContainer.getTag() != null && mProgramaSearchDateContainer.getTag() instanceof DateTime) {
                // Solo Fecha
                url = getString(R.string.programa_fragment_search_url_onlydate, mProgram.getId(),
                        String.valueOf(((DateTime) mProgramaSearchDateContainer.getTag()).getMillis()),
                        String.valueOf(DateTime.now(DateTimeZone.forTimeZone(TimeZone.getTimeZone("Europe/Madrid"))).getMillis()));

            } else if (mProgramaSearchText.getText() != null && !mProgramaSearchText.getText().toString().isEmpty() &&
                    mProgramaSearchDateContainer.getTag() != null && mProgramaSearchDateContainer.getTag() instanceof DateTime) {
                // Texto + Fecha
                String texto = mProgramaSearchText.getText().toString();

                // Same three-character asterisk padding as the text-only branch.
                if (texto.length() < 3) {
                    switch (texto.length()) {
                        case 1:
                            texto += "**";
                            break;
                        case 2:
                            texto += "*";
                            break;
                        default:
                            break;
                    }
                }

                // The range runs from the picked date to now, both in epoch milliseconds, after
                // the padded text and the program id.
                url = getString(R.string.programa_fragment_search_url_dateandtext, texto, mProgram.getId(),
                        String.valueOf(((DateTime) mProgramaSearchDateContainer.getTag()).getMillis()),
                        String.valueOf(DateTime.now(DateTimeZone.forTimeZone(TimeZone.getTimeZone("Europe/Madrid"))).getMillis()));

            } else if (mProgramaSearchNumber.getText() != null && !mProgramaSearchNumber.getText().toString().isEmpty()) {
                // Episodio
                url = getString(R.string.programa_fragment_search_url_episode, mProgram.getId(), mProgramaSearchNumber.getText().toString());

            }

            if (url != null) {
                String finalUrl = url;
                // One executor per search. Calling shutdown right after execute still lets the
                // queued task run, then releases its thread.
                final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
                singleThreadExecutor.execute(() -> {
                    // Only page 1 is fetched, and only to check for results; a null Api means no
                    // results or a failed call. The results screen receives the URL, not this
                    // response.
                    final Api api = Calls.getApiWithPage(finalUrl, 1);

                    // Dialogs and startActivity must run on the UI thread, so the outcome is
                    // posted to the main looper.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            if (api != null) {
                                Intent intent = new Intent(ProgramaSearchActivity.this, ProgramaItemsActivity.class);
                                intent.putExtra("com.sytenex.androidtv.key_programa_items_activity_mode", ProgramaItemsActivity.MODE_SEARCH);
                                intent.putExtra("com.sytenex.androidtv.key_programa_items_activity_program", mProgram);
                                intent.putExtra("com.sytenex.androidtv.key_programa_items_search_url", finalUrl);
                                startActivity(intent);
                                // Finishing removes the search form, so going back from the
                                // results skips it.
                                finish();
                            } else {
                                // The message shows the typed text, or an empty string for
                                // date-only and episode searches.
                                new AlertDialog.Builder(ProgramaSearchActivity.this)
                                        .setTitle(R.string.alert)
                                        .setMessage(getString(R.string.dont_find_any_result, mProgramaSearchText.getText() != null ? mProgramaSearchText.getText().toString() : ""))
                                        .setPositiveButton(R.string.accept, (dialogInterface, i) -> {
                                        })
                                        .setCancelable(false)
                                        .show();

                            }

                        } catch (Exception ignored) {
                        }
                    });
                });
                singleThreadExecutor.shutdown();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Hides the keyboard before closing so it does not stay over the previous screen.
     */
    public void clickProgramaSearchCancel(View view) {
        KeyboardUtils.hideKeyboard(ProgramaSearchActivity.this, mProgramaSearchText);
        finish();
    }
}
