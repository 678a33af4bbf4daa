// AIR运行时的替身（stand-in）：真机上由AIR运行时提供，这里只留被调用的成员
package com.adobe.fre;

public class FREObject {
    private final String value;

    private FREObject(String value) {
        this.value = value;
    }

    /**
     * Holds only a string here, while AIR's FREObject wraps any ActionScript value.
     */
    public static FREObject newObject(String value) {
        return new FREObject(value);
    }

    public String getAsString() {
        return value;
    }
}
