/**
 * Receives the text of the shared TextEditor after every key it handles.
 */
public interface KeyHandler
{
    public void setText(String text);
}
