/*
 * Builds a MIDP form that collects one value for a field of RechargeScreen and writes it back.
 * Depending on mode, the constructor adds a TextField sized from the owner's field, then adds the
 * two commands and pauses the owner. On send, commandAction checks the text, copies it into the
 * owner's field and the shared text editor, and calls update; back only calls update.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class InputForm extends Form implements CommandListener, ItemStateListener {

       

     /**
      * Mode 1 edits the stage's current element and mode 2 first moves to element 3; any other
      * mode gets no text field.
      */
     public InputForm(int mode, RechargeScreen owner) {
        super("\u8f93\u5165");
      
        // Command types 4 and 3 are Command.OK and Command.CANCEL.
        this.sendCommand = new Command("\u53d1\u9001", 4, 0);
        this.backCommand = new Command("\u8fd4\u56de", 3, 1);
        this.mode = 0;
        this.charset = new String[]{"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        this.owner = owner;
        this.mode = mode;
        TextInputField field;
        switch(this.mode) {
        case 1:
        case 2:
            // These defaults apply when the owner has no field for the element: 4 characters and
            // TextField.NUMERIC (2); 0 below is TextField.ANY.
            byte capacity = 4;
            int constraints = 2;
            switch(this.mode) {
            case 1:
                // Element 5 (the account) allows any text; the other fields are numeric.
                if (owner.stage.currentId == 5) {
                    constraints = 0;
                }

                if ((field = owner.inputField(owner.stage.currentId)) != null) {
                    capacity = field.capacity;
                }
                break;
            case 2:
                // Mode 2 moves the stage's focus to element 3 (the amount) before looking up its
                // field.
                owner.stage.moveTo((byte)3);
                if ((field = owner.inputField(owner.stage.currentId)) != null) {
                    capacity = field.capacity;
                }
            }
            this.input = new TextField("\u8bf7\u8f93\u5165", "", capacity, constraints);
            this.append(this.input);
        // Cases 1 and 2 fall through, so every mode gets the commands, the listeners and the owner
        // pause.
        default:
            this.addCommand(this.sendCommand);
            this.addCommand(this.backCommand);
            this.setItemStateListener(this);
            this.setCommandListener(this);
            this.owner.pause();
        }
    }

    public void commandAction(Command command, Displayable displayable) {
          String text = "";
        if (this.input != null) {
            text = this.input.getString() != null ? this.input.getString().trim() : "";
        }

        String emptyMessage = "\u8bf7\u8f93\u5165\uff01";
        String negativeMessage = "输入不能小于0，请重新输入！";
        if (command == this.sendCommand) {
            switch(this.mode) {
            case 1:
                // validateInput returns true only after it has reported an empty field, so the
                // negation means there is text to use.
                if (!this.validateInput(this.input, emptyMessage)) {
                    TextInputField field;
                    // A field in mode 0 accepts digits only, and each character is matched against
                    // charset entries 26 to 35. For "12a", '1' and '2' match but 'a' does not, so
                    // the field is cleared and the error shown.
                    if ((field = this.owner.inputField(this.owner.stage.currentId)).mode == 0) {
                        TextField target = this.input;
                        boolean digitsOnly = true;

                        for(int i = 0; i < text.length(); ++i) {
                            String ch = text.substring(i, i + 1);
                            boolean isDigit = false;

                            // the digits start at index 26 of the charset
                            for(int j = 26; j < this.charset.length; ++j) {
                                if (ch.equals(this.charset[j])) {
                                    isDigit = true;
                                    break;
                                }
                            }

                            if (!isDigit) {
                                digitsOnly = false;
                                break;
                            }
                        }

                        if (!digitsOnly) {
                            this.showError("只能输入数字,不能含有其他字符", target);
                        }

                        if (digitsOnly) {
                            ChatManager.getTextEditor().setText(text);
                            field.setText(text);
                            this.owner.update();
                        }
                    } else {
                        ChatManager.getTextEditor().setText(text);
                        field.setText(text);
                        this.owner.update();
                    }
                }
                break;
            case 2:
                if (!this.validateInput(this.input, emptyMessage)) {
                    // parseNonNegative yields -1 for negative or non-numeric text such as "-5" or
                    // "abc"; "0" passes.
                    if (parseNonNegative(text) == -1) {
                        this.showError(negativeMessage, this.input);
                        return;
                    }

                    TextInputField field = this.owner.inputField(this.owner.stage.currentId);
                    // The text is assigned to the field directly rather than through setText as in
                    // mode 1.
                    field.text = text;
                    ChatManager.getTextEditor().setText(text);
                    this.owner.update();
                }
            }

        } else if (command == this.backCommand) {
            this.owner.update();
            // The form releases its owner reference after back.
            this.owner = null;
        }
    }

    /**
     * Required by ItemStateListener; the text is read only when a command fires.
     */
    public void itemStateChanged(Item item) {
    }
    
    private boolean validateInput(TextField field, String message) {
        if (field == null) {
            return false;
        } else if (StringUtil.isEmpty(field.getString())) {
            this.showError(message, field);
            return true;
        } else {
            return false;
        }
    }
    
     /**
      * Clears the field so the user retypes from empty; the message goes through the owner with
      * 2000 as its duration argument.
      */
     private void showError(String message, TextField field) {
        if (field != null) {
            field.setString("");
        }
        this.owner.showMessage(message, 2000);
    }
    
    /**
     * Returns the value when it parses to zero or more, otherwise -1; a NumberFormatException from
     * text such as "12x" is absorbed into -1.
     */
    private static int parseNonNegative(String value) {
        int result = -1;
        if (!StringUtil.isEmpty(value)) {
            try {
                if (Integer.parseInt(value) >= 0) {
                    result = Integer.parseInt(value);
                }
            } catch (NumberFormatException e) {
            }
        }

        return result;
    }

    private Command sendCommand;
    private Command backCommand;
    private RechargeScreen owner;
    private int mode;
    private TextField input;
    private String[] charset;
}
