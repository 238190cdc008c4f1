/*
 * Callbacks a screen implements: painting, keys, touch, response codes, mode changes, exchange
 * requests and refresh.
 */
import javax.microedition.lcdui.Graphics;

public interface ScreenHandler {
    void paint(Graphics graphics);
    
    void onKey(int n);
    
    int handleTouch();
    
    void onResponse(int code);
    
    void setMode(byte mode);
    
    void setModeWithLabel(byte mode, String label);
    
    boolean requestExchange(int id);
    
    void refresh();
}
