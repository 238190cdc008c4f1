import javax.microedition.lcdui.Graphics;

public interface ScreenHandler {
    void paint(Graphics graphics);
    
    void onKey(int n);
    
    int getStatus();
    
    void onEvent(int code);
    
    void setMode(byte mode);
    
    void setModeWithLabel(byte mode, String label);
    
    boolean isEnabled(int id);
    
    void refresh();
}
