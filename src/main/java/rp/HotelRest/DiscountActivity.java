/*
 * Lets the user give a discount on an amount that comes in the launching Intent. The discount can
 * be typed as a percent, as a value or as the final sum. Whichever field is edited, its
 * TextWatcher checks the number and recomputes the other two fields. The shared userIsTyping flag
 * stops those writes from setting off the other watchers. The result defaults to RESULT_CANCELED.
 * saveClicked replaces it with RESULT_OK and the four amounts, but only while okToGo shows the
 * last entry was accepted.
 */
package rp.HotelRest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class DiscountActivity extends Activity {

    private EditText dptPercent, dptDiscVal, dptFinalSum;
    private TextView dptOriginalSum;
    /**
     * These are the last values a watcher accepted. A rejected entry leaves them as they were, but
     * okToGo then blocks saving them.
     */
    private double originalAmount, finalAmount, discPercent, discVal;
    /**
     * Comes in as the CCCHRORDER extra and is sent back unchanged under the same key in the
     * result.
     */
    private int ccchrorder;
    /**
     * userIsTyping stops a loop: each watcher writes the other two fields, which would fire their
     * watchers. okToGo is false until a value is entered, and while the last edited field holds
     * rejected input.
     */
    private boolean userIsTyping = false, okToGo = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.discountpage);
        dptPercent = (EditText) findViewById(R.id.dptPercent);
        dptPercent.addTextChangedListener(PercentWatcher);
        dptDiscVal = (EditText) findViewById(R.id.dptDiscVal);
        dptDiscVal.addTextChangedListener(ValWatcher);
        dptFinalSum = (EditText) findViewById(R.id.dptFinalSum);
        dptFinalSum.addTextChangedListener(finalWatcher);

        dptOriginalSum = (TextView) findViewById(R.id.dptOriginalSum);

        // Read also when recreated, as nothing here is saved; the fields restore their own text.
        Intent dialogIntent = getIntent();
        // A missing extra gives 0. The percent watcher then computes a zero discount, the value
        // watcher accepts only 0, and the final-sum watcher rejects every entry, since no value is
        // both above 0 and at most 0.
        originalAmount = dialogIntent.getDoubleExtra("SELECTED", 0);
        dptOriginalSum.setText(Globals.doubleToFixedDigitsOrNoDigitsString(originalAmount, Globals.DIGITS_PRICE));
        ccchrorder = dialogIntent.getIntExtra("CCCHRORDER", 0);

        // This default result stands if the screen closes any way other than a successful
        // saveClicked, which overwrites it.
        setResult(RESULT_CANCELED, new Intent());
    }

    public void clearAllClicked(View view) {
        discVal = 0;
        discPercent = 0;
        finalAmount = 0;
        // The flag is set so emptying the fields fires no watcher; saving waits for a new value.
        okToGo = false;
        userIsTyping = true;
        dptPercent.setText("");
        dptDiscVal.setText("");
        dptFinalSum.setText("");
        userIsTyping = false;
    }

    /**
     * Accepts a percent above 0 and up to 100. For example, original 50 and 10 percent give a
     * discount of 5 and a final sum of 45. An exception from parsing or formatting takes the same
     * path as an out-of-range number.
     */
    TextWatcher PercentWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable percent) {
            if (userIsTyping) {
                return;
            }
            // Set before the other fields are written so that their watchers return at once. The
            // finally block clears it again, even after an exception.
            userIsTyping = true;
            try {
                double temp = Globals.getDouble(percent.toString());
                if (temp > 0 && temp <= 100) {
                    discPercent = temp;
                    // The discount is rounded to price digits first, so the final sum is taken
                    // from the rounded discount the user sees.
                    discVal = Globals.roundDouble(originalAmount * discPercent / 100, Globals.DIGITS_PRICE);
                    finalAmount = originalAmount - discVal;
                    dptDiscVal.setText(Globals.doubleToFixedDigitsOrNoDigitsString(discVal, Globals.DIGITS_PRICE));
                    dptFinalSum.setText(Globals.doubleToFixedDigitsOrNoDigitsString(finalAmount, Globals.DIGITS_PRICE));
                    okToGo = true;
                } else {
                    // Selecting the rejected text lets the next key press replace it. Emptying the
                    // other fields shows there is no valid result.
                    dptPercent.selectAll();
                    dptDiscVal.setText("");
                    dptFinalSum.setText("");
                    okToGo = false;
                }
            } catch (Exception e) {
                dptPercent.selectAll();
                dptDiscVal.setText("");
                dptFinalSum.setText("");
                okToGo = false;
            } finally {
                userIsTyping = false;
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * Accepts a discount value from 0 up to and including the original amount. For example,
     * original 80 and value 20 give a final sum of 60 and a percent of 100 - 75 = 25.
     */
    TextWatcher ValWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable discountVal) {
            if (userIsTyping) {
                return;
            }
            userIsTyping = true;
            try {
                double temp = Globals.getDouble(discountVal.toString());
                if (temp >= 0 && temp <= originalAmount) {
                    discVal = temp;
                    finalAmount = originalAmount - discVal;
                    // This guard avoids dividing by zero when the original amount is 0. Such a
                    // screen can only accept a value of 0.
                    if (originalAmount != 0) {
                        discPercent = Globals.roundDouble(100 - (finalAmount / originalAmount) * 100, Globals.DIGITS_PERCENT);
                    } else {
                        discPercent = 0;
                    }
                    dptPercent.setText(Globals.doubleToFixedDigitsOrNoDigitsString(discPercent, Globals.DIGITS_PERCENT));
                    dptFinalSum.setText(Globals.doubleToFixedDigitsOrNoDigitsString(finalAmount, Globals.DIGITS_PRICE));
                    okToGo = true;
                } else {
                    dptDiscVal.selectAll();
                    dptPercent.setText("");
                    dptFinalSum.setText("");
                    okToGo = false;
                }
            } catch (Exception e) {
                dptDiscVal.selectAll();
                dptPercent.setText("");
                dptFinalSum.setText("");
                okToGo = false;
            } finally {
                userIsTyping = false;
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * Accepts a final sum above 0 and up to the original amount, so typing 0 is rejected here. For
     * example, original 80 and a typed 60 give a discount of 20 and a percent of 25.
     */
    TextWatcher finalWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable finalSum) {
            if (userIsTyping) {
                return;
            }
            userIsTyping = true;
            try {
                double temp = Globals.getDouble(finalSum.toString());
                if (temp > 0 && temp <= originalAmount) {
                    discVal = originalAmount - temp;
                    if (originalAmount != 0) {
                        discPercent = Globals.roundDouble(100 - (temp / originalAmount) * 100, Globals.DIGITS_PERCENT);
                    }
                    finalAmount = temp;
                    dptPercent.setText(Globals.doubleToFixedDigitsOrNoDigitsString(discPercent, Globals.DIGITS_PERCENT));
                    dptDiscVal.setText(Globals.doubleToFixedDigitsOrNoDigitsString(discVal, Globals.DIGITS_PRICE));
                    okToGo = true;
                } else {
                    dptFinalSum.selectAll();
                    dptPercent.setText("");
                    dptDiscVal.setText("");
                    okToGo = false;
                }
            } catch (Exception e) {
                dptFinalSum.selectAll();
                dptPercent.setText("");
                dptDiscVal.setText("");
                okToGo = false;
            } finally {
                userIsTyping = false;
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * Shows a toast and keeps the screen open unless the last edited field was accepted. Otherwise
     * it returns the amounts under the keys originalAmount, finalAmount, discPercent and discVal.
     */
    public void saveClicked(View view) {
        if (!okToGo) {
            Toast.makeText(DiscountActivity.this, getString(R.string.dp_numbersEnteredAreWrong), Toast.LENGTH_SHORT).show();
            return;
        }

        Intent resultIntent = new Intent();
        resultIntent.putExtra("CCCHRORDER", ccchrorder);
        resultIntent.putExtra("originalAmount", originalAmount);
        resultIntent.putExtra("finalAmount", finalAmount);
        resultIntent.putExtra("discPercent", discPercent);
        resultIntent.putExtra("discVal", discVal);
        setResult(RESULT_OK, resultIntent);

        // Hides the soft keyboard before finishing, so it does not stay open over the caller's
        // screen.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(dptPercent.getWindowToken(), 0);
        this.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onDestroy also hides the keyboard, which covers exits that do not go through
        // saveClicked.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(dptPercent.getWindowToken(), 0);
    }


}
