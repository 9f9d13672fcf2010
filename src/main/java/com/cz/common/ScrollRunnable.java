/*
 * Posted by MyEditText to scroll the field's ScrollView vertically by a fixed offset once the
 * current event has finished, doing nothing if no ScrollView is set.
 */
package com.cz.common;

final class ScrollRunnable implements Runnable {

    final MyEditText editText;

    ScrollRunnable(MyEditText editText, int offset) {
        this.editText = editText;
        this.offset = offset;
    }

    private final int offset;
    @Override
    public void run()
    {
        if (editText.scrollView != null)
            editText.scrollView.smoothScrollBy(0, offset);
    }

}
