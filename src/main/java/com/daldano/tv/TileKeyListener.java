/*
 * Handles keys in three places chosen by kind: tiles in the main app grid, rows in the app library
 * dialog, and the confirm keys on the PIN field. For grid tiles it reads the holder's current
 * position and the activity's layout flags on every press. It moves focus itself with focusTile or
 * focusLibrary and returns true to stop the default focus search. Returning false hands the key
 * back to the framework.
 */
package com.daldano.tv;

import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.EditText;

public final class TileKeyListener implements View.OnKeyListener {
    public final int kind;
    public final Object target;
    public final Object argument;

    public TileKeyListener(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override // android.view.View.OnKeyListener
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        switch (this.kind) {
            case 0:
                AppAdapter.Holder holder = (AppAdapter.Holder) this.target;
                AppAdapter.TileListener tileListener = (AppAdapter.TileListener) this.argument;
                boolean handled = false;
                // D-pad up, down, left, right
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                    // The position is read at key time because the holder may have been rebound;
                    // -1 means it is unbound, and the key is left unhandled.
                    int bindingAdapterPosition = holder.getBindingAdapterPosition();
                    if (tileListener != null && bindingAdapterPosition != -1) {
                        // The tile listener is cast to the main activity to reach its adapter,
                        // grid and layout flags.
                        MainActivity mainActivity = (MainActivity) tileListener;
                        int size = mainActivity.adapter.items.size();
                        // In single-row mode, up is left to the framework, down is consumed, and
                        // left or right is handled by the inner branch.
                        if (mainActivity.singleRow) {
                            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                                return false;
                            }
                            if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
                                // Forward follows the reading direction, so in a right-to-left
                                // grid forward is left.
                                boolean forward = mainActivity.rtlAppGrid ? keyCode == KeyEvent.KEYCODE_DPAD_LEFT : keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
                                int focusablePosition = mainActivity.adapter.focusablePosition(size - 1);
                                // Forward from the last focusable tile or beyond goes to the
                                // library tile when one sits just after the items, and is consumed
                                // even when there is none. Backward is consumed only at position
                                // 0, so focus cannot leave the start of the row.
                                if (forward && bindingAdapterPosition >= focusablePosition) {
                                    if (mainActivity.adapter.isLibraryAt(size)) {
                                        mainActivity.focusLibrary();
                                    }
                                } else if (forward || bindingAdapterPosition != 0) {
                                    return false;
                                }
                            }
                        } else if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
                            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                                int columns = MainActivity.COLUMNS;
                                // Up from the first row is not handled here and returns false.
                                if (bindingAdapterPosition < columns) {
                                    return false;
                                }
                                // Up moves exactly one row: with 4 columns, position 6 goes to 2.
                                mainActivity.focusTile(bindingAdapterPosition - columns);
                                mainActivity.grid.playSoundEffect(keyCode == KeyEvent.KEYCODE_DPAD_UP ? SoundEffectConstants.NAVIGATION_UP : SoundEffectConstants.NAVIGATION_DOWN);
                            } else {
                                int lastPosition = size - 1;
                                int columns = MainActivity.COLUMNS;
                                // The last row starts at (lastPosition / columns) * columns: with
                                // 10 items and 4 columns that is (9/4)*4 = 8, so down from 8 or 9
                                // goes to the library tile when present and is consumed otherwise.
                                if (bindingAdapterPosition >= (lastPosition / columns) * columns) {
                                    if (mainActivity.adapter.isLibraryAt(size)) {
                                        mainActivity.focusLibrary();
                                    }
                                } else {
                                    // Down moves one row, clamped to the last item: position 7
                                    // with 4 columns and 10 items targets min(11, 9) = 9.
                                    mainActivity.focusTile(Math.min(bindingAdapterPosition + columns, lastPosition));
                                    mainActivity.grid.playSoundEffect(keyCode == KeyEvent.KEYCODE_DPAD_UP ? SoundEffectConstants.NAVIGATION_UP : SoundEffectConstants.NAVIGATION_DOWN);
                                }
                            }
                        } else if ((mainActivity.rtlAppGrid ? keyCode == KeyEvent.KEYCODE_DPAD_LEFT : keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                                && bindingAdapterPosition == mainActivity.adapter.focusablePosition(size - 1)
                                && mainActivity.adapter.isLibraryAt(size)) {
                            // Forward from the last focusable tile jumps to the library tile when
                            // one follows the items.
                            mainActivity.focusLibrary();
                        } else {
                            // On the first row, the edge is measured against the dock rather than
                            // the whole list, using docked when there are empty slots and dockSize
                            // otherwise, whichever is smaller than size.
                            if (bindingAdapterPosition < MainActivity.COLUMNS) {
                                AppAdapter appAdapter = mainActivity.adapter;
                                size = Math.min(size, appAdapter.emptySlots > 0 ? appAdapter.docked : appAdapter.dockSize);
                            }
                            int columns = MainActivity.COLUMNS;
                            // Moving backward, the edge is the first column; moving forward, it is
                            // the last column or the last item. With 4 columns, forward at
                            // position 3 is consumed, while position 1 is left to the framework.
                            boolean atEdge = (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) != mainActivity.rtlAppGrid
                                    ? bindingAdapterPosition % columns == 0
                                    : bindingAdapterPosition % columns == columns - 1 || bindingAdapterPosition == size - 1;
                            if (!atEdge) {
                                return false;
                            }
                        }
                        // Reached when this code moved focus itself or must block the key at an
                        // edge.
                        handled = true;
                    }
                }
                return handled;
            case 1:
                AppLibraryDialog.Catalog catalog = (AppLibraryDialog.Catalog) this.target;
                int rowPosition = ((AppLibraryDialog.Row) this.argument).getBindingAdapterPosition();
                if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                // On key-down, up and down are swallowed in a library row, so focus moves only
                // sideways.
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    return true;
                }
                AppLibraryDialog appLibraryDialog = catalog.dialog;
                boolean rtl = appLibraryDialog.rtl;
                // Sideways keys are swallowed at the two ends of the apps list, mirrored for
                // right-to-left layout, so focus cannot leave the row; in between, they pass to
                // the framework.
                if (((!rtl ? keyCode == KeyEvent.KEYCODE_DPAD_LEFT : keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && rowPosition == 0) || ((!rtl ? keyCode == KeyEvent.KEYCODE_DPAD_RIGHT : keyCode == KeyEvent.KEYCODE_DPAD_LEFT) && rowPosition == appLibraryDialog.apps.size() - 1)) {
                    return true;
                }
                return false;
            default:
                ChildPinDialog pinDialog = (ChildPinDialog) this.target;
                // D-pad centre, enter and numpad enter
                if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    return false;
                }
                // The keyboard opens on release, and only if the press was not cancelled; the down
                // event is also consumed so no other handler acts on it.
                if (keyEvent.getAction() == KeyEvent.ACTION_UP && !keyEvent.isCanceled()) {
                    pinDialog.showKeyboard((EditText) this.argument);
                }
                return true;
        }
    }
}
