package com.selrovel.driver.app.function;

/** Holds the dashboard's screen number and tells its listener when it changes. */
public class ChangeListener {

    public interface listener {
        void onChange(int b);
    }

    private int boo = 0;
    private listener changeListener;

    public void setChangeListener(listener changeListener) {
        this.changeListener = changeListener;
    }

    public int getBoo() {
        return boo;
    }

    public void setBoo(int boo) {
        this.boo = boo;
        if (changeListener != null) {
            changeListener.onChange(boo);
        }
    }
}
