/*
 * Shows a progress dialog with a banner ad, built from one of two layouts picked by the
 * ProgressDialog style passed in. The message, progress, maximum, visibility and button setters
 * can be called before the dialog is created: they keep their values in fields, and onCreate
 * inflates the layout, finds the views and replays those values onto them. Once the views exist,
 * the same setters update the views directly. Buttons are set up by slot in parallel arrays that
 * createButtons reads when the layout is built.
 */
package com.belverex;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.adincube.sdk.BannerView;
import com.belverex.offlinemaps.R;

import java.text.NumberFormat;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProgressDialogWithAds extends Dialog {
    /**
     * These fields hold values for onCreate to replay. The visibility fields start at 0, which is
     * View.VISIBLE, so views stay shown unless a setter hid them.
     */
    private int mProgress;
    private CharSequence mMessage;
    private int mMessageVisibility;
    private int mProgressVisibility;
    private int mNoteVisibility;
    private ViewGroup mMainLayout;
    private int mMax;
    private TextView progress_percent;
    private TextView progress_number;
    private TextView message;
    private TextView note;
    private ProgressBar pb;
    private BannerView adView;
    /**
     * The percent format multiplies by 100 and, once the constructor sets zero fraction digits,
     * rounds to a whole number; for example, 0.37 becomes "37%" in the default locale.
     */
    NumberFormat mProgressPercentFormat = NumberFormat.getPercentInstance();

    Context mContext;
    int progressStyle;

    protected ProgressDialogWithAds(@NotNull Context context, int progressStyle) {
        super(context);
        mContext = context;
        this.progressStyle = progressStyle;

        mProgressPercentFormat.setMaximumFractionDigits(0);

        // The window background is set here in the constructor, so it applies to whichever layout
        // onCreate later picks.
        getWindow().setBackgroundDrawableResource(R.color.black_transparent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // The spinner style gets a layout with a message view. Any other style gets the horizontal
        // layout with number and percent labels, where message stays null and setMessage only
        // stores its text.
        if (progressStyle == ProgressDialog.STYLE_SPINNER) {
            View v = inflater.inflate(R.layout.spinnerprogressview, null);

            pb = (ProgressBar) v.findViewById(R.id.progress);
            message = (TextView) v.findViewById(R.id.message);
            note = (TextView) v.findViewById(R.id.note);
            adView = (BannerView) v.findViewById(R.id.adView);
            setContentView(v);
        } else {
            View v = inflater.inflate(R.layout.horizontalprogressview, null);

            pb = (ProgressBar) v.findViewById(R.id.progress);
            progress_percent = (TextView) v.findViewById(R.id.progress_percent);
            progress_number= (TextView) v.findViewById(R.id.progress_number);
            note= (TextView) v.findViewById(R.id.note);
            adView = (BannerView) v.findViewById(R.id.adView);
            setContentView(v);
            // Max is replayed before progress because the bar clamps progress to its current max.
            // For example, a stored max of 500 and progress of 250 would drop to 100 against the
            // default max if applied in the other order. Only positive stored values are replayed.
            if (mMax > 0) {
                setMax(mMax);
            }
            if (mProgress > 0) {
                setProgress(mProgress);
            }
        }
        adView.load();

        // This is null if the inflated layout has no view with this id.
        mMainLayout = (ViewGroup) findViewById(R.id.mainLayout);

        // Replays the stored text and visibilities onto the views just found.
        setMessage(mMessage);
        setProgressBarVisibility(mProgressVisibility);
        setMessageVisibility(mMessageVisibility);
        setNoteVisibility(mNoteVisibility);

        // Must run after setContentView, because it looks the button views up in the inflated
        // layout.
        createButtons();

        super.onCreate(savedInstanceState);
    }

    public ViewGroup getMainLayout() {
        return mMainLayout;
    }

    public void setProgressBarVisibility(int visibility) {
        mProgressVisibility  = visibility;
        if (pb != null) {
            pb.setVisibility(visibility);
        }
    }

    public void setNoteVisibility(int visibility) {
        mNoteVisibility = visibility;
        if (note != null) {
            note.setVisibility(visibility);
        }
    }

    /**
     * ProgressBar clamps the value to 0..max, so the labels use getProgress() instead of value.
     * For example, progress 37 with max 100 shows "37/100" and "37%". The field keeps the value as
     * passed, for onCreate to replay.
     */
    public void setProgress(int value) {
        mProgress = value;
        if (pb != null) {
            pb.setProgress(mProgress);
            int progress = pb.getProgress();
            int max = pb.getMax();
            double percent = (double) progress / (double) max;
            if (progress_number != null) {
                progress_number.setText(progress + "/" + max);
            }
            if (progress_percent != null) {
                progress_percent.setText(mProgressPercentFormat.format(percent));
            }
        }
    }

    public int getMax() {
        return mMax;
    }

    /**
     * Builds the same labels as setProgress from the bar's clamped progress and new max, but
     * styles the percent text bold across its whole length.
     */
    public void setMax(int value) {
        mMax = value;
        if (pb != null) {
            pb.setMax(mMax);
            int progress = pb.getProgress();
            int max = pb.getMax();
            double percent = (double) progress / (double) max;
            if (progress_number != null) {
                progress_number.setText(progress + "/" + max);
            }
            SpannableString percentText = new SpannableString(mProgressPercentFormat.format(percent));
            percentText.setSpan(new StyleSpan(Typeface.BOLD), 0, percentText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (progress_percent != null) {
                progress_percent.setText(percentText);
            }
        }
    }

    /**
     * The text goes straight to the view and nothing is stored, so a call made before onCreate has
     * no effect.
     */
    public void setNote(CharSequence msg) {
        if (note != null) {
            note.setText(msg);
        }
    }

    public void setMessage(CharSequence msg) {
        mMessage = msg;
        if (message != null) {
            message.setText(msg);
        }
    }

    FrameLayout detail;

    /**
     * Shows only the slots that have a label, and makes the button panel and custom panel visible
     * when at least one does. Labels set after onCreate are never applied, because this runs only
     * from there.
     */
    private void createButtons() {
        detail = (FrameLayout) findViewById(R.id.customPanel);
        buttonpanel = (LinearLayout) findViewById(R.id.buttonPanel);
        buttons[0] = (Button) findViewById(R.id.button1);
        buttons[1] = (Button) findViewById(R.id.button2);
        buttons[2] = (Button) findViewById(R.id.button3);
        for (int i = 0; i < 3; i++) {
            if (buttonLabels[i] != null) {
                buttons[i].setText(buttonLabels[i]);
                buttons[i].setOnClickListener(viewlisteners[i]);
                buttons[i].setVisibility(View.VISIBLE);
                buttonpanel.setVisibility(View.VISIBLE);
                detail.setVisibility(View.VISIBLE);
            }
        }
    }

    private LinearLayout buttonpanel;

    /**
     * Maps DialogInterface button constants to slots 0 to 2. It returns null for any other
     * constant, and the slots stay null until createButtons has filled them.
     */
    @Nullable
    public Button getButton(int whichButton) {
        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            return buttons[0];
        } else if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
            return buttons[1];
        } else if (whichButton == DialogInterface.BUTTON_NEUTRAL) {
            return buttons[2];
        }
        return null;
    }

    /**
     * The view listener looks up listeners[index] at click time and forwards this dialog with the
     * matching DialogInterface constant. With a null listener, a click does nothing.
     */
    private void setupButton(CharSequence text, DialogInterface.OnClickListener listener, final int index, final int buttonId) {
        listeners[index] = listener;
        viewlisteners[index] = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listeners[index] != null) {
                    listeners[index].onClick(ProgressDialogWithAds.this, buttonId);
                }
            }
        };
        buttonLabels[index] = text;
    }

    @NotNull
    Button[] buttons = new Button[3];

    @NotNull
    CharSequence[] buttonLabels = new CharSequence[3];
    @NotNull
    DialogInterface.OnClickListener[] listeners = new DialogInterface.OnClickListener[3];
    @NotNull
    View.OnClickListener[] viewlisteners = new View.OnClickListener[3];

    /**
     * Slot 0 is positive, 1 is negative and 2 is neutral. The alias methods below only forward to
     * these three.
     */
    public void setButton(CharSequence text, DialogInterface.OnClickListener listener) {
        setupButton(text, listener, 0, DialogInterface.BUTTON_POSITIVE);
    }

    public void setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        setButton(text, listener);
    }

    public void setButton2(CharSequence text, DialogInterface.OnClickListener listener) {
        setupButton(text, listener, 1, DialogInterface.BUTTON_NEGATIVE);
    }

    public void setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        setButton2(text, listener);
    }

    public void setButton3(CharSequence text, DialogInterface.OnClickListener listener) {
        setupButton(text, listener, 2, DialogInterface.BUTTON_NEUTRAL);
    }

    public void setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
        setButton3(text, listener);
    }

    public void setMessageVisibility(int messageVisibility) {
        mMessageVisibility = messageVisibility;
        if (message != null) {
            message.setVisibility(mMessageVisibility);
        }
    }

}
