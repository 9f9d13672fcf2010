/*
 * Carries five values alongside the superclass view state through a Parcel: a pattern string, an
 * int display mode and three boolean flags. writeToParcel writes them after the superclass data,
 * and the Parcel constructor reads them back in the same order. Any added field therefore needs
 * the same position in both methods, or every later value will be read from the wrong slot.
 */
package com.cz.common;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
 * The {@link Parcelable} representing a pattern view's state.
 */
public class SavedState extends View.BaseSavedState {

    private final String serializedPattern;
    private final int displayMode;
    private final boolean inputEnabled;
    private final boolean inStealthMode;
    private final boolean tactileFeedbackEnabled;

    public SavedState(Parcelable superState, String serializedPattern,
            int displayMode, boolean inputEnabled, boolean inStealthMode,
            boolean tactileFeedbackEnabled) {
        super(superState);
        this.serializedPattern = serializedPattern;
        this.displayMode = displayMode;
        this.inputEnabled = inputEnabled;
        this.inStealthMode = inStealthMode;
        this.tactileFeedbackEnabled = tactileFeedbackEnabled;
    }

    /**
     * Constructor called from {@link #CREATOR}
     */
    public SavedState(Parcel in) {
        // The superclass state must be read first because writeToParcel writes it first.
        super(in);
        serializedPattern = in.readString();
        displayMode = in.readInt();
        // writeValue stored each flag as a boxed Boolean, so readValue returns a Boolean here. A
        // null class loader suffices for this built-in type.
        inputEnabled = (Boolean) in.readValue(null);
        inStealthMode = (Boolean) in.readValue(null);
        tactileFeedbackEnabled = (Boolean) in.readValue(null);
    }

    public String getSerializedPattern() {
        return serializedPattern;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public boolean isInputEnabled() {
        return inputEnabled;
    }

    public boolean isInStealthMode() {
        return inStealthMode;
    }

    public boolean isTactileFeedbackEnabled() {
        return tactileFeedbackEnabled;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(serializedPattern);
        dest.writeInt(displayMode);
        dest.writeValue(inputEnabled);
        dest.writeValue(inStealthMode);
        dest.writeValue(tactileFeedbackEnabled);

    }

    /**
     * Android looks up this static field by name when unparcelling. It delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<SavedState> CREATOR = new SavedStateCreator();
}
