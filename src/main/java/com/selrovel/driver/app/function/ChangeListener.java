package com.selrovel.driver.app.function;

/** Holds the dashboard's screen number and tells its listener when it changes. */
public class ChangeListener {

    public interface listener {
        void onChange(int screen);
    }

    private int screen = 0;
    private listener changeListener;

    public void setChangeListener(listener changeListener) {
        this.changeListener = changeListener;
    }

    public int getScreen() {
        return screen;
    }

    public void setScreen(int screen) {
        this.screen = screen;
        if (changeListener != null) {
            changeListener.onChange(screen);
        }
    }
}
