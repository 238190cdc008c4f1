/**
 * Edits a StringBuffer with a cursor from key codes and sends each result to listener. handleKey
 * first handles cursor moves (-3 back, -4 forward, both wrapping) and delete (-8), then inserts a
 * character: in mode 2 through multi-tap, where repeating a key before the timeout replaces the
 * last character, and in mode 4 as a digit. tick drives that timeout, resetting the multi-tap
 * after 10 ticks without a key so the next press starts a new character. Keys do nothing until
 * enabled is set, and listener must be assigned before the first enabled key.
 */
public final class TextEditor {
    
    public TextEditor() {
        this.idleTicks = 0;
        this.enabled = false;
        this.buffer = new StringBuffer();
        this.maxLength = 0;
        this.multiTap = new MultiTapper(this);
        this.numericInput = new DigitMapper(this);
        this.inputMode = 2;
        this.acceptKeys = true;
        this.cursor = 0;
    }
    
    public void useNumericMode() {
        this.inputMode = 4;
    }
    
      public void useTextMode() {
        this.inputMode = 2;
    }
      
    public void resetMode() {
         this.inputMode = 2;
    }
    
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
    
    public int getCursor() {
        return this.cursor;
    }
    
    public void clear() {
        this.buffer.delete(0, this.buffer.length());
        this.multiTap.reset();
        this.cursor = 0;
    }
    
    public void setText(String text) {
        this.clear();
        this.buffer.append(text);
        // The cursor ends up after the new text.
        this.cursor = text.length();
    }
    public void handleKey(int keyCode) {
        if (!this.enabled) {
            return;
        } else {
            if (this.acceptKeys) {
                if (keyCode == -3) {
                    // In a text mode with a tap still pending, the first press only ends that tap,
                    // and only a later press moves the cursor, wrapping from 0 to the end.
                    if ((this.inputMode == 2 || this.inputMode == 3) && this.idleTicks < 10) {
                        this.idleTicks = 10;
                    } else if (this.buffer.length() > 0) {
                         if (this.cursor > 0) {
                            --this.cursor;
                        } else {
                            this.cursor = this.buffer.length();
                        }
                    }

                    if (this.inputMode == 2 || this.inputMode == 3) {
                        this.multiTap.reset();
                    }
                }

                if (keyCode == -4) {
                    if ((this.inputMode == 2 || this.inputMode == 3) && this.idleTicks < 10) {
                        this.idleTicks = 10;
                    } else if (this.buffer.length() > 0) {
                        // Moving forward past the end wraps the cursor to 0.
                        if (this.cursor < this.buffer.length()) {
                            ++this.cursor;
                        } else {
                            this.cursor = 0;
                        }
                    }

                    if (this.inputMode == 2 || this.inputMode == 3) {
                        this.multiTap.reset();
                    }
                }

                // Removes the character before the cursor and ends any pending tap.
                if (keyCode == -8 && this.cursor > 0) {
                    this.buffer.deleteCharAt(this.cursor - 1);
                    --this.cursor;
                    this.idleTicks = 10;
                    this.multiTap.reset();
                }
            }

            // Insertion is tried only while length is at most maxLength; the inner checks use <,
            // so a full buffer only lets a repeated tap replace its last character.
            if (this.buffer.length() <= this.maxLength) {
                char ch;
                MultiTapper tapper;
                switch(this.inputMode) {
                case 2:
                    if ((ch = this.multiTap.tap(keyCode)) != '!') {
                        boolean repeated = keyCode == (tapper = this.multiTap).lastKey;
                        // the same key pressed again before the timeout replaces the last character
                        if (repeated && this.idleTicks < 10) {
                            // Swaps the character just before the cursor for the one tap returned,
                            // leaving the cursor where it is.
                            this.buffer.deleteCharAt(this.cursor - 1);
                            this.buffer.insert(this.cursor - 1, ch);
                        } else if (this.buffer.length() < this.maxLength) {
                            this.buffer.insert(this.cursor, ch);
                            ++this.cursor;
                            this.multiTap.reset();
                        }

                        // Each accepted tap restarts the timeout. lastKey is set after the reset
                        // above, so the next press of the same key counts as a repeat.
                        this.idleTicks = 0;
                        tapper = this.multiTap;
                        tapper.lastKey = keyCode;
                    }
                    break;
                case 4:
                    if (this.buffer.length() < this.maxLength) {
                        int digit;
                        if ((digit = this.numericInput.digitValue(keyCode)) != -1) {
                            // insert(int, int) inserts the decimal text of the digit.
                            this.buffer.insert(this.cursor, digit);
                            ++this.cursor;
                        }
                    }
                }
            }

            // Called on every enabled key, even when the buffer did not change.
            this.listener.setText(this.buffer.toString());
        }
    }
    
     public void tick() {
        if (!this.enabled) {
            return;
        } else {
            // Counts up to 10 and then stops; reaching 10 resets the multi-tap, so a same-key
            // press within 10 ticks still replaces the character and a later one adds a new
            // character.
            if (this.idleTicks < 10) {
                ++this.idleTicks;
                if (this.idleTicks == 10) {
                    this.multiTap.reset();
                }
            }

        }
    }

    /**
     * When false, the cursor and delete keys are skipped but character input still runs.
     */
    public boolean acceptKeys;
    public boolean enabled;
    private StringBuffer buffer;
    private MultiTapper multiTap;
    private DigitMapper numericInput;
    private int inputMode;
    private int cursor;
    private int maxLength;
    /**
     * Ticks since the last tap; 10 means no tap is pending.
     */
    private int idleTicks;
    public KeyHandler listener;
}
