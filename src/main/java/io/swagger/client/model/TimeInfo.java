package io.swagger.client.model;

/** Night tariff hours, e.g. nightStart "22" and nightEnd "6". */
public class TimeInfo {
    private String nightStart;
    private String nightEnd;

    public String getNightStart() {
        return nightStart;
    }

    public String getNightEnd() {
        return nightEnd;
    }
}
